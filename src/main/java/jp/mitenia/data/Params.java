package jp.mitenia.data;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;

import jp.mitenia.data.exception.DataException;
import jp.mitenia.data.exception.InvalidValueException;
import jp.mitenia.util.IndexedMap;

public class Params<E extends Serializable> extends Row<E> {
	private static final long serialVersionUID = 1L;
	/**
	 * Characters that end a :name marker in parseSQL. The name runs from after the colon up to the
	 * first of these or the end of the text, so "a=:id)" yields id.
	 */
	private static final char[] SQL_DELIM = new char[] { ' ', '=', '<', '>', ',', '+', '-', '*', '/', '(', ')', '\'', '|', '\t', '\n', '\r', '\f' };
	public static final char SQL_PARAM = ':';
	private static final String JDBC_PARAM = "?";
	/**
	 * getColumnCount and getColumn(int) read from this map, and untyped rows keep the values array
	 * as long as it.
	 */
	private final IndexedMap<String, Column> columns = new IndexedMap<String, Column>();
	/**
	 * Null unless a concrete class was inferred at construction; isTypedRow decides from it.
	 */
	private Class<E> entityType = null;
	
	/**
	 * The type argument is read from the runtime component type of the varargs array the compiler
	 * creates, so new Params<Foo>() yields Foo. When E is not resolved at the call site, the array
	 * arrives as Serializable[] and the row stays untyped. Any failure, including entity
	 * instantiation, is rethrown as RuntimeException.
	 */
	public Params(E... e) {
		this.status = Row.Status.CREATING;
		try {
			this.entityType = (Class<E>) e.getClass().getComponentType();
			if (Serializable.class.equals(this.entityType))this.entityType = null;
			initializeValues();
			initializeTypedRow();
		} catch (Exception x) {
			throw new RuntimeException(x);
		}
	}
	
	private void initializeTypedRow() {
		if (this.isTypedRow()) {
			// Every column derived from the entity class is forced nullable, so validate does not
			// report these columns as null unless their flag is changed later.
			List<Column> entityCols = new ITableDef.Columns(this.entityType, true);
			for (Column col : entityCols) {
			try {
					col.setNullable(true);
					addColumn(col);
				} catch (DataException e) {
					throw new RuntimeException(e);
				}
			}
		}
	}
	
	/**
	 * Copies the map's key set into a new array sized to the column count.
	 */
	public String[] names(){
		String[] result = new String[this.columns.size()];
		this.columns.keySet().toArray(result);
		return result;
	}
	
	@Override
	public boolean isTypedRow() {
		if (this.entityType == null)return false;
		if (this.entityType.isAnnotation())return false;
		if (this.entityType.isArray())return false;
		if (this.entityType.isPrimitive())return false;
		if (this.entityType.equals(Object.class))return false;
		if (this.entityType.equals(Serializable.class))return false;
		if (this.entityType.equals(Row.class))return false;
		
		return true;
	}
	@Override
	protected void initializeValues() {
		if (isTypedRow()) {
			try {
				// newInstance needs an accessible no-argument constructor on the entity class;
				// otherwise the exception is rethrown as RuntimeException.
				this.entity = entityType.newInstance();
			} catch (Exception x) {
				throw new RuntimeException(x);
			}
		} else {
			// Untyped rows start with no value slots; addColumn grows the array as columns arrive.
			this.values = new Serializable[0];
		}
	}

	/**
	 * Copies each non-null value from sourceParams by column name, so nulls in the source never
	 * overwrite values here. A target column of UNKNOWN type takes the value unchanged; any other
	 * type has it passed through lenientConvertNumber with the class mapped from that type.
	 */
	public void copyValues(Params<?> sourceParams) throws DataException {
		for (int i = 0; i < sourceParams.getColumnCount(); i++) {
			if (sourceParams.isNull(i))continue;
			Column src = sourceParams.getColumn(i);					// データを持っているカラム
			// The source Column object itself is registered, so both Params then hold the same
			// Column instance.
			if (indexOfColumn(src.getName()) == -1) addColumn(src);	// 未知のカラムは追加
			Column dest = getColumn(src.getName());
			if (dest.getType().equals(Column.Type.UNKNOWN)) {
				setValue(src.getName(), sourceParams.getValue(i));
			} else {
				Class<?> t = Column.colTypeToClassMap(dest.getType());
				setValue(src.getName(), Column.lenientConvertNumber(sourceParams.getValue(i), t));
			}
		}
	}
	
	/**
	 * 特定のカラムの取得
	 * @param name カラム名
	 * @return カラム
	 */
	@Override
	public Column getColumn(String name) throws DataException {
		return this.columns.get(name);
	}

	@Override
	public Column getColumn(int index) {
		return this.columns.getValue(index);
	}

	@Override
	public int indexOfColumn(String name) {
		return this.columns.indexOfKey(name);
	}

	/**
	 * 保持カラム数
	 * @return カラム数
	 */
	@Override
	public int getColumnCount() {
		return this.columns.size();
	}
	
