package jp.mitenia.data.exception;

import jp.mitenia.data.Column;

/**
 * 列の定義や値の形式が不正な場合の例外。
 */
public class InvalidColumnException extends DataException {
	/** このオブジェクトのシリアライズバージョンID。 */
	private static final long serialVersionUID = 1L;

	/**
	 * @param msgResFieldName メッセージリソースのキー。
	 * @param msgArgs メッセージの引数。
	 * @param column 例外の対象となった列。
	 */
	public InvalidColumnException( String msgResFieldName, Object[] msgArgs, Column column) {
		super( null, null, msgResFieldName, msgArgs);
	}
}
