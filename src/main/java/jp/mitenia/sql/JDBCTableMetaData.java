/*
 * Builds a table's metadata from a live JDBC database and compares it with another metadata object
 * to produce ALTER statements. The constructor checks that the table exists and takes its result
 * columns from an empty query. It then reads column defaults, the primary key, foreign keys and
 * indexes from DatabaseMetaData result sets, using the 1-based index constants declared below.
 * checkDifference compares this database-side view with a model's metadata and appends DDL in a
 * fixed order: per-column renames, additions and changes, then drops, then primary key, then
 * indexes.
 */
package jp.mitenia.sql;

import java.io.StringReader;
import java.math.BigDecimal;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import jp.mitenia.data.Column;
import jp.mitenia.data.ITableDef;
import jp.mitenia.data.Row;
import jp.mitenia.data.Table;
import jp.mitenia.data.exception.DataException;

/**
 * JDBC用のテーブルのメタデータクラスです。
 *
 */
public class JDBCTableMetaData extends ITableDef.MetaData<Row<?>>{

	// for table info
	public static int SCHEMA_NAME = 1;
	/**
	 * 1-based column indexes into DatabaseMetaData.getTables rows, in the JDBC column order.
	 */
	public static int TABLE_CATALOG = 1;
	public static int TABLE_SCHEMA = 2;
	public static int TABLE_NAME = 3;
	public static int TABLE_TYPE = 4;
	public static int TABLE_REMARKS = 5;
	public static int TABLE_TYPE_CATALOG = 6;
	public static int TABLE_TYPE_SCHEMA = 7;
	public static int TABLE_TYPE_NAME = 8;
	public static int TABLE_SELF_REFERENCING_COL_NAME = 9;
	public static int TABLE_REF_GENERATION = 10;

	// for column info
	public static int COL_COLUMN_NAME = 4;
	/**
	 * Indexes into DatabaseMetaData.getColumns rows; this class reads only COL_DEFAULT_VALUE, the
	 * COLUMN_DEF column.
	 */
	public static int COL_DATA_TYPE = 5;
	public static int COL_COLUMN_SIZE = 7;
	public static int COL_DECIMAL_DIGITS = 9;
	public static int COL_NULLABLE = 11;
	public static int COL_REMARKS = 12;
	public static int COL_DEFAULT_VALUE = 13;

	// for primary key info
	public static int PK_TABLE_NAME = 3;
	/**
	 * Indexes into DatabaseMetaData.getPrimaryKeys rows; KEY_SEQ is a column's 1-based position
	 * inside the key.
	 */
	public static int PK_COLUMN_NAME = 4;
	public static int PK_KEY_SEQ = 5;
	public static int PK_PK_NAME = 6;

	// for index info
	public static int IX_TABLE_NAME = 3;
	/**
	 * Indexes into DatabaseMetaData.getIndexInfo rows; IX_NON_UNIQUE is listed last but reads
	 * column 4.
	 */
	public static int IX_INDEX_NAME = 6;
	public static int IX_ORDINAL_POS = 8;
	public static int IX_COLUMN_NAME = 9;
	public static int IX_NON_UNIQUE = 4;

	// for foreign key info
	public static int FK_TABLE_NAME = 7;
	/**
	 * Indexes into DatabaseMetaData.getImportedKeys rows; the FK_REF_ constants read the
	 * referenced table's name and column.
	 */
	public static int FK_NAME = 12;
	public static int FK_KEY_SEQ = 9;
	public static int FK_COLUMN_NAME = 8;
	public static int FK_REF_TABLE_NAME = 3;
	public static int FK_REF_COLUMN_NAME = 4;
	public static int FK_UPDATE_RULE = 10;
	public static int FK_DELETE_RULE = 11;

