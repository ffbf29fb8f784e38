/*
 * Marks a failure that arises in the application itself, passing the cause and any
 * message-resource lookup arguments straight to LSException.
 */
package jp.mitenia;

/**
 * アプリケーションの問題で発生した例外を意味する例外。
 */
public class LSApplicationException extends LSException {
	/**
	 * @param cause この例外の発生元となった例外。
	 */
	public LSApplicationException( Throwable cause) {
		super( cause);
	}

	/**
	 * @param cause この例外の発生元となった例外。
	 */
	public LSApplicationException( Throwable cause, String msgResClassName, String msgResFieldName, Object[] msgArgs) {
		super( cause, msgResClassName, msgResFieldName, msgArgs);
	}
}
