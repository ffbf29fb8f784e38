/*
 * Holds one table row's column values and converts between column types as values go in and out.
 * Storage is either the fields of an entity object, reached through Column accessors (a typed
 * row), or a plain Serializable array. Typed setters pass each value through checkValidation,
 * which runs the column validator and may put the row into an editing status, then store it with
 * internalSetValue; getters go through isNull and internalGetValue. Entering CREATING or UPDATING
 * snapshots the values into untyped copy rows (oldRow, originalRow), so cancelUpdates can restore
 * them and validate can find which columns changed. Rows are filled from JDBC ResultSets or from
 * strings parsed with each column's format pattern, and are rendered back to strings with the same
 * patterns.
 */
package jp.mitenia.data;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.lang.reflect.Array;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Date;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.text.DecimalFormat;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Iterator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.mitenia.data.event.TableEvent;
import jp.mitenia.data.exception.DataException;
import jp.mitenia.data.exception.InvalidColumnException;
import jp.mitenia.data.exception.InvalidValueException;
import jp.mitenia.soja.LSJson;
import jp.mitenia.util.DataUtil;
import jp.mitenia.util.IndexedMap;
import jp.mitenia.util.StringUtil;

import org.json.JSONException;

/**
 * テーブルの行を表わすクラスです。
 * 
 * Entity の型が指定されていれば、Reflectionを使用し、Entityに保持されるデータにアクセスします。
 * 指定されていなければ、行自身が保持する値の配列を使用します。
 * 
 *
 * @param <E> 対応するテーブルのエンティティクラスの型を指定します。
 */
@SuppressWarnings("unchecked")
public class Row<E extends Serializable> implements Serializable {
	/** シリアルバージョンUID */
	private static final long serialVersionUID = 4946934585870174155L;
	
	/**
	 * Used as both the buffer size and the read chunk size when a LONGBINARY column is copied from
	 * its JDBC stream into a byte array.
	 */
	private static final int BUFFER_SIZE = 1024;
	
	// インスタンス変数
	private Table<E> table = null;
	/**
	 * One flag serves both the Reserved and Deserved accessor pairs. While it is true,
	 * checkValidation skips validators and validate returns at once. setStatus(DELETED) and
	 * startEditing clear it.
	 */
	private boolean deletionReserved = false;
	/**
	 * Taken from the table's rowCounter with a pre-increment, so the first row built on a fresh
	 * table gets ID 1, the next 2, and so on.
	 */
	private RowID rowID = null;
	/**
	 * UNKNOWN matters in two places: checkValidation does nothing while the row is UNKNOWN, and
	 * setStatus(CREATING) applies column defaults only when coming from UNKNOWN.
	 */
	protected Status status = Status.UNKNOWN;
	/**
	 * One slot per column index. It is used by untyped rows and by the snapshot rows that
	 * saveValues builds, which are always untyped.
	 */
	protected Serializable[] values = null;
	/**
	 * Snapshot taken each time the row enters CREATING or UPDATING. cancelUpdates(false) and
	 * resetStatus restore its status, and it is dropped on LOADED, CREATED, UPDATED and DELETED.
	 */
	private Row oldRow = null;
	/**
	 * Snapshot taken only the first time the row enters UPDATING or DELETED after a load. validate
	 * compares against it to mark changed columns, and cancelUpdates(true) restores from it.
	 */
	private Row originalRow = null;
	/**
	 * When false, the row uses the values array even if the table has an entity type. Within this
	 * class only saveValues clears it, for snapshot rows.
	 */
	private boolean typedRow = true;
	
	/**
	 * For typed rows, column values are read and written through each Column's accessor on this
	 * object instead of through the values array.
	 */
	public E entity = null;
	/**
	 * Created lazily. It holds values for columns whose accessor reports
	 * NoAccessibleObjectException, keyed by column index, so such values can still be read back.
	 */
	private HashMap<Integer, Serializable> undefinedValues = null;
	
	/** 行のステータスを表わす列挙型です。 */
	public enum Status {
		/** 不明な状態です。 */
		UNKNOWN,
		/** データベースから読み込まれた状態を表わします。 */
		LOADED,
		/** 新規作成中の状態を表わします。 */
		CREATING,
		/** 新規作成が確定した状態を表わします。 */
		CREATED, 
		/** 行が更新中である事を表わします。 */
		UPDATING,
		/** 行の更新が確定した状態を表わします。 */
		UPDATED, 
		/** 行が削除された状態を表わします。 */
		DELETED
	}
	
	/**
	 * Leaves table, rowID, status and storage unset; saveValues fills these in itself when it
	 * builds a snapshot row.
	 */
	protected Row() {
	}
	
	/**
	 * 指定のテーブルに属する行を生成します。
	 * 
	 * @param table 本行を構成する「table」を指定します。
	 */
	public Row(Table<E> table) {
		this.table = table;
		// With a null table the row gets no ID and no storage, and every column lookup in this
		// class then returns null.
		if (this.table != null) {
			// The counter is shared by all rows of the table, so IDs are unique only within one
			// table.
			this.rowID = new RowID(++this.table.rowCounter);
			// entity is still null at this point, so a typed row gets a fresh entity instance,
			// while an untyped row gets an empty array.
			initializeValues();
		}
	}
	
	/**
	 * 指定のテーブルに属する行を生成し、指定したEntityを保持します。
	 * 
	 * @param table 行を構成する table を指定します。
	 * @param entity 保持するEntityを指定します。
	 */
	public Row(Table<E> table, E entity) {
		this.table = table;
		// The table is dereferenced without a null check here. Storage is not initialised, so the
		// given entity is kept exactly as passed.
		this.rowID = new RowID(++this.table.rowCounter);
		this.entity = entity;
	}
	
	/**
	 * Entityの各フィールドを初期化します。
	 * 
	 * Entityを使用しないRowの場合、values に対応する要素数を保持してインスタンスを生成します。
	 */
	protected void initializeValues() {
		// For typed rows with an existing entity, every writable column is reset to the value a
		// fresh instance holds. Without an entity, a new one is created. Untyped rows get a new
		// all-null array sized to the current column count.
		if (isTypedRow()) {
			try {
				// entity が null でないなら、
				if (this.entity != null) {
					// 新しく生成した一時インスタンスの初期値で、entity の各フィールドを上書きする。
					Serializable temp = (Serializable)table.getEntityType().newInstance();
					Iterator<Column> it = table.getColumns().values().iterator();
					while (it.hasNext()) {
						Column col = it.next();
						// Read-only columns have no setter to call, so their current entity values
						// are left untouched.
						if (col.isReadOnly()) {
							continue;
						}
						// Copies through the Column accessors rather than field by field, so
						// members that are not mapped to a column keep their values.
						col.setEntityValue(this.entity, col.getEntityValue(temp));
					}
				}
				else {
					// インスタンスを生成する。
					this.entity = table.getEntityType().newInstance();
				}
			}
			catch (Exception x) {
				// Reflection and accessor failures become unchecked, so constructors and
				// cancelUpdates that call this method surface them as RuntimeException.
				throw new RuntimeException(x);
			}
		}
		else {
			// Dropping the entity together with the old array means the values of an untyped row
			// are all null afterwards.
			this.values = new Serializable[this.table.getColumnCount()];
			this.entity = null;
		}
	}

	/**
	 * この行が型付き行であるか否かを判定します。
	 * 
	 * 型付き行とは、通常、Entityの型を指定し、Entity参照する形式となる場合を意味します。
	 * 
	 * @return 型付き行であるなら true です。Entity型が指定されていないか、自由度の効くRow や Object型等で指定されている
	 * 場合は false です。
	 */
	public boolean isTypedRow() {
		// Returns true only when the flag is set, a table with an entity type exists, and that
		// type is a real class other than the generic holder types checked below.
		if (typedRow == false) {
			return false;
		}
		if (table == null || table.getEntityType() == null) {
			return false;
		}
		// Annotation, array and primitive types, and Object, Serializable or Row used as the
		// entity type, all mean values are kept in the array. For example, a Table<Serializable>
		// row stores values in values[].
		if (table.getEntityType().isAnnotation()
			|| table.getEntityType().isArray()
			|| table.getEntityType().isPrimitive()
			|| table.getEntityType().equals(Object.class)
			|| table.getEntityType().equals(Serializable.class)
			|| table.getEntityType().equals(Row.class)) {
			return false;
		}
		return true;
	}
	
	/**
	 * 指定のテーブルに属する行を生成します。
	 * 
	 * @param table 本行を構成する table を指定します。
	 * @param status 行の生成時のステータスを指定します。
	 */
	public Row(Table<E> table, Status status) {
		// The delegate constructor leaves status at UNKNOWN, so passing CREATING here also applies
		// column defaults.
		this(table);
		this.setStatus(status);
	}
	
	/**
	 * 指定のテーブルに属する行を生成します。Entityを参照します。
	 * 
	 * @param table 本行を構成する table を指定します。
	 * @param status 行の生成時のステータスを指定します。
	 * @param entity 行の生成時に指定するエンティティオブジェクトを指定します。
	 */
	public Row(Table<E> table, Status status, E entity) {
		this();
		// Unlike Row(table, status), this path does not call initializeValues; the supplied entity
		// becomes the storage as is.
		this.table = table;
		this.rowID = new RowID(++this.table.rowCounter);
		this.entity = entity;
		// setStatus runs after the entity is attached, because CREATING and UPDATING snapshot the
		// current values immediately.
		this.setStatus(status);
	}
	
	public Row getOriginalRow() {
		// Null until the row first enters UPDATING or DELETED after a load, and again after
		// setStatus(LOADED) or cancelUpdates(true).
		return this.originalRow;
	}
	
	/**
	 * 行の保持する値を初期化します。
	 */
	public void clear() {
		// Typed rows null each column through internalSetValue and untyped rows get a new array;
		// neither path runs validators or changes status.
		if (isTypedRow()) {
			try {
				for (int i=0; i<this.getColumnCount(); i++) {
					// internalSetValue ignores a NullPointerException raised while writing null,
					// so a member that refuses null does not stop the loop.
					this.internalSetValue(i, null);
				}
			}
			catch (DataException x) {
				throw new RuntimeException(x);
			}
		}
		else {
			this.values = new Serializable[this.getColumnCount()];
		}
	}
	
	/**
	 * 行のステータスを設定します。
	 * 
	 * @param status 設定すべきステータスを指定します。
	 */
	public void setStatus(Status status) {
		// The snapshot work in each case runs before the final assignment below, so the snapshots
		// record the status the row had before this call.
		switch (status) {
		case LOADED:
			// Dropping both snapshots makes the next edit capture the freshly loaded values.
			this.originalRow = null;
			this.oldRow = null;
			break;
		case CREATING:
			// Defaults are set while the status is still UNKNOWN, so checkValidation skips
			// validators and does not call startEditing for them. The status becomes CREATING
			// before saveOldRow, so the snapshot records CREATING.
			if (this.status == Status.UNKNOWN) {
				this.setDefault();
				this.status = status;
			}
			// Runs on every CREATING transition, replacing any earlier snapshot with the current
			// values.
			this.saveOldRow();
			break;
		case CREATED: case UPDATED:
			// Confirmed states discard only oldRow; originalRow is kept, so cancelUpdates(true)
			// can still return to the values before the update.
			this.oldRow = null;
			break;
		case UPDATING:
			// originalRow is taken only if none exists yet, so repeated update rounds still
			// compare against the values before the first edit. oldRow is taken fresh for this
			// round.
			this.saveLoadedRow();
			this.saveOldRow();
			break;
		case DELETED:
			// Keeps the values before the deletion in originalRow; clears the per-round snapshot
			// and the deletion reservation.
			this.saveLoadedRow();
			this.oldRow = null;
			this.deletionReserved = false;
			break;
		default:
			break;
		}
		// Every case, including UNKNOWN and the default branch, ends with the requested status
		// stored.
		this.status = status;
	}
	
	/**
	 * 行のステータスを取得します。
	 * 
	 * @return 行のステータスを返します。
	 */
	public Status getStatus() {
		return this.status;
	}
	
	/**
	 * 行のIDを取得します。
	 * 
	 * @return 行のIDを返します。
	 */
	public RowID getRowID() {
		return this.rowID;
	}
	
