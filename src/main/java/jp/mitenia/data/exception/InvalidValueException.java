package jp.mitenia.data.exception;

import jp.mitenia.data.Column;
import jp.mitenia.data.Row;

/**
 * 行に設定された値が不正な場合の例外。
 */
public class InvalidValueException extends DataException {
	/** このオブジェクトのシリアライズバージョンID。 */
	private static final long serialVersionUID = 1L;

	/**
	 * @param msgResFieldName メッセージリソースのキー。
	 * @param msgArgs メッセージの引数。
	 * @param row 例外の対象となった行。
	 * @param column 例外の対象となった列。
	 * @param value 不正な値。
	 */
	public InvalidValueException( String msgResFieldName, Object[] msgArgs, Row<?> row, Column column, Object value) {
		super( null, null, msgResFieldName, msgArgs);
	}
}
