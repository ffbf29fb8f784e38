package jp.mitenia.data.validator;

import java.io.Serializable;

import jp.mitenia.data.Column;
import jp.mitenia.data.Row;
import jp.mitenia.data.exception.DataException;

/**
 * 行に設定される列の値を検証します。
 */
public interface Validator extends Serializable {
	/**
	 * @param row 値が設定される行。
	 * @param column 値が設定される列。
	 * @param value 設定される値。
	 * @throws DataException 値が列の定義に合わない場合。
	 */
	public void execute( Row<?> row, Column column, Serializable value) throws DataException;
}