	/**
	 * ResultSet から取得したデータを列に設定します。
	 * 
	 * @param resultSet この行に設定する値を持つ ResultSet を指定します。
	 * @param resultSetColumnNames resultSet に含まれるデータの列名の順番を指定します。
	 * 
	 * @throws SQLException 列名が不正な場合などに、発生します。
	 * @throws DataException このオブジェクトで例外が発生した場合に送出されます。
	 */
	public synchronized void setValueFromResultSet(ResultSet resultSet, String[] resultSetColumnNames) throws SQLException, DataException {
		// Element pos-1 of resultSetColumnNames names JDBC column pos, because ResultSet positions
		// start at 1 while the array starts at 0.
		int resultSetColCount = resultSetColumnNames.length;
		IndexedMap<String, Column> columns = this.table.columns;
		
		for (int pos = 1; pos <= resultSetColCount; pos++) {
			String resultSetColumnName = resultSetColumnNames[pos - 1];
			// Columns are matched by their database column name, which is not necessarily the
			// column name used by the other methods of this class.
			int myIndex = table.indexOfDBColumnName(resultSetColumnName);
			Column.Type type = columns.getValue(myIndex).getType();
			switch (type) {
			case STRING:
				String value = resultSet.getString(pos);
				// A SQL NULL string becomes setNull. Other strings pass through
				// DataUtil.replaceFromDB and then setString, which trims them and turns an empty
				// result into null.
				if (value == null) {
					this.setNull(myIndex);
				}
				else {
					this.setString(myIndex, DataUtil.replaceFromDB(value));
				}
				break;
			case BINARY:
				// The primitive getters below return 0 or false for SQL NULL. The wasNull check
				// after the switch replaces such a value with null.
				this.setBinary(myIndex, resultSet.getBytes(pos));
				break;
			case BYTE:
				this.setByte(myIndex, resultSet.getByte(pos));
				break;
			case SHORT:
				this.setShort(myIndex, resultSet.getShort(pos));
				break;
			case LONG:
				this.setLong(myIndex, resultSet.getLong(pos));
				break;
			case INT:
				this.setInt(myIndex, resultSet.getInt(pos));
				break;
			case FLOAT:
				this.setFloat(myIndex, resultSet.getFloat(pos));
				break;
			case DOUBLE:
				this.setDouble(myIndex, resultSet.getDouble(pos));
				break;
			case BOOLEAN:
				this.setBoolean(myIndex, resultSet.getBoolean(pos));
				break;
			case BIGDECIMAL:
				this.setBigDecimal(myIndex, resultSet.getBigDecimal(pos));
				break;
			case DATE:
				this.setDate(myIndex, resultSet.getDate(pos));
				break;
			case TIME:
				this.setTime(myIndex, resultSet.getTime(pos));
				break;
			case TIMESTAMP:
				this.setTimestamp(myIndex, resultSet.getTimestamp(pos));
				break;
			case JSONOBJECT:
				try {
					// JSON text is deserialized with the column's minimize flag, and a parse error
					// is wrapped in DataException.
					this.setObject(myIndex, LSJson.deserialize(resultSet.getString(pos), this.getColumn(myIndex).isMinimize()));
				}
				catch (JSONException e) {
					throw new DataException(e);
				}
				break;
			case LONGBINARY:
			{
				// Stays null when the driver returns no stream, so the setBinary call below stores
				// null.
				byte[] longBinary = null;
				InputStream in = resultSet.getBinaryStream(pos);
				if (in != null) {
					BufferedInputStream bin = new BufferedInputStream(in, BUFFER_SIZE);
					ByteArrayOutputStream baos = new ByteArrayOutputStream();
					BufferedOutputStream out = new BufferedOutputStream(baos, BUFFER_SIZE);
					try {
						byte[] buf = new byte[BUFFER_SIZE];
						int count = 0;
						// read returns -1 only at end of stream, so a zero-length read keeps the
						// loop going and an empty stream yields an empty array.
						while ((count = bin.read(buf)) >= 0) {
							out.write(buf, 0, count);
						}
						out.flush();
						longBinary = baos.toByteArray();
					}
					catch (Throwable ex) {
						// Any failure while copying, including errors, is wrapped in
						// DataException. The finally block still closes all three streams and
						// ignores errors raised while closing them.
						throw new DataException(ex);
					}
					finally {
						try {
							out.close();
						}
						catch (IOException e) {
						}
						try {
							bin.close();
						}
						catch (IOException e) {
						}
						try {
							in.close();
						}
						catch (IOException e) {
						}
					}
				}
				this.setBinary(myIndex, longBinary);
				break;
			}
			case BLOB:
			{
				Blob blob = resultSet.getBlob(pos);
				if (blob == null) {
					this.setBinary(myIndex, null);
				}
				else {
					long blobLen = blob.length();
					// Java arrays are indexed by int, so a BLOB longer than Integer.MAX_VALUE
					// bytes is rejected with DATA_SIZE_ERROR instead of being truncated.
					if (blobLen > Integer.MAX_VALUE) {
						throw new InvalidColumnException("DATA_SIZE_ERROR", new String[]{columns.get(resultSetColumnName).getCaption()}, columns.get(resultSetColumnName));
					}
					// Blob positions start at 1, so this reads the whole BLOB.
					this.setBinary(myIndex, blob.getBytes(1, (int)blobLen));
				}
				break;
			}
			case CLOB:
			{
				Clob clob = resultSet.getClob(pos);
				if (clob == null) {
					this.setString(myIndex, null);
				}
				else {
					long clobLen = clob.length();
					// Same int limit as for BLOB; getSubString also starts at position 1, and the
					// text gets the same replaceFromDB treatment as STRING columns.
					if (clobLen > Integer.MAX_VALUE) {
						throw new InvalidColumnException("DATA_SIZE_ERROR", new String[]{columns.get(resultSetColumnName).getCaption()}, columns.get(resultSetColumnName));
					}
					this.setString(myIndex, DataUtil.replaceFromDB(clob.getSubString(1, (int)clobLen)));
				}
				break;
			}
			default:
			{
				// Column types with no JDBC mapping above, such as UNKNOWN, fail with the caption
				// and the type name.
				String _caption = columns.get(resultSetColumnName).getCaption();
				throw new InvalidColumnException("INVALID_DATAFIELD_TYPE2", new String[]{_caption, type.toString()}, columns.get(resultSetColumnName));
			}
			}
			// wasNull refers to the last column read, so it turns a 0 or false returned for SQL
			// NULL into a real null for this column.
			if (resultSet.wasNull()) {
				this.setNull(myIndex);
			}
		}
	}
	
	/**
	 * 互換性に関する例外が発生する際に例外を送出するためのメソッドです。
	 * 
	 * @param index 型不整合の原因となったカラムを表わす整数による番号を指定します。
	 * @throws InvalidColumnException 本メソッドが呼び出されている直近の処理から、型不整合が発生したことを表す例外です。
	 */
	protected void handleCompatiException(int index) throws InvalidColumnException {
		// Always ends by throwing. The column lookup is guarded so that a lookup failure still
		// yields the compatibility error, with an empty caption and no column.
		Column _column = null;
		String _caption = "";
		try {
			_column = this.getColumn(index);	// エラー情報にカラム名を含めようとするが、メタが構築出来ていない時には参照エラーになることがあるため。
			_caption = _column.getCaption();
		}
		catch (Throwable t) {
			_column = null;
			_caption = "";
		}
		    
		throw new InvalidColumnException("INVALID_OPER_NOT_COMPATIBLE", new String[]{_caption}, _column);
	}
	
	/**
	 * Object型情報が、formatに従い、String型に変換されて引数に渡されるものとして値を設定します。パースに失敗するとエラーになります。<br>
	 * 
	 * 
	 * @param columnName 設定対象カラムのカラム名を指定します。
	 * @param value 設定対象の値をString型に変換した値を指定します。
	 * @throws DataException
	 */
	public synchronized void setValueAsString(String columnName, String value) throws DataException {
		// Resolves the name, then works by index; an unknown name fails in indexOfColumn with
		// INVALID_DATAFIELD_NAME.
		this.getColumn(columnName);
		this.setValueAsString(this.indexOfColumn(columnName), value);
	}
	
	/**
	 * Object型情報が、formatに従い、String型に変換されて引数に渡されるものとして値を設定します。パースに失敗するとエラーになります。<br>
	 * 
	 * @param index 設定対象カラムのインデックスを指定します。
	 * @param value 設定対象の値をString型に変換した値を指定します。
	 * @throws DataException
	 */
	public synchronized void setValueAsString(int index, String value) throws DataException {
		// A column that is already null with an empty input changes nothing and triggers neither
		// validation nor editing.
		if (this.isNull(index) && StringUtil.isNullString(value)) {
			return;
		}
		// The input is compared with the current formatted text, not the parsed value. With no
		// pattern, "5" on an INT column holding 5 returns early, but "005" is parsed and set
		// again.
		if (!this.isNull(index) && StringUtil.isNotNullString(value) && this.getValueAsString(index).equals(value)) {
			return;
		}
		// parseObject returns a Number, Boolean, String or date value that fits the column type,
		// and setValue converts it into the stored type.
		this.setValue(index, this.parseObject(getColumn(index), value));
	}
	
	/**
	 * 引数で渡されるデータを、指定の型として設定します。
	 * 
	 * @param columnName 設定対象カラムのカラム名を指定します。
	 * @param value 設定対象の値を指定します。
	 * @throws DataException
	 * @throws InvalidValueException
	 */
	public synchronized void setValue(String columnName, Serializable value) throws DataException, InvalidValueException {
		this.getColumn(columnName);	// 存在チェックのみ。
		this.setValue(this.indexOfColumn(columnName), value);
	}
	
	/**
	 * 引数で渡されるデータを、指定の型として設定します。
	 * 
	 * @param index 設定対象カラムのインデックスを指定します。
	 * @param value 設定対象の値を指定します。
	 * @throws DataException
	 */
	public synchronized void setValue(int index, Serializable value) throws DataException {
		// Setters lock the row while getters do not. A null value skips type detection and goes
		// straight to setNull, which still runs the validator.
		Column col = getColumn(index);
		if (value == null) {
			this.setNull(index);
			return;
		}
		
		// Fixes the type of an UNKNOWN column from the value's class before the switch. For
		// example, an Integer 3 makes the column INT, and that type change is visible to every row
		// sharing the Column.
		this.checkColumnType(getColumn(index), value);
		
		switch (col.getType()) {
		case DATE:
			// Timestamp is tested before java.util.Date because it is a subclass of it. Either way
			// only the epoch milliseconds are kept in a new java.sql.Date.
			if (value instanceof Timestamp) {
				this.setDate(index, new java.sql.Date(((java.sql.Timestamp)value).getTime()));
			}
			else if(value instanceof java.util.Date) {
				long time = ((java.util.Date)value).getTime();
				this.setDate(index, new java.sql.Date(time));
			}
			else {
				this.setDate(index, (java.sql.Date)value);
			}
			break;
		case TIME:
			// Only Timestamp is converted; any value other than Timestamp or Time fails the cast
			// with ClassCastException.
			if (value instanceof java.sql.Timestamp) {
				this.setTime(index, new java.sql.Time(((java.sql.Timestamp)value).getTime()));
			}
			else {
				this.setTime(index, (java.sql.Time)value);
			}
			break;
		case TIMESTAMP:
			// java.sql.Date and Time are both widened into a Timestamp through their epoch
			// milliseconds.
			if (value instanceof java.sql.Date) {
				this.setTimestamp(index, new java.sql.Timestamp(((java.sql.Date)value).getTime()));
			}
			else if (value instanceof java.sql.Time) {
				this.setTimestamp(index, new java.sql.Timestamp(((java.sql.Time)value).getTime()));
			}
			else {
				this.setTimestamp(index, (java.sql.Timestamp)value);
			}
			break;
		case BYTE:
			// Numeric cases narrow through Number's conversion methods without range checks. For
			// example, Integer 300 into a BYTE column stores 44 (300 minus 256), and a BigDecimal
			// 1234.9 from a pattern parse into INT stores 1234.
			this.setByte(index, Byte.valueOf(((Number)value).byteValue()));
			break;
		case SHORT:
			this.setShort(index, Short.valueOf(((Number)value).shortValue()));
			break;
		case LONG:
			this.setLong(index, Long.valueOf(((Number)value).longValue()));
			break;
		case INT:
			this.setInt(index, Integer.valueOf(((Number)value).intValue()));
			break;
		case FLOAT:
			this.setFloat(index, Float.valueOf(((Number)value).floatValue()));
			break;
		case DOUBLE:
			this.setDouble(index, Double.valueOf(((Number)value).doubleValue()));
			break;
		case BOOLEAN:
			// A non-Boolean value fails here with ClassCastException, so strings must first go
			// through parseObject.
			this.setBoolean(index, Boolean.valueOf(((Boolean)value).booleanValue()));
			break;
		case BIGDECIMAL:
			this.setBigDecimal(index, (java.math.BigDecimal)value);
			break;
		case STRING: case CLOB:
			// STRING and CLOB both go through setString, so trimming and the empty-to-null rule
			// apply.
			this.setString(index, (String)value);
			break;
		case BINARY:
		case LONGBINARY:
		case BLOB:
			this.setBinary(index, (byte[])value);
			break;
		case JSONOBJECT:
			// JSONOBJECT takes any Serializable unchanged, which makes it the catch-all type
			// chosen by checkValidation's type detection.
			this.setObject(index, value);
			break;
		default:
			String _caption = getColumn(index).getCaption();
			throw new InvalidColumnException("INVALID_DATAFIELD_TYPE2", new String[]{_caption, col.getType().toString()}, getColumn(index));
		}
	}
	
