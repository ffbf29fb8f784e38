package jp.mitenia.sql;

import java.sql.Connection;

import jp.mitenia.data.DataProvider;
import jp.mitenia.data.exception.DataException;

/**
 * データを取得する ジェネリックな DataProvider です。
 * 
 */
public interface ISQLDataProvider extends DataProvider {

	/**
	 * データベースのコネクションを登録します
	 * 
	 * @param conn
	 * @throws DataException
	 */
	public void setConnection(Connection conn) throws DataException;

	/**
	 * 登録されたデータベースコネクションを取得します。
	 * 
	 * @return 登録されたコネクション
	 */
	public Connection getConnection();

	
	/**
	 * コネクション、及びリソースを解放します。
	 */
	public void close() throws DataException;

	/**
	 * Raw query text; setSQL may throw DataException.
	 */
	public String getSQL();
	
	public void setSQL(String sql) throws DataException;

	/**
	 * 最大取得行数を設定します。
	 * 
	 * @param maxRows
	 */
	public void setMaxRows(int maxRows);
	
	public String getPageSQL();

	/**
	 * Takes the base SQL, the rows per page and the page number; getPageSQL returns the result.
	 */
	public void setPageSQL(String sqlPart1, int pageRowNum, int pageNum)
			throws DataException;
}
