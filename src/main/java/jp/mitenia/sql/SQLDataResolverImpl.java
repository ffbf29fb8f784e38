/*
 * Writes the pending changes of an in-memory Table back to one database table over JDBC. It
 * generates INSERT, UPDATE and DELETE statements from the Table's columns and the target table's
 * metadata, unless custom SQL text has been set for that kind. execute sorts rows by status and
 * builds each statement once through createResolveSql and createResolveSqlText. For each row it
 * binds the new values, and through @OLD@_ parameters the original values, using
 * setResolveParamProperties and setResolveParamValues. Each row must affect exactly one database
 * row, or under PRE_FETCH a locking SELECT must find the expected count; mismatches and SQL errors
 * go to registered ResolvingListener objects. Commit and rollback happen here only when
 * pendingCommit is false, and afterwards resolved rows become LOADED or are removed from the
 * Table.
 */
package jp.mitenia.sql;

import java.io.Serializable;
import java.io.StringWriter;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import jp.mitenia.data.Column;
import jp.mitenia.data.Params;
import jp.mitenia.data.Row;
import jp.mitenia.data.Table;
import jp.mitenia.data.event.ResolvingEvent;
import jp.mitenia.data.event.ResolvingListener;
import jp.mitenia.data.exception.DataException;
import jp.mitenia.sql.exception.LSSQLException;
import jp.mitenia.sql.logger.SQLLogger;
import jp.mitenia.sql.logger.SQLTimeLogger;
import jp.mitenia.util.IndexedMap;
import jp.mitenia.util.StringUtil;
import jp.mitenia.util.res.MessageResource;

/**
 * Value CacheをData Sourceに反映するためのSQLを自動的に生成し、実行する。
 */
public class SQLDataResolverImpl extends SQLAdaptor implements ISQLDataResolver {

    private static final long serialVersionUID = 1L;

    /** 各種SQL文生成前の文字列 */
    private static final transient String CN_SELECT = " SELECT ";

    private static final transient String CN_DELETE = " DELETE FROM ";

    private static final transient String CN_INSERT = " INSERT INTO ";

    private static final transient String CN_VALUES = " VALUES ( ";

    private static final transient String CN_UPDATE = " UPDATE ";

    private static final transient String CN_WHERE = " WHERE ";

    private static final transient String CN_AND = " AND ";

    private static final transient String CN_SET = " SET ";

    private static final transient String CN_FROM = " FROM ";

    private static final transient String CN_FORUPDATE = " FOR UPDATE ";
    
    /**
     * Lock hint written after the table name in the PRE_FETCH SELECT when the server type is
     * MS_SQL; for that type the trailing FOR UPDATE is left out.
     */
    private static final transient String CN_WITH_UPDLOCK = " WITH(UPDLOCK) ";
    
    private static final transient String CN_OLD = " :@OLD@_";

    private static final transient String CN_EQ = " = ";

    private static final transient String CN_COM = ", ";

    /**
     * Prefix of a new-value placeholder: column X is written as " :X" and is bound from the
     * changed row.
     */
    private static final transient String CN_P = " :";

    private static final transient String CN_S = " ( ";

    private static final transient String CN_E = " ) ";
    
    /**
     * Separator placed between catalog, schema and table in createResolveTableName.
     */
    private static final transient String CN_D = ".";

    /** createResolveSqlText()のWHEREリスト生成時に指定するタイプ。 */
    private static final transient int SQL_TEXT_WHERE_LIST = 1;

    /** createResolveSqlText()のUpdateリスト生成時に指定するタイプ。 */
    private static final transient int SQL_TEXT_UPDATE_LIST = 2;

    /** createResolveSqlText()のInsert List生成時に指定するタイプ。 */
    private static final transient int SQL_TEXT_INSERT_INTO_LIST = 3;

    /** createResolveSqlText()のValues List生成時に指定するタイプ。 */
    private static final transient int SQL_TEXT_INSERT_VALUES_LIST = 4;

	/** アップデート処理がPendingCommitかどうかを表す。true→PendingCommit */
    private boolean pendingCommit = true;
    
    /**
     * When true, column names written into generated SQL are wrapped in double quotes. Placeholder
     * names and the table name are not quoted.
     */
    private boolean colNameRequireDblQuote = false;
    
    /** 楽観ロック・オプション */
    private OptimisticLockType optimisticLockType = OptimisticLockType.DEFAULT;
    
    /** キーとなるカラム名 */
    private String[] keyColumns = null;

    /**
     * Target table, schema and catalog. Each getter turns null into "", so callers test for a
     * missing value with StringUtil.isNullString. execute refuses to run without a table name.
     */
    private String targetDBTable = null;

    private String targetDBSchema = null;
    
    private String targetDBCatalog = null;
    
    private String sqlInsert = null;
    
    private String sqlUpdate = null;
    
    private String sqlDelete = null;
    
    /* 登録されているリスナーの配列 */
    private Vector<ResolvingListener> sqlResolvingListeners;

    /**
     * アップデート処理でのキー・カラムを列挙した文字列の配列を設定する。<br/>
     * <br/>
     * 本メソッドでキー・カラムが設定されたカラムは、アップデート処理でのキー・カラムとする。<br/>
     * Value Cacheのカラムの Column#getName()（データベースのカラム名ではない）がメソッド引数リストに含まれる名前と一致するカラムがキー・カラムとな る。
     * 
     * @param keyColumns -
     *            キー・カラムを列挙した文字列の配列
     */
    public void setKeyColumns(String[] keyColumns) throws DataException {
        // The names are applied only when execute runs, which flags each matching Table column as
        // a resolve key. execute never clears that flag, so a column flagged by an earlier call
        // stays a key.
        this.keyColumns = keyColumns;
    }

    /**
     * キーとなるカラムを取得します。
     * 
     * @return String[]
     */
    public String[] getKeyColumns() {
        return keyColumns;
    }

    /**
     * アップデート処理で対象となるテーブル名を設定する。
     * 
     * @param targetDBTable -
     *            テーブル名
     */
    public void setTargetDBTable(String targetDBTable) throws DataException {
        this.targetDBTable = targetDBTable;
    }

    /**
     * Returns "" instead of null, so execute and createResolveTableName can detect a missing name
     * with StringUtil.isNullString.
     */
    public String getTargetDBTable() {
        if (targetDBTable == null)
            return "";
        else
            return targetDBTable;
    }

    /**
     * スキーマを設定します。
     * 
     * @param targetDBSchema
     */
    public void setTargetDBSchema(String targetDBSchema) throws DataException {
        // An empty schema makes execute use the connection's user name for metadata lookups. The
        // generated SQL then names the table without any schema.
        this.targetDBSchema = targetDBSchema;
    }

    /**
     * targetDbSchema属性に設定されたスキーマを返します。 指定されてない場合は空文字列を返します。
     * 
     * @return テーブルのスキーマを返します
     */
    public String getTargetDBSchema() {
        if (targetDBSchema == null)
            return "";
        else 
            return targetDBSchema;
     }
    
    /**
     * カタログ名を設定します  
     * 
     * @param targetDBCatalog
     */
    public void setTargetDBCatalog(String targetDBCatalog) throws DataException {
        // The catalog narrows metadata searches only together with a schema. It is written into
        // SQL only when a schema is also set.
        this.targetDBCatalog = targetDBCatalog;
    }

    /**
     * targetDbCatalog属性に設定されたカタログ名を返します。
     * 
     * @return テーブルのカータログを返します
     */
    public String getTargetDBCatalog() {
        if (targetDBCatalog == null)
            return "";
        else 
            return targetDBCatalog;
     }
    /**
     * INSERT用のSQL文を設定します。  
     * 
     * @param sqlInsert
     */
    public void setSQLInsert(String sqlInsert) {
        this.sqlInsert = sqlInsert;
    }