	/**
	 * カラム追加
	 * @param columnName カラム名 
	 * @return 追加されたカラム
	 * @throws DataException
	 */
	public synchronized Column addColumn(String columnName) throws DataException {
		return addColumn(columnName, Column.Type.UNKNOWN, Column.ParamType.IN);
	}
	/**
	 * カラム追加
	 * @param columnName カラム名 
	 * @param dataType データ型
	 * @return 追加されたカラム
	 * @throws DataException
	 */
	public synchronized Column addColumn(String columnName, Column.Type dataType) throws DataException {
		return addColumn(columnName, dataType, Column.ParamType.IN);
	}
	/**
	 * カラム追加
	 * @param columnName カラム名 
	 * @param dataType データ型
	 * @param paramType パラメータ入出力種類
	 * @return 追加されたカラム
	 * @throws DataException
	 */
	public synchronized Column addColumn(String columnName, Column.Type dataType, Column.ParamType paramType) throws DataException {
		// A null type is treated as UNKNOWN.
		if (dataType == null)dataType = Column.Type.UNKNOWN;
		Column col = new Column(columnName, dataType, paramType);
		addColumn(col);
		return col;
	}
	/**
	 * カラム追加
	 * @param column カラム
	 * @throws DataException
	 */
	public synchronized void addColumn(Column column) throws DataException {
		this.columns.put(column.getName(), column);
		// Untyped rows keep one slot per column: when the counts differ, the array is reallocated
		// to the new column count and old values are copied to the same positions.
		if (isTypedRow() == false) {
			if (this.values.length != this.columns.size()) {
				Serializable[] v = new Serializable[this.columns.size()];
				System.arraycopy(this.values, 0, v, 0, this.values.length);
				this.values = v;
			}
		}
	}
	
	/**
	 * カラムクリア
	 * @throws DataException
	 */
	public synchronized void clearColumns() throws DataException {
		// Values are cleared before columns, then initializeValues resets the storage and, for
		// typed rows, initializeTypedRow re-adds the entity's columns, so a typed row keeps its
		// entity columns.
		clear();
		this.columns.clear();
		initializeValues();
		initializeTypedRow();
	}
	/**
	 * SQL文字列を解析しパラメータのカラム情報を構築する<br>
	 * コメント形式の「$ カラム名 $」はSTRING型のカラムとして登録する<br>
	 * 「:カラム名」はUNKNOWN型のカラムとして登録し ? に置換する
	 * @param sqlText SQL文字列
	 * @return ? に置換されたSQL文字列
	 * @throws DataException
	 */
	public String parseSQL(String sqlText) throws DataException {
		// Values of writable columns are saved and their parameter positions reset before parsing,
		// then written back at the end, so re-parsing keeps data while positions reflect only the
		// new text. Read-only columns keep their old positions.
		HashMap<String, Serializable> saveValues = new HashMap<String, Serializable>();
		for (Column col: this.columns.values()) {
			if (col.isReadOnly())continue;
			saveValues.put(col.getName(), getValue(col.getName()));
			col.setParamPos(null);
		}
		clear();
		
		// A null text yields an empty string; this return comes after clear(), so the saved values
		// are not written back.
		if (sqlText == null) return "";
		StringBuffer result = new StringBuffer();
		int position = 0;
		// /*$ ... $*/ のカラム登録
		int idx_s = 0;
		int idx_e = 0;
		int maxLen = sqlText.length();
		while (idx_e < maxLen) {
			int startIdx = -1;			// サブ引数の先頭文字位置
			while (idx_e + 1 < maxLen) {
				char c1 = sqlText.charAt(idx_e);
				if (c1 == '/' && sqlText.charAt(idx_e+1) == '*') {
					startIdx = idx_e;
					break;
				}
				idx_e++;
				if (c1 == '\'') for ( ; idx_e < maxLen; idx_e++) {
					if (sqlText.charAt(idx_e) == '\'') {
						idx_e++;
						break;
					}
				}
			}
			if (startIdx < 0 || maxLen - startIdx < 9) {
				idx_e = maxLen + 1;
				break;
			}
			
			if (! "$ ".equals(sqlText.substring(startIdx + 2, startIdx + 4))) {
				idx_e = startIdx + 2;
				continue;
			}
            
			idx_e = startIdx + 4;
			int endIdx = -1;			// サブ引数の終端文字位置
			for ( ; idx_e + 1 < maxLen; idx_e++) {
				if (sqlText.charAt(idx_e) == '*' && sqlText.charAt(idx_e+1) == '/') {
					endIdx = idx_e + 1;
					break;
				}
			}
			if (endIdx < 0) {
				idx_e = maxLen + 1;
				break;
			}
			
			if (! " $".equals(sqlText.substring(endIdx - 3,endIdx - 1))) {
				idx_e = endIdx + 1;
				continue;
			}
			
			String colname = sqlText.substring(startIdx + 4, endIdx - 3).trim();
			if (colname.length() == 0) {
				idx_e = endIdx + 1;
				continue;
			}
			
			// An existing column keeps its type; otherwise a STRING input column is added. The
			// marker text itself stays in the output SQL.
			Column newParam = this.columns.get(colname);
			if (newParam == null) {
				newParam = new Column(colname, Column.Type.STRING, Column.ParamType.IN);
				addColumn(newParam);
			}

			idx_e = endIdx + 1;
		}

		// /*$ 以外の置換
		idx_e = 0;
		while (idx_e < maxLen) {
			int startIdx = 0;			// サブ引数の先頭文字位置
			// Finds the next ':' outside quoted literals, with the same quote skipping as the
			// first pass.
			while (idx_e < maxLen) {
				char c1 = sqlText.charAt(idx_e);
				if (c1 == SQL_PARAM) {
					startIdx = idx_e + 1;
					break;
				}
				idx_e++;
				if (c1 == '\'') for ( ; idx_e < maxLen; idx_e++) {
					if (sqlText.charAt(idx_e) == '\'') {
						idx_e++;
						break;
					}
				}
			}
			// No more markers: the rest of the text from idx_s is copied and the pass ends.
			if (startIdx <= 0) {
				result.append(sqlText.substring(idx_s));
				idx_e = maxLen + 1;
				break;
			}
			
			result.append(sqlText.substring(idx_s, startIdx - 1));
			
			idx_e = startIdx;
			int endIdx = 0;			// サブ引数の終端文字位置
			// endIdx > 0 works as the found flag because the scan starts at index 1 or later.
			for ( ; idx_e < maxLen; idx_e++) {
				char c = sqlText.charAt(idx_e);
				for (int i = 0; i < SQL_DELIM.length; i++) {
					if (c == SQL_DELIM[i]) {
						endIdx = idx_e;
						break;
					}
				}
				if (endIdx > 0) break;
			}
			// A name running to the end of the text ends at maxLen.
			if (endIdx <= 0) endIdx = maxLen;
			
			// Each non-empty name gets the next 1-based position, and a repeated name records each
			// one. For example, "a=:x or b=:x" becomes "a=? or b=?" with positions 1 and 2 on x.
			// New names become UNKNOWN input columns.
			if (endIdx > startIdx) {
				String colname = sqlText.substring(startIdx, endIdx);
				position++;

				Column newParam = this.columns.get(colname);
				if (newParam == null) {
					newParam = new Column(colname, Column.Type.UNKNOWN, Column.ParamType.IN);
					addColumn(newParam);
				}
				newParam.addParamPos(position);
				result.append(JDBC_PARAM);
			} else {
				// A colon followed directly by a delimiter, as in ":=", has an empty name and is
				// copied unchanged.
				result.append(sqlText.substring(startIdx - 1, endIdx));
			}

			// Copying resumes at the delimiter, so it stays in the output.
			idx_e = endIdx;
			idx_s = idx_e;
		}

		// Saved values are restored through setValue; exceptions are caught and ignored, so a
		// value setValue rejects stays unset.
		for (String name : saveValues.keySet()) {
			try {
				setValue(name, saveValues.get(name));
			} catch (Exception e) {
			}
		}
		return result.toString();
		
	}	
	
