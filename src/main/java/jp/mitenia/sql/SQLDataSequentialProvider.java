/*
 * Reads query rows one at a time instead of in bulk: loadData does nothing, and after setupColumn
 * opens the result set, each loadDataSeq call turns one row into a LOADED Row.
 */
package jp.mitenia.sql;

import java.sql.SQLException;

import jp.mitenia.data.DataProvider;
import jp.mitenia.data.Row;
import jp.mitenia.data.Table;
import jp.mitenia.data.exception.DataException;
import jp.mitenia.sql.exception.LSSQLException;

public class SQLDataSequentialProvider extends SQLDataProviderImpl implements DataProvider {

    @Override
	public void loadData(@SuppressWarnings("rawtypes") Table table) throws DataException {
    // 一括取得では何もしない
        return;
    }

    public Row loadDataSeq(Table table, boolean isFirst) throws DataException {
        Row newRow = null;
        boolean hasMoreRow = true;

        try {
            if (this.jdbcResultSet == null) {
                throw new SQLException("jdbcResultSet is null");
            }

            // JDBC allows first() only on a result set that is not forward-only.
            if (isFirst) {
                hasMoreRow = this.jdbcResultSet.first();
            } else {
                hasMoreRow = this.jdbcResultSet.next();
            }

            if (hasMoreRow) {
                // テーブルに行を追加
                newRow = new Row<>(table);
                // テーブルにValueMapをセット
                newRow.setValueFromResultSet(this.jdbcResultSet, resultSetColumnNames);

                newRow.setStatus(Row.Status.LOADED);
            }
            // Null means no row is left. The row is built for the table but not added to it.
            return newRow;
        } catch (SQLException x) {
            x.printStackTrace();
            freeStatement();
            throw new LSSQLException(x);
        } catch (DataException x) {
            freeStatement();
            throw x;
        }
    }
}