    /**
     * sqlInsertに設定されたinsert用のSQLを返します。
     * 
     * @return sqlInsert属性を返します
     */
    public String getSQLInsert() {
        if (sqlInsert == null)
            return "";
        else 
            return sqlInsert;
     }
    /**
     * UPDATE用のSQL文を設定します。  
     * 
     * @param sqlUpdate
     */
    public void setSQLUpdate(String sqlUpdate) {
        this.sqlUpdate = sqlUpdate;
    }

    /**
     * sqlUpdateに設定されたupdate用のSQLを返します。
     * 
     * @return sqlUpdate属性を返します
     */
    public String getSQLUpdate() {
        if (sqlUpdate == null)
            return "";
        else 
            return sqlUpdate;
     }
    
    /**
     * DELETE用のSQL文を設定します。  
     * 
     * @param sqlDelete
     */
    public void setSQLDelete(String sqlDelete) {
        this.sqlDelete = sqlDelete;
    }

    /**
     * sqlDeleteに設定されたdelete用のSQLを返します。
     * 
     * @return sqlDelete属性を返します
     */
    public String getSQLDelete() {
        if (sqlDelete == null)
            return "";
        else 
            return sqlDelete;
     }    
        
    /**
     * すべての変更をデータベース・サーバーに反映させる。
     * 
     * @param cache -
     *            テーブルの内容が格納されているValue Cacheオブジェクト
     * @exception DataException
     */
    public synchronized void execute(Table<?> cache) throws DataException {
        // Uses the instance's pendingCommit setting (true unless changed) and resolves all three
        // kinds of change.
        execute(cache, isPendingCommit(), ResolvingEvent.Type.ANY);
    }

    /**
     * すべての変更をデータベース・サーバーに反映させる。
     * 
     * @param cache -
     *            テーブルの内容が格納されているValue Cacheオブジェクト
     * @param pendingCommit -
     *            JDBCにおけるpendingCommit trueの場合はcommitを呼び出さない（上位で制御する）。 false
     *            の場合はcommitを呼び出す。
     * @exception DataException
     */
    public synchronized void execute(Table<?> cache, boolean pendingCommit) throws DataException {
        // Resolves inserts, updates and deletes, and commits or leaves the transaction open as the
        // argument says.
        execute(cache, pendingCommit, ResolvingEvent.Type.ANY);
    }

