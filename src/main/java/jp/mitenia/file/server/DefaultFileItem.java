/*
 * Placeholder file item that stores nothing: every data, stream and id accessor returns null, and
 * delete and write do nothing, so only the name and field metadata given to the constructor
 * survive.
 */
package jp.mitenia.file.server;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * 何も処理を行わない既定のファイルアイテムです。
 *
 */
public class DefaultFileItem extends AbstractFileItem
{
	/**
	 * This public four-argument signature is what UploadFileItemFactory looks up by reflection,
	 * and it is what lets this class serve as the factory's default.
	 */
	public DefaultFileItem(String fieldName, String contentType, boolean isFormField, String fileName)
	{
		super(fieldName, contentType, isFormField, fileName);
	}

	@Override
	public void delete()
	{
	}

	@Override
	public byte[] get()
	{
		return null;
	}

	@Override
	public InputStream getInputStream() throws IOException
	{
		return null;
	}

	@Override
	public OutputStream getOutputStream() throws IOException
	{
		return null;
	}

	@Override
	public boolean isInMemory()
	{
		return false;
	}

	@Override
	public void write(File file) throws Exception
	{
	}

	@Override
	public InputStream getFullReadInputStream(File file) {
		return null;
	}

	@Override
	public String getId() {
		return null;
	}
}
