package jp.mitenia.sql.exception;

import jp.mitenia.data.exception.DataException;

/**
 * データベースへのアクセスで発生した例外を意味する例外。
 */
public class LSSQLException extends DataException {
	/** このオブジェクトのシリアライズバージョンID。 */
	private static final long serialVersionUID = 1L;

	/**
	 * @param cause この例外の発生元となった例外。
	 */
	public LSSQLException( Throwable cause) {
		super( cause);
	}

	/**
	 * @param cause この例外の発生元となった例外。
	 */
	public LSSQLException( Throwable cause, String msgResClassName, String msgResFieldName, Object[] msgArgs) {
		super( cause, msgResClassName, msgResFieldName, msgArgs);
	}
}