    /**
     * すべての変更をデータベース・サーバーに反映させる。
     * 
     * @param cache -
     *            テーブルの内容が格納されているValue Cacheオブジェクト
     * @param pendingCommit -
     *            JDBCにおけるpendingCommit trueの場合はcommitを呼び出さない（上位で制御する）。 false
     *            の場合はcommitを呼び出す。
     * @param resolveType -
     *            実行させる処理の種類 ResolvingEvent.Type#ANY, ResolvingEvent.Type#INSERT,
     *            ResolvingEvent.Type#UPDATE, ResolvingEvent.Type#DELETE
     * @exception DataException
     */
    @SuppressWarnings("unchecked")
    public synchronized <E extends Serializable> void execute(Table<E> cache, boolean pendingCommit, ResolvingEvent.Type resolveType)
            throws DataException {
        // Updateするテーブル名が指定されていない場合
        if (StringUtil.isNullString(getTargetDBTable())) {
            // Nothing can be generated or looked up without a target table, so the call fails
            // before any row or connection is touched.
            throw new LSSQLException(null, null, "UPDATE_TABLENAME_NOT_SPECIFIED",
                    new String[] { "" });
        }

        // Flags the Table's columns named in keyColumns as resolve keys; names that getColumn
        // cannot find are skipped. createResolveSqlText then restricts WHERE lists to these
        // columns plus primary keys.
        if (keyColumns != null) { // アップデートするテーブルのキー・カラム
            Column col;
            for (int i = 0; i < keyColumns.length; i++) {
                if ((col = cache.getColumn(keyColumns[i], true)) != null)
                    col.setResolveKey(true);
            }
        }

        // dbColumnNameをキーとしたカラムの一覧
        IndexedMap<String, Column> resolveColumns = new IndexedMap<String, Column>();
        // Builds resolveColumns in the Table's column order, keyed by database column name, so
        // that placeholders (which use DB names) map back to column indexes. A column named
        // "price" with DB name "UNIT_PRICE" is cloned and stored under "UNIT_PRICE", leaving the
        // Table's own column unchanged. A column without a DB name is stored as is under its name.
        Column[] cols = cache.getColumnArray(); // バリューキャッシュのカラム
        if (cols != null) {
            Column col, newCol;
            for (int i = 0; i < cols.length; i++) {
                col = cols[i];
                if (col.getDBColumnName().length() == 0) {
                    resolveColumns.put(col.getName(), col);
                } else {
                    newCol = (Column) col.clone();
                    newCol.setName(col.getDBColumnName());
                    resolveColumns.put(newCol.getName(), newCol);
                }
            }
        }

        // UPDATED rows are queued only if at least one column is flagged as updated, since a
        // generated SET list holds only such columns.
        boolean anyUpdate = false;
        for (int x = 0; x < resolveColumns.size(); x++) {
            if (resolveColumns.getValue(x).isUpdated()) {
                anyUpdate = true;
                break;
            }
        }

        // Insert, Delete, Updateの処理をするか否かのフラグ
        boolean execInsert = (resolveType == ResolvingEvent.Type.ANY || resolveType == ResolvingEvent.Type.INSERT);
        boolean execDelete = (resolveType == ResolvingEvent.Type.ANY || resolveType == ResolvingEvent.Type.DELETE);
        boolean execUpdate = (resolveType == ResolvingEvent.Type.ANY || resolveType == ResolvingEvent.Type.UPDATE);
        
        //
        // 反映対象の行を処理の種類ごとに振り分ける
        //
        ArrayList[] resolveRows = { new ArrayList<Row<E>>(), new ArrayList<Row<E>>(), new ArrayList<Row<E>>() };

        int i;

        Row<E> resolveRow;

        // ValueCacheをループさせて処理する。
        for (Row<E> row : cache.allRows()) {
            resolveRow = row;

            // CREATED rows go to the INSERT list, UPDATED rows to UPDATE and DELETED rows to
            // DELETE, each only if its kind is enabled.
            switch (resolveRow.getStatus()) {
            case CREATED:
                if (execInsert)
                    resolveRows[ResolvingEvent.Type.INSERT.ordinal()].add(resolveRow);
                break;
            case UPDATED:
                if (anyUpdate && execUpdate)
                    resolveRows[ResolvingEvent.Type.UPDATE.ordinal()].add(resolveRow);
                break;
            case DELETED:
                if (execDelete)
                    resolveRows[ResolvingEvent.Type.DELETE.ordinal()].add(resolveRow);
                break;
            }
        }

        // With nothing queued the method returns before touching the connection, so neither commit
        // nor rollback happens.
        if ((resolveRows[ResolvingEvent.Type.DELETE.ordinal()].size()
                + resolveRows[ResolvingEvent.Type.UPDATE.ordinal()].size() + resolveRows[ResolvingEvent.Type.INSERT
                .ordinal()].size()) == 0)
            return;

        // Statements are held here so the finally block can close every one that was prepared,
        // whichever path leaves the try.
        PreparedStatement[] resolveStatements = new PreparedStatement[3];

        // アップデートを実行
        try {
            // pendingCommitについて
            // 1)コール元(クライアント)がpendingCommitをコントロール
            // 2)Data Resolverの実行者がTransactionをコントロール
            setAutoCommit(false);

            // Without an explicit schema, the connection's user name is used for the metadata and
            // primary-key lookups. Generated SQL still names the table through
            // createResolveTableName, which does not apply this fallback.
            String schema = getTargetDBSchema();
            if ( schema == null || "".equals(schema ) ) {
                schema = getDBUserName();
            }
            
            // Reads the target table's actual columns; only Table columns whose DB name appears
            // here take part in generated statements. An empty result means the table was not
            // found under the given catalog, schema and letter case, and the call fails.
            IndexedMap<String, Column> updateColumns = getUpdateTableColumns(jdbcConnection.getMetaData(),
                    getTargetDBCatalog(), schema, getTargetDBTable(), isSearchMetaDataWithinSchema(),
                    isSearchMetaDataByUpperCase(), isSearchMetaDataByLowerCase());
            if (updateColumns.size() == 0) {
                throw new LSSQLException(null, null, "INVALID_UPDATE_TABLENAME",
                        new String[] { "", getTargetDBTable() });
            }

            // Names in this list are matched exactly against DB column names and always enter
            // WHERE lists, even when other resolve keys exist.
            List pkeys = getPrimaryKeyColumns(getTargetDBCatalog(), schema, getTargetDBTable());

            String _wkSelectCountSQL = null;

            String sql;
            String jsql;
            Row<E> targetRow;

            String[] sqls = new String[3];

            // Index i of these parameter sets belongs to values()[i], just like resolveRows and
            // resolveStatements.
            Params[] resolveParams = new Params[] { new Params(), new Params(), new Params() };

            // 時間測定の開始
            long start = System.currentTimeMillis();
            long executeTime;

            // Update系SQLを生成する
            for (i = 0; i < 3; i++) {
                ResolvingEvent.Type sqlEventType = ResolvingEvent.Type.values()[i];

                if (resolveRows[i].size() > 0) {
                    sql = createResolveSql(sqlEventType, cache, pkeys, updateColumns, getSQLServerType(),
                            isColNameRequireDblQuote());

                    // createResolveSql returns null when an UPDATE has no column to set or an
                    // INSERT has no column to list. Clearing the list drops those rows: they are
                    // neither executed nor switched to LOADED at the end, so they keep their
                    // status.
                    if (sql == null) {
                        /*
                         * Update系SQLの場合はセットすべき項目がない場合は、SQLが生成されない。
                         * その場合は対象行を処理しない。
                         */
                        resolveRows[i].clear();
                    }
                    else {
                        // parseSQL turns the named-placeholder text into the text that is
                        // prepared, and this Params object is reused for every row of the kind.
                        // sqls keeps the named form for logging and for the event.
                        jsql = resolveParams[i].parseSQL(sql);

                        resolveStatements[i] = preparedStatement(jsql);

                        sqls[i] = sql;
                    }
                }
            }

            // リスナーに渡すイベント
            ResolvingEvent sqlResEvent = null;

            // テーブルが存在する場合のみイベントを生成する
            if (cache != null)
                sqlResEvent = new ResolvingEvent(cache);

            for (i = 0; i < 3; i++) {
                ResolvingEvent.Type sqlEventType = ResolvingEvent.Type.values()[i];

                if (cache != null) {
                    sqlResEvent.setSQL(sqls[i]);
                    sqlResEvent.setParams(resolveParams[i]);
                }

                // For each row: reset the Params, copy column properties into it, let listeners
                // see the row, then read the values. Because values are read from the rows after
                // fireRowResolving, changes a listener makes to the row values reach the bound
                // parameters. A listener that sets abort stops the whole call with a
                // DataException.
                for (int row = 0; row < resolveRows[i].size(); row++) {
                    resolveRow = (Row<E>) resolveRows[i].get(row);
                    // The original row supplies the values of @OLD@_ parameters, which make up the
                    // WHERE values of UPDATE and DELETE.
                    targetRow = resolveRow.getOriginalRow();

                    resolveParams[i].clear();

                    setResolveParamProperties(resolveParams[i], resolveColumns, resolveRow, targetRow);

                    if (cache != null) {
                        sqlResEvent.setType(sqlEventType);
                        sqlResEvent.setNewRow(resolveRow);
                        sqlResEvent.setOldRow(targetRow);
                        fireRowResolving(sqlResEvent);
                    }

                    setResolveParamValues(resolveParams[i], resolveColumns, resolveRow, targetRow);

                    bindParamValues(resolveStatements[i], resolveParams[i]);

                    // UPDATEやDELETEの対象件数
                    try {
                        // updateCount starts at -1, so it cannot equal an expectation of 0 or 1
                        // unless a count was actually taken.
                        int updateCount = -1; // 初期値
                        int expectUpdateCount = 1; // 予想対象件数

                        // 事前に更新すべきカラムの値を取得し、存在するかチェックする（将来的機能）
                        // 予想は1件（それ以上はエラー）
                        if (getOptimisticLockType() == OptimisticLockType.PRE_FETCH) {
                            if (sqlEventType == ResolvingEvent.Type.INSERT) {
                                // INSERTの場合はデータがないことが予想となる
                                expectUpdateCount = 0;
                            }
                            Params selectCountParam = new Params();
                            _wkSelectCountSQL = createSelectCountSQL(getSQLServerType(), sqlEventType, cache, pkeys,
                                    updateColumns, isColNameRequireDblQuote());
                            String selectCountSQL = selectCountParam.parseSQL(_wkSelectCountSQL);
                            PreparedStatement selectCountStatement = preparedStatement(selectCountSQL);
                            setResolveParamProperties(selectCountParam, resolveColumns, resolveRow, targetRow);
                            setResolveParamValues(selectCountParam, resolveColumns, resolveRow, targetRow);
                            bindParamValues(selectCountStatement, selectCountParam);
                            if (SQLLogger.isQueryDebugEnabled()) {
                                SQLLogger.logForQuery(getClientId(true), _wkSelectCountSQL, selectCountParam);
                            }
                            // Counts by stepping through the result set. With two matching rows
                            // selectCount becomes 2, so an UPDATE is skipped and treated as a
                            // mismatch.
                            ResultSet selectCountRs = selectCountStatement.executeQuery();
                            int selectCount = 0;
                            while (selectCountRs.next()) {
                                selectCount++;
                            }
                            updateCount = selectCount;
                            selectCountRs.close();
                            selectCountStatement.close();
                        }
                        
                        // 事前フェッチが行われた時は事前フェッチの結果が予想カウントと一致する場合のみUPDATE or DELETEをコールする。
                        if (getOptimisticLockType() != OptimisticLockType.PRE_FETCH || updateCount == expectUpdateCount) {
                            if (SQLLogger.isUpdateDebugEnabled()) {
                                SQLLogger.logForUpdate(getClientId(true), sqls[i], resolveParams[i]);
                            }
                            int executeUpdateCount = resolveStatements[i].executeUpdate();
                            if (getOptimisticLockType() != OptimisticLockType.PRE_FETCH) {
                                updateCount = executeUpdateCount;
                            }
                        }

                        // UPDATE or DELETE or INSERTにより反映された行数が予想と異なる
                        if ( updateCount != expectUpdateCount ) {
                            String	debugErrmsgResourceName = null;
                            String	errmsgResource = null;

                            switch (sqlEventType) {
                            case DELETE:
                                debugErrmsgResourceName = "DELETE_COUNT_ERROR";
                                errmsgResource = "ERROR_RESOLVING_DELETE";
                                break;
                            case UPDATE:
                                debugErrmsgResourceName = "UPDATE_COUNT_ERROR";
                                errmsgResource = "ERROR_RESOLVING_UPDATE";
                                break;
                            case INSERT:
                                // Under PRE_FETCH the logged count comes from the SELECT rather
                                // than from the INSERT, so a separate message is used.
                                if (getOptimisticLockType() == OptimisticLockType.PRE_FETCH) {
                                    debugErrmsgResourceName = "INSERT_COUNT_ERROR2";
                                }
                                else {
                                    debugErrmsgResourceName = "INSERT_COUNT_ERROR";
                                }
                                errmsgResource = "ERROR_RESOLVING_INSERT";
                                break;
                           }

                            logger.debug(MessageResource.getMessage(null, debugErrmsgResourceName,
                                    new String[] { Integer.toString(updateCount)}, null));

                            // リスナーが存在する場合はエクセプションがスローされる可能がある。
                            if (cache != null) {
                                String errmsg = MessageResource.getMessage(null, errmsgResource,
                                        null, null);

                                sqlResEvent.setAbort(true);
                                sqlResEvent.setAbortMessage(errmsg);
                                fireRowResolvingError(sqlResEvent, null);

                                if (sqlResEvent.isAbort()) {
                                    throw new LSSQLException(null, null, errmsgResource, null);
                                }
                            }
                        }
                        // Reached for rows whose count matched and for mismatches a listener
                        // accepted.
                        fireRowResolved(sqlResEvent);
                    }
                    catch (SQLException x) {
                        // リスナーが存在する場合はエクセプションがスローされる可能がある。
                        if (cache != null) {
                            // An SQLException follows the same rule as a mismatch. It is rethrown
                            // unless every listener clears abort, in which case processing goes on
                            // with the next row. A listener that keeps abort makes
                            // fireRowResolvingError throw an LSSQLException wrapping the cause.
                            sqlResEvent.setAbort(true);
                            sqlResEvent.setAbortMessage(null);
                            fireRowResolvingError(sqlResEvent, x);

                            if (sqlResEvent.isAbort()) {
                                throw x;
                            }
                        }
                    }
                }
            }

            // 実行時間測定結果出力
            if (SQLTimeLogger.isUpdateDebugEnabled()) {
                // The measured time starts before statement generation, so it covers generating
                // and preparing statements and processing every row, but not the commit.
                executeTime = System.currentTimeMillis() - start;
                String qaName = "";
                SQLTimeLogger.logForUpdate("ResolveChanges", getClientId(true), qaName, "", executeTime);
            }
            
            // pendingCommitがfalseの場合はここでコミットする
            if (!pendingCommit) {
                // Commits only when this call owns the transaction. With pendingCommit true, the
                // caller must commit or roll back on the same connection.
                jdbcConnection.commit();
            }

            // 行ステータスを変更する。削除された行以外は LOADED になる
            for (i = 0; i < 3; i++) {
                // Statuses change only after every row has gone through, and after the commit when
                // pendingCommit is false. Resolved DELETED rows are removed from the Table by row
                // ID; every other resolved row becomes LOADED. Rows dropped because no SQL could
                // be generated are not in these lists.
                for (int row = 0; row < resolveRows[i].size(); row++) {
                    resolveRow = (Row<E>) resolveRows[i].get(row);
                    if (i == ResolvingEvent.Type.DELETE.ordinal()) {
                        // 削除されたRowはDataSourceから削除する
                        cache.internalRemove(resolveRow.getRowID());
                    }
                    else {
                        resolveRow.setStatus(Row.Status.LOADED);
                    }
                }
            }
        }
        catch (Throwable e) {
            // Any failure, including a listener abort, triggers a rollback only when this call
            // would have committed; with pendingCommit true the caller's transaction is left as
            // is. A failing rollback is ignored, so the first error is the one reported.
            try {
                if (!pendingCommit) {
                    jdbcConnection.rollback();
                }
            }
            catch (SQLException e1) {
                // nop
            }

            // 元例外がSQLExceptionやDataExceptionの場合はそのラップを解除し
            // SQLLoggerなどでの記録に耐えうるようにする
            if (e instanceof SQLException) {
                // An SQLException is wrapped in LSSQLException, a DataException passes through
                // unchanged, and anything else is wrapped in DataException.
                throw new LSSQLException((SQLException) e);
            }
            if (e instanceof DataException) {
                throw (DataException) e;
            }
            throw new DataException(e);
        }
        finally {
            // Close failures are logged and do not replace the outcome of the try block.
            for (i = 0; i < 3; i++) {
                if (resolveStatements[i] != null) {
                    try {
                        resolveStatements[i].close();
                    }
                    catch (SQLException s) {
                        logger.warn(s);
                        s.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * パラメータカラムのプロパティを設定する
     * 
     * @param resolveParam -
     *            パラメータ
     * @param resolveColumns -
     *            resolveのカラム定義
     * @param resolveRow -
     *            処理row
     * @param oldRow -
     *            変更前row
     * @exception DataException
     */
    private static void setResolveParamProperties(Params resolveParam, IndexedMap<String, Column> resolveColumns, Row resolveRow,
            Row oldRow) throws DataException {
        int pcol, dcol;
        Column param;

        // For each parameter, finds the column index by looking its name up in resolveColumns. It
        // then copies type, SQL type, precision, scale and minimize flag from the row's Table
        // column at that same index, which works because resolveColumns was filled in Table column
        // order. A name "@OLD@_PRICE" loses its six-character prefix and looks up "PRICE", say
        // index 2, then copies from column 2 of oldRow's Table.
        for (pcol = 0; pcol < resolveParam.getColumnCount(); pcol++) {

            param = resolveParam.getColumn(pcol);
            
            if (param.getName().startsWith("@OLD@_")) {
                dcol = resolveColumns.indexOfKey(param.getName().substring(6, param.getName().length()));
                resolveParam.getColumn(pcol).setType(oldRow.getTable().getColumn(dcol).getType());
                resolveParam.getColumn(pcol).setSqlType(oldRow.getTable().getColumn(dcol).getSqlType());
                resolveParam.getColumn(pcol).setPrecision(oldRow.getTable().getColumn(dcol).getPrecision());
                resolveParam.getColumn(pcol).setScale(oldRow.getTable().getColumn(dcol).getScale());
                resolveParam.getColumn(pcol).setMinimize(oldRow.getTable().getColumn(dcol).isMinimize());
            }
            else {
                dcol = resolveColumns.indexOfKey(param.getName());
                resolveParam.getColumn(pcol).setType(resolveRow.getTable().getColumn(dcol).getType());
                resolveParam.getColumn(pcol).setSqlType(resolveRow.getTable().getColumn(dcol).getSqlType());
                resolveParam.getColumn(pcol).setPrecision(resolveRow.getTable().getColumn(dcol).getPrecision());
                resolveParam.getColumn(pcol).setScale(resolveRow.getTable().getColumn(dcol).getScale());
                resolveParam.getColumn(pcol).setMinimize(resolveRow.getTable().getColumn(dcol).isMinimize());
            }
            // The trim type is taken from the resolveColumns entry at the same index, not from the
            // row's Table.
            Column.TrimType dcolTrimType = resolveColumns.getValue(dcol).getTrimType();

            param.setTrimType(dcolTrimType);
        }

    }

    /**
     * パラメータカラムの値を設定する
     * 
     * @param resolveParam -
     *            パラメータ
     * @param resolveColumns -
     *            resolveのカラム定義
     * @param resolveRow -
     *            処理row
     * @param oldRow -
     *            変更前row
     * @exception DataException
     */
    private static void setResolveParamValues(Params resolveParam, IndexedMap<String, Column> resolveColumns, Row resolveRow,
            Row oldRow) throws DataException {
        int pcol, dcol;
        Column param;

        // Uses the same lookup as setResolveParamProperties but copies values: plain names take
        // the changed row's value, @OLD@_ names take the original row's value. In "UPDATE T SET
        // PRICE = :PRICE WHERE ID = :@OLD@_ID", PRICE receives the new price and @OLD@_ID the ID
        // as loaded.
        for (pcol = 0; pcol < resolveParam.getColumnCount(); pcol++) {

            param = resolveParam.getColumn(pcol);
            
            if (param.getName().startsWith("@OLD@_")) {
                dcol = resolveColumns.indexOfKey(param.getName().substring(6, param.getName().length()));
                resolveParam.setValue(pcol, oldRow.getValue(dcol));
            }
            else {
                dcol = resolveColumns.indexOfKey(param.getName());
                resolveParam.setValue(pcol, resolveRow.getValue(dcol));
            }
        }

    }

    /**
     * SELECTコード件数を取得します。
     * 
     * @return SELECT COUNT SQL
     */
    private String createSelectCountSQL(SQLServerType sqlServerType, ResolvingEvent.Type statementType, Table valueCache,
            List pkeys, IndexedMap<String, Column> updateFields, boolean isColNameRequireDblQuote) throws DataException {

        // Update対象フィールド情報の作成(渡された結果の一番最初のカラムを取得する）
        String countFieldName = null;
        // The selected column serves only to count rows. It is the first column of the target
        // table, written by its DB name or, when that is empty, by its name. updateFields is
        // non-empty here because execute stops on an empty column list.
        Column countField = updateFields.getValue(0);
        countFieldName = countField.getDBColumnName();
        if (StringUtil.isNullString(countFieldName))
            countFieldName = countField.getName();
        
        StringWriter sw = new StringWriter();
        
        sw.write(CN_SELECT);
        sw.write(getNameEnclosedDblQuoteInternal(isColNameRequireDblQuote, countFieldName));
        sw.write(CN_FROM);
        // The table name is written as the INSERT, UPDATE and DELETE statements write it; column
        // quoting would make schema.table one identifier.
        sw.write(createResolveTableName(valueCache));
        // The lock goes after the table for MS_SQL, and as FOR UPDATE at the end for other types
        // except HSQLDB, so the counted rows are locked for the change that follows.
        sw.write(getWithUpdlock(sqlServerType));
        sw.write(CN_WHERE);

        // UPDATE and DELETE look for the row by its original values; INSERT looks for the new
        // values and expects none to exist.
        boolean forceNewRow;
        if (statementType == ResolvingEvent.Type.DELETE || statementType == ResolvingEvent.Type.UPDATE) {
            forceNewRow = false;
        }
        else 
            forceNewRow = true;
        
        createResolveSqlText(SQL_TEXT_WHERE_LIST, sw, valueCache, pkeys, updateFields, sqlServerType,
                isColNameRequireDblQuote, forceNewRow /* 新しい値で検索するか(true)、古い値で検索するか(false)。*/);
        sw.write(getForUpdate(sqlServerType));
        
        return sw.toString();
    }

    /**
     * 　SQL文ヘのFOR UPDATE句設定。
     * 
     * @return ForUPDATE句（DB種別による文字列を付与）
     */
    private static String getForUpdate(SQLServerType sqlServerType) {
    	// MS_SQL locks through WITH(UPDLOCK) instead, HSQLDB gets no lock clause, and every other
    	// type gets FOR UPDATE.
    	switch (sqlServerType) {
    	case MS_SQL:
    	case HSQLDB:
    		return "";
    	default:
    		return CN_FORUPDATE; 
    	}
    }

    /**
     * 　SQL文ヘのロック文設定。
     * 
     * @return WITH(UPDLOCK)句（MS SQLの場合のみ）
     */
    private static String getWithUpdlock(SQLServerType sqlServerType) {
    	// Only MS_SQL takes the table hint; getForUpdate leaves FOR UPDATE out for that type so
    	// the lock is requested once.
    	if (sqlServerType == SQLServerType.MS_SQL) 
    		return CN_WITH_UPDLOCK;
    	else
    		return ""; 
    }
    
    /**
     * 対象テーブルごとに取得したカラムを詰めたフィールド情報を返す。
     * 
     * @param metaData -
     *            DatabaseMetaData
     * @param catalog
     * @param schema -
     *            スキーマ
     * @param tableName
     *            
     *            - テーブル名
     * @param isSearchMetaDataWithinSchema
     *            
     *            - スキーマを指定して検索するか
     * @return IndexedMap 並び順保証
     * @exception SQLException -
     */
    @SuppressWarnings("unused")
    protected IndexedMap<String, Column> getUpdateTableColumns(DatabaseMetaData metaData, String catalog, String schema,
            String tableName, boolean isSearchMetaDataWithinSchema, boolean isSearchMetaDataByUpperCase, boolean isSearchMetaDataByLowerCase)
            throws SQLException, DataException {

    	// スキーマの決定
        if ( schema == null || "".equals(schema ) ) {
            // Applies the same user-name fallback as execute, taken from the metadata here.
            schema = metaData.getUserName();
        }
    	
        // The schema is passed to the metadata search only when isSearchMetaDataWithinSchema is
        // set. Upper-case folding wins if both case flags are set; for example, table "orders" and
        // schema "app" become "ORDERS" and "APP".
        String tables = tableName;
        String schemas = null;
        if (isSearchMetaDataWithinSchema && StringUtil.isNotNullString(schema)) {
            schemas = schema;
        }
        
        if (isSearchMetaDataByUpperCase) {
            if (schemas != null) {
                schemas = schemas.toUpperCase();
            }
            tables = tableName.toUpperCase();
        }
        else if (isSearchMetaDataByLowerCase) {
            if (schemas != null) {
                schemas = schemas.toLowerCase();
            }
            tables = tableName.toLowerCase();
        }
        
        // すべてのカタログ名を許可する
        if ( StringUtil.isNullString(schemas) || StringUtil.isNullString(catalog) ) {
            // A catalog is used only together with a schema; otherwise null lets getColumns search
            // all catalogs.
            catalog = null;
        }

        // 想定するテーブルのカラムを取得する。
        ResultSet rs;
        
        // JDBC getColumns takes patterns, so "_" and "%" in the names act as wildcards and can
        // match other tables. Columns 1 to 4 of the result are catalog, schema, table and column
        // name.
        rs = metaData.getColumns(catalog, schemas, tables, null );
        String metaCatalogName;
        String metaSchemaName;
        String metaTableName;
        String metaColumnName;
        Column col;
        IndexedMap<String, Column> updateTableFields = new IndexedMap<String, Column>();

        // Keeps only rows whose table name, and catalog and schema when given, equal the searched
        // strings exactly, case included. Searching "ORDER_1" can also return columns of
        // "ORDERX1"; those rows are dropped here.
        while (rs.next()) {
            metaCatalogName = rs.getString(1);
            metaSchemaName = rs.getString(2);
            metaTableName = rs.getString(3);
            metaColumnName = rs.getString(4);
            
            // 異なるCatalog名が加えられることの抑制、大文字・小文字の情報が失われることを抑制
            if (     ( ( !StringUtil.isNullString( catalog ) && !catalog.equals( metaCatalogName ) ) 
                    || ( !StringUtil.isNullString( schemas ) && !schemas.equals( metaSchemaName ) )
                    || !tables.equals( metaTableName )
                     ) ) {
                continue;
            }
            // Only the name is set on each Column. Callers use this map to test whether a DB
            // column exists and to read the first column's name.
            col = new Column();
            col.setName(metaColumnName);
            updateTableFields.put(col.getName(), col);
        }
        rs.close();

        return updateTableFields;
    }

    /**
     * SQLテキスト生成時に使用する名前を作成する。
     * 
     * @param valueCache -
     *            バリューキャッシュ
     * @return String - ResolveSQLで使用するテーブル名
     */
    private String createResolveTableName(Table valueCache) {
    	
    	// Builds the dotted name from the configured parts: catalog C, schema S and table T give
    	// "C.S.T", while S and T give "S.T". Without a schema only the table name is returned, so
    	// a catalog is written only together with a schema. No part is quoted.
    	StringBuffer updateTableNameBuf = new StringBuffer();

    	// 明示的にcatalog名を指定し、正しい名前を取得する。指定がない場合は指定不要とする
    	String catalog=getTargetDBCatalog();
    	if ( StringUtil.isNotNullString(catalog ) ) {
    		updateTableNameBuf.append( catalog ).append( CN_D );
    	}
        
        String schema=getTargetDBSchema();
        
        if ( StringUtil.isNullString( schema ) ) {
            return getTargetDBTable();
        }
        
        updateTableNameBuf.append( schema ).append( CN_D ).append( getTargetDBTable() );
        
        return updateTableNameBuf.toString();
    }

    /**
     * UPDATE系のSQLを生成、または取得する。
     * 
     * @param statementType -
     *            使用ステートメント タイプ ResolvingEvent.Type#INSERT, ResolvingEvent.Type#DELETE, ResolvingEvent.Type#UPDATE
     * @param valueCache -
     *            バリューキャッシュ
     * @return String - 生成したSQL。セットすべき項目がない場合はnull
     */
    private String createResolveSql(ResolvingEvent.Type statementType, Table valueCache, List pkeys, IndexedMap<String, Column> updateFields, SQLServerType sqlServerType, boolean isColNameRequireDblQuote) {
        
        // For each kind, a non-empty custom SQL string is used verbatim; otherwise the statement
        // is assembled from createResolveSqlText lists. For a Table with columns ID and NAME that
        // both exist in table T, the generated INSERT is, apart from spacing, "INSERT INTO T ( ID,
        // NAME ) VALUES ( :ID, :NAME )".
        StringWriter sw = new StringWriter();
        boolean isFirst;

        switch (statementType) {
        case DELETE:
            // DELETE matches rows by their original values through :@OLD@_ placeholders, using the
            // keys chosen in createResolveSqlText.
            if ( StringUtil.isNullString(this.getSQLDelete() )) {
                sw.write(CN_DELETE);
                sw.write(createResolveTableName(valueCache));
                sw.write(CN_WHERE);
                createResolveSqlText(SQL_TEXT_WHERE_LIST, sw, valueCache, pkeys, updateFields, sqlServerType, isColNameRequireDblQuote,
                        false /* Deleteは元の値で検索 */);
            }
            else
                sw.write( this.getSQLDelete() );
            break;
        case UPDATE :
            if ( StringUtil.isNullString(this.getSQLUpdate())) {
                sw.write(CN_UPDATE);
                sw.write(createResolveTableName(valueCache));
                sw.write(CN_SET);
                // SET uses new values and WHERE uses the original ones. If no updated column
                // exists in the target table the list stays empty, and null is returned so that no
                // UPDATE without a SET list is issued.
                isFirst = createResolveSqlText(SQL_TEXT_UPDATE_LIST, sw, valueCache, pkeys, updateFields, sqlServerType,
                        isColNameRequireDblQuote, false /* Updateは元の値で検索 */);
                if (isFirst) // 予期しないSQLの発行を防ぐ
                    return null;
                sw.write(CN_WHERE);
                createResolveSqlText(SQL_TEXT_WHERE_LIST, sw, valueCache, pkeys, updateFields, sqlServerType, isColNameRequireDblQuote,
                        false /*Updateは元の値で検索 */);
            }
            else
                sw.write( this.getSQLUpdate() );
            break;
        case INSERT :
            if ( StringUtil.isNullString(this.getSQLInsert()) ) {
                sw.write(CN_INSERT);
                sw.write(createResolveTableName(valueCache));
                sw.write(CN_S);
                // Auto-increment columns are left out of both lists, and the two lists use the
                // same filter, so names and placeholders line up one to one.
                isFirst = createResolveSqlText(SQL_TEXT_INSERT_INTO_LIST, sw, valueCache, pkeys, updateFields, sqlServerType,
                        isColNameRequireDblQuote, false);
                if ( isFirst ) // 予期しないSQLの発行を防ぐ
                    return null;
                sw.write(CN_E);
                sw.write(CN_VALUES);
                createResolveSqlText(SQL_TEXT_INSERT_VALUES_LIST, sw, valueCache, pkeys, updateFields, sqlServerType,
                        isColNameRequireDblQuote, false);
                sw.write(CN_E);
            }
            else 
            	sw.write( this.getSQLInsert() );
            break;
        }

        sw.flush();
        return sw.toString();
    }

    /**
     * @param textType
     *            - SQL_TEXT_??? SQLTextKindを示す
     * @param sw -
     *            StringWriter
     * @param table -
     *            バリューキャッシュ
     * @param updateColList -
     *            UPDATE対象テーブルのカラム
     * @return 何も出力しなかった場合true
     */
    @SuppressWarnings("unchecked")
    private boolean createResolveSqlText(int textType, StringWriter sw, Table table, List pkeys,
            IndexedMap<String, Column> updateColList, SQLServerType sqlServerType, boolean isEnclosedDblQuote, boolean forceNewRow) {
        int i;
        boolean isFirst = true;
        Column[] col;
        boolean isPKey = false;
        String dbColumnName;
        
        // DELETE,UPDATEのWHERE句作成時に新しいRowの値をWHERE句に使うかどうか。
        String whereParamName;
        
        // 出力するカラム名（必要に応じてダブルクォートで囲む）
        String printColName;

        // If no non-binary column is a resolve key, every column counts as a key for WHERE lists.
        // Binary, JSON and BLOB-type columns are ignored here and are never written into a WHERE
        // list.
        boolean isNoResolveKeyColumns = true;
        col = table.getColumnArray(); // バリューキャッシュのカラム
        if (col == null) {
            return isFirst;
        }

        //　明示的なキーカラムが定義されていない場合はすべてのカラムをキーカラムとみなすフラグの用意
        loop: for (i = 0; i < col.length; i++) {
            switch (col[i].getType()) {
            case BINARY:
            case JSONOBJECT:
            case LONGBINARY:
            case BLOB:
                break;
            default:
                if (col[i].isResolveKey()) {
                    isNoResolveKeyColumns = false;
                    break loop;
                }
            }
        }
        
        for (i = 0; i < col.length; i++) {
            dbColumnName = col[i].getDBColumnName();
            if (dbColumnName.length() == 0)
                dbColumnName = col[i].getName();
            // A column is a primary key when its DB name, compared exactly, is in pkeys.
            isPKey = (pkeys != null && pkeys.indexOf(dbColumnName) > -1);
            
            // The placeholder for the searched value. With forceNewRow it is ":NAME" (new
            // value); otherwise it is " :@OLD@_NAME" (original value).
            whereParamName = ( forceNewRow ) ? new StringBuilder(":").append(dbColumnName).toString(): new StringBuilder(CN_OLD).append(dbColumnName).toString();
            // Quoting applies to column names only; placeholders keep the raw DB name so they
            // match resolveColumns keys.
            printColName = getNameEnclosedDblQuoteInternal(isEnclosedDblQuote, dbColumnName);
            
            switch (textType) {
            // INSERT lists skip columns absent from the target table and auto-increment columns.
            case SQL_TEXT_INSERT_INTO_LIST:
                if (updateColList.indexOfKey(dbColumnName) != -1 && !col[i].isAutoIncrement()) {
                    if (isFirst) {
                        isFirst = false;
                    }
                    else {
                        sw.write(CN_COM);
                    }
                    sw.write(printColName);
                }
                break;
            case SQL_TEXT_INSERT_VALUES_LIST:
                if (updateColList.indexOfKey(dbColumnName) != -1 && !col[i].isAutoIncrement()) {
                    if (isFirst) {
                        isFirst = false;
                    }
                    else {
                        sw.write(CN_COM);
                    }
                    sw.write(CN_P);
                    sw.write(dbColumnName);
                }
                break;
            case SQL_TEXT_WHERE_LIST:
                // A column enters the WHERE list if it is a key (explicit, implied by the absence
                // of keys, or primary) and exists in the target table. Binary-type columns are
                // skipped by continuing the outer loop. Successive conditions are joined with AND,
                // and isFirst turns false at the first one.
                if (isNoResolveKeyColumns || col[i].isResolveKey() ||isPKey) {
                    // Update対象のテーブルを主テーブルに持つカラムのみ処理
                    if (updateColList.indexOfKey(dbColumnName) != -1) {
                    	switch (col[i].getType()) {
                        case BINARY:
                        case JSONOBJECT:
                        case LONGBINARY:
                        case BLOB:
                            continue;
                        }
                        if (isFirst) {
                            isFirst = false;
                        }
                        else {
                            sw.write(CN_AND);
                        }
                        // SQL "=" is never true against NULL, so nullable non-key columns also
                        // match when both the parameter and the column are NULL. With a default
                        // server type and column NOTE this gives, apart from spacing, "( ( NOTE =
                        // :@OLD@_NOTE ) OR ( :@OLD@_NOTE IS NULL AND (NOTE IS NULL)))".
                        if (!isPKey && col[i].isNullable()) {
                            sw.write(" ( ( ");

                            // On PostgreSQL the parameter is cast in the equality for BIGDECIMAL
                            // to NUMERIC and for TIMESTAMP, DATE and TIME to those types.
                            if (sqlServerType == SQLServerType.POSTRGESQL && col[i].getType().equals(Column.Type.BIGDECIMAL)) {
                                sw.write(printColName);
                                sw.write(CN_EQ);
                                sw.write( " CAST(" );
                                sw.write(whereParamName);
                                sw.write( " AS NUMERIC) " );
                            }
                            else if (sqlServerType == SQLServerType.POSTRGESQL && col[i].getType().equals(Column.Type.TIMESTAMP)) {
                                sw.write(printColName);
                                sw.write(CN_EQ);
                                sw.write( " CAST(" );
                                sw.write(whereParamName);
                                sw.write( " AS TIMESTAMP) " );
                            }
                            else if (sqlServerType == SQLServerType.POSTRGESQL && col[i].getType().equals(Column.Type.DATE)) {
                                sw.write(printColName);
                                sw.write(CN_EQ);
                                sw.write( " CAST(" );
                                sw.write(whereParamName);
                                sw.write( " AS DATE) " );
                            }
                            else if (sqlServerType == SQLServerType.POSTRGESQL && col[i].getType().equals(Column.Type.TIME)) {
                                sw.write(printColName);
                                sw.write(CN_EQ);
                                sw.write( " CAST(" );
                                sw.write(whereParamName);
                                sw.write( " AS TIME) " );
                            }
                            else {
                                // テーブルカラムがかぶるためprintColNameを使用
                                sw.write(printColName);
                                sw.write(CN_EQ);
                                sw.write(whereParamName);
                            }

                            // The NULL branch is written per server: DB2 through
                            // makeWhereClauseForDB2, PostgreSQL with casts for TIMESTAMP, TIME and
                            // DATE (but not BIGDECIMAL), and otherwise a plain IS NULL test on the
                            // parameter. Each branch closes the "( " opened here.
                            sw.write( " ) OR ( ");
                            if (sqlServerType == SQLServerType.IBM_DB2) {
                                // DB2の場合
                                sw.write(makeWhereClauseForDB2(col[i], printColName, whereParamName));
                            }
                            else if (sqlServerType == SQLServerType.POSTRGESQL && col[i].getType().equals(Column.Type.TIMESTAMP)) {
                                sw.write( " CAST(" );
                                sw.write(whereParamName);
                                sw.write( " AS TIMESTAMP) " );                                
                                sw.write( " IS NULL AND (" ); 
                                sw.write(printColName );
                                sw.write( " IS NULL) )" );
                            }                             
                            else if (sqlServerType == SQLServerType.POSTRGESQL && col[i].getType().equals(Column.Type.TIME)) {
                                sw.write( " CAST(" );
                                sw.write(whereParamName);
                                sw.write( " AS TIME) " );                                
                                sw.write( " IS NULL AND (" ); 
                                sw.write(printColName );
                                sw.write( " IS NULL) )" );
                            }
                            else if (sqlServerType == SQLServerType.POSTRGESQL && col[i].getType().equals(Column.Type.DATE)) {
                                sw.write( " CAST(" );
                                sw.write(whereParamName);
                                sw.write( " AS DATE) " );                                
                                sw.write( " IS NULL AND (" ); 
                                sw.write(printColName );
                                sw.write( " IS NULL) )" );
                            }                              
                            else {
                                sw.write(whereParamName);
                                sw.write( " IS NULL AND (" ); 
                                sw.write(printColName );

                                sw.write( " IS NULL");
                                
                                // MySQLの場合は" OR (カラム名　= '')"文字を追加する
                                if (sqlServerType == SQLServerType.MYSQL && col[i].getType().equals(Column.Type.STRING)) {
                                    sw.write( " OR " );
                                    sw.write(printColName );
                                    sw.write( " = ''" );
                                }
                                sw.write( "))" );                               
                            }
                            sw.write(")");
                        }
                        else {
                            // Primary keys and non-nullable columns get only the equality, with
                            // the same PostgreSQL casts, so a NULL parameter matches no row.
                            if (sqlServerType == SQLServerType.POSTRGESQL && col[i].getType().equals(Column.Type.BIGDECIMAL)) {
                                sw.write(printColName);
                                sw.write(CN_EQ);
                                sw.write( " CAST(" );
                                sw.write(whereParamName);
                                sw.write( " AS NUMERIC) " );
                            }
                            else if (sqlServerType == SQLServerType.POSTRGESQL && col[i].getType().equals(Column.Type.TIMESTAMP)) {
                                sw.write(printColName);
                                sw.write(CN_EQ);
                                sw.write( " CAST(" );
                                sw.write(whereParamName);
                                sw.write( " AS TIMESTAMP) " );
                            }
                            else if (sqlServerType == SQLServerType.POSTRGESQL && col[i].getType().equals(Column.Type.DATE)) {
                                sw.write(printColName);
                                sw.write(CN_EQ);
                                sw.write( " CAST(" );
                                sw.write(whereParamName);
                                sw.write( " AS DATE) " );
                            }
                            else if (sqlServerType == SQLServerType.POSTRGESQL && col[i].getType().equals(Column.Type.TIME)) {
                                sw.write(printColName);
                                sw.write(CN_EQ);
                                sw.write( " CAST(" );
                                sw.write(whereParamName);
                                sw.write( " AS TIME) " );
                            }
                            else {
                                // テーブルカラムがかぶるためprintColNameを使用
                                sw.write(printColName);
                                sw.write(CN_EQ);
                                sw.write(whereParamName);
                            }
                        }
                    }
                }
                break;
            case SQL_TEXT_UPDATE_LIST:
                // The SET list holds only columns flagged as updated that exist in the target
                // table, each written as "NAME = :NAME" and bound to the new value.
                if (col[i].isUpdated() && updateColList.indexOfKey(dbColumnName) != -1) {
                    if (isFirst) {
                        isFirst = false;
                    }
                    else {
                        sw.write(CN_COM);
                    }
                    sw.write(printColName);
                    sw.write(CN_EQ);
                    sw.write(CN_P);
                    sw.write(dbColumnName);
                }
                break;
            }
        }

        // true means nothing was written; createResolveSql uses this to return null.
        return isFirst;
    }
     
    /**
     * DB2用のキーカラム検索SQL差し替え文を作成する。 テーブルに紐付かない値の直接比較にDB2は対応していない。
     * 
     * @param col -
     *            検索対象カラムの情報
     * @param printColName -
     *            検索対象カラムの名前
     * @param whereParamName -
     *            カラムへのセット値の文字列
     * @return &quot;XXX XXX XXX&quot;
     */
    private static final String makeWhereClauseForDB2(Column col, String printColName, String whereParamName) {
        // Chooses the DB2 cast type from the column type: STRING of length 20 gives VARCHAR(20),
        // and BIGDECIMAL with precision 10 and scale 2 gives DECIMAL(10,2). The result ends with
        // ")", closing the "( " opened before it, e.g. "NOTE IS NULL AND CAST(:@OLD@_NOTE AS
        // VARCHAR(20)) IS NULL)".
        String castType = null;

        switch (col.getType()) {
        case STRING:
            StringBuffer _varcharBuf = new StringBuffer();
            _varcharBuf.append("VARCHAR(").append(col.getLength()).append(')');
            castType = _varcharBuf.toString();
            break;
        case SHORT:
            castType = "SMALLINT";
            break;
        case LONG:
            castType = "BIGINT";
            break;
        case INT:
            castType = "INTEGER";
            break;
        case FLOAT:
        case DOUBLE:
            // この変換でいいかどうかは不明です。
            castType = "DOUBLE";
            break;
        case BIGDECIMAL:
            StringBuffer _decimalBuf = new StringBuffer();
            _decimalBuf.append("DECIMAL(").append(col.getPrecision()).append(',').append(col.getScale()).append(')');
            castType = _decimalBuf.toString();
            break;
        case DATE:
            castType = "DATE";
            break;
        case TIME:
            castType = "TIME";
            break;
        case TIMESTAMP:
            castType = "TIMESTAMP";
            break;
        }

        StringBuffer _retBuf = new StringBuffer();
        _retBuf.append(printColName).append(" IS NULL AND CAST(").append(whereParamName).append(" AS ").append(castType).append(") IS NULL)");
        return _retBuf.toString();
    }

    /**
     * Controls column-name quoting in every generated statement, including the PRE_FETCH SELECT.
     */
    public void setColNameRequireDblQuote(boolean flag) {
    	colNameRequireDblQuote = flag;
    }
    
    public boolean isColNameRequireDblQuote () {
    	return colNameRequireDblQuote;
    }
    
    /**
     * With quoting on, ORDER is written as "ORDER" in double quotes; otherwise the name is
     * returned unchanged.
     */
    private String getNameEnclosedDblQuoteInternal(boolean isColNameRequireDblQuote, String name) {
        if (isColNameRequireDblQuote) {
            StringBuffer _retBuf = new StringBuffer();
            _retBuf.append('"').append(name).append('"');
            return _retBuf.toString();
        } else {
            return name;
        }
    }
    /**
     * PRE_FETCH switches execute to the SELECT-then-change check; DEFAULT trusts the count
     * returned by executeUpdate.
     */
    public void setOptimisticLockType(OptimisticLockType newOptimisticLockType) {
        optimisticLockType = newOptimisticLockType;
    }
    
    public OptimisticLockType getOptimisticLockType() {
        return optimisticLockType;
    }
    
    /**
     * イベントを受け取るリスナーを削除する。
     * 
     *
     * @param l -
     *            削除するSQLResolvingListener
     */
    public synchronized void removeResolvingListener(ResolvingListener l) {
        // Nothing happens for a listener that was never added or when no list exists yet.
        if (sqlResolvingListeners == null || !sqlResolvingListeners.contains(l))
            return;
        // Removing from a copy leaves untouched any Vector that a fire method is currently
        // iterating.
        Vector v = (Vector) sqlResolvingListeners.clone();

        v.removeElement(l);
        sqlResolvingListeners = v;
    }

    /**
     * イベントを受け取るリスナーを登録する。
     * 
     *
     * @param l -
     *            登録するSQLResolvingListener
     */
    public synchronized void addResolvingListener(ResolvingListener l) {
        // Duplicate registrations are ignored. The first Vector is created with an initial
        // capacity of two.
        Vector v = ((sqlResolvingListeners == null) ? new Vector<ResolvingListener>(2) : (Vector) sqlResolvingListeners.clone());
        if (!v.contains(l)) {
            v.addElement(l);
            sqlResolvingListeners = v;
        }
    }

    /**
     * SQLResolving インターフェースの rowResolving メソッドを呼び出す。 呼び出すときに登録されているリスナが無い場合は何もしない。
     *
     * @param e -
     *            イベント
     * @exception DataException 各リスナーから、ResolvingEventメソッド isAbort() の戻り値が真の時発
     */
    private void fireRowResolving(ResolvingEvent e) throws DataException {
        if (sqlResolvingListeners == null) {
            return;
        }
        // The event source defaults to this resolver when the event has none.
        if (e.getSource() == null) {
            e.setSource(this);
        }
        Vector listeners = sqlResolvingListeners;
        int count = listeners.size();

        for (int i = 0; i < count; i++) {
            
            // abort is reset before each listener, so only the current listener's decision counts.
            // The first listener that sets it ends the loop, later listeners are not called, and
            // the DataException carries its message.
            e.setAbort(false);
            e.setAbortMessage("");

            ((ResolvingListener) listeners.elementAt(i)).rowResolving(e);

            if (e.isAbort()) {
                throw new DataException(e.getAbortMessage());
            }
        }
    }

    /**
     * SQLResolving インターフェースの rowResolvingError メソッドを呼び出す。 呼び出すときに登録されているリスナが無い場合は何もしない。
     *
     * @param e -
     *            イベント
     * @param ex SQLException
     * @exception DataException
     *                            各リスナーから、ResolvingEventメソッド isAbort() の戻り値が真の時発
     */
    private void fireRowResolvingError(ResolvingEvent e, SQLException ex) throws DataException {
        if (sqlResolvingListeners == null) {
            return;
        }
        if (e.getSource() == null) {
            e.setSource(this);
        }
        Vector listeners = sqlResolvingListeners;
        int count = listeners.size();

        for (int i = 0; i < count; i++) {
            // Unlike the other fire methods, abort is set before each listener, so a listener must
            // clear it for the next listener to run and for execute to continue. The first
            // listener that leaves it set ends the call: with DataException when ex is null (count
            // mismatch), or with LSSQLException wrapping the SQLException.
            e.setAbort(true);

            ((ResolvingListener) listeners.elementAt(i)).rowResolvingError(e, ex);

            if (e.isAbort()) {
                if (ex == null) {
                	throw new DataException(e.getAbortMessage());
                } else {
                	throw new LSSQLException( ex );
                }
            }
        }
    }

    /**
     * SQLResolving インターフェースの rowResolved メソッドを呼び出す。 呼び出すときに登録されているリスナが無い場合は何もしない。
     *
     * @param e -
     *            イベント
     * @exception DataException
     */
    private void fireRowResolved(ResolvingEvent e) throws DataException {
        if (sqlResolvingListeners == null) {
            return;
        }
        if (e.getSource() == null) {
            e.setSource(this);
        }
        Vector listeners = sqlResolvingListeners;
        int count = listeners.size();

        for (int i = 0; i < count; i++) {
            // Uses the same reset-and-check rule as fireRowResolving. An abort here comes after
            // the statement ran, and execute then rolls back only when pendingCommit is false.
            e.setAbort(false);
            e.setAbortMessage("");

            ((ResolvingListener) listeners.elementAt(i)).rowResolved(e);

            if (e.isAbort()) {
                throw new DataException(e.getAbortMessage());
            }
        }
    }
    
    /**
     * アップデート処理がPendingCommitかどうかを返す。
     * 
     * @return boolean - PendingCommitの場合true
     */
    public boolean isPendingCommit() {
        return pendingCommit;
    }

    /**
     * アップデート処理がPendingCommitかどうかを設定する。デフォルトはtrue→PendingCommit
     * 
     * @param pendingCommit - PendingCommitの場合true
     */
    public void setPendingCommit(boolean pendingCommit) {
        // Affects only the execute overload that takes no pendingCommit argument; the other
        // overloads use the value they are given.
        this.pendingCommit=pendingCommit;
    }    

    /* 楽観ロックの状態 */
	public static enum OptimisticLockType {
        /* デフォルトのロック */
        DEFAULT, 
        /* 事前フェッチを行った場合。 */
        PRE_FETCH 
	}
}