	/**
	 * カラムの型が不定の場合、保持用の値の型によって判定し、カラムの型を決定します。
	 * 
	 * 引数に null が渡された場合、呼び出し元で処理が行われている必要があります。
	 * 
	 * @param column 設定対象カラムを指定します。
	 * @param value カラムに設定されようとしている値を指定します。
	 */
	private void checkColumnType(Column column, Serializable value) {
		// カラムの型がすでに決定済みの場合は、何もしない。
		if (!column.getType().equals(Column.Type.UNKNOWN)) {
			// Only UNKNOWN columns are typed here; once set, the type is kept for all later
			// values.
			return;
		}
		// The tests are exact class matches. A plain java.util.Date or any other unlisted class
		// falls through to JSONOBJECT.
		if (value instanceof String) {
			column.setType(Column.Type.STRING);
		}
		else if (value instanceof byte[]) {
			column.setType(Column.Type.BINARY);
		}
		else if (value instanceof java.lang.Byte) {
			column.setType(Column.Type.BYTE);
		}
		else if (value instanceof java.lang.Short) {
			column.setType(Column.Type.SHORT);
		}
		else if (value instanceof java.lang.Long) {
			column.setType(Column.Type.LONG);
		}
		else if (value instanceof java.lang.Integer) {
			column.setType(Column.Type.INT);
		}
		else if (value instanceof java.lang.Float) {
			column.setType(Column.Type.FLOAT);
		}
		else if (value instanceof java.lang.Double) {
			column.setType(Column.Type.DOUBLE);
		}
		else if (value instanceof java.lang.Boolean) {
			column.setType(Column.Type.BOOLEAN);
		}
		else if (value instanceof java.math.BigDecimal) {
			column.setType(Column.Type.BIGDECIMAL);
		}
		else if (value instanceof java.sql.Date) {
			column.setType(Column.Type.DATE);
		}
		else if (value instanceof java.sql.Time) {
			column.setType(Column.Type.TIME);
		}
		else if (value instanceof java.sql.Timestamp) {
			column.setType(Column.Type.TIMESTAMP);
		}
		else {
			column.setType(Column.Type.JSONOBJECT);
		}
	}
	
	private String trimString(int index, String value) throws DataException {
		// Null passes through, so only non-null strings are trimmed according to the column's trim
		// type.
		if (value == null) {
			return null;
		}
		switch (this.getColumn(index).getTrimType()) {
		case BOTH:
			return value.trim();
		case LEFT:
			return StringUtil.trimLeft(value);
		case RIGHT:
			return StringUtil.trimRight(value);
		case NOTRIM:
		default:
			return value;
		}
	}
	
	/**
	 * データ型（STRING）情報を、指定列に設定します。
	 * 
	 * @param columnName カラム名を指定します。
	 * @param value 設定対象のデータを指定します。
	 * @throws DataException
	 * @throws InvalidValueException
	 */
	public void setString(String columnName, String value) throws DataException {
		this.setString(this.indexOfColumn(columnName), value);
	}
	
	/**
	 * データ型（STRING）情報を、指定列に設定します。
	 * 
	 * @param index カラムの数値インデックスを指定します。この値は先頭のカラムが 0 であり、カラムの順番を表わします。
	 * @param value 設定対象のデータを指定します。
	 * @throws DataException
	 * @throws InvalidValueException
	 */
	public synchronized void setString(int index, String value) throws DataException, InvalidValueException {
		// Validation sees the raw, untrimmed value, and may start editing, before trimming and
		// before the column type is checked below.
		this.checkValidation(index, value);
		value = this.trimString(index, value);
		// 空文字の場合は、null を設定する。
		if (StringUtil.isNullString(value)) {
			// With BOTH trimming, "   " trims to "" and is stored as null.
			value = null;
		}
		switch (this.getColumn(index).getType()) {
		case STRING: case CLOB:
			this.internalSetValue(index, value);
			break;
		default:
			// Only STRING and CLOB columns accept strings; by this point the validator has already
			// run and the row may have moved into editing.
			this.handleCompatiException(index);
		}
	}
	
	/**
	 * データ型（BINARY）情報を、指定列に設定します。
	 * 
	 * @param columnName カラム名を指定します。
	 * @param value 設定対象のデータを指定します。
	 * @throws DataException
	 * @throws InvalidValueException
	 */
	public void setBinary(String columnName, byte[] value) throws DataException {
		this.getColumn(columnName);	// 存在チェックのみ。
		this.setBinary(this.indexOfColumn(columnName), value);
	}
	
	/**
	 * データ型（BINARY）情報を、指定列に設定します。
	 * 
	 * @param index カラムの数値インデックスを指定します。この値は先頭のカラムが 0 であり、カラムの順番を表わします。
	 * @param value 設定対象のデータを指定します。
	 * @throws DataException
	 * @throws InvalidValueException
	 */
	public synchronized void setBinary(int index, byte[] value) throws DataException, InvalidValueException {
		// The array reference is stored as is; independent copies are made only when saveValues
		// snapshots the row.
		this.checkValidation(index, value);
		switch (this.getColumn(index).getType()) {
		case BINARY: case LONGBINARY:
		case BLOB:
			this.internalSetValue(index, value);
			break;
		default:
			this.handleCompatiException(index);
		}
	}
	
	/**
	 * データ型（BYTE）情報を、指定列に設定します。
	 * 
	 * @param columnName カラム名を指定します。
	 * @param value 設定対象のデータを指定します。
	 * @throws DataException
	 * @throws InvalidValueException
	 */
	public synchronized void setByte(String columnName, Byte value) throws DataException {
		this.setByte(this.indexOfColumn(columnName), value);
	}
	
	/**
	 * データ型（BYTE）情報を、指定列に設定します。
	 * 
	 * @param index カラムの数値インデックスを指定します。この値は先頭のカラムが 0 であり、カラムの順番を表わします。
	 * @param value 設定対象のデータを指定します。
	 * @throws DataException
	 * @throws InvalidValueException
	 */
	public synchronized void setByte(int index, Byte value) throws DataException, InvalidValueException {
		// Each numeric setter accepts its own type and wider ones only. A narrower target, such as
		// setInt on a SHORT column, ends in INVALID_OPER_NOT_COMPATIBLE.
		this.checkValidation(index, value);
		switch (this.getColumn(index).getType()) {
		case BYTE:
			this.internalSetValue(index, value);
			break;
		case SHORT:
			// The byte is widened through the primitive conversion, so -1 stays -1 in every wider
			// type.
			this.internalSetValue(index, new Short(value.byteValue()));
			break;
		case LONG:
			this.internalSetValue(index, new Long(value.byteValue()));
			break;
		case INT:
			this.internalSetValue(index, new Integer(value.byteValue()));
			break;
		case FLOAT:
			this.internalSetValue(index, new Float(value.byteValue()));
			break;
		case DOUBLE:
			this.internalSetValue(index, new Double(value.byteValue()));
			break;
		case BIGDECIMAL:
			this.internalSetValue(index, new BigDecimal(value.byteValue()));
			break;
		default:
			this.handleCompatiException(index);
		}
	}
	
	/**
	 * データ型（SHORT）情報を、指定列に設定します。
	 * 
	 * @param columnName カラム名を指定します。
	 * @param value 設定対象のデータを指定します。
	 * @throws DataException
	 * @throws InvalidValueException
	 */
	public synchronized void setShort(String columnName, Short value) throws DataException, InvalidValueException {
		this.setShort(this.indexOfColumn(columnName), value);
	}
	
	/**
	 * データ型（SHORT）情報を、指定列に設定します。
	 * 
	 * @param index カラムの数値インデックスを指定します。この値は先頭のカラムが 0 であり、カラムの順番を表わします。
	 * @param value 設定対象のデータを指定します。
	 * @throws DataException
	 * @throws InvalidValueException
	 */
	public synchronized void setShort(int index, Short value) throws DataException, InvalidValueException {
		// SHORT accepts SHORT and wider columns, not BYTE.
		this.checkValidation(index, value);
		switch (this.getColumn(index).getType()) {
		case SHORT:
			this.internalSetValue(index, value);
			break;
		case LONG:
			this.internalSetValue(index, new Long(value.shortValue()));
			break;
		case INT:
			this.internalSetValue(index, new Integer(value.shortValue()));
			break;
		case FLOAT:
			this.internalSetValue(index, new Float(value.shortValue()));
			break;
		case DOUBLE:
			this.internalSetValue(index, new Double(value.shortValue()));
			break;
		case BIGDECIMAL:
			this.internalSetValue(index, new BigDecimal(value.shortValue()));
			break;
		default:
			this.handleCompatiException(index);
		}
	}
	
	/**
	 * データ型（INT）情報を、指定列に設定します。
	 * 
	 * @param columnName カラム名を指定します。
	 * @param value 設定対象のデータを指定します。
	 * @throws DataException
	 * @throws InvalidValueException
	 */
	public synchronized void setInt(String columnName, Integer value) throws DataException, InvalidValueException {
		this.setInt(this.indexOfColumn(columnName), value);
	}
	
	/**
	 * データ型（INT）情報を、指定列に設定します。
	 * 
	 * @param index カラムの数値インデックスを指定します。この値は先頭のカラムが 0 であり、カラムの順番を表わします。
	 * @param value 設定対象のデータを指定します。
	 * @throws DataException
	 * @throws InvalidValueException
	 */
	public synchronized void setInt(int index, Integer value) throws DataException, InvalidValueException {
		// INT widens to LONG, FLOAT, DOUBLE and BIGDECIMAL; BYTE and SHORT columns are rejected.
		this.checkValidation(index, value);
		switch (this.getColumn(index).getType()) {
		case LONG:
			this.internalSetValue(index, new Long(value.intValue()));
			break;
		case INT:
			this.internalSetValue(index, value);
			break;
		case FLOAT:
			this.internalSetValue(index, new Float(value.intValue()));
			break;
		case DOUBLE:
			this.internalSetValue(index, new Double(value.intValue()));
			break;
		case BIGDECIMAL:
			this.internalSetValue(index, new BigDecimal(value.intValue()));
			break;
		default:
			this.handleCompatiException(index);
		}
	}
	
	/**
	 * データ型（LONG）情報を、指定列に設定します。
	 * 
	 * @param columnName カラム名を指定します。
	 * @param value 設定対象のデータを指定します。
	 * @throws DataException
	 * @throws InvalidValueException
	 */
	public synchronized void setLong(String columnName, Long value) throws DataException, InvalidValueException {
		this.setLong(this.indexOfColumn(columnName), value);
	}
	
	/**
	 * データ型（LONG）情報を、指定列に設定します。
	 * 
	 * @param index カラムの数値インデックスを指定します。この値は先頭のカラムが 0 であり、カラムの順番を表わします。
	 * @param value 設定対象のデータを指定します。
	 * @throws DataException
	 * @throws InvalidValueException
	 */
	public synchronized void setLong(int index, Long value) throws DataException, InvalidValueException {
		this.checkValidation(index, value);
		switch (this.getColumn(index).getType()) {
		case LONG:
			this.internalSetValue(index, value);
			break;
		case FLOAT:
			// long to float keeps about 7 significant digits, so 123456789 becomes 1.23456792E8.
			this.internalSetValue(index, new Float(value.longValue()));
			break;
		case DOUBLE:
			this.internalSetValue(index, new Double(value.longValue()));
			break;
		case BIGDECIMAL:
			this.internalSetValue(index, new BigDecimal(value.longValue()));
			break;
		default:
			this.handleCompatiException(index);
		}
	}
	
	/**
	 * データ型（FLOAT）情報を、指定列に設定します。
	 * 
	 * @param columnName カラム名を指定します。
	 * @param value 設定対象のデータを指定します。
	 * @throws DataException
	 * @throws InvalidValueException
	 */
	public synchronized void setFloat(String columnName, Float value) throws DataException, InvalidValueException {
		this.setFloat(this.indexOfColumn(columnName), value);
	}
	
	/**
	 * データ型（FLOAT）情報を、指定列に設定します。
	 * 
	 * @param index カラムの数値インデックスを指定します。この値は先頭のカラムが 0 であり、カラムの順番を表わします。
	 * @param value 設定対象のデータを指定します。
	 * @throws DataException
	 * @throws InvalidValueException
	 */
	public synchronized void setFloat(int index, Float value) throws DataException, InvalidValueException {
		this.checkValidation(index, value);
		switch (this.getColumn(index).getType()) {
		case FLOAT:
			this.internalSetValue(index, value);
			break;
		case DOUBLE:
			this.internalSetValue(index, new Double(value.floatValue()));
			break;
		case BIGDECIMAL:
			// new BigDecimal(float) keeps the exact binary value, so 0.1f is stored as
			// 0.100000001490116119384765625.
			this.internalSetValue(index, new BigDecimal(value.floatValue()));
			break;
		default:
			this.handleCompatiException(index);
		}
	}
	