	/**
	 * Throws TableNotFound when getTables returns no row; SQLException and DataException are
	 * rethrown inside RuntimeException, so TableNotFound is the only checked exception callers
	 * see.
	 */
	public JDBCTableMetaData(DatabaseMetaData dbMetaData, String catalog, String schema, String tableName) throws TableNotFound {
		super(new Row[0]);

		try {
			// The three names are JDBC search patterns, so '%' and '_' act as wildcards; a null
			// type list accepts every table type.
			ResultSet rsTable = dbMetaData.getTables(catalog, schema, tableName, null);
			ResultSet rsColumn = null;

			if(rsTable.next()) {

				// Assigned before the column query below, whose FROM clause comes from
				// getDBTableName(true).
				this.dbCatalog = catalog;
				this.dbSchema = schema;
				this.dbTableName = tableName;

				Table<Row<?>> dummyQuery = new Table<Row<?>>(new Row[0]);
				SQLDataProviderImpl dummyQueryProvider = new SQLDataProviderImpl();
				dummyQueryProvider.setConnection(dbMetaData.getConnection());
				dummyQuery.setDataProvider(dummyQueryProvider);
				dummyQuery.passivate();
				dummyQuery.clearColumns();
				// NULL IS NOT NULL is never true, so the query returns no rows and only its result
				// columns feed the Columns built next.
				dummyQueryProvider.setSQL("SELECT * FROM " + this.getDBTableName(true) + " WHERE NULL IS NOT NULL");
				dummyQuery.activate();
				this.columns = new ITableDef.Columns(dummyQuery);

				for(Column col : this.columns) {
					// Each column's own metadata row is looked up by DB name to read its declared
					// default.
					rsColumn = dbMetaData.getColumns(catalog, schema, tableName, col.getDBColumnName());
					if(rsColumn.next()) {

						String defaultValue = rsColumn.getString(COL_DEFAULT_VALUE);

						// A null or empty default leaves the column's default unchanged.
						if(defaultValue == null || "".equals(defaultValue)) continue;

						// Parse failures are swallowed, so a default such as "abc" on an INT
						// column sets nothing; a type with no case below also sets nothing.
						try {
							switch(col.getType()) {
							case STRING :
								defaultValue = defaultValue.trim();
								if(defaultValue.startsWith("STRINGDECODE('")) {
									// STRINGDECODE('...') の中身を取り出し、エスケープを解除します。
									defaultValue = defaultValue.substring(0, defaultValue.length() - 2).substring(14);
									Properties p = new Properties();
									p.load(new StringReader("value=" + defaultValue + "\n"));
									defaultValue = p.getProperty("value");
									col.setDefaultValue(defaultValue);
								} else
								if(defaultValue.startsWith("'") && defaultValue.endsWith("'")) {
									// Only the outer quotes are removed: 'abc' becomes abc.
									defaultValue = defaultValue.substring(1, defaultValue.length() - 1);
									col.setDefaultValue(defaultValue);
								}
								break;

							case BYTE :
							case SHORT :
							case LONG :
							case INT :
								// Integer types go through Long, so "042" is stored as "42"; a
								// value outside the long range throws and is ignored.
								Long l = Long.parseLong(defaultValue);
								col.setDefaultValue(l.toString());
								break;
							case FLOAT :
							case DOUBLE :
								// Stored in Double.toString form, so "1" becomes "1.0".
								Double f = Double.parseDouble(defaultValue);
								col.setDefaultValue(f.toString());
								break;

							case BOOLEAN :
								// Lower-cased first, so "TRUE" is stored as "true"; any other text
								// sets no default.
								defaultValue = defaultValue.toLowerCase();
								if("true".equals(defaultValue) || "false".equals(defaultValue)) {
									col.setDefaultValue(defaultValue);
								}
								break;

							case BIGDECIMAL :
								// BigDecimal keeps the scale, so "1.50" stays "1.50".
								BigDecimal d = new BigDecimal(defaultValue);
								col.setDefaultValue(d.toString());
								break;
							case DATE :
							case TIME :
							case TIMESTAMP :
								// A quoted literal is stored without its quotes; an unquoted
								// default sets nothing.
								if(defaultValue.startsWith("'") && defaultValue.endsWith("'")) {
									defaultValue = defaultValue.substring(1, defaultValue.length() - 1);
									col.setDefaultValue(defaultValue);
								}
								break;
							}

						} catch(Exception ex) {
							// ignore
						}
					}
				}

				// These carry the previous row's values across iterations so a finished group can
				// be flushed when a row starts a new key or index.
				boolean unique = false;
				String dbObjectName = null;
				ArrayList<Column> cols = new ArrayList<Column>();
				ResultSet pk, fk, ix;
				short pos;

				//---------------------------------------
				// primary key

				cols.clear();
				// KEY_SEQ, not row order, picks each column's slot: rows (B, 2) then (A, 1) pad
				// cols to [null, null], then give [null, B], then [A, B].
				pk = dbMetaData.getPrimaryKeys(catalog, schema, tableName);
				while(pk.next()) {
					pos = pk.getShort(PK_KEY_SEQ);
					while(cols.size() < pos) cols.add(null);
					cols.set(pos - 1, this.columns.getByDBColumnName(pk.getString(PK_COLUMN_NAME)));
				}
				// A table without a primary key returns no rows, so no key is added.
				if(cols.size() > 0) {
					addPrimaryKey(cols);
					cols.clear();
				}

				//---------------------------------------
				// foreign keys

				dbObjectName = null;
				cols.clear();
				String refTableName = null;
				ArrayList<String> refTableColumns = new ArrayList<String>();

				// Rows are grouped by FK_NAME and a group is flushed only when the name changes,
				// so all rows of one key must arrive consecutively.
				fk = dbMetaData.getImportedKeys(catalog, schema, tableName);
				while(fk.next()) {
					// The flush uses the previous row's refTableName, which is why refTableName
					// and dbObjectName are updated only after this check.
					if(dbObjectName != null && !(dbObjectName.equals(fk.getString(FK_NAME)))) {
						addForeginKey(cols).references(refTableName, false).referenceTableColumnNames(refTableColumns);
						cols.clear();
						refTableColumns.clear();
					}

					refTableName =  fk.getString(FK_REF_TABLE_NAME);
					dbObjectName = fk.getString(FK_NAME);
					pos = fk.getShort(FK_KEY_SEQ);
					// Both lists are padded together so they share the same KEY_SEQ positions.
					while(cols.size() < pos) {
						cols.add(null);
						refTableColumns.add(null);
					}
					cols.set(pos - 1, this.columns.getByDBColumnName(fk.getString(FK_COLUMN_NAME)));
					refTableColumns.set(pos - 1, fk.getString(FK_REF_COLUMN_NAME));
				}
				// Flushes the last foreign key, which no name change follows.
				if(cols.size() > 0) {
					addForeginKey(cols).references(refTableName, false).referenceTableColumnNames(refTableColumns);
					cols.clear();
				}

				//---------------------------------------
				// index keys

				dbObjectName = null;
				cols.clear();
				// unique=false asks for every index, not only unique ones; approximate=true lets
				// the driver return approximate values.
				ix = dbMetaData.getIndexInfo(catalog, schema, tableName, false, true);
				while(ix.next()) {
					// A statistic row (ordinal position 0) names no index column.
					if(ix.getShort(IX_ORDINAL_POS) == 0) continue;
					// Grouped by index name, as with foreign keys.
					if(dbObjectName != null && !(dbObjectName.equals(ix.getString(IX_INDEX_NAME)))) {
						addIndex(cols).unique(unique);
						cols.clear();
					}
					dbObjectName = ix.getString(IX_INDEX_NAME);
					// NON_UNIQUE is inverted; because unique is set after the flush check, each
					// flushed index gets the flag of its own last row.
					unique = !ix.getBoolean(IX_NON_UNIQUE);
					pos = ix.getShort(IX_ORDINAL_POS);
					while(cols.size() < pos) {
						cols.add(null);
					}
					cols.set(pos - 1, this.columns.getByDBColumnName(ix.getString(IX_COLUMN_NAME)));
				}
				// Flushes the last index.
				if(cols.size() > 0) {
					addIndex(cols).unique(unique);
					cols.clear();
				}

			} else {
				// The three parts are joined with dots, so a null catalog gives a message such as
				// "null.APP.ITEMS".
				throw new TableNotFound("table is not found [" + catalog + "." + schema + "." + tableName + "]");
			}
		} catch(SQLException ex) {
			throw new RuntimeException(ex);
		} catch (DataException ex) {
			throw new RuntimeException(ex);
		}
	}

