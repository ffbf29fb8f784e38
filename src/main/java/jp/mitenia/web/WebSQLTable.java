/*
 * Table whose rows come from an SQL select built through its own SQL context, which also backs the
 * ISQLApplication builder methods. Connection, SQL text, paging and resolve targets are handed to
 * the data provider or resolver, but only when they are the SQL-specific kinds; otherwise setters
 * throw or do nothing and getters return null. activate(conn) installs default provider and
 * resolver, copies the stored select's SQL and primary table into them, and then loads rows. In
 * page-division-reserve mode each page move re-runs that activation with paging SQL for one page,
 * and counts come from the all-row total, which row edits keep current.
 */
package jp.mitenia.web;

import java.io.Serializable;
import java.sql.Connection;

import jp.mitenia.data.Column;
import jp.mitenia.data.ITableDef;
import jp.mitenia.data.Params;
import jp.mitenia.data.Row;
import jp.mitenia.data.exception.DataException;
import jp.mitenia.sql.ISQLApplication;
import jp.mitenia.sql.ISQLDataProvider;
import jp.mitenia.sql.ISQLDataResolver;
import jp.mitenia.sql.SQL;

public class WebSQLTable<E extends Serializable> extends WebDataTable<E> implements ISQLApplication
{
	private static final long serialVersionUID = 1L;
	/**
	 * Message for every setter that needs an ISQLDataResolver and finds none.
	 */
	private static String RESOLVER_IS_NULL_OR_INVALIDTYPE = "DataResolver is null or invalid type.";
	private SQL<E> sqlContext = null;

	public WebSQLTable(E... entities)
	{
		super(entities);
		// The context is bound to this table and its entities, so dummies and columns it creates
		// refer to them.
		sqlContext = new SQL<E>(this, entities);
		// Shares whatever getParams() returns at construction with the context, so parameters set
		// through the table and through the SQL builder land in the same Params.
		sqlContext.setParams(getParams());
	}

	//// SQL.SELECT 

	private SQL.Select select = null;

	public SQL.Select select(Serializable... values)
	{
		// Only the first call becomes the table's query. Later calls return a new Select without
		// storing it; to replace the stored one, call setSQL(Select).
		if (this.select == null){
			setSQL(sqlContext.select(values));
			return select;
		}

		return sqlContext.select(values);
	}

	public SQL.Select getSQLSelect()
	{
		return select;
	}

	public void setSQL(SQL.Select select)
	{
		this.select = select;
	}

	//// ACCESSOR TO PROVIDER

	private void setDefault(Connection conn)
	{
		try{
			if (getDataProvider() == null){
				setDataProvider(sqlContext.getProvider(conn));
			}
			if (getDataResolver() == null){
				setDataResolver(sqlContext.getResolver(conn));
			}
		}catch (Exception x){
			x.printStackTrace();
		}
	}

	public void setConnection(Connection conn) throws DataException
	{
		// Defaults come first so a fresh table has SQL-capable provider and resolver objects to
		// hand the connection to.
		setDefault(conn);
		if (getDataProvider() instanceof ISQLDataProvider){
			((ISQLDataProvider) getDataProvider()).setConnection(conn);
		}
		if (getDataResolver() instanceof ISQLDataResolver){
			((ISQLDataResolver) getDataResolver()).setConnection(conn);
		}
	}

	public Connection getConnection()
	{
		// The provider's connection wins; the resolver's is used only when there is no SQL
		// provider, and null is returned when neither kind is present.
		if (getDataProvider() instanceof ISQLDataProvider){
			return ((ISQLDataProvider) getDataProvider()).getConnection();
		}
		if (getDataResolver() instanceof ISQLDataResolver){
			return ((ISQLDataResolver) getDataResolver()).getConnection();
		}
		return null;
	}

	public void closeConnection()
	{
		try{
			if (getDataProvider() instanceof ISQLDataProvider){
				((ISQLDataProvider) getDataProvider()).close();
			}
			if (getDataResolver() instanceof ISQLDataResolver){
				((ISQLDataResolver) getDataResolver()).close();
			}
		}catch (Exception e){
			throw new RuntimeException(e);
		}
	}

	// ACTIVATE
	
	public synchronized void activate(Connection conn) throws DataException
	{
		activate(conn, true);
	}