	/**
	 * データ型（double）情報を、指定列に設定します。
	 * 
	 * @param columnName カラム名を指定します。
	 * @param value 設定対象のデータを指定します。
	 * @throws DataException
	 * @throws InvalidValueException
	 */
	public synchronized void setDouble(String columnName, Double value) throws DataException, InvalidValueException {
		this.setDouble(this.indexOfColumn(columnName), value);
	}
	
	/**
	 * データ型（double）情報を、指定列に設定します。
	 * 
	 * @param index カラムの数値インデックスを指定します。この値は先頭のカラムが 0 であり、カラムの順番を表わします。
	 * @param value 設定対象のデータを指定します。
	 * @throws DataException
	 * @throws InvalidValueException
	 */
	public synchronized void setDouble(int index, Double value) throws DataException, InvalidValueException {
		this.checkValidation(index, value);
		switch (this.getColumn(index).getType()) {
		case DOUBLE:
			this.internalSetValue(index, value);
			break;
		case BIGDECIMAL:
			// The double constructor is exact as well, so 0.1 is stored as
			// 0.1000000000000000055511151231257827021181583404541015625.
			this.internalSetValue(index, new BigDecimal(value.doubleValue()));
			break;
		default:
			this.handleCompatiException(index);
		}
	}
	
	/**
	 * データ型（BOOLEAN）情報を、指定列に設定します。
	 * 
	 * @param columnName カラム名を指定します。
	 * @param value 設定対象のデータを指定します。
	 * @throws DataException
	 * @throws InvalidValueException
	 */
	public synchronized void setBoolean(String columnName, Boolean value) throws DataException {
		this.setBoolean(this.indexOfColumn(columnName), value);
	}
	
	/**
	 * データ型（BOOLEAN）情報を、指定列に設定します。
	 * 
	 * @param index カラムの数値インデックスを指定します。この値は先頭のカラムが 0 であり、カラムの順番を表わします。
	 * @param value 設定対象のデータを指定します。
	 * @throws DataException
	 * @throws InvalidValueException
	 */
	public synchronized void setBoolean(int index, Boolean value) throws DataException {
		this.checkValidation(index, value);
		switch (this.getColumn(index).getType()) {
		case BOOLEAN:
			// Only BOOLEAN columns accept Boolean; there is no conversion from or to numbers.
			this.internalSetValue(index, value);
			break;
		default:
			this.handleCompatiException(index);
		}
	}
	
	/**
	 * 行の持つ値を取得します。
	 * 内部的で、値の型チェック等は行いません。
	 * 
	 * @param index 値を取得したい場所を示す整数による番号を指定します。
	 * @return 対応するカラムの値を返します。Row の場合は Serializable 型ですが、Entity の場合は Entityの変数の型によります。
	 */
	private Serializable internalGetValue(int index) {
		// Typed rows read through the column's entity accessor. A column without an accessible
		// member falls back to undefinedValues, and to null if it was never set.
		if (this.isTypedRow()) {
			try {
				return this.getColumn(index).getEntityValue(this.entity);
			}
			catch (Column.NoAccessibleObjectException x) {
				if (this.undefinedValues != null && this.undefinedValues.containsKey(index)) {
					return this.undefinedValues.get(index);
				}
				else {
					return null;
				}
			}
		}
		else {
			// Untyped rows index the array directly, so an index outside the column range throws
			// ArrayIndexOutOfBoundsException.
			return this.values[index];
		}
	}
	
	/**
	 * 行の持つ値を設定します。
	 * 内部的で、値の型チェック等は行いません。
	 * 
	 * @param index 値を設定したい場所を示す整数による番号を指定します。
	 * @param value 設定対象の値を指定します。
	 */
	private void internalSetValue(int index, Serializable value) throws DataException {
		if (this.isTypedRow()) {
			try {
				// Stores the value on the entity with no type check; callers must already have
				// converted it to the member's type.
				this.getColumn(index).setEntityValue(this.entity, value);
			}
			catch (NullPointerException n) {
				// A NullPointerException while writing null is swallowed; with a non-null value it
				// becomes a DataException naming the accessor.
				if (value == null) {	// null の設定で NPE となった場合は無視する。
					return;
				}
				throw new DataException(this.getColumn(index).getAccessibleObjectName() + " did a null value. ");
			}
			catch (Column.NoAccessibleObjectException x) {
				// Columns with no accessible member keep their value in the side map, which
				// internalGetValue consults on the read side.
				if (this.undefinedValues == null) {
					this.undefinedValues = new HashMap<Integer, Serializable>();
				}
				this.undefinedValues.put(index, value);
			}
		}
		else {
			// Untyped rows write the array slot directly.
			this.values[index] = value;
		}
	}
	
	/**
	 * データ型（BIGDECIMAL）情報を、指定列に設定します。
	 * 
	 * @param columnName カラム名を指定します。
	 * @param value 設定対象のデータを指定します。
	 * @throws DataException
	 * @throws InvalidValueException
	 */
	public synchronized void setBigDecimal(String columnName, BigDecimal value) throws DataException, InvalidValueException {
		this.setBigDecimal(this.indexOfColumn(columnName), value);
	}
	
	/**
	 * データ型（BIGDECIMAL）情報を、指定列に設定します。
	 * 
	 * @param index カラムの数値インデックスを指定します。この値は先頭のカラムが 0 であり、カラムの順番を表わします。
	 * @param value 設定対象のデータを指定します。
	 * @throws DataException
	 * @throws InvalidValueException
	 */
	public synchronized void setBigDecimal(int index, BigDecimal value) throws DataException, InvalidValueException {
		// Unlike the other numeric setters, this one also narrows: each target gets BigDecimal's
		// xValue conversion, which drops the fraction and wraps on overflow. For example, 300.7
		// into a BYTE column stores 44.
		this.checkValidation(index, value);
		switch (this.getColumn(index).getType()) {
		case BYTE:
			// The primitive result is autoboxed to the matching wrapper before it reaches
			// internalSetValue.
			this.internalSetValue(index, value.byteValue());
			break;
		case SHORT:
			this.internalSetValue(index, value.shortValue());
			break;
		case LONG:
			this.internalSetValue(index, value.longValue());
			break;
		case INT:
			this.internalSetValue(index, value.intValue());
			break;
		case FLOAT:
			this.internalSetValue(index, value.floatValue());
			break;
		case DOUBLE:
			this.internalSetValue(index, value.doubleValue());
			break;
		case BIGDECIMAL:
			// The scale is not applied on write; getBigDecimal rescales on read.
			this.internalSetValue(index, value);
			break;
		default:
			this.handleCompatiException(index);
		}
	}
	
	/**
	 * データ型（DATE）情報を、指定列に設定します。
	 * 
	 * @param columnName カラム名を指定します。
	 * @param value 設定対象のデータを指定します。
	 * @throws DataException
	 * @throws InvalidValueException
	 */
	public synchronized void setDate(String columnName, Date value) throws DataException, InvalidValueException {
		this.setDate(this.indexOfColumn(columnName), value);
	}
	
	/**
	 * データ型（DATE）情報を、指定列に設定します。
	 * 
	 * @param index カラムの数値インデックスを指定します。この値は先頭のカラムが 0 であり、カラムの順番を表わします。
	 * @param value 設定対象のデータを指定します。
	 * @throws DataException
	 * @throws InvalidValueException
	 */
	public synchronized void setDate(int index, Date value) throws DataException, InvalidValueException {
		// DATE converts to TIME and TIMESTAMP through epoch milliseconds, so the full instant is
		// kept rather than just the date or time part.
		this.checkValidation(index, value);
		switch (this.getColumn(index).getType()) {
		case DATE:
			this.internalSetValue(index, value);
			break;
		case TIME:
			this.internalSetValue(index, new Time(value.getTime()));
			break;
		case TIMESTAMP:
			this.internalSetValue(index, new Timestamp(value.getTime()));
			break;
		default:
			this.handleCompatiException(index);
		}
	}
	
	/**
	 * データ型（TIME）情報を、指定列に設定します。
	 * 
	 * @param columnName カラム名を指定します。
	 * @param value 設定対象のデータを指定します。
	 * @throws DataException
	 * @throws InvalidValueException
	 */
	public synchronized void setTime(String columnName, java.sql.Time value) throws DataException, InvalidValueException {
		this.setTime(this.indexOfColumn(columnName), value);
	}
	
	/**
	 * データ型（TIME）情報を、指定列に設定します。
	 * 
	 * @param index カラムの数値インデックスを指定します。この値は先頭のカラムが 0 であり、カラムの順番を表わします。
	 * @param value 設定対象のデータを指定します。
	 * @throws DataException
	 * @throws InvalidValueException
	 */
	public synchronized void setTime(int index, java.sql.Time value) throws DataException, InvalidValueException {
		// TIME converts to DATE and TIMESTAMP through epoch milliseconds as well.
		this.checkValidation(index, value);
		switch (this.getColumn(index).getType()) {
		case DATE:
			this.internalSetValue(index, new Date(value.getTime()));
			break;
		case TIME:
			this.internalSetValue(index, value);
			break;
		case TIMESTAMP:
			this.internalSetValue(index, new Timestamp(value.getTime()));
			break;
		default:
			this.handleCompatiException(index);
		}
	}

	/**
	 * データ型（TIMESTAMP）情報を、指定列に設定します。
	 * 
	 * @param columnName カラム名を指定します。
	 * @param value 設定対象のデータを指定します。
	 * @throws DataException
	 * @throws InvalidValueException
	 */
	public synchronized void setTimestamp(String columnName, Timestamp value) throws DataException, InvalidValueException {
		this.setTimestamp(this.indexOfColumn(columnName), value);
	}
	
	/**
	 * データ型（TIMESTAMP）情報を、指定列に設定します。
	 * 
	 * @param index カラムの数値インデックスを指定します。この値は先頭のカラムが 0 であり、カラムの順番を表わします。
	 * @param value 設定対象のデータを指定します。
	 * @throws DataException
	 * @throws InvalidValueException
	 */
	public synchronized void setTimestamp(int index, Timestamp value) throws DataException, InvalidValueException {
		// Only TIMESTAMP columns accept this setter; setValue converts Timestamps for DATE and
		// TIME columns before calling the narrower setters.
		this.checkValidation(index, value);
		switch (this.getColumn(index).getType()) {
		case TIMESTAMP:
			this.internalSetValue(index, value);
			break;
		default :
			this.handleCompatiException(index);
		}
	}
	
	/**
	 * データ型（OBJECT）情報を、指定列に設定します。
	 * 
	 * @param columnName カラム名を指定します。
	 * @param value 設定対象のデータを指定します。
	 * @throws DataException
	 * @throws InvalidValueException
	 */
	public synchronized void setObject(String columnName, Serializable value) throws DataException, InvalidValueException {
		this.setObject(this.indexOfColumn(columnName), value);
	}
	
	/**
	 * データ型（OBJECT）情報を、指定列に設定します。
	 * 
	 * @param index カラムの数値インデックスを指定します。この値は先頭のカラムが 0 であり、カラムの順番を表わします。
	 * @param value 設定対象のデータを指定します。
	 * @throws DataException
	 * @throws InvalidValueException
	 */
	public synchronized void setObject(int index, Serializable value) throws DataException, InvalidValueException {
		// Only JSONOBJECT columns accept arbitrary objects.
		this.checkValidation(index, value);
		switch (this.getColumn(index).getType()) {
		case JSONOBJECT:
			this.internalSetValue(index, value);
			break;
		default:
			this.handleCompatiException(index);
		}
	}
	
	/**
	 * 指定列に null を設定します。
	 * 
	 * @param columnName 対象列の列名を指定します。
	 * @throws DataException
	 */
	public synchronized void setNull(String columnName) throws DataException {
		this.setNull(this.indexOfColumn(columnName));
	}
	
	/**
	 * 指定列に null を設定します。
	 * 
	 * @param index 対象列の数値インデックスを指定します。この値は先頭のカラムが 0 であり、カラムの順番を表わします。
	 * @throws DataException
	 */
	public synchronized void setNull(int index) throws DataException {
		// Works for every column type. The validator sees null, so the nullability rules it
		// enforces apply here too.
		this.checkValidation(index, null);
		this.internalSetValue(index, null);
	}
	
	/**
	 * 行の持つ指定カラムの値を、String型にして返します。
	 * 
	 * @param columnName カラム名を指定します。
	 * @return 保持されている値を返します。
	 * @throws DataException
	 */
	public String getValueAsString(String columnName) throws DataException {
		this.getColumn(columnName);	// 存在チェックのみ。
		return this.getValueAsString(this.indexOfColumn(columnName));
	}
	
