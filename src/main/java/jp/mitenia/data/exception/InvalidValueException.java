package jp.mitenia.data.exception;

import jp.mitenia.data.Column;
import jp.mitenia.data.Row;

/**
 * 行に設定された値が不正な場合の例外。
 */
public class InvalidValueException extends DataException {
	/** このオブジェクトのシリアライズバージョンID。 */
	private static final long serialVersionUID = 1L;

	/** 例外の対象となった行。 */
	private Row<?> row;

	/** 例外の対象となった列。 */
	private Column column;

	/** 不正な値。 */
	private Object value;

	/**
	 * @param msgResFieldName メッセージリソースのキー。
	 * @param msgArgs メッセージの引数。
	 * @param row 例外の対象となった行。
	 * @param column 例外の対象となった列。
	 * @param value 不正な値。
	 */
	public InvalidValueException( String msgResFieldName, Object[] msgArgs, Row<?> row, Column column, Object value) {
		super( null, null, msgResFieldName, msgArgs);
		this.row = row;
		this.column = column;
		this.value = value;
	}

	/**
	 * @return 例外の対象となった行。
	 */
	public Row<?> getRow() {
		return row;
	}

	/**
	 * @return 例外の対象となった列。
	 */
	public Column getColumn() {
		return column;
	}

	/**
	 * @return 不正な値。
	 */
	public Object getValue() {
		return value;
	}
}