	private synchronized void activate(Connection conn, boolean resetPage) throws DataException
	{
		if (isActive()){
			// A table that is already active is passivated first, so each activation starts from
			// an empty row set.
			passivate();
		}
		setConnection(conn);
		if (select != null){
			setSQL(""); // 初期化
			setSQL(select.getSQL(false));
			// Schema and table name are taken from the select's primary entity only when blank, so
			// values the caller set earlier are kept.
			ITableDef.MetaData meta = select.getPrimaryEntity(false);
			if (getResolveTargetDBSchema() == null || "".equals(getResolveTargetDBSchema())){
				setResolveTargetDBSchema(meta.getDBSchema());
			}
			if (getResolveTargetDBTable() == null || "".equals(getResolveTargetDBTable())){
				setResolveTargetDBTable(meta.getDBTableName(false));
			}

			// The snapshot exists only for the load. The finally block drops it and re-prepares
			// the select even when the load throws.
			select.createRemoteSnapshot(conn);
		}
		try{
			// pageMoveTo passes false so the page index it has just set is kept.
			if (resetPage) setCurrentPage(1);
			if (isPageDivReserve()){
				setPageSQL();
			}
			activate();
		}finally{
			if (select != null){
				select.dropRemoteSnapshot(conn);
				select.prepare(true);
			}
		}
	}

	/**
	 * Needs a stored select. The fake-condition flag is switched off again in finally, so later
	 * activations don't inherit it.
	 */
	public synchronized void emptyActivate(Connection conn) throws DataException
	{
		if (select == null){
			throw new DataException("This operation requires SQL.Select object.");
		}
		select.setUseAbsoluteFakeCondition(true);
		try{
			activate(conn, true);
		}finally{
			select.setUseAbsoluteFakeCondition(false);
		}
	}

	private void setPageSQL() throws DataException
	{
		if (getDataProvider() instanceof ISQLDataProvider){
			ISQLDataProvider prov = (ISQLDataProvider) getDataProvider();
			// Offset is (page - 1) * rows per page; e.g. page 3 with 20 rows gives offset 40,
			// limit 20.
			prov.setPageSQL(prov.getSQL(), (getCurrentPage() - 1) * getShowRows(), getShowRows());
		}
	}

	/**
	 * In reserve mode only one page is loaded, so the page's last index is the loaded count minus
	 * one; e.g. 15 rows loaded gives 14.
	 */
	private void adjustEndRows()
	{
		if (isPageDivReserve()){
			setPageEndRowIndex(super.getRowCount() - 1);
		}
	}

	// PAGE MANAGEMENT OVERRIDDEN

	public void pageFirst(Connection conn) throws DataException
	{
		if (isPageDivReserve()){
			if (getCurrentPage() == 1) return; // 現在ページである、なにもしない 
			pageMoveTo(1, conn);
		}else{
			if (isActive() == false || getShowRows() == -1) return; // 非多ページである、なにもしない
			pageFirst();
		}
	}

	public void pageNext(Connection conn) throws DataException
	{
		// E.g. a total of 45 at 20 per page gives 3 pages, so page 3 stops. With the total
		// unknown, loading 12 rows of 20 marks the last page.
		if (isPageDivReserve()){
			// 最終ページである、なにもしない（総数が不明なら読んだ行が1ページに満たないとき）
			if(getAllRowCount() != -1 ? getCurrentPage() >= getPageCount() : super.getRowCount() < getShowRows()) return;
			pageMoveTo(getCurrentPage()+1, conn);
		}else{
			if (isActive() == false || getShowRows() == -1) return; // 非多ページである、なにもしない
			pageNext();
		}
	}

	public void pagePrevious(Connection conn) throws DataException
	{
		if (isPageDivReserve()){
			if (getCurrentPage() == 1) return; // 先頭ページである、なにもしない
			pageMoveTo(getCurrentPage()-1, conn);
		}else{
			if (isActive() == false || getShowRows() == -1) return; // 非多ページである、なにもしない
			pagePrevious();
		}
	}

	public void pageLast(Connection conn) throws DataException
	{
		if (isPageDivReserve()){
			// With the total unknown, getPageCount falls back to the loaded rows, so this usually
			// targets page 1.
			pageMoveTo(getPageCount(), conn);
		}else{
			if (isActive() == false || getShowRows() == -1) return; // 非多ページである、なにもしない
			pageLast();
		}
	}

	public void pageMoveTo(int index, Connection conn) throws DataException
	{
		if (!isPageDivReserve()) return; // 非多ページである、なにもしない

		// Set before activation because setPageSQL reads the current page to compute the offset.
		setCurrentPage(index);// ページ番号の設定は毎回必要

		activate(conn,false);
		adjustEndRows();

		// Reapplied after activation so the requested index is what remains, whatever activate()
		// and adjustEndRows() did to it.
		setCurrentPage(index);
	}