	/**
	 * 行の持つ指定カラムの値を、String型にして返します。
	 * 
	 * @param index カラムの数値インデックスを指定します。この値は先頭のカラムが 0 であり、カラムの順番を表わします。
	 * @return 保持されている値を返します。値が null（未設定等）である場合、空文字を返します。
	 * @throws DataException
	 */
	public String getValueAsString(int index) throws DataException {
		// A null BOOLEAN column reads as "false", matching parseObject's mapping of an empty
		// string to false for BOOLEAN; every other type reads as "".
		if(this.isNull(index)) {
			if (this.getColumn(index).getType() == Column.Type.BOOLEAN) {
				return new Boolean(false).toString(); 
			}
			else {
				return "";
			}
		}
		else {
			switch(this.getColumn(index).getType()) {
			case DATE: case TIME: case TIMESTAMP:
				// DATE, TIME and TIMESTAMP values are all java.util.Date subclasses, so the cast
				// holds for these column types.
				return this.formatDate(this.getColumn(index), (java.util.Date)this.getValue(index));
			default:
				return formatObject(this.getColumn(index), this.getValue(index));
			}
		}
	}
	
	/**
	 * 行の持つ指定カラムの値を取得します。
	 * 
	 * @param columnName カラム名を指定します。
	 * @return 保持されている値を返します。
	 * @throws DataException
	 */
	public Serializable getValue(String columnName) throws DataException {
		this.getColumn(columnName);	// 存在チェックのみ。
		return this.getValue(this.indexOfColumn(columnName));
	}
	
	/**
	 * 行の持つ指定カラムの値を取得します。
	 * 
	 * @param index カラムの数値インデックスを指定します。この値は先頭のカラムが 0 であり、カラムの順番を表わします。
	 * @return 保持されている値を返します。
	 * @throws DataException
	 */
	public Serializable getValue(int index) throws DataException {
		// Returns the stored value with no type check or conversion; typed rows return whatever
		// the entity accessor yields.
		return this.internalGetValue(index);
	}
	
	/**
	 * データ型（STRING）情報を、指定列から取得します。
	 * 
	 * @param columnName カラム名を指定します。
	 * @return 設定されている値を返します。
	 * @throws DataException
	 */
	public String getString(String columnName) throws DataException {
		this.getColumn(columnName);	// 存在チェックのみ。
		return this.getString(this.indexOfColumn(columnName));
	}
	
	/**
	 * データ型（STRING）情報を、指定列から取得します。
	 * 
	 * @param index カラムの数値インデックスを指定します。この値は先頭のカラムが 0 であり、カラムの順番を表わします。
	 * @return 設定されている値を返します。
	 * @throws DataException
	 */
	public String getString(int index) throws DataException {
		// The trailing return is never reached for a mismatched type, because
		// handleCompatiException always throws.
		if (this.isNull(index)) {
			return null;
		}
		
		switch (this.getColumn(index).getType()) {
		case STRING: case CLOB:
			return (String)this.internalGetValue(index);
		default:
			this.handleCompatiException(index);
		}
		
		return null;
	}
	
	/**
	 * データ型（BINARY）情報を、指定列から取得します。
	 * 
	 * @param columnName カラム名を指定します。
	 * @return 設定されている値を返します。
	 * @throws DataException
	 */
	public byte[] getBinary(String columnName) throws DataException {
		this.getColumn(columnName);	// 存在チェックのみ。
		return this.getBinary(this.indexOfColumn(columnName));
	}
	
	/**
	 * データ型（BINARY）情報を、指定列から取得します。
	 * 
	 * @param index カラムの数値インデックスを指定します。この値は先頭のカラムが 0 であり、カラムの順番を表わします。
	 * @return 設定されている値を返します。
	 * @throws DataException
	 */
	public byte[] getBinary(int index) throws DataException {
		// Returns the stored array itself, not a copy.
		if (this.isNull(index)) {
			return null;
		}
		
		switch (this.getColumn(index).getType()) {
		case BINARY: case LONGBINARY:
		case BLOB:
			return (byte[])this.internalGetValue(index);
		default:
			this.handleCompatiException(index);
		}
		
		return null;
	}
	
	/**
	 * データ型（BYTE）情報を、指定列から取得します。
	 * 
	 * @param columnName カラム名を指定します。
	 * @return 設定されている値を返します。
	 * @throws DataException
	 */
	public byte getByte(String columnName) throws DataException {
		this.getColumn(columnName);	// 存在チェックのみ。
		return this.getByte(this.indexOfColumn(columnName));
	}
	
	/**
	 * データ型（BYTE）情報を、指定列から取得します。
	 * 
	 * @param index カラムの数値インデックスを指定します。この値は先頭のカラムが 0 であり、カラムの順番を表わします。
	 * @return 設定されている値を返します。
	 * @throws DataException
	 */
	public byte getByte(int index) throws DataException {
		// Null reads as 0; only BYTE columns are accepted.
		if (this.isNull(index)) {
			return (byte)0;
		}
		
		switch (this.getColumn(index).getType()) {
		case BYTE:
			return ((Byte)this.internalGetValue(index)).byteValue();
		default:
			this.handleCompatiException(index);
		}
		
		return (byte)0;
	}
	
	/**
	 * データ型（SHORT）情報を、指定列から取得します。
	 * 
	 * @param columnName カラム名を指定します。
	 * @return 設定されている値を返します。
	 * @throws DataException
	 */
	public short getShort(String columnName) throws DataException {
		this.getColumn(columnName);	// 存在チェックのみ。
		return this.getShort(this.indexOfColumn(columnName));
	}
	
	/**
	 * データ型（SHORT）情報を、指定列から取得します。
	 * 
	 * @param index カラムの数値インデックスを指定します。この値は先頭のカラムが 0 であり、カラムの順番を表わします。
	 * @return 設定されている値を返します。
	 * @throws DataException
	 */
	public short getShort(int index) throws DataException {
		// Getters accept the same or narrower column types, the reverse of the setters. getShort
		// reads BYTE and SHORT, and a null column reads as 0.
		if (this.isNull(index)) {
			return (short)0;
		}
		
		switch (this.getColumn(index).getType()) {
		case BYTE:
			return ((Byte)this.internalGetValue(index)).byteValue();
		case SHORT:
			return ((Short)this.internalGetValue(index)).shortValue();
		default:
			this.handleCompatiException(index);
		}
		
		return (short)0;
	}
	
	/**
	 * データ型（INT）情報を、指定列から取得します。
	 * 
	 * @param columnName カラム名を指定します。
	 * @return 設定されている値を返します。
	 * @throws DataException
	 */
	public int getInt(String columnName) throws DataException {
		this.getColumn(columnName);	// 存在チェックのみ。
		return this.getInt(this.indexOfColumn(columnName));
	}
	
	/**
	 * データ型（INT）情報を、指定列から取得します。
	 * 
	 * @param index カラムの数値インデックスを指定します。この値は先頭のカラムが 0 であり、カラムの順番を表わします。
	 * @return 設定されている値を返します。
	 * @throws DataException
	 */
	public int getInt(int index) throws DataException {
		// Reads BYTE, SHORT and INT, widening each to int.
		if (this.isNull(index)) {
			return 0;
		}
		
		switch (this.getColumn(index).getType()) {
		case BYTE:
			return ((Byte)this.internalGetValue(index)).byteValue();
		case SHORT:
			return ((Short)this.internalGetValue(index)).shortValue();
		case INT:
			return ((Integer)this.internalGetValue(index)).intValue();
		default:
			this.handleCompatiException(index);
		}
		
		return 0;
	}
	
	/**
	 * データ型（LONG）情報を、指定列から取得します。
	 * 
	 * @param columnName カラム名を指定します。
	 * @return 設定されている値を返します。
	 * @throws DataException
	 */
	public long getLong(String columnName) throws DataException {
		this.getColumn(columnName);	// 存在チェックのみ。
		return this.getLong(this.indexOfColumn(columnName));
	}
	
	/**
	 * データ型（LONG）情報を、指定列から取得します。
	 * 
	 * @param index カラムの数値インデックスを指定します。この値は先頭のカラムが 0 であり、カラムの順番を表わします。
	 * @return 設定されている値を返します。
	 * @throws DataException
	 */
	public long getLong(int index) throws DataException {
		// Adds LONG to the narrower integral types.
		if (this.isNull(index)) {
			return (long)0;
		}
		
		switch (this.getColumn(index).getType()) {
		case BYTE:
			return ((Byte)this.internalGetValue(index)).byteValue();
		case SHORT:
			return ((Short)this.internalGetValue(index)).shortValue();
		case LONG:
			return ((Long)this.internalGetValue(index)).longValue();
		case INT:
			return ((Integer)this.internalGetValue(index)).intValue();
		default:
			this.handleCompatiException(index);
		}

		return (long)0;
	}
	
	/**
	 * データ型（FLOAT）情報を、指定列から取得します。
	 * 
	 * @param columnName カラム名を指定します。
	 * @return 設定されている値を返します。
	 * @throws DataException
	 */
	public float getFloat(String columnName) throws DataException {
		this.getColumn(columnName);	// 存在チェックのみ。
		return this.getFloat(this.indexOfColumn(columnName));
	}
	
	/**
	 * データ型（FLOAT）情報を、指定列から取得します。
	 * 
	 * @param index カラムの数値インデックスを指定します。この値は先頭のカラムが 0 であり、カラムの順番を表わします。
	 * @return 設定されている値を返します。
	 * @throws DataException
	 */
	public float getFloat(int index) throws DataException {
		// Adds FLOAT; BIGDECIMAL and DOUBLE columns are rejected.
		if (this.isNull(index)) {
			return (float)0;
		}
		
		switch (this.getColumn(index).getType()) {
		case BYTE:
			return ((Byte)this.internalGetValue(index)).byteValue();
		case SHORT:
			return ((Short)this.internalGetValue(index)).shortValue();
		case LONG:
			// long to float loses precision above 2^24, so 16777217 reads as 16777216.
			return ((Long)this.internalGetValue(index)).longValue();
		case INT:
			return ((Integer)this.internalGetValue(index)).intValue();
		case FLOAT:
			return ((Float)this.internalGetValue(index)).floatValue();
		default:
			this.handleCompatiException(index);
		}
		
		return (float)0;
	}
	
	/**
	 * データ型（double）情報を、指定列から取得します。
	 * 
	 * @param columnName カラム名を指定します。
	 * @return 設定されている値を返します。
	 * @throws DataException
	 */
	public double getDouble(String columnName) throws DataException {
		this.getColumn(columnName);	// 存在チェックのみ。
		return this.getDouble(this.indexOfColumn(columnName));
	}
	
	/**
	 * データ型（double）情報を、指定列から取得します。
	 * 
	 * @param index カラムの数値インデックスを指定します。この値は先頭のカラムが 0 であり、カラムの順番を表わします。
	 * @return 設定されている値を返します。
	 * @throws DataException
	 */
	public double getDouble(int index) throws DataException {
		// Reads every numeric type, so it is the broadest numeric getter.
		if (this.isNull(index)) {
			return (double)0;
		}
		
		switch (this.getColumn(index).getType()) {
		case BYTE:
			return ((Byte)this.internalGetValue(index)).byteValue();
		case SHORT:
			return ((Short)this.internalGetValue(index)).shortValue();
		case LONG:
			return ((Long)this.internalGetValue(index)).longValue();
		case INT:
			return ((Integer)this.internalGetValue(index)).intValue();
		case FLOAT:
			return ((Float)this.internalGetValue(index)).floatValue();
		case DOUBLE:
			return ((Double)this.internalGetValue(index)).doubleValue();
		case BIGDECIMAL:
		{
			// Goes through getBigDecimal so the column scale is applied first. With scale 2, a
			// stored 1.005 becomes 1.01 under HALF_UP before conversion to double.
			BigDecimal bg = this.getBigDecimal(index);
			return bg.doubleValue();
		}
		default:
			this.handleCompatiException(index);
		}

		return (double)0;
	}

	/**
	 * データ型（BIGDECIMAL）情報を、指定列から取得します。
	 * 
	 * @param columnName カラム名を指定します。
	 * @return 設定されている値を返します。
	 * @throws DataException
	 */
	public BigDecimal getBigDecimal(String columnName) throws DataException {
		this.getColumn(columnName);	// 存在チェックのみ。
		return this.getBigDecimal(this.indexOfColumn(columnName));
	}
	
