/*
 * Extends DataResolver with JDBC settings: the Connection and its release, the target catalog,
 * schema and table, the key columns, the DELETE, UPDATE and INSERT statement text, and a
 * pending-commit flag. Every setter here has a matching getter except setPendingCommit.
 */
package jp.mitenia.sql;

import java.sql.Connection;

import jp.mitenia.data.DataResolver;
import jp.mitenia.data.exception.DataException;

public interface ISQLDataResolver extends DataResolver{
	public void setConnection(Connection conn) throws DataException;
	public Connection getConnection();
	public void close() throws DataException;
	public void setTargetDBCatalog(String dbCatalog) throws DataException;
	public void setTargetDBSchema(String dbSchema) throws DataException;
	public void setTargetDBTable(String dbTable) throws DataException;
	public String getTargetDBCatalog();
	public String getTargetDBSchema();
	public String getTargetDBTable();
	public void setKeyColumns(String[] keyColumns) throws DataException;
	public String[] getKeyColumns();
	public void setSQLDelete(String sqlDelete);
	public String getSQLDelete();
	public String getSQLUpdate();
	public void setSQLInsert(String sqlInsert);
	public void setSQLUpdate(String sqlUpdate);
	public String getSQLInsert();
	public void setPendingCommit(boolean bool);
}