	/**
	 * -1 when inactive or not in reserve mode. Otherwise it rounds up, e.g. 45 rows at 20 per page
	 * gives 3.
	 */
	public int getPageCount()
	{
		if (isActive() == false || isPageDivReserve() == false) return -1;
		return (int) Math.ceil((double)getRowCount() / getShowRows());
	}

	@Override
	public int getRowCount()
	{
		// In reserve mode with a known total this returns the whole result's size, not the loaded
		// page; -1 means the total is unknown.
		if (isPageDivReserve() && getAllRowCount() != -1){
			return getAllRowCount();
		}else{
			return super.getRowCount();
		}
	}

	@Override
	public boolean hasNextPage()
	{
		if (isActive() == false || getShowRows() == -1) return false;
		if (isPageDivReserve() == false) return super.hasNextPage();

		if (getCurrentPage() != getPageCount()){
			return true;
		}else{
			return false;
		}
	}

	@Override
	public boolean hasPreviousPage()
	{
		if (isActive() == false || getShowRows() == -1) return false;
		if (isPageDivReserve() == false) return super.hasPreviousPage();

		if (getCurrentPage() > 1){
			return true;
		}else{
			return false;
		}
	}

	// OPERATION OVERRIDDEN

	@Override
	public synchronized void deleteRow() throws DataException
	{
		// The total is reduced so the page count follows; e.g. 41 rows at 20 per page is 3 pages,
		// and after one delete 40 rows is 2.
		super.deleteRow();
		adjustEndRows();
		if (isActive() && isPageDivReserve()){
			setAllRowCount(getAllRowCount() - 1);
		}
	}

	@Override
	public synchronized Row<E> appendRow() throws DataException
	{
		Row<E> row = super.appendRow();
		// Counted only while active in reserve mode, where the total stands for the whole result;
		// otherwise the loaded rows are the count.
		if (isActive() && isPageDivReserve()){
			setAllRowCount(getAllRowCount() + 1);
		}
		return row;
	}

	@Override
	public synchronized Row<E> insertRow(int row) throws DataException
	{
		Row<E> r = super.insertRow(row);
		if (isActive() && isPageDivReserve()){
			setAllRowCount(getAllRowCount() + 1);
		}
		return r;
	}

	@Override
	public void sortRows(String columnName)
	{
		if (!isPageDivReserve()){// no sorting in multi page mode.
			super.sortRows(columnName);
		}
	}

	// DATA PROVIDER

	public Params<E> getParams()
	{
		if (getDataProvider() instanceof ISQLDataProvider){
			return (Params<E>) ((ISQLDataProvider) getDataProvider()).getParams();
		}else{
			return super.getParams();
		}
	}

	public void setSQL(String selectSQL) throws DataException
	{
		if (getDataProvider() instanceof ISQLDataProvider){
			((ISQLDataProvider) getDataProvider()).setSQL(selectSQL);
		}
	}

	public String getSQL()
	{
		if (getDataProvider() instanceof ISQLDataProvider){
			return ((ISQLDataProvider) getDataProvider()).getSQL();
		}else{
			return null;
		}
	}

	/**
	 * Resolve-target setters throw when the resolver is missing or not SQL-capable; the matching
	 * getters return null instead.
	 */
	public void setResolveTargetDBCatalog(String targetDBCatalog) throws DataException
	{
		if (getDataResolver() instanceof ISQLDataResolver){
			((ISQLDataResolver) getDataResolver()).setTargetDBCatalog(targetDBCatalog);
		}else{
			throw new DataException(RESOLVER_IS_NULL_OR_INVALIDTYPE);
		}
	}

	public void setResolveTargetDBSchema(String targetDBSchema) throws DataException
	{
		if (getDataResolver() instanceof ISQLDataResolver){
			((ISQLDataResolver) getDataResolver()).setTargetDBSchema(targetDBSchema);
		}else{
			throw new DataException(RESOLVER_IS_NULL_OR_INVALIDTYPE);
		}
	}

	public void setResolveTargetDBTable(String targetDBTable) throws DataException
	{
		if (getDataResolver() instanceof ISQLDataResolver){
			((ISQLDataResolver) getDataResolver()).setTargetDBTable(targetDBTable);
		}else{
			throw new DataException(RESOLVER_IS_NULL_OR_INVALIDTYPE);
		}
	}

