/*
 * Gives a page the SQL-building methods of ISQLApplication by forwarding each one to a single SQL
 * context that the page holds. $column is the only method that does its own work. It searches the
 * page's public Table fields for a column, and dataChanged ignores its events.
 */
package jp.mitenia.web;

import java.io.Serializable;
import java.lang.reflect.Field;
import java.sql.Connection;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jp.mitenia.data.Column;
import jp.mitenia.data.ITableDef;
import jp.mitenia.data.Table;
import jp.mitenia.data.event.TableEvent;
import jp.mitenia.sql.ISQLApplication;
import jp.mitenia.sql.SQL;

public class SQLActionPage extends ActionPage implements ISQLApplication
{
	public SQLActionPage()
	{
		super();
	}

	public SQLActionPage(HttpServletRequest request, HttpServletResponse response)
	{
		super(request, response);
	}

	/**
	 * One context per page with no table bound. Every builder call below goes through it, so
	 * dynamic conditions and remote connections set here stay on this page until they are reset.
	 */
	private SQL<?> sqlContext = new SQL<>();

	public SQL.Expression $(Serializable source)
	{
		return sqlContext.$(source);
	}

	@SuppressWarnings("rawtypes")
	public SQL.Condition<?> $if(SQL.Condition nestedCondition)
	{
		return sqlContext.$if(nestedCondition);
	}

	@SuppressWarnings("rawtypes")
	public SQL.Comparer<?, ?> $if(Serializable value)
	{
		return sqlContext.$if(value);
	}

	@SuppressWarnings("rawtypes")
	public SQL.Condition $evaluateNonNulls(SQL.Condition<?> nestedCondition)
	{
		return sqlContext.$evaluateNonNulls(nestedCondition);
	}

	@SuppressWarnings("rawtypes")
	public SQL.Comparer $evaluateNonNulls(Serializable value)
	{
		return sqlContext.$evaluateNonNulls(value);
	}

	public SQL.BindParameter $bindParam(String name)
	{
		return sqlContext.$bindParam(name);
	}

	public <E extends Serializable> E $useDummy(Class<? extends E> dummyClass)
	{
		return sqlContext.$useDummy(dummyClass);
	}

	public void $useRemote(ITableDef dummyTableDef, String connectionID)
	{
		sqlContext.$useRemote(dummyTableDef, connectionID);
	}

	public SQL.Select select(Serializable... columns)
	{
		return sqlContext.select(columns);
	}

	/**
	 * Walks getFields(), so only public fields, inherited ones included, are checked. Columns are
	 * tried in getColumnArray() order, the first match wins, and null comes back when no table
	 * holds the value.
	 */
	public Column $column(Serializable dummyEntityFieldValue)
	{
		try{
			for(Field field : getClass().getFields()){
				Serializable fieldObject = (Serializable) field.get(this);

				if (fieldObject instanceof Table<?>) {
					Table<?> table = (Table<?>) fieldObject;

					for(Column column : table.getColumnArray()){
						// Compares by reference: the argument must be the very object this column
						// reads from the table's $$ entity. An equal but separate value, such as a
						// second new String("a"), does not match.
						if (column.getEntityValue(table.$$) == dummyEntityFieldValue){
							return column;
						}
					}
				}
			}
			return null;
		}catch (Exception x){
			// Reflection and column-access failures leave as unchecked exceptions, so callers need
			// no throws clause.
			throw new RuntimeException(x);
		}
	}

	public SQL.Delete delete(Serializable entity)
	{
		return sqlContext.delete(entity);
	}

	public SQL.Insert insert(Serializable entity)
	{
		return sqlContext.insert(entity);
	}

	public SQL.Update update(Serializable entity)
	{
		return sqlContext.update(entity);
	}

	public void resetDynamicCondtions()
	{
		sqlContext.resetDynamicCondtions();
	}

	public void setDynamicCondtion(String id, SQL.Condition<?> condition)
	{
		sqlContext.setDynamicCondtion(id, condition);
	}

	public <E extends Serializable> void dataChanged(TableEvent<?> e, TableEvent.Operation ope)
	{}

	public <E extends Serializable> E $useRemoteDummy(Class<? extends E> tableEntity, String connectionID)
	{
		return sqlContext.$useRemoteDummy(tableEntity, connectionID);
	}

	public void setRemoteConnection(String connectionID, Connection con)
	{
		sqlContext.setRemoteConnection(connectionID, con);
	}
}
