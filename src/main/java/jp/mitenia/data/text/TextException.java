package jp.mitenia.data.text;

import jp.mitenia.data.exception.DataException;

/**
 * テキストファイルの入出力で発生した例外を意味する例外。
 */
public class TextException extends DataException {
	/** このオブジェクトのシリアライズバージョンID。 */
	private static final long serialVersionUID = 1L;

	/**
	 * @param cause この例外の発生元となった例外。
	 */
	public TextException( Throwable cause) {
		super( cause);
	}

	/**
	 * @param cause この例外の発生元となった例外。
	 */
	public TextException( Throwable cause, String msgResClassName, String msgResFieldName, Object[] msgArgs) {
		super( cause, msgResClassName, msgResFieldName, msgArgs);
	}
}
