/*
 * Builds the column layout of a Table from the metadata of a result set opened by a stored
 * procedure call, then copies its rows into that table. setupColumn lets the superclass run the
 * call, then walks each result column once: it makes names unique, adds or retypes the matching
 * table column, and records the final names in resultSetColumnNames in result order. loadData must
 * come after setupColumn, because it reads rows by those names from the same jdbcResultSet. On an
 * SQL error both paths free the statement before throwing.
 */
package jp.mitenia.sql;

import java.io.Serializable;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

import jp.mitenia.data.Column;
import jp.mitenia.data.Row;
import jp.mitenia.data.Table;
import jp.mitenia.data.exception.DataException;
import jp.mitenia.sql.exception.LSSQLException;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

/**
 * JDBCのCallableStatementから生成されたResultSetを読み込むためのクラスです。
 */
public class StoredProcDataProvider extends SQLDataProviderImpl {

    private static final long serialVersionUID = 1L;

    /**
     * Count stored the first time a name is seen; only later repeats of that name get a numeric
     * suffix.
     */
    private static final Integer INTEGER_ZERO = new Integer(0);

	private static final transient Logger logger = LogManager.getLogger(StoredProcDataProvider.class.getName());

    /**
     * ResultSetからColumnオブジェクトを設定します。
     */
    @Override
    public <T extends Serializable> void setupColumn(Table<?> table) throws DataException {
        // The call is run as the superclass runs a query, which opens jdbcResultSet.
        super.setupColumn(table);
        // Maps each raw column name to its latest repeat count: 0 for the first use, 1 for the
        // second, and so on.
        Map<String, Integer> resultSetColumnNameTable = new HashMap<String, Integer>();

        try {
            ResultSetMetaData jdbcResultSetMetaData = jdbcResultSet.getMetaData();
            int colCount = jdbcResultSetMetaData.getColumnCount();
            resultSetColumnNames = new String[colCount];
            resultSetColumnNameTable.clear();
            for (int i = 1; i <= colCount; i++) {
                // Type, Length, Precisionを設定する。
                String colName = jdbcResultSetMetaData.getColumnName(i);
                // Missing and empty names all share one placeholder, so several of them are
                // numbered like any other duplicate, e.g. UNKNOWN_COLUMN, UNKNOWN_COLUMN1.
                if (colName == null || colName.equals("")) {
                    colName = "UNKNOWN_COLUMN";
                }
                //注：同一のテーブル内には、同じ名称が含まれないようにする。
                //もし、同じ名称が混在したら、末尾にカウント値を付加して重複しないようにする
                //（例：同名のColumnが3つ存在する場合：NAME,NAME1,NAME2）
                Integer duplicateNameCount = resultSetColumnNameTable.get(colName);
                if (duplicateNameCount == null) {
                    duplicateNameCount = INTEGER_ZERO;
                } else {
                    duplicateNameCount = new Integer(duplicateNameCount
                            .intValue() + 1);
                }
                resultSetColumnNameTable.put(colName, duplicateNameCount);
                if (duplicateNameCount.intValue() > 0) {
                    colName += duplicateNameCount.toString();
                }

                //ResultSetMetaDataからColumnオブジェクトの必要情報を取得して設定する。
                //[Type]
                //すでにカラムが存在する場合は、Columnオブジェクトを取得してタイプを書き換える
                Column col = null;
                // The lookup uses the suffixed name, so an existing table column named NAME1
                // receives the second result column called NAME.
                int colIndex = table.indexOfDBColumnName(colName);
                if (colIndex < 0) {
                    col = new Column(colName, Column.mapToJava((jdbcResultSetMetaData.getColumnType(i))), true);
                    table.addColumn(col);
                } else {
                    col = table.getColumns().getValue(colIndex);
                    col.setType(Column.mapToJava((jdbcResultSetMetaData.getColumnType(i))));
                }
                col.setSqlType(jdbcResultSetMetaData.getColumnType(i));
                if ((col.getSqlType() == java.sql.Types.NUMERIC || col.getSqlType() == java.sql.Types.DECIMAL)) {
                    // Precision and scale are copied only when the driver reports a positive
                    // precision and a non-negative scale; otherwise the column keeps the values it
                    // already had.
                    if ( !(jdbcResultSetMetaData.getPrecision(i) <= 0 || jdbcResultSetMetaData.getScale(i) < 0) ) {
                        col.setPrecision(jdbcResultSetMetaData.getPrecision(i));
                        col.setScale(jdbcResultSetMetaData.getScale(i));
                    }
                }

                //文字列カラムには、設定されていればカラムバリデータを設定する
                if (col.getType().equals(Column.Type.STRING)) {
                    if (getColumnValidator() != null) {
                        col.setValidator(getColumnValidator());
                    }
                }

                //NullableルールはResultSetMetaData.isNullable（）が返す値を設定する
                col.setNullable((jdbcResultSetMetaData.isNullable(i) != 0));

                //表示桁数が未設定の場合はColumnDisplaySizeを設定する。
                if (col.getDisplaySize() == -1) {
                    col.setDisplaySize(jdbcResultSetMetaData.getColumnDisplaySize(i));
                }

                //文字列カラムでLength未設定の場合には、表示桁数値をLength値とみなして設定する。
                if (col.getType().equals(Column.Type.STRING) && col.getLength() == -1) {
                    col.setLength(jdbcResultSetMetaData.getColumnDisplaySize(i));
                }

                // The index is i - 1 because JDBC columns count from 1; rows are later read
                // through this array in the same order.
                resultSetColumnNames[i - 1] = colName;

                if (logger.isDebugEnabled()) {
                    logger.debug("*** StoredProcDataProvider.setupColumn: ***");
                    logger.debug("name      : " + col.getName());
                    logger.debug("type      : " + col.getType().toString());
                    logger.debug("length    : " + col.getLength());
                    logger.debug("precision : " + col.getPrecision());
                    logger.debug("scale     : " + col.getScale());
                    logger.debug("null able : " + col.isNullable());
                }
            }
        } catch (SQLException e) {
            // The statement is freed before the SQL error is wrapped in LSSQLException.
            freeStatement();
            throw new LSSQLException(e);
        }
    }

    /**
     * ResultSetから所定の行数を取得して、データ領域にロードする。
     */
    @Override
    public void loadData(Table table) throws DataException {
        // Passing false keeps the fetch size limit, so each call loads the next batch of at most
        // getFetchSize() rows from where the cursor stopped; a fetch size of 0 loads every
        // remaining row.
        loadResultSet(table, false);
    }

    /**
     * Returns the number of rows added; toLast ignores the fetch size and reads to the end of the
     * result set.
     */
    private int loadResultSet(Table table, boolean toLast) throws DataException {
        int loadCount = 0;
        try {
            // The limit test comes before next(), so once the limit is reached the cursor is not
            // moved and no row is lost for the next call. Example: fetch size 50 and 120 rows give
            // loads of 50, 50, 20, then 0.
            while ((getFetchSize() == 0 || toLast || loadCount < getFetchSize())
                    && jdbcResultSet.next()) {
                Row newRow = new Row(table);
                newRow.setValueFromResultSet(jdbcResultSet, resultSetColumnNames);
                newRow.setStatus(Row.Status.LOADED);
                table.internalPut(newRow, true, false);
                ++loadCount;
            }
            return loadCount;
        } catch (SQLException e) {
            freeStatement();
            throw new LSSQLException(e);
        } catch (DataException e) {
            // A DataException from building a row also frees the statement, but is rethrown
            // unchanged rather than wrapped.
            freeStatement();
            throw e;
        }
    }
}