	/**
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString() {
		// Produces the simple class name followed by name:type=[value]; for each column. A column
		// whose formatting throws contributes "@@@" and the exception message instead.
		StringBuffer temp = new StringBuffer();
		temp.append(this.getClass().getSimpleName());
		temp.append('{');
		for (int i = 0; i < getColumnCount(); i++) {
			try {
				temp.append(getColumn(i).getName());
				temp.append(':');
				temp.append(getColumn(i).getType());
				temp.append("=[");
				temp.append(getValueAsString(i));
				temp.append("];");
			} catch (Exception x) {
				temp.append("@@@" + x.getLocalizedMessage());
			}
		}
		temp.append('}');
		return temp.toString();
	}

	/**
	 * paramをValidationする
	 * @throws DataException
	 */
	@Override
	public void validate() throws DataException {
		///// NULL不許可チェック
		String nulls = "";
		// Collects the captions of every non-nullable column holding null, joined by ", " (for
		// example "Name, Age"), and reports them all in one InvalidValueException.
		for (int i = 0; i < getColumnCount(); i++) {
			if (getColumn(i).isNullable())continue;		//NULL許可の場合は次へ
			if (! isNull(i))continue;				//NULLでなければ次へ
			if (!nulls.equals(""))nulls += ", ";
			nulls += getColumn(i).getCaption();
		}
		if (!nulls.equals(""))
			throw new InvalidValueException("INVALID_NULL_VALUE", new String[] { nulls }, this, null, null);
	}
	
	@Override
	public synchronized void setValue(String columnName, Serializable value) throws DataException, InvalidValueException {
		// Assigning to an unknown name first creates the column, typed from the value's class
		// through classToColtypeMap, or UNKNOWN for null, and only then lets Row store the value.
		if (indexOfColumn(columnName) == -1) {
			addColumn(columnName, value == null ? Column.Type.UNKNOWN : Column.classToColtypeMap(value.getClass()));
		}
		super.setValue(columnName, value);
	}
}
