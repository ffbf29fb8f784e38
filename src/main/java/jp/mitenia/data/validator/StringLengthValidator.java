package jp.mitenia.data.validator;

import jp.mitenia.data.Row;

/**
 * 文字列の長さを文字数で検証します。長さを文字数で数えるデータベース (PostgreSQL) 用です。
 */
public class StringLengthValidator extends DefaultValidator {
	/** このオブジェクトのシリアライズバージョンID。 */
	private static final long serialVersionUID = 1L;

	@Override
	protected int getLength( Row<?> row, String value) {
		return value.codePointCount( 0, value.length());
	}
}
