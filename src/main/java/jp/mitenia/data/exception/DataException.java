package jp.mitenia.data.exception;

import jp.mitenia.LSException;

/**
 * データ操作で発生した例外を意味する例外。
 */
public class DataException extends LSException {
	/** このオブジェクトのシリアライズバージョンID。 */
	private static final long serialVersionUID = 1L;

	/**
	 * @param message 例外のメッセージ。
	 */
	public DataException( String message) {
		super( message);
	}

	/**
	 * @param cause この例外の発生元となった例外。
	 */
	public DataException( Throwable cause) {
		super( cause);
	}

	/**
	 * @param cause この例外の発生元となった例外。
	 */
	public DataException( Throwable cause, String msgResClassName, String msgResFieldName, Object[] msgArgs) {
		super( cause, msgResClassName, msgResFieldName, msgArgs);
	}
}