	/**
	 * データ型（BIGDECIMAL）情報を、指定列から取得します。
	 * 
	 * @param index カラムの数値インデックスを指定します。この値は先頭のカラムが 0 であり、カラムの順番を表わします。
	 * @return 設定されている値を返します。
	 * @throws DataException
	 */
	public BigDecimal getBigDecimal(int index) throws DataException {
		// Null reads as null here rather than zero.
		if (this.isNull(index)) {
			return null;
		}
		
		switch (this.getColumn(index).getType()) {
		case BYTE:
			// Integral values convert exactly.
			return new BigDecimal(((Byte)this.internalGetValue(index)).byteValue());
		case SHORT:
			return new BigDecimal(((Short)this.internalGetValue(index)).shortValue());
		case LONG:
			return new BigDecimal(((Long)this.internalGetValue(index)).longValue());
		case INT:
			return new BigDecimal(((Integer)this.internalGetValue(index)).intValue());
		case FLOAT:
			// FLOAT and DOUBLE go through toString, so 0.1f reads as 0.1 instead of its binary
			// expansion.
			return new BigDecimal(((Float)this.internalGetValue(index)).toString());
		case DOUBLE:
			return new BigDecimal(((Double)this.internalGetValue(index)).toString());
		case BIGDECIMAL:
		{
			BigDecimal b = (BigDecimal)this.internalGetValue(index);
			// A scale of 0 or more rescales with HALF_UP on every read: with scale 2, 2.345 reads
			// as 2.35. A negative scale leaves the value as stored.
			if (b != null && this.getColumn(index).getScale() >= 0) {
				b = b.setScale(this.getColumn(index).getScale(), BigDecimal.ROUND_HALF_UP);
			}
			return b;
		}
		default:
			this.handleCompatiException(index);
		}
		
		return null;
	}
	
	/**
	 * データ型（BOOLEAN）情報を、指定列から取得します。
	 * 
	 * @param columnName カラム名を指定します。
	 * @return 設定されている値を返します。
	 * @throws DataException
	 */
	public boolean getBoolean(String columnName) throws DataException {
		this.getColumn(columnName);	// 存在チェックのみ。
		return this.getBoolean(this.indexOfColumn(columnName));
	}
	
	/**
	 * データ型（BOOLEAN）情報を、指定列から取得します。
	 * 
	 * @param index カラムの数値インデックスを指定します。この値は先頭のカラムが 0 であり、カラムの順番を表わします。
	 * @return 設定されている値を返します。
	 * @throws DataException
	 */
	public boolean getBoolean(int index) throws DataException {
		if (this.isNull(index)) {
			return false;
		}
		
		switch (this.getColumn(index).getType()) {
		case BOOLEAN:
			// Only BOOLEAN columns are accepted; a null column reads as false.
			return ((Boolean)this.internalGetValue(index)).booleanValue();
		default:
			this.handleCompatiException(index);
		}
		
		return false;
	}

	/**
	 * データ型（DATE）情報を、指定列から取得します。
	 * 
	 * @param columnName カラム名を指定します。
	 * @return 設定されている値を返します。
	 * @throws DataException
	 */
	public Date getDate(String columnName) throws DataException {
		this.getColumn(columnName);	// 存在チェックのみ。
		return this.getDate(this.indexOfColumn(columnName));
	}
	
	/**
	 * データ型（DATE）情報を、指定列から取得します。
	 * 
	 * @param index カラムの数値インデックスを指定します。この値は先頭のカラムが 0 であり、カラムの順番を表わします。
	 * @return 設定されている値を返します。
	 * @throws DataException
	 */
	public Date getDate(int index) throws DataException {
		if (this.isNull(index)) {
			return null;
		}
		
		// Only DATE columns are accepted here, while getTime and getTimestamp also convert from
		// the other date types.
		switch (this.getColumn(index).getType()) {
		case DATE:
			return (Date)this.internalGetValue(index);
		default:
			this.handleCompatiException(index);
		}
		
		return null;
	}

	/**
	 * データ型（TIME）情報を、指定列から取得します。
	 * 
	 * @param columnName カラム名を指定します。
	 * @return 設定されている値を返します。
	 * @throws DataException
	 */
	public Time getTime(String columnName) throws DataException {
		this.getColumn(columnName);	// 存在チェックのみ。
		return this.getTime(this.indexOfColumn(columnName));
	}
	
	/**
	 * データ型（TIME）情報を、指定列から取得します。
	 * 
	 * @param index カラムの数値インデックスを指定します。この値は先頭のカラムが 0 であり、カラムの順番を表わします。
	 * @return 設定されている値を返します。
	 * @throws DataException
	 */
	public java.sql.Time getTime(int index) throws DataException {
		if (this.isNull(index)) {
			return null;
		}
		
		// The value is read before the type switch; the DATE and TIMESTAMP branches convert it
		// through epoch milliseconds.
		Serializable obj = this.internalGetValue(index);
		switch (this.getColumn(index).getType()) {
		case DATE:
			return new Time(((Date)obj).getTime());
		case TIME:
			return (Time)obj;
		case TIMESTAMP:
			return new Time(((Timestamp)obj).getTime());
		default:
			this.handleCompatiException(index);
		}
		
		return null;
	}

	/**
	 * データ型（TIMESTAMP）情報を、指定列から取得します。
	 * 
	 * @param columnName カラム名を指定します。
	 * @return 設定されている値を返します。
	 * @throws DataException
	 */
	public Timestamp getTimestamp(String columnName) throws DataException {
		this.getColumn(columnName);	// 存在チェックのみ。
		return this.getTimestamp(this.indexOfColumn(columnName));
	}
	
	/**
	 * データ型（TIMESTAMP）情報を、指定列から取得します。
	 * 
	 * @param index カラムの数値インデックスを指定します。この値は先頭のカラムが 0 であり、カラムの順番を表わします。
	 * @return 設定されている値を返します。
	 * @throws DataException
	 */
	public java.sql.Timestamp getTimestamp(int index) throws DataException {
		if (this.isNull(index)) {
			return null;
		}
		
		// DATE and TIME values are widened through epoch milliseconds; a TIMESTAMP is returned as
		// stored.
		Serializable obj = this.internalGetValue(index);
		switch (this.getColumn(index).getType()) {
		case DATE:
			return new Timestamp(((Date)obj).getTime());
		case TIME:
			return new Timestamp(((Time)obj).getTime());
		case TIMESTAMP:
			return (Timestamp)obj;
		default:
			this.handleCompatiException(index);
		}
		
		return null;
	}
	
	/**
	 * データ型（OBJECT）情報を、指定列から取得します。
	 * 
	 * @param columnName カラム名を指定します。
	 * @return 設定されている値を返します。
	 * @throws DataException
	 */
	public Serializable getObject(String columnName) throws DataException {
		this.getColumn(columnName);	// 存在チェックのみ。
		return this.getObject(this.indexOfColumn(columnName));
	}
	
	/**
	 * データ型（OBJECT）情報を、指定列から取得します。
	 * 
	 * @param index カラムの数値インデックスを指定します。この値は先頭のカラムが 0 であり、カラムの順番を表わします。
	 * @return 設定されている値を返します。
	 * @throws DataException
	 */
	public Serializable getObject(int index) throws DataException {
		if (this.isNull(index)) {
			return null;
		}
		
		switch (this.getColumn(index).getType()) {
		case JSONOBJECT:
			// Only JSONOBJECT columns are accepted; the stored object is returned as is.
			return this.internalGetValue(index);
		default:
			this.handleCompatiException(index);
		}
		
		return null;
	}
	
	/**
	 * 実態のEntityオブジェクトを取得します。
	 * @return 内部Entityを戻します。Entityを持たない場合は例外をとばします。
	 * 
	 */
	public E getEntity() {
		// Untyped rows have no entity, so this fails instead of returning null.
		if (!this.isTypedRow()) {
			throw new RuntimeException("Entity type is not specified.");
		}
		return this.entity;
	}
	
	/**
	 * 指定列に NULL が設定されているか否かを判定します。
	 * 
	 * @param columnName カラム名を指定します。
	 * @return null が設定されているなら true です。
	 * @throws DataException
	 */
	public boolean isNull(String columnName) throws DataException {
		this.getColumn(columnName);	// 存在チェックのみ。
		return this.isNull(this.indexOfColumn(columnName));
	}
	
	/**
	 * 指定列に NULL が設定されているか否かを判定します。
	 * 
	 * @param index カラムの数値を指定します。
	 * @return null が設定されているなら true です。
	 */
	public boolean isNull(int index) {
		// Untyped rows and typed rows both go through internalGetValue, so columns held in
		// undefinedValues are covered too.
		if (this.internalGetValue(index) == null) {
			return true;
		}
		else {
			return false;
		}
	}
	
	/**
	 * 全カラムが null 値を保有しているか否かを判定します。
	 * 
	 * @return 全カラムが null 値を保有しているなら true です。
	 */
	public boolean isNullAll() {
		// Returns true for a row with no columns, including a row without a table.
		for (int i = 0; i < this.getColumnCount(); i++) {
			if (!this.isNull(i)) {
				return false;
			}
		}
		return true;
	}
	
	/**
	 * 引数で渡されるデータ情報を、Format情報に従い、String型に変換して戻す。
	 * 
	 * @param column カラムを指定する。
	 * @param value NULLが渡される場合もある。
	 * @return 引数が null なら、空文字を返す。
	 */
	String formatObject(Column column, Serializable value) throws DataException {
		// Strings are returned as is, and numbers follow the column's pattern and zero-suppress
		// flag. Other values use toString, and a failing toString yields "".
		if (value == null)  {
			return "";
		}
		if (value instanceof java.lang.String) {
			return (String) value;
		}
		if (value instanceof java.lang.Number) {
			try {
				String formatPattern = column.getFormatPattern();
				if (StringUtil.isNullString(formatPattern)) {
					// toPlainString avoids exponent notation for BigDecimal, so 1E+3 renders as
					// "1000".
					String s = value instanceof BigDecimal ? ((BigDecimal)value).toPlainString() : value.toString();
					if (column.isZeroSuppress()) {
						// With zero suppression and no pattern, "0" and "0.0" render as "".
						if ("0".equals(s) || "0.0".equals(s)) {
							return "";
						}
						// A BIGDECIMAL column with scale above 1 also blanks the zero at that
						// scale, such as "0.000" for scale 3; scale 1 is already covered by "0.0".
						if (column.getType().equals(Column.Type.BIGDECIMAL) && column.getScale() > 1) {
							BigDecimal bd = BigDecimal.valueOf(0, column.getScale());
							if (bd.toString().equals(s)) {
								return "";
							}
						}
					}
					return s;
				}
				// Pattern syntax errors and values DecimalFormat cannot format are caught below
				// and reported as FORMAT_ERROR_NUMBER.
				DecimalFormat decimalFormat = new DecimalFormat(formatPattern);
				String s = decimalFormat.format(value);
				if (!column.isZeroSuppress()) {
					return s;
				}
				
				String s2;
				// The minus sign is stripped before the zero test because negatives that round to
				// zero keep their sign. With "#,##0.00", -0.001 formats as "-0.00", which matches
				// format(0), so it renders as "".
				if (s.length() > 1 && s.charAt(0) == '-') {
					s2 = s.substring(1);
				}
				else {
					s2 = s;
				}
				if (decimalFormat.format(0).equals(s2)) {
					return "";
				}
				return s;
			}
			catch (Exception x) {
				String _caption = column.getCaption();
				throw new InvalidColumnException("FORMAT_ERROR_NUMBER", new String[]{_caption, value.toString()}, column);
			}	
		}
		
		try {
			return value.toString();	
		}
		catch (Exception e) {
		}
		return "";
	}
	
	/**
	 * 日付型（DATE，TIME，TIMESTAMP）情報を、String型の書式で設定されたフォーマットで出力します。
	 * 
	 * @param column Column情報
	 * @param date 出力対象の情報
	 * @return フォーマットに従い整形された表示用文字列を返します。
	 * @throws InvalidColumnException 日付型ではない情報を引数日付型情報で指定した場合に送出されます。
	 */
	private String formatDate(Column column, java.util.Date date) throws InvalidColumnException {
		// Patterns recognised by DataUtil.XWareki use that formatter. An empty pattern picks the
		// default pattern for DATE, TIME or TIMESTAMP, and any other pattern is applied to
		// SimpleDateFormat.
		try {
			String formatPattern = column.getFormatPattern();
			SimpleDateFormat simpleDateFormat = new SimpleDateFormat();
			if (DataUtil.XWareki.isWarekiFormatPattern(formatPattern)) {
				return new DataUtil.XWareki().format(date, formatPattern);
			}
			else if (StringUtil.isNullString(formatPattern)) {
				switch (column.getType()) {
					case DATE:
						simpleDateFormat.applyPattern(Column.DEFAULT_FORMAT_PATTERN_DATE);
						break;
					case TIME:
						simpleDateFormat.applyPattern(Column.DEFAULT_FORMAT_PATTERN_TIME);
						break;
					case TIMESTAMP:
						simpleDateFormat.applyPattern(Column.DEFAULT_FORMAT_PATTERN_TIMESTAMP);
						break;
					// A non-date column with no pattern cannot be formatted and fails with
					// FORMAT_ERROR_DATE.
					default:
					{
						String _caption = column.getCaption();
						String _value = ((date == null) ? "null" : date.toString());
						throw new InvalidColumnException("FORMAT_ERROR_DATE", new String[]{_caption, _value}, column);
					}
				}
			}
			else {
				simpleDateFormat.applyPattern(formatPattern);
			}
			
			return simpleDateFormat.format(date);
		}
		catch (InvalidColumnException x) {
			// Rethrown unchanged so the error above is not re-wrapped. Other failures, such as an
			// invalid pattern, become FORMAT_ERROR_DATE with the caption and the value.
			throw x;
		}
		catch (Exception x) {
			String _caption = column.getCaption();
			String _value = ((date == null) ? "null" : date.toString());
			throw new InvalidColumnException("FORMAT_ERROR_DATE", new String[]{_caption, _value}, column);
		}
	}
	