	public String getResolveTargetDBCatalog()
	{
		if (getDataResolver() instanceof ISQLDataResolver){
			return ((ISQLDataResolver) getDataResolver()).getTargetDBCatalog();
		}else{
			return null;
		}
	}

	public String getResolveTargetDBSchema()
	{
		if (getDataResolver() instanceof ISQLDataResolver){
			return ((ISQLDataResolver) getDataResolver()).getTargetDBSchema();
		}else{
			return null;
		}
	}

	public String getResolveTargetDBTable()
	{
		if (getDataResolver() instanceof ISQLDataResolver){
			return ((ISQLDataResolver) getDataResolver()).getTargetDBTable();
		}else{
			return null;
		}
	}

	public void setResolveKeyColumns(String[] newResolveKeyColumns) throws DataException
	{
		if (getDataResolver() instanceof ISQLDataResolver){
			((ISQLDataResolver) getDataResolver()).setKeyColumns(newResolveKeyColumns);
		}else{
			throw new DataException(RESOLVER_IS_NULL_OR_INVALIDTYPE);
		}
	}

	public String[] getResolveKeyColumns()
	{
		if (getDataResolver() instanceof ISQLDataResolver){
			return ((ISQLDataResolver) getDataResolver()).getKeyColumns();
		}else{
			return null;
		}
	}

	@Override
	public synchronized void resolveChanges() throws DataException
	{
		internalResolveChanges(true);
	}

	public synchronized void resolveChanges(Connection conn) throws DataException
	{
		setConnection(conn);
		internalResolveChanges(true);
	}

	private synchronized void internalResolveChanges(boolean commitChanges) throws DataException
	{
		// Tells the resolver whether to commit; resolveChanges and resolveChanges(conn) always
		// pass true.
		if (getDataResolver() instanceof ISQLDataResolver){
			((ISQLDataResolver) getDataResolver()).setPendingCommit(commitChanges);
		}
		super.resolveChanges();
		// E.g. if deleting the only row on page 3 leaves start 40 beyond end 39, the table steps
		// back to page 2.
		if (getPageStartRowIndex() > getPageEndRowIndex()){
			pagePrevious();// activate()は呼ばないので、ページの調整が必要.
		}
		adjustEndRows();
	}

	public void setSQLDelete(String sqlDelete) throws DataException
	{
		if (getDataResolver() instanceof ISQLDataResolver){
			((ISQLDataResolver) getDataResolver()).setSQLDelete(sqlDelete);
		}else{
			throw new DataException(RESOLVER_IS_NULL_OR_INVALIDTYPE);
		}		
	}

	public String getSQLDelete()
	{
		if (getDataResolver() instanceof ISQLDataResolver){
			return ((ISQLDataResolver) getDataResolver()).getSQLDelete();
		}else{
			return null;
		}
	}

	public void setSQLUpdate(String sqlUpdate) throws DataException
	{
		if (getDataResolver() instanceof ISQLDataResolver){
			((ISQLDataResolver) getDataResolver()).setSQLUpdate(sqlUpdate);
		}else{
			throw new DataException(RESOLVER_IS_NULL_OR_INVALIDTYPE);
		}
	}

	public String getSQLUpdate()
	{
		if (getDataResolver() instanceof ISQLDataResolver){
			return ((ISQLDataResolver) getDataResolver()).getSQLUpdate();
		}else{
			return null;
		}
	}

	public void setSQLInsert(String sqlInsert) throws DataException
	{
		if (getDataResolver() instanceof ISQLDataResolver){
			((ISQLDataResolver) getDataResolver()).setSQLInsert(sqlInsert);
		}else{
			throw new DataException(RESOLVER_IS_NULL_OR_INVALIDTYPE);
		}
	}

	public String getSQLInsert()
	{
		if (getDataResolver() instanceof ISQLDataResolver){
			return ((ISQLDataResolver) getDataResolver()).getSQLInsert();
		}else{
			return null;
		}
	}

	public void setMaxRows(int newMaxRows)
	{
		if (getDataProvider() instanceof ISQLDataProvider){
			((ISQLDataProvider) getDataProvider()).setMaxRows(newMaxRows);
		}
	}

