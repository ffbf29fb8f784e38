/*
 * Declares the entry points an SQL application exposes. Some methods return builder objects for
 * SELECT, INSERT, UPDATE and DELETE, some wrap values, columns, bind parameters and conditions,
 * and some register remote tables, remote connections and named dynamic conditions.
 */
package jp.mitenia.sql;

import java.io.Serializable;
import java.sql.Connection;

import jp.mitenia.data.ITableDef;

/**
 * SQLアプリケーション（データベースアプリケーション）が実装するインターフェイスです。
 *
 */
public interface ISQLApplication {
	public <E extends Serializable> E $useDummy(Class<? extends E> elementType);
	public <E extends Serializable> E $useRemoteDummy(Class<? extends E> elementType, String connectionName);
	public void $useRemote(ITableDef tableDef, String connectionName);
	public jp.mitenia.sql.SQL.Select select(Serializable... targets);
	public jp.mitenia.sql.SQL.BindParameter $bindParam(String name);
	public jp.mitenia.sql.SQL.Condition<?> $if(jp.mitenia.sql.SQL.Condition condition);
	/**
	 * $if and $evaluateNonNulls each have two overloads: passing a Condition returns a Condition,
	 * while passing any other Serializable returns a Comparer.
	 */
	public jp.mitenia.sql.SQL.Comparer<?, ?> $if(Serializable table_or_condition);
	public jp.mitenia.sql.SQL.Condition<?> $evaluateNonNulls(jp.mitenia.sql.SQL.Condition<?> condition);
	public jp.mitenia.sql.SQL.Comparer<?, ?> $evaluateNonNulls(Serializable table_or_condition);
	public jp.mitenia.sql.SQL.Expression $(Serializable value);
	public jp.mitenia.data.Column $column(Serializable value);
	public jp.mitenia.sql.SQL.Delete delete(Serializable from);
	public jp.mitenia.sql.SQL.Insert insert(Serializable into);
	public jp.mitenia.sql.SQL.Update update(Serializable count);
	/**
	 * Spelled setDynamicCondtion and resetDynamicCondtions; implementers must use these exact
	 * names.
	 */
	public void setDynamicCondtion(String name, jp.mitenia.sql.SQL.Condition<?> condition);
	public void resetDynamicCondtions();
	public void setRemoteConnection(String name, Connection connection);
}