	/**
	 * String型情報を、Format情報に従い、適切な型情報に変換して戻す。
	 * 
	 * @param column カラム
	 * @param value パースする情報
	 * @return パースした情報を戻す。
	 */
	Serializable parseObject(Column column, String value) throws InvalidColumnException {
		// Null and "" parse to Boolean false for BOOLEAN columns, so setting a BOOLEAN column from
		// a string never stores null; for every other type they parse to null.
		if (value == null || "".equals(value)) {
			if (column.getType() == Column.Type.BOOLEAN) {
				// Booleanの場合は、non-NULLとする。
				return new Boolean(false); 
			}
			else {
				return null;
			}
		}
		
		// An UNKNOWN column becomes STRING on the shared Column, so string input fixes its type
		// for all rows.
		if (column.getType().equals(Column.Type.UNKNOWN)) {
			column.setType(Column.Type.STRING);
		}
		String formatPattern = column.getFormatPattern();
		switch (column.getType()) {
		case UNKNOWN:
		// Binary columns cannot be parsed from text; UNKNOWN is listed as well but never occurs
		// after the step above.
		case BINARY: case LONGBINARY:
		case BLOB:
		{
			String _caption = column.getCaption();
			throw new InvalidColumnException("PARSE_ERROR_INVALID_TYPE", new String[]{_caption, column.getType().toString(), value}, column);
		}
		case STRING: case JSONOBJECT: case CLOB:
			// JSONOBJECT text is returned as a String and is not deserialized here.
			return value;
		case BYTE: case SHORT: case LONG: case INT: case FLOAT: case DOUBLE:
			// The text is first normalised and length-checked by DataUtil. Without a pattern, the
			// wrapper's valueOf must accept the whole string: "12.5" for INT fails with
			// PARSE_ERROR_INVALID_NUMBERFMT2.
			value = DataUtil.normalizeNumeric(value);
			DataUtil.checkDecimalLength(column, value);
			if (StringUtil.isNullString(formatPattern)) {
				try {
					switch(column.getType()) {
					case BYTE:
						return Byte.valueOf(value);
					case SHORT:
						return Short.valueOf(value);
					case LONG:
						return Long.valueOf(value);
					case INT:
						return Integer.valueOf(value);
					case FLOAT:
						return Float.valueOf(value);
					case DOUBLE:
						return Double.valueOf(value);
					default:
						throw new Exception();
					}
				}
				catch (Exception x) {
					String _caption = column.getCaption();
					throw new InvalidColumnException("PARSE_ERROR_INVALID_NUMBERFMT2", new String[]{_caption, value}, column);
				}
			}
			else {
				// With a pattern the result is a BigDecimal, whatever the column type; setValue
				// then narrows it with Number's conversion methods.
				return parseNumber(column, formatPattern, value);
			}
		case BOOLEAN:
			// Boolean.valueOf yields true only for "true" in any letter case; every other string
			// parses to false.
			return Boolean.valueOf(value);
		case BIGDECIMAL:
		{
			value = DataUtil.normalizeNumeric(value);
			DataUtil.checkDecimalLength(column, value);
			BigDecimal dec;
			if (StringUtil.isNullString(formatPattern)) {
				try {
					// Without a pattern the scale is not applied here; getBigDecimal applies it
					// later on read.
					dec = new BigDecimal(value);
				}
				catch (Exception x) {
					String _caption = column.getCaption();
					throw new InvalidColumnException("PARSE_ERROR_INVALID_NUMBER", new String[]{_caption, value},  column);
				}
			}
			else {
				Number num = parseNumber(column, formatPattern, value);
				dec = new BigDecimal(num.toString());
				if (column.getScale() != -1) {
					// With a pattern the scale is applied now with HALF_EVEN: at scale 1, "2.25"
					// becomes 2.2. A scale of -1 leaves the parsed value unscaled.
					dec = dec.setScale(column.getScale(), BigDecimal.ROUND_HALF_EVEN);	// 要求されたスケールに変更する。
				}
			}
			return dec;
		}
		case DATE: case TIME: case TIMESTAMP:
		{
			// Date text is also normalised by DataUtil.normalizeNumeric before parsing.
			value = DataUtil.normalizeNumeric(value);
			try {
				java.util.Date dt;
				if (DataUtil.XWareki.isWarekiFormatPattern(formatPattern)) {
					dt = new DataUtil.XWareki().parse(value, formatPattern);
				}
				else {
					SimpleDateFormat simpleDateFormat = new SimpleDateFormat();
					// Strict parsing rejects out-of-range fields, such as a day past the end of
					// the month, instead of rolling them into the next month.
					simpleDateFormat.setLenient(false);		// 厳格解釈させる。
					if (StringUtil.isNullString(formatPattern)) {
						switch (column.getType()) {
							case DATE:
								simpleDateFormat.applyPattern(Column.DEFAULT_FORMAT_PATTERN_DATE);
								break;
							case TIME:
								simpleDateFormat.applyPattern(Column.DEFAULT_FORMAT_PATTERN_TIME);
								break;
							case TIMESTAMP:
								simpleDateFormat.applyPattern(Column.DEFAULT_FORMAT_PATTERN_TIMESTAMP);
								break;
							default:
								break;
						}
					}
					else {
						simpleDateFormat.applyPattern(formatPattern);
					}
					String regex = column.getParseRegex();
					// SimpleDateFormat.parse(String) may stop before the end of the text, so a
					// column parse regex, when present, must match the whole input first; a
					// mismatch ends as PARSE_ERROR_INVALID_DATE.
					if (StringUtil.isNotNullString(regex)) {
						Pattern pattern = Pattern.compile(regex);
						Matcher matcher = pattern.matcher(value);
						if (!matcher.matches()) { 
							throw new Exception();
						}
					}
					dt = simpleDateFormat.parse(value);
				}
				// The parsed instant is converted to the SQL class of the column through epoch
				// milliseconds.
				switch (column.getType()) {
					case DATE:
						return new Date(dt.getTime());
					case TIME:
						return new Time(dt.getTime());
					case TIMESTAMP:
						return new Timestamp(dt.getTime());
					default:
						return dt;
				}
			}
			catch (Exception x) {
				String _caption = column.getCaption();
				throw new InvalidColumnException("PARSE_ERROR_INVALID_DATE", new String[]{_caption, value}, column);
			}
		}
		default:
		{
			// Any type not listed above fails with the caption and the type name.
			String _caption = column.getCaption();
			String[] errParams = new String[]{_caption, column.getType().toString()};
			throw new InvalidColumnException("INVALID_DATAFIELD_TYPE2", errParams, column);
		}
		}
	}
	
	/**
	 * 数値型情報をパースして戻す。桁数等の処理を行います。
	 * 
	 * @param column カラム情報です。エラー時のキャプション取得に使用します。
	 * @param formatPattern パースに利用するフォーマットを指定します。
	 * @param value パースさせたい元情報です。
	 * @return パースした結果の数値情報が戻されます。（Long等の数値型のインスタンスが戻されるとは限りません。）
	 * @throws InvalidColumnException 数値表現に関するパースエラーが発生した際にスローされます。
	 */
	private Number parseNumber(Column column, String formatPattern, String value) throws InvalidColumnException {
			// setParseBigDecimal makes the result a BigDecimal, so parsed values keep their exact
			// decimal digits.
			DecimalFormat fmt = new DecimalFormat(formatPattern);
			fmt.setParseBigDecimal(true);
			
			ParsePosition parsePosition = new ParsePosition(0);
			Number answer = fmt.parse(value, parsePosition);
			// The whole input must be used up. With "#,##0", "12a" stops at index 2 of 3 and is
			// rejected; a failed parse leaves the index at 0 and is rejected the same way.
			if (parsePosition.getIndex() < value.length()) {
				String _caption = column.getCaption();
				throw new InvalidColumnException("PARSE_ERROR_INVALID_NUMBERFMT2", new String[]{_caption, value}, column);
			}
			return answer;
	}

	/**
	 * 行が削除されるべき状態であるか否かを判定します。
	 * 
	 * @return 削除されるべきなら true です。
	 */
	public boolean isDeletionDeserved() {
		// Reads the same field as isDeletionReserved.
		return this.deletionReserved;
	}
	
	/**
	 * 行の削除が予約されているか否かを判定します。
	 * 
	 * @return 削除予約されているなら true です。
	 */
	public boolean isDeletionReserved() {
		return deletionReserved;
	}

	/**
	 * 行が削除されるべき状態であるか否かを設定します。
	 * 
	 * @param deletionDeserved 削除されるべきなら true です。
	 */
	public void setDeletionDeserved(boolean deletionDeserved) {
		// Writes the same field as setDeletionReserved; neither setter changes the status.
		this.deletionReserved = deletionDeserved;
	}

	/**
	 * 行の削除を予約するか否かを設定します。
	 * 
	 * @param deletionReserved 削除予約するなら true です。
	 */
	public void setDeletionReserved(boolean deletionReserved) {
		// Setting true makes checkValidation skip validators and validate return early. The next
		// startEditing clears the flag again.
		this.deletionReserved = deletionReserved;
	}
	
	/**
	 * この行に対応するテーブルを取得します。
	 * 
	 * @return この行に対応するテーブルです。
	 */
	public Table<E> getTable() {
		return this.table;
	}
	
	/**
	 * 指定されたカラム名を持つカラムを取得します。
	 * 
	 * @param name 取得したい列のカラム名を指定します。
	 * @return 取得したカラムです。テーブルが指定されていない場合は null です。
	 * 
	 * @throws DataException 列が見つからない場合にスローされます。
	 */
	protected Column getColumn(String name) throws DataException {
		// Returns null without a table; otherwise the Table decides what happens when the name is
		// unknown.
		if (this.table != null) {
			return this.table.getColumn(name);
		}
		else {
			return null;
		}
	}
	
	/**
	 * 指定されたインデックスを持つカラムを取得します。
	 * 
	 * @param index カラムのインデックスを数値で指定します。インデックスの数え方は先頭が 0 です。
	 * @return カラムを取得します。テーブルが指定されていない場合は null です。
	 */
	protected Column getColumn(int index) {
		// Without a table this returns null, and callers that use the result then fail with
		// NullPointerException.
		if (this.table != null) {
			return this.table.getColumn(index);
		}
		else {
			return null;
		}
	}
	
	/**
	 * 指定されたカラム名を持つカラムの数値インデックスを取得します。
	 * 
	 * @param name カラム名を指定します。
	 * @return カラムの数値インデックスです。テーブルが指定されていない場合は -1 が戻されます。
	 * 
	 * @throws InvalidColumnException 該当する列が見つからない場合に送出されます。
	 */
	protected int indexOfColumn(String name) throws InvalidColumnException {
		if (this.table != null) {
			int result = this.table.indexOfColumn(name);
			// A -1 from the table becomes INVALID_DATAFIELD_NAME, so only the no-table case
			// returns -1.
			if (result == -1) {
				throw new InvalidColumnException("INVALID_DATAFIELD_NAME", new Serializable[]{name}, null);
			}
			return result;
		}
		else {
			return -1;
		}
	}
	
	/**
	 * この行に属するカラムの数を取得します。
	 * 
	 * @return この行に属するカラムの数です。テーブルが指定されていない場合は 0 です。
	 */
	protected int getColumnCount() {
		// Without a table the count is 0, so the loops over columns do nothing.
		if (this.table != null) {
			return this.table.getColumnCount();
		}
		else {
			return 0;
		}
	}
	
	/**
	 * 行が編集中である否かを判定します。
	 * 
	 * @return 編集中の行であれば true です。
	 */
	public boolean isEditing() {
		// Only CREATING and UPDATING count as editing; the confirmed and loaded statuses do not.
		if (this.status == Status.CREATING || this.status == Status.UPDATING) {
			return true;
		}
		else {
			return false;
		}
	}
	