	@Override
	public Row<E> getRow(int rowIndex) throws DataException
	{
		try{
			// Out-of-range indexes become a DataException naming the index, the SQL and each
			// parameter as "[1] name: value", numbered from 1.
			return super.getRow(rowIndex);
		}catch(IndexOutOfBoundsException x){
			String msg = "指定した行がありません["+rowIndex+"]\n"+getClass().getName()+".SQL："+getSQL();
			for(int i = 0; i < getParams().getColumnCount(); i++){
				msg += "\n  ["+(i+1)+"] "+getParams().getColumn(i).getName()+": "+getParams().getValueAsString(i);
			}
			throw new DataException(msg);
		}
	}

	// ISQLApplication IMPL
	
	public SQL.Expression $(Serializable source)
	{
		return sqlContext.$(source);
	}

	public SQL.BindParameter $bindParam(String paramName)
	{
		return sqlContext.$bindParam(paramName);
	}

	/**
	 * Matches by identity against this table's own columns, then the select's; returns null when none matches.
	 */
	public Column $column(Serializable dummyEntityFieldValue)
	{
                  for (Column c : getColumnArray()){
                          try{
                                  // Reference comparison against this table's own $$ dummy, so
                                  // only the object read from that dummy matches.
                                  if (c.getEntityValue($$) == dummyEntityFieldValue){
                                          return c;
                                  }
                          }catch (Column.NoAccessibleObjectException e){
                                  throw new RuntimeException(e);
                          }
                  }
                  //FOR SELECT
                  if (select != null){
                	  // Falls back to the stored select, whose result is returned as is.
                	  return select.getColumn(dummyEntityFieldValue);
                  }
                  
                  return null;
	}

	@SuppressWarnings("rawtypes")
	public SQL.Condition<?> $if(SQL.Condition nestedCondition)
	{
		return sqlContext.$if(nestedCondition);
	}

	@SuppressWarnings("rawtypes")
	public SQL.Comparer<?, ?> $if(Serializable dummyEntityFieldValue)
	{
		return sqlContext.$if(dummyEntityFieldValue);
	}

	public <T extends Serializable> T $useDummy(Class<? extends T> tableEntityClass)
	{
		return sqlContext.$useDummy(tableEntityClass);
	}

	@SuppressWarnings("rawtypes")
	public SQL.Condition<?> $evaluateNonNulls(SQL.Condition<?> condition)
	{
		return sqlContext.$evaluateNonNulls(condition);
	}

	@SuppressWarnings("rawtypes")
	public SQL.Comparer $evaluateNonNulls(Serializable dummyEntityFieldValue)
	{
		return sqlContext.$evaluateNonNulls(dummyEntityFieldValue);
	}

	public SQL.Delete delete(Serializable tableEntity)
	{
		return sqlContext.delete(tableEntity);
	}

	public SQL.Delete delete()
	{
		// The no-argument forms act on the resolve target picked by getResolveTargetEntity, so
		// they need a stored select.
		return sqlContext.delete(getResolveTargetEntity());
	}

	public SQL.Insert insert(Serializable tableEntity)
	{
		return sqlContext.insert(tableEntity);
	}

	public SQL.Insert insert()
	{
		return sqlContext.insert(getResolveTargetEntity());
	}

	public SQL.Update update(Serializable tableEntity)
	{
		return sqlContext.update(tableEntity);
	}

	public SQL.Update update()
	{
		return sqlContext.update(getResolveTargetEntity());
	}

	private Serializable getResolveTargetEntity()
	{
		// A blank resolve table means the select's primary entity; otherwise the select's dummy
		// registered under that table name.
		String targetTable = getResolveTargetDBTable();
		if (targetTable == null || "".equals(targetTable)){
			return select.getPrimaryEntity(false);
		} else {
			return select.getDummy(targetTable);
		}
	}

	@Override
	protected Object clone() throws CloneNotSupportedException
	{
		return super.clone();
	}
	

	public void resetDynamicCondtions()
	{
		sqlContext.resetDynamicCondtions();
	}

	public void setDynamicCondtion(String id, SQL.Condition<?> condition)
	{
		sqlContext.setDynamicCondtion(id, condition);
	}

	public <T extends Serializable> T $useRemoteDummy(Class<? extends T> tableEntityClass, String connectionID)
	{
		return sqlContext.$useRemoteDummy(tableEntityClass, connectionID);
	}

	public void $useRemote(ITableDef tableDef, String connectionID)
	{
		sqlContext.$useRemote(tableDef, connectionID);
	}

	public void setRemoteConnection(String connectionID, Connection conn)
	{
		sqlContext.setRemoteConnection(connectionID, conn);
	}

}
