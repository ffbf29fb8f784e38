/*
 * Callback that receives progress updates as an untyped object.
 */
package jp.mitenia.file.common;

public interface IProgressListener {

	public void notifyProgress(Object progressInfo);
}
