/*
 * Base for upload file items: it implements the simple FileItem accessors over plain fields and
 * leaves storage, streams and identity to subclasses. Chunks of a split upload are joined into a
 * doubly linked chain through prevItem and nextItem, which UploadFileManager.mergeSplitFiles sets
 * up. setTemporary and getTotalSize walk that chain forward from the item they are called on. Each
 * item carries the SplitUploadParams of the request it arrived in, and the tail item's
 * cumulativeDataSize stands for the whole file.
 */
package jp.mitenia.file.server;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;

import jp.mitenia.file.common.SplitUploadParams;
import jp.mitenia.soja.LSJson;

import org.apache.commons.fileupload.FileItem;
import org.json.JSONException;

/**
 * アクセサなどの<code>fileupload.FileItem</code>として必要なメソッドを簡略化しています。
 * 分割アップロードに必要なフィールドを追加しています。
 *
 */
public abstract class AbstractFileItem implements FileItem, Serializable
{
	/**
	 * Starts true; setTemporary changes it for this item and every later item in the chain.
	 */
	protected boolean		temporary = true;

	protected String		fieldName;
	protected String		contentType;
	protected boolean		isFormField;
	protected String		fileName;
	protected boolean		empty;

	/* 分割アップロードした際のアップロード送信データ情報です */
	protected SplitUploadParams		params = null;

	/* 分割アップロードした際の前後のアイテムへのリンクです */
	/* mergeSplitFilesでつながりを張っています */
	protected AbstractFileItem	prevItem = null;
	protected AbstractFileItem	nextItem = null;

	/**
	 * Sets only the file name from the file; field name, content type and the form-field flag stay
	 * null or false.
	 */
	public AbstractFileItem(File file)
	{
		this.fileName = file.getName();
	}

	public AbstractFileItem(String fieldName, String contentType, boolean isFormField, String fileName)
	{
		this.fieldName		= fieldName;
		this.contentType	= contentType;
		this.isFormField	= isFormField;
		this.fileName		= fileName;
	}

	@Override
	public abstract void delete();

	@Override
	public abstract byte[] get();

	@Override
	public String getContentType() { return this.contentType; }

	@Override
	public String getFieldName() { return this.fieldName; }

	@Override
	public abstract InputStream getInputStream() throws IOException;

	@Override
	public String getName() { return this.fileName; }

	@Override
	public abstract OutputStream getOutputStream() throws IOException;

	/**
	 * The size is the length of the array that get() returns, so it depends entirely on the
	 * subclass's get().
	 */
	@Override
	public long getSize() { return this.get().length; }

	@Override
	public String getString() { return new String(this.get()); }

	@Override
	public String getString(String encode) throws UnsupportedEncodingException { return new String(this.get(), encode); }

	@Override
	public boolean isFormField() { return this.isFormField; }

	@Override
	public abstract boolean isInMemory();

	@Override
	public void setFieldName(String fieldName) { this.fieldName = fieldName; }

	@Override
	public void setFormField(boolean isFormField) { this.isFormField = isFormField; }


	public abstract InputStream getFullReadInputStream(File file) throws Exception;


	@Override
	public abstract void write(File file) throws Exception;


	public boolean isTemporary() { return this.temporary; }

	public void setTemporary(boolean flag)
	{
		this.temporary = flag;

		// Walks forward only, so items before this one keep their flag; calling this on the head
		// item covers the whole file.
		for (AbstractFileItem item = this; item.nextItem != null; item = item.nextItem)
			item.nextItem.temporary = flag;
	}

	/**
	 * 後続のアイテムを末尾まで辿り、末尾アイテムのパラメータにある累積データサイズを返します。
	 *
	 * @return 全アップロードファイルサイズ（バイト）
	 */
	public long getTotalSize()
	{
		AbstractFileItem item = this;
		while (item.nextItem != null)
			item = item.nextItem;

		// Expects the tail item to have params set; for a chain A0→A1→A2 this returns A2's
		// cumulativeDataSize.
		return item.params.cumulativeDataSize;
	}

	public boolean isEmpty() {
		return empty;
	}

	public void setEmpty(boolean empty) {
		this.empty = empty;
	}

	@Override
	public String toString()
	{
		try {
		return new StringBuilder("{")
			.append("fileName:").append(fileName)
			.append(",fieldName:").append(fieldName)
			.append(",temporary:").append(temporary)
			.append(prevItem != null ? ",prevItem:" + prevItem.fieldName : "")
			.append(nextItem != null ? ",nextItem:" + nextItem.fieldName : "")
			.append(params != null ? ",params:" + LSJson.serialize(params) : "")
			.append(" }")
			.toString();
		} catch (JSONException e) {
		    e.printStackTrace();
		    // Returns null when the params cannot be serialized to JSON.
		    return null;
		}
	}

	/**
	 * Get unique identifier.
	 *
	 * @return unique identifier.
	 */
	public abstract String getId();

	/**
	 * 分割アップロードしたファイルの前後のチェーン参照に使用します。
	 *
	 * @return 前のアイテム。先頭の場合はnull
	 */
	public AbstractFileItem getPrevItem() { return this.prevItem; }

	/**
	 * 分割アップロードしたファイルの前後のチェーン参照に使用します。
	 *
	 * @return 次のアイテム。末尾の場合はnull
	 */
	public AbstractFileItem getNextItem() { return this.nextItem; }

	/**
	 * 分割アップロードされた、このファイルアイテムのアップロードパラメータ
	 *
	 * @return アップロードパラメータ
	 */
	public SplitUploadParams getParams() {
		return this.params;
	}

	/**
	 * Protected access also covers UploadFileManager in the same package, which assigns params
	 * only to items that have none.
	 */
	protected void setParams(SplitUploadParams params) {
		this.params = params;
	}

	protected void setPrevItem(AbstractFileItem prevItem) { this.prevItem = prevItem; }

	protected void setNextItem(AbstractFileItem nextItem) { this.nextItem = nextItem; }
}