	/**
	 * 行を検証します。
	 * 
	 * @throws DataException 行に不正な値がある場合に送出されます。
	 */
	public void validate() throws DataException {
		// Rows reserved for deletion and rows not being edited are not validated.
		if (this.isDeletionReserved() || !this.isEditing()) {
			return;
		}
		
		if (this.table != null) {
			try {
				// Listeners get the row and its index in the table; any exception they throw is
				// wrapped in DataException and stops the validation.
				this.table.fireRowValidating(new TableEvent<E>(this.table, this, this.table.indexOfRow(this)));
			}
			catch (Exception x) {
				throw new DataException(x);
			}
		}
		
		if (this.isTypedRow()) {
			// Typed rows first run checkValidation on every current entity value.
			this.validate(this.entity);
		}
		String nulls = "";
		// All non-nullable null columns are gathered before failing, so one exception lists every
		// caption, for example "Name, Code".
		for (int i = 0; i < this.getColumnCount(); i++) {
			if (!this.getColumn(i).isNullable() && this.isNull(i)) {
				if (!nulls.equals("")) {
					nulls = nulls + ", ";
				}
				nulls = nulls + this.getColumn(i).getCaption();
			}
		}
		if (!nulls.equals("")) {
			throw new InvalidValueException("INVALID_NULL_VALUE", new String[]{nulls}, this, null, null);
		}
		switch (this.status) {
		case CREATING:
			// A new row that passes validation becomes CREATED, which also drops its oldRow.
			this.setStatus(Status.CREATED);
			break;
		case UPDATING:
		{
			boolean anyUpdated = false;
			for (int i = 0; i < this.getColumnCount(); i++) {
				// Only database columns are compared with originalRow, which exists here because
				// entering UPDATING through setStatus always creates it.
				if (this.getColumn(i).isFromDataBase()) {
					if ((!this.isNull(i) && this.originalRow.isNull(i)) ||
						( this.isNull(i) && !this.originalRow.isNull(i)) ||
						(!this.isNull(i) && !this.originalRow.isNull(i) && !this.getValue(i).equals(this.originalRow.getValue(i)))) {
						// The updated flag is set on the shared Column, not on this row.
						this.getColumn(i).setUpdated(true);
						anyUpdated = true;
					}
				}
			}
			// With no real change, resetStatus returns the row to the status in oldRow. For
			// example, a LOADED row edited and then set back to its loaded values returns to
			// LOADED.
			if (anyUpdated) {
				this.setStatus(Status.UPDATED);
			}
			else {
				this.resetStatus();
			}
		}
		}
	}
	
	/**
	 * 指定列に更新が発生したか否かを判定します。
	 * 
	 * @param first 比較対象の行です。
	 * @param second 比較対象の行です。
	 * @param index 比較対象のカラムを指定します。
	 * @return 更新されているなら true です。
	 */
	public boolean isUpdated(Row<?> first, Row<?> second, int index) throws DataException {
		// Uses only its arguments; the row it is called on plays no part. A null on one side only,
		// or values that differ by equals, count as updated.
		if ((!first.isNull(index) && second.isNull(index)) ||
			( first.isNull(index) && !second.isNull(index)) ||
			(!first.isNull(index) && !second.isNull(index) && !first.getValue(index).equals(second.getValue(index)))) {
			return true;
		}
		else if (!first.isNull(index) && !second.isNull(index) && first.getColumn(index).getType().equals(Column.Type.JSONOBJECT)) {
			// JSONの時で、equalsにてチェックにかからなかったとき。JSONのシリアライズ後の文字列を生成し、比較する。
			try {
				String aString = LSJson.serialize(first.getValue(index));
				String bString = LSJson.serialize(second.getValue(index));
				return !aString.equals(bString);
			}
			catch (JSONException e) {
				throw new RuntimeException(e);
			}
		}
		return false;
	}
	
	/**
	 * Entityが保持する値を検証します。
	 * 
	 * @param entity 検証対象のEntityです。
	 * @throws DataException Entityが保持する値に不正な値がある場合にスローされます。
	 */
	private void validate(E entity) throws DataException {
		// Only the row's own entity on a typed row is accepted; any other entity is rejected.
		if (!this.isTypedRow()) {
			throw new DataException("Invalid operation.");
		}
		if (entity != this.entity) {
			throw new DataException("Invalid operation.");
		}
		for (int i = 0; i < this.table.getColumnCount(); i++) {
			Serializable newValue = this.internalGetValue(i);
			if (newValue != null) {
				if (newValue instanceof BigDecimal) {
					if (this.table.getColumn(i).getScale() > 0) {
						((BigDecimal)newValue).setScale(this.table.getColumn(i).getScale(), BigDecimal.ROUND_HALF_UP);
					}
				}
			}
			// Runs every column's validator with its current value, which may also start editing
			// for database columns.
			this.checkValidation(i, newValue);
		}
	}
	
	/**
	 * データベース操作中のキャンセルを行います。
	 * 
	 * @param initial 初期状態の値に戻す場合は true です。
	 */
	public void cancelUpdates(boolean initial) {
		// With initial set, a new row is rebuilt from a fresh instance and its defaults, and its
		// status is set to CREATED. A loaded row takes the values and status from originalRow,
		// which is then cleared.
		if (initial) {
			if(this.status == Status.CREATING || this.status == Status.CREATED) {
				this.status = Status.CREATED;
				// 初期状態への復帰は、初期化。
				this.initializeValues();
				this.setDefault();
			}
			else if (this.originalRow != null) {
				this.status = this.originalRow.status;
				this.recover(this.originalRow);
				this.originalRow = null;
			}
		}
		else {
			// Without initial set, the row returns to the snapshot taken when this edit round
			// began. A new row without one is rebuilt with its defaults and marked CREATING.
			if (this.oldRow != null) {
				this.status = this.oldRow.status;
				this.recover(this.oldRow);
			}
			else if(this.status == Status.CREATING || this.status == Status.CREATED) {
				this.status = Status.CREATING;
				// 編集時の復帰は初期化して、デフォルトをセットする。
				this.initializeValues();
				this.setDefault();
			}
		}
		// The per-round snapshot is always dropped. Listeners then get a DONE_CANCEL event with
		// the row's index.
		this.oldRow = null;
		if (this.table != null) {
			this.table.fireDataChanged(new TableEvent<E>(this.table, this, this.table.indexOfRow(this)), TableEvent.Operation.DONE_CANCEL);
		}
	}
	
	/**
	 * 編集状態を元に戻すか、行のステータスをリセットします。
	 */
	private void resetStatus() {
		// Used by validate when an update changed nothing. It restores the status from before the
		// edit round, with no change to values.
		if (this.oldRow != null) {
			this.status = this.oldRow.status;
		}
		else if(this.status == Status.CREATING || this.status == Status.CREATED) {
			this.status = Status.CREATING;
		}
		this.oldRow = null;
	}
	
	/**
	 * データベース操作を行うために編集を開始します。
	 */
	public void startEditing() {
		// Editing clears any deletion reservation first, so a row can be un-deleted by editing it.
		if (this.isDeletionReserved()) {
			this.setDeletionReserved(false);
		}
		// Only LOADED, UPDATED and CREATED move into editing. A row that is already editing,
		// UNKNOWN or DELETED keeps its status, so snapshots are taken once per round.
		if (this.status == Status.LOADED || this.status == Status.UPDATED) {
			this.setStatus(Status.UPDATING);
		}
		else if (this.status == Status.CREATED) {
			this.setStatus(Status.CREATING);
		}
	}

	/**
	 * 保存されていた行の値を復元します。
	 * 
	 * @param saveRow 保存されていた行のコピーです。
	 */
	private void recover(Row<E> saveRow) {
		try {
			for (int i = 0; i < this.table.getColumnCount(); i++) {
				// Writes the snapshot's array values back with internalSetValue, so no validators
				// run and the status does not change.
				this.internalSetValue(i, saveRow.values[i]);
			}
		}
		catch (DataException x) {
			throw new RuntimeException(x);
		}
	}
	
	/**
	 * 列の値の検証を行います。
	 * 
	 * @param index 検証対象のカラムのインデックスを数値で指定します。
	 * @param value 検証される値を指定します。
	 * @throws DataException 検証で異常とみなされる値が指定された場合に送出されます。
	 */
	private void checkValidation(int index, Serializable value) throws DataException {
		// Does nothing while the row is UNKNOWN or reserved for deletion. That covers a freshly
		// built row before its status is set, including one being filled from a ResultSet.
		if (this.status == Status.UNKNOWN || this.isDeletionReserved()) {
			return;
		}
		Column col = this.getColumn(index);
		// Runs before the setter stores anything, so the snapshot taken by startEditing holds the
		// value from before this change.
		col.getValidator().execute(this, col, value);
		// Columns not from the database are validated but never start editing.
		if (!col.isFromDataBase()) {
			return;
		}
		this.startEditing();
	}

	/**
	 * 各列にデフォルト値を設定します。
	 */
	private void setDefault() {
		for (int i = 0; i < this.getColumnCount(); i++) {
			// Each non-empty default is parsed with the column's format pattern through
			// setValueAsString.
			String defaultValue = this.getColumn(i).getDefaultValue();
			if (StringUtil.isNotNullString(defaultValue)) {
				try {
					// Parse or validation errors are swallowed, so a bad default leaves that
					// column as it was.
					this.setValueAsString(i, defaultValue);
				}
				catch (DataException x) {
					// Although error occurred,
					// do nothing.
				}
			}
		}
	}
	
	/**
	 * Each call replaces the previous per-round snapshot.
	 */
	private void saveOldRow() {
		this.oldRow = new Row<E>();
		this.saveValues(this.oldRow);
	}
	

	private void saveLoadedRow() {
		// Snapshots only once; later update rounds keep the first one.
		if (this.originalRow == null) {
			this.originalRow = new Row<E>();
			this.saveValues(this.originalRow);
		}
	}

	private void saveValues(Row row) {
		// The snapshot shares the table and row ID but always stores values in its own array, and
		// records the current status.
		row.table = this.table;
		row.typedRow = false;	// 保存先は values 配列に値を保持させる。
		row.rowID = this.rowID;
		row.status = this.status;
		row.values = new Serializable[this.table.getColumnCount()];
		for (int i = 0; i < row.values.length; i++) {
			// Non-null JSON values are copied deeply through a serialize and deserialize round
			// trip with the column's minimize flag, so later edits to the live object do not reach
			// the snapshot.
			if (!this.isNull(i) && row.getColumn(i).getType().equals(Column.Type.JSONOBJECT)) {
				try {
					String valueString = LSJson.serialize(this.internalGetValue(i), false, row.getColumn(i).isMinimize());
					row.values[i] = LSJson.deserialize(valueString, row.getColumn(i).isMinimize());
				}
				catch (JSONException e) {
					throw new RuntimeException(e);
				}
			}
			else {
				row.values[i] = this.internalGetValue(i);
				if (row.values[i] != null && row.values[i].getClass().isArray()) {
					// Arrays have no public clone method to find by reflection: copied here.
					int length = Array.getLength(row.values[i]);
					// Copies the array elements into a new array of the same component type, so a
					// byte[] in the snapshot has its own contents.
					Object copy = Array.newInstance(row.values[i].getClass().getComponentType(), length);
					System.arraycopy(row.values[i], 0, copy, 0, length);
					row.values[i] = (Serializable) copy;
				}
				else if (row.values[i] instanceof Cloneable) {
					// クローンを取得する処理。
					Method clone = null;
					// Other Cloneable values, such as the java.util.Date subclasses, are copied
					// through their public clone method. Values that are not Cloneable, such as
					// String or BigDecimal, are shared.
					try {
						clone = row.values[i].getClass().getMethod("clone");
						row.values[i] = (Serializable)clone.invoke(row.values[i]);
					}
					catch (Exception x) {
						throw new RuntimeException(x);
					}
				}
			}
		}
	}
	
	/**
	 * 各行に割り当てられるIDクラスです。
	 * 一意性のある行IDを保持します。
	 */
	public static final class RowID implements Serializable {
		/** シリアルバージョンUID */
		private static final long serialVersionUID = 1L;
		/**
		 * The number drawn from the table's row counter; two RowIDs are equal exactly when these
		 * numbers match.
		 */
		int value;
		public RowID(int value) {
			this.value = value;
		}
		public boolean equals(Object obj) {
			if (!(obj instanceof RowID)) {
				return false;
			}
			if (((RowID)obj).value == this.value) {
				return true;
			}
			else {
				return false;
			}
		}
		public String toString() {
			return String.valueOf(this.value);
		}
		/**
		 * Hashes the decimal text of the value, so equal values always give equal hash codes, as
		 * equals requires.
		 */
		public int hashCode() {
			return String.valueOf(this.value).hashCode();
		}
	}
}
