/*
 * Session-held register of uploaded file items, which UploadRequestWrapper fills one request at a
 * time and collapses into a chain at the last chunk of a split upload. Items are appended in
 * arrival order. setParams then stamps the current request's SplitUploadParams onto each item
 * still lacking them, which gives every chunk its own splitSequence. mergeSplitFiles relies on
 * that order and on those per-item params to link consecutive chunks and leave only the first
 * chunk in the list.
 */
package jp.mitenia.file.server;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import jp.mitenia.file.common.SplitUploadParams;

/**
 * UploadFilterからアップロード情報を制御するためのクラスです。<br>
 * 分割アップロード実装のためのメソッドを実装しています。
 *
 */
public class UploadFileManager implements Serializable
{
	private SplitUploadParams	params;
	private final ArrayList<AbstractFileItem>	items = new ArrayList<AbstractFileItem>();

	static class SplitFilesMergeException extends Exception
	{
		public SplitFilesMergeException(String msg)
		{
			super(msg);
		}
	}

	public List<AbstractFileItem> getItems()
	{
		return items;
	}

	public AbstractFileItem getItemByFileName(String fileName)
	{
		for (AbstractFileItem item : items)
		{
			if (item.fileName.equals(fileName))
				return item;
		}
		return null;
	}

	public AbstractFileItem getItemByFieldName(String fieldName)
	{
		for (AbstractFileItem item : items)
		{
			if (item.fieldName.equals(fieldName))
				return item;
		}
		return null;
	}

	public SplitUploadParams getParams() {
		return params;
	}

	public void setParams(SplitUploadParams inParams)
	{
		this.params	= inParams;

		/* パラメータ未設定のアイテムに設定する */
		for (AbstractFileItem item : items)
		{
			// Items that already have params keep them, so earlier chunks keep the sequence they
			// arrived with.
			if (item.getParams() == null)
				item.setParams(inParams);
		}
	}

	/*
	 *	SplitUpload対応
	 *
	 *	endIdxから先頭方向へ分割アイテムを辿って結合する
	 */
	public void mergeSplitFiles(int endIdx)
		throws Exception
	{
		/* 追加されたアイテムからSplitUploadアイテムを得る */
		AbstractFileItem[] fileItem = new AbstractFileItem[this.items.size()];
		// The array is a snapshot, so removing items from the list below does not shift the
		// indexes being walked.
		this.items.toArray(fileItem);

		System.out.println("@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@");
		System.out.println("mergeSplitFiles info : [itemArray.length] " + fileItem.length);
		System.out.println("");
		for (int i = endIdx; i > 0; i--)
		{
			if (fileItem[i].getParams() != null)
				System.out.println("[" + i + "] seq:" + fileItem[i].getParams().splitSequence);
		}
		System.out.println("");
		System.out.println("@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@");

		/* sequence=0 のアイテムに達するまで後方から辿り、 */
		/* それ以外のアイテムはArrayListから削除して前のアイテムとリンクさせる */
		/* sequence=0 のアイテムはそのまま残す */
		for (int i = endIdx; i > 0; i--)
		{
			if (fileItem[i].getParams() == null)
				throw new SplitFilesMergeException("Param is null:" + fileItem[i]);

			if (fileItem[i].getParams().isSplit == false)
				throw new SplitFilesMergeException("File is not SplitUpload:" + fileItem[i]);

			// Example: items [A0, A1, A2] with sequences 0, 1, 2 and endIdx 2. A2 and A1 are
			// removed and linked as A0→A1→A2, and the loop ends at i=0 without touching A0. A
			// sequence-0 item at a higher index stops the walk through the break.
			if (fileItem[i].getParams().splitSequence != 0)
			{
				items.remove(fileItem[i]);

				if (fileItem[i - 1].getParams() == null)
					throw new SplitFilesMergeException("Param is null:" + fileItem[i]);
				if (fileItem[i - 1].fileName.equals(fileItem[i].fileName) == false)
					throw new SplitFilesMergeException("Invalid file name:" + fileItem[i - 1] + ";" + fileItem[i]);
				// Chunks must be contiguous: the previous item must share the file name and have a
				// sequence exactly one less.
				if (fileItem[i - 1].getParams().splitSequence != fileItem[i].getParams().splitSequence - 1)
					throw new SplitFilesMergeException("Invalid SplitSequence:" + fileItem[i - 1] + ";" + fileItem[i]);

				fileItem[i].setPrevItem(fileItem[i - 1]);
				fileItem[i - 1].setNextItem(fileItem[i]);
			}
			else
			{
				break;
			}
		}
	}
}