	/**
	 * Left empty because this class fills its columns and keys from database metadata in the
	 * constructor.
	 */
	@Override
	protected void initialize(Class<?> type) { }

	/**
	 * Checked exception thrown only by the constructor when getTables finds no table.
	 */
	public static class TableNotFound extends Exception {

		public TableNotFound(String message) {
			super(message);
		}
	}

	/**
	 * このメタデータが管理するテーブルと、引数newMetaDataで指定したテーブルの差分をSQL文で取得します。
	 * 注）PRIMARY KEYやINDEXの差分は、文字列表現の比較で検出しています。同じ順番にカラムが
	 * 		定義されていない場合や、PRIMARY KEYの名前が異なる場合は別物として扱われます。
	 * @param newMetaData
	 * @param alterSQLs
	 * @throws DataException
	 */
	public void checkDifference(ITableDef.MetaData<?> newMetaData, List<String> alterSQLs) throws DataException {
		// Qualified name used in every statement and compared with the model's.
		String tableName = this.getDBTableName(true);

		// 前提条件：テーブル名が同じ場合のみ検査可能。
		if(!tableName.equals(newMetaData.getDBTableName(true))) {
			throw new DataException("Table names are different and therefore can not be compared.");
		}

		ArrayList<Column> modifiedColumns = new ArrayList<Column>();
		ArrayList<String> renamedColumnNames = new ArrayList<String>();

		//---------------------------------------
		// column

		for(Column newColumn : newMetaData.getColumns()) {
			Column oldColumn = this.getColumnByDBName(newColumn.getDBColumnName());

			if(oldColumn == null && newColumn.getOldDBColumnName() != null) {
				// カラム名が変更されているか確認します。
				oldColumn = this.getColumnByDBName(newColumn.getOldDBColumnName());
				// Rename example: old NAME, new FULL_NAME whose old DB name is NAME, emits ALTER
				// TABLE T ALTER COLUMN NAME RENAME TO FULL_NAME and records NAME so the drop loop
				// skips it; since oldColumn is now set, the checks below also compare against the
				// renamed column.
				if(oldColumn != null) {
					StringBuffer buff = new StringBuffer();
					buff.append("ALTER TABLE ");
					buff.append(tableName);
					buff.append(" ALTER COLUMN ");
					buff.append(oldColumn.getDBColumnName());
					buff.append(" RENAME TO ");
					buff.append(newColumn.getDBColumnName());
					alterSQLs.add(buff.toString());
					modifiedColumns.add(newColumn);
					renamedColumnNames.add(oldColumn.getDBColumnName());
				}
			}

			// Neither name matched, so the column is added with the definition written by
			// appendColumnDefString.
			if(oldColumn == null) {
				// new column.
				StringBuffer buff = new StringBuffer();
				buff.append("ALTER TABLE ");
				buff.append(tableName);
				buff.append(" ADD ");
				newMetaData.getColumns().appendColumnDefString(newColumn, buff);
				alterSQLs.add(buff.toString());
				modifiedColumns.add(newColumn);
			} else {
				// A change in type, length, precision or scale redefines the whole column, and
				// nullability and default are then not compared for it.
				if(newColumn.getType() != oldColumn.getType() ||
					newColumn.getLength() != oldColumn.getLength() ||
					newColumn.getPrecision() != oldColumn.getPrecision() ||
					newColumn.getScale() != oldColumn.getScale()) {
						StringBuffer buff = new StringBuffer();
						buff.append("ALTER TABLE ");
						buff.append(tableName);
						buff.append(" ALTER COLUMN ");
						newMetaData.getColumns().appendColumnDefString(newColumn, buff);

						alterSQLs.add(buff.toString());
						modifiedColumns.add(newColumn);
				} else {
					// 型やサイズが同じ場合、変更があったものだけSQLを生成する
					if(newColumn.isNullable() != oldColumn.isNullable()) {
						// DB設定とモデルの内容が異なる場合
						StringBuffer buff = new StringBuffer();
						buff.append("ALTER TABLE ");
						buff.append(tableName);
						buff.append(" ALTER COLUMN ");
						buff.append(newColumn.getDBColumnName());
						buff.append(" SET ");
						buff.append(newColumn.isNullable() ? "NULL" : "NOT NULL");
						alterSQLs.add(buff.toString());
						modifiedColumns.add(newColumn);
					}

					// Defaults are compared as strings; toDefaultString appends the text that
					// follows SET.
					if(!newColumn.getDefaultValue().equals(oldColumn.getDefaultValue())) {
						// DB設定とモデルの内容が異なる場合
						StringBuffer buff = new StringBuffer();
						buff.append("ALTER TABLE ");
						buff.append(tableName);
						buff.append(" ALTER COLUMN ");
						buff.append(newColumn.getDBColumnName());
						buff.append(" SET ");
						ITableDef.Columns.toDefaultString(newColumn, buff);
						alterSQLs.add(buff.toString());
						modifiedColumns.add(newColumn);
					}
				}
			}
		}

		// 不要なカラムを削除します。
		for(Column old : this.getColumns()) {
			Column newCol = newMetaData.getColumnByDBName(old.getDBColumnName());
			if(newCol == null && !renamedColumnNames.contains(old.getDBColumnName())) {
				StringBuffer buff = new StringBuffer();
				buff.append("ALTER TABLE ");
				buff.append(tableName);
				buff.append(" DROP COLUMN ");
				buff.append(old.getDBColumnName());
				alterSQLs.add(buff.toString());
			}
		}

		//---------------------------------------
		// primary key

		String oldKey = this.getPrimaryKey() == null?"": this.getPrimaryKey().toString();
		String newKey = newMetaData.getPrimaryKey() == null?"":newMetaData.getPrimaryKey().toString();

		if(!oldKey.equals(newKey)) {
			// Old key K1 and new K2 give K1's drop statement, then K2; old "" and new K2 give only
			// K2.
			if(!oldKey.equals(""))
			{
				alterSQLs.add(this.getPrimaryKey().toDropString());
			}
			// A model without a primary key only drops the old one.
			if(!newKey.equals("")) {
				alterSQLs.add(newKey);
			}
		}

		//---------------------------------------
		// index

		ArrayList<String> newIndexes = new ArrayList<String>();
		for(ITableDef.Index n: newMetaData.getIndexes()) {
			newIndexes.add(n.toString());
		}
		ArrayList<String> oldIndexes = new ArrayList<String>();
		for(ITableDef.Index o: this.getIndexes()) {
			String oldIndex = o.toString();
			oldIndexes.add(oldIndex);
			if(!newIndexes.contains(oldIndex)) {
				alterSQLs.add(o.toDropString());
			}
		}
		for(String n : newIndexes) {
			if(!oldIndexes.contains(n)) {
				alterSQLs.add(n);
			}
		}
	}
}
