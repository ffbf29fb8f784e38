package jp.mitenia.data.validator;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.util.regex.Pattern;

import jp.mitenia.data.Column;
import jp.mitenia.data.Row;
import jp.mitenia.data.exception.DataException;
import jp.mitenia.data.exception.InvalidValueException;
import jp.mitenia.util.DataUtil;

/**
 * 列に宣言された正規表現、文字の制約、マイナス値の可否、テーブルの文字セットでのバイト長を検証します。
 * 状態を持たないので、すべての列で共有されます。
 */
public class DefaultValidator implements Validator {
	/** このオブジェクトのシリアライズバージョンID。 */
	private static final long serialVersionUID = 1L;

	public void execute( Row<?> row, Column column, Serializable value) throws DataException {
		if ( value == null) {
			return;
		}
		String caption = column.getCaption();
		if ( !column.isPermitMinusValue() && Column.isNumber( column.getType()) && value.toString().trim().startsWith( "-")) {
			throw new InvalidValueException( "VALIDATE_ERROR_MINUS", new String[] { caption, value.toString()}, row, column, value);
		}
		if ( !(value instanceof String)) {
			return;
		}
		String str = (String) value;
		if ( column.getType() == Column.Type.STRING && column.getLength() > 0 && getLength( row, str) > column.getLength()) {
			throw new InvalidValueException( "DATA_SIZE_ERROR", new String[] { caption}, row, column, value);
		}
		Pattern pattern = column.getRegexpPattern();
		if ( pattern != null && str.length() > 0 && !pattern.matcher( str).matches()) {
			throw new InvalidValueException( "VALIDATE_ERROR_REGEXP", new String[] { caption, str}, row, column, value);
		}
		boolean valid;
		switch ( column.getConstraint()) {
			case REQUIRED_ALPHA_NUMERICS:
				valid = DataUtil.isAlphOrNumber( str);
				break;
			case REQUIRED_SINGLE_BYTES:
				valid = DataUtil.isHalfSize( str);
				break;
			case REQUIRED_DOUBLE_BYTES:
				valid = DataUtil.isFullSize( str);
				break;
			case REQUIRED_SINGLE_BYTES_WITHOUT_KANA:
				valid = DataUtil.isHalfSizeWithoutKana( str);
				break;
			default:
				valid = true;
		}
		if ( !valid) {
			throw new InvalidValueException( "VALIDATE_ERROR_CONSTRAINT", new String[] { caption, str}, row, column, value);
		}
	}

	/**
	 * 列の長さと比べる文字列の長さを返します。テーブルの文字セットでのバイト数です。
	 */
	protected int getLength( Row<?> row, String value) throws DataException {
		if ( row.getTable() == null) {
			return value.length();
		}
		String charset = row.getTable().getCharsetForCheckingLength();
		try {
			return value.getBytes( charset).length;
		} catch ( UnsupportedEncodingException e) {
			throw new DataException( e, null, "INVALID_ENCODING", new String[] { charset});
		}
	}
}
