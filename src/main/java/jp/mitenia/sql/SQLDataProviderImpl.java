package jp.mitenia.sql;

import java.io.Serializable;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Map;

import jp.mitenia.data.Column;
import jp.mitenia.data.Params;
import jp.mitenia.data.Row;
import jp.mitenia.data.Table;
import jp.mitenia.data.exception.DataException;
import jp.mitenia.sql.exception.LSSQLException;
import jp.mitenia.sql.logger.SQLLogger;
import jp.mitenia.sql.logger.SQLTimeLogger;
import jp.mitenia.util.IndexedMap;
import jp.mitenia.util.StringUtil;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

/**
 * SQLデータを提供するクラス
 *
 * @see jp.mitenia.data.DataProvider
 */
public class SQLDataProviderImpl extends SQLAdaptor implements ISQLDataProvider {

    /**
     * SQL
     */
    private String SQL         = null;

    /**
     * ページングSQL
     */
    private String pageSQL     = null;

    /**
     * JDBCドライバ用SQL （プレースホルダ対応SQL）
     */
    private String jdbcSQL     = null;

    /**
     * ページングJDBCドライバ用SQL （プレースホルダ対応SQL）
     */
    private String jdbcPageSQL = null;

    /**
     * 最後に実行したSQL（PreparedStatementの再作成の要否判定用）
     */
    private String lastExecutedSql = null;

    /**
     * パラメーターマップ
     */
    private Params<?> params = (Params<?>) new Params();

    /**
     * データセットさせる最大行数
     */
    private int maxRows = 0;

    /**
     * フェッチサイズ
     */
    private int fetchSize = 0;

    /**
     * SQL 実行 フラグ
     */
    private boolean executing = false;

    /**
     * ロガー
     */
    private final static transient Logger logger = LogManager.getLogger(SQLDataProviderImpl.class.getName());

    /**
     * JDBC ステートメント
     */
    protected transient Statement jdbcStatement = null;

    /**
     * JDBC ステートメント（行カウント用）
     */
    protected transient Statement jdbcCountStatement = null;

    /**
     * SQL 実行 結果
     */
    protected transient ResultSet jdbcResultSet = null;

    /**
     * 行カウントQuery実行結果（１行のみ）
     */
    protected transient ResultSet jdbcCountResultSet = null;

    /**
     * 列名格納配列
     */
    protected String[] resultSetColumnNames;

    /**
     * ＤＢ上の列名が判明できない場合の列名
     */
    public static final String UNKNOWN_COLUMN_NAME = "UNKNOWN_COLUMN";

    /**
     * 行カウントＳＱＬで件数を取得する列名
     */
    public static final String COUNT_COLUMN_NAME = "CNT";

    /**
     * 列カウント用のIntegerオブジェクト（index = 0用）
     */
    private static final Integer INTEGER_ZERO = new Integer(0);

    /**
     * ページングSQL取得件数パラメーター
     */
    private static final String PARAM_NAME_LIMIT = "__LIMIT__";

    /**
     * ページングSQLオフセット位置パラメーター
     */
    private static final String PARAM_NAME_OFFSET = "__OFFSET__";

    /**
     * SQLを取得する。
     *
     * @return 実行するSQL
     */
    @Override
	public String getSQL() {
        // A null SQL is reported as an empty string, so setSQL can compare with equals without a
        // null check.
        if (SQL == null) {
            return "";
        }
        return SQL;
    }

    /**
     * 実行するＳＱＬを設定する。<br>
     * ＳＱＬ指定後、パラメーターマップを元に&#063;で置換したＳＱＬ文字列を作成します。<br>
     * また、ステートメントは開放されます。
     *
     * @param newSQL 実行するSQL
     *
     * @throws DataException SQL中の":"の後ろにパラメーターがない場合
     */
    @Override
	public void setSQL(String newSQL) throws DataException {
        setSQL(newSQL, true);
    }

    /**
     * 実行するＳＱＬを設定する。<br>
     * ＳＱＬ指定後、パラメーターマップを元に&#063;で置換したＳＱＬ文字列を作成します。<br>
     * また、ステートメントは開放されます。
     *
     * @param newSQL       実行するＳＱＬ
     * @param parseParam   SQL文字列内のパラメータをJDBC用パラメータに変換する場合true
     *
     * @throws DataException SQL中の":"の後ろにパラメーターがない場合
     */
    public void setSQL(String newSQL, boolean parseParam) throws DataException {
        // Setting the same text again does nothing and keeps the open statement and result set;
        // any other text, null included, closes them first.
        if (getSQL().equals(newSQL)) {
            return;
        }

        // 以前のＳＱＬで使用したすべてのステートメントをクローズ
        freeStatement();

        // 新しいＳＱＬを設定
        SQL = newSQL;

        // An empty or null SQL leaves jdbcSQL at its previous value; only non-empty text is parsed
        // into the placeholder form that setupColumn prepares when parameters exist.
        if (StringUtil.isNullString(SQL)) {
            return;
        }

        // With parseParam false, jdbcSQL also keeps its previous value.
        if (parseParam) {
            // SQL文字列内のパラメータをJDBC用パラメータに変換する。
            jdbcSQL = params.parseSQL(SQL);
        }
    }

    /**
     * 実行するＳＱＬを設定する。（ＳＱＬ文字列のみ設定）<br>
     * 主にパラメータ付きSQLを管理する場合などに使用
     *
     * @param newSQL 実行するSQL
     */
    public void setSQLText(String newSQL) {
        // Only the text is stored: statements stay open and jdbcSQL is not rebuilt, so setupColumn
        // with parameters still runs the previously parsed SQL.
        SQL = newSQL;
        return;
    }

    /**
     * ページSQLを取得する。
     *
     * @return ページSQL
     */
    @Override
    public String getPageSQL() {

        if (pageSQL == null) {
            return "";
        }

        return pageSQL;
    }

    /**
     * 実行するページＳＱＬを設定する。<br>
     * ＳＱＬ指定後、パラメーターマップを元に&#063;で置換したＳＱＬ文字列を作成します。<br>
     * また、ステートメントは開放されます。
     *
     * @param newPageSQL 実行するSQL
     *
     * @throws DataException SQL中の":"の後ろにパラメーターがない場合
     */
    @Override
    public void setPageSQL(String newPageSQL, int offset, int limit) throws DataException {
        setPageSQL(newPageSQL, offset, limit, true);
    }

    /**
     * 実行するページＳＱＬを設定する。<br>
     * ＳＱＬ指定後、パラメーターマップを元に&#063;で置換したＳＱＬ文字列を作成します。<br>
     * また、ステートメントは開放されます。
     *
     * @param newPageSQL   実行するＳＱＬ
     * @param parseParam   SQL文字列内のパラメータをJDBC用パラメータに変換する場合true
     *
     * @throws DataException SQL中の":"の後ろにパラメーターがない場合
     */
    public void setPageSQL(String newPageSQL, int offset, int limit, boolean parseParam) throws DataException {

        // 入力SQLをページングSQLに変換
        String parseSQL = convertPageSQL(newPageSQL);


        // オフセット名のプレースホルダを実際の値に変換
        parseSQL = parseSQL.replaceAll(PARAM_NAME_OFFSET, String.valueOf(offset));

        // 取得件数のプレースホルダを実際の値に変換
        parseSQL = parseSQL.replaceAll(PARAM_NAME_LIMIT, String.valueOf(limit));

        // Unlike setSQL, this does not close the statements; setupColumn closes them itself when
        // the final parameterised text differs from the last one executed.
        this.pageSQL = parseSQL;

        // For an unsupported database convertPageSQL returns "", so pageSQL stays empty and
        // jdbcPageSQL keeps its previous value.
        if (StringUtil.isNullString(this.pageSQL)) {
            return;
        }

        if (parseParam) {
            // SQL文字列内のパラメータをJDBC用パラメータに変換する。
            this.jdbcPageSQL = this.params.parseSQL(this.pageSQL);
        }
    }

    /**
     * 入力されたSQLをRDBMS種類に合致したページングSQLに変換する。
     * @param sql 入力SQL
     * @return ページングSQL（未対応のRDBMSの場合は空文字列）
     */
    private String convertPageSQL(String sql) {

        // 生成されたSQL用文字列
        String pagingSQL = "";

        // Each branch wraps the query and leaves __OFFSET__ and __LIMIT__ as text for setPageSQL
        // to replace. For example, PostgreSQL with offset 20 and limit 10 ends as SELECT * FROM
        // (q) AS PAGE OFFSET 20 LIMIT 10.
        switch(getSQLServerType()) {

            //// Oracle用ページングSQL
            case ORACLE:
                // ROWNUM numbers the inner rows from 1, so offset 20 and limit 10 give BETWEEN 20
                // + 1 AND 20 + 10, that is rows 21 to 30.
                pagingSQL =
                        new StringBuilder("SELECT * FROM ( SELECT ROWNUM \"num\", \"t\".* FROM (")
                                .append(sql)
                                .append(") \"t\" ) WHERE \"num\" BETWEEN ")
                                .append(PARAM_NAME_OFFSET).append(" + 1 AND ").append(PARAM_NAME_OFFSET).append(" + ").append(PARAM_NAME_LIMIT)
                                .toString();
                break;

            //// PostgreSQL用ページングSQL
            case POSTRGESQL:
                pagingSQL = new StringBuilder("SELECT * FROM (")
                .append(sql)
                .append(") AS PAGE OFFSET ").append(PARAM_NAME_OFFSET).append(" LIMIT ").append(PARAM_NAME_LIMIT)
                .toString();
                break;

            //// MySQL用ページングSQL
            case MYSQL :
                pagingSQL = new StringBuilder("SELECT * FROM (")
                .append(sql)
                .append(") AS PAGE LIMIT ").append(PARAM_NAME_LIMIT).append(" OFFSET ").append(PARAM_NAME_OFFSET)
                .toString();
                break;

            //// H2用ページングSQL
            case H2:
                // H2 uses the same LIMIT then OFFSET form as MySQL.
                pagingSQL = new StringBuilder("SELECT * FROM (")
                .append(sql)
                .append(") AS PAGE LIMIT ").append(PARAM_NAME_LIMIT).append(" OFFSET ").append(PARAM_NAME_OFFSET)
                .toString();
                break;

            // Any other database gets an empty string, which turns paging off in setPageSQL.
            case OTHER:
            default:
                return "";
        }

        return pagingSQL;
    }

    /**
     * 行カウントQueryを返す。
     *
     * @param sql 件数をカウントするSQL
     * @return 行カウントQuery
     */
    public String getCountSQL(String sql) {
        // The alias CNT must match COUNT_COLUMN_NAME, which setupColumn uses to read the total.
        return new StringBuilder("SELECT COUNT(1) AS CNT FROM (")
                .append(sql)
                .append(") CNT_TBL")
                .toString();
    }


    /**
     * JDBC SQL を取得する。<br>
     * パラメータ用マップを内部保持しているパラメータで置換したSQLを返します。<br>
     * JDBC driver API に渡す場合は、このメソッドで取得したSQLを使用してください。
     *
     * @return パラメータ用のマップを内部保持しているパラメータで置換したSQL
     */
    public String getJDBCSQL() {
        // Expands any markers in the placeholder SQL built by setSQL.
        return getJDBCSQL(this.jdbcSQL);
    }

    /**
     * JDBC SQL を取得する。<br>
     * パラメータ用マップを内部保持しているパラメータで置換したSQLが返されます。<br>
     * 以下は注意点です。<br>
     * <ul>
     *  <li>DerbyDatabaseは、プレースホルダで宣言していない行に対し、プレースホルダ風文字列を
     * 処理しようとするとエラーが発生したり、正常な結果を返さない場合があります。</li>
     * <li>レコードビューマップにSQL文を渡した場合、レコード値でパラメータを置換しません。</li>
     * <li>入力した文字列中に、パラメータ形式の文字列が存在している場合には、基本的にはパラメータ文字列として 認識します。</li>
     * <li>文字列リテラル（引用記号で囲んだ文字列）の内部は、パラメータとして認識されません。</li>
     * <li>"/*$"～"$*&#47;"内は、パラメータとして認識されません。</li>
     * </ul>
     *
     * @return パラメータ用のマップを元に置換した実行するＳＱＬ
     */
    public String getJDBCSQL(String sql) {
        if (StringUtil.isNullString(sql)) {
            return "";
        }
        if (this.params == null || params.getColumnCount() == 0) {
            return sql;
        }
        int firstIndex = sql.indexOf("/*$ ");
        if (firstIndex < 0) {
            return sql;
        }
        int lastIndex = sql.lastIndexOf(" $*/");
        if (lastIndex < firstIndex) {
            return sql;
        }

        if (logger.isDebugEnabled()) {
            logger.debug(new StringBuilder("getJdbcSQL():before replace = ").append(sql).toString());
        }

        // strBuf collects the output, and beforeIndexE marks where the text not yet copied begins.
        // Text between markers is therefore copied in one piece when the next marker is found, and
        // the tail is copied after the loop.
        StringBuffer strBuf = new StringBuffer();
        int beforeIndexE = 0;
        // The scan stops before the last closer, because no opener can start at or after it.
        for (int i = -1; i < lastIndex - 1;) {
            i++;
            // A single quote starts a literal; i jumps to the closing quote, or to lastIndex, so
            // markers inside literals are not replaced.
            char c = sql.charAt(i);
            // 文字列リテラルを検出
            if (c == '\'') {
                // 終端文字を検索
                for (i++; i < lastIndex; i++) {
                    if (sql.charAt(i) == '\'') {
                        break;
                    }
                }
            }
            if ("/*$ ".equals(sql.substring(i, i + 4))) {
                int indexS = i;
                // The closer is searched from past the opener's four characters. Without a closer
                // the scan ends and everything from beforeIndexE is copied as is.
                int indexE = sql.indexOf(" $*/", indexS + 5);
                if (indexE < 0) {
                    break;
                }
                strBuf.append(sql.substring(beforeIndexE, indexS));
                beforeIndexE = indexE + 4;
                String keyword = sql.substring(indexS + 4, indexE).trim();
                // An empty keyword drops the whole marker, since beforeIndexE already points past
                // it.
                if (keyword.length() == 0) {
                    continue;
                }
                // A known parameter's string value is written straight into the SQL text; an
                // unknown name keeps the marker as written.
                if (params.indexOfColumn(keyword) != -1) {
                    String replacedWord = null;
                    try {
                        replacedWord = params.getValueAsString(keyword);
                        strBuf.append(replacedWord);
                    } catch (DataException e) {
                        // paramsが空の場合、エラーとなる。
                        // 上記でindexOfColumnを呼び出していることで、この例外を
                        // 無視できる。
                    }
                } else {
                    strBuf.append(sql.substring(indexS, indexE + 4));
                }
            }
        }
        // Copies everything after the last handled marker, including the tail past the scan limit.
        strBuf.append(sql.substring(beforeIndexE));

        if (logger.isDebugEnabled()) {
            logger.debug(new StringBuilder("getJdbcSQL():after  replace = ").append(strBuf.toString()).toString());
        }

        return strBuf.toString();
    }

    // ////////////////////////////////////////////////////////////////////
    //
    // ＳＱＬＤＡＴＡプロバイダーＪＤＢＣデータ フェッチ設定メソッド
    //
    // ////////////////////////////////////////////////////////////////////

    /**
     * データセットさせる最大行数を設定する。
     *
     * @param newMaxRows データセットさせる最大行数
     */
    @Override
	public void setMaxRows(int newMaxRows) {
        // Negative values are ignored; 0 means no limit, both here and in loadResultSet.
        if (newMaxRows < 0) {
            return;
        }
        maxRows = newMaxRows;
    }

    /**
     * データセットさせる最大行数を取得する。
     *
     * @return データセットさせる最大行数
     */
    public int getMaxRows() {
        return maxRows;
    }

    /**
     * フェッチサイズを設定する。<br>
     * 0を指定するとフェッチサイズは0となり、すべての行にデータセットされる。
     *
     * @param fetchSize フェッチサイズ
     */
    public void setFetchSize(int fetchSize) {
        // With 0, each loadResultSet call reads every remaining row. A positive value stops each
        // call after that many rows, and checkMoreRow continues later.
        this.fetchSize = fetchSize;
    }

    /**
     * フェッチサイズを取得する。
     *
     * @return フェッチサイズ
     */
    public int getFetchSize() {
        return fetchSize;
    }

    /**
     * カレントのＳＱＬ実行を中止する。
     *
     * SQLの実行中のデータベース操作を中断する。
     *
     * @throws DataException
     */
    public void cancelQuery() throws DataException {
        try {
            // executing is true only around the query executions in setupColumn, so a cancel at
            // any other time does nothing.
            if (executing) {
                jdbcStatement.cancel();
            }
        } catch (SQLException x) {
            throw new DataException(x);
        }
    }

    // ////////////////////////////////////////////////////////////////////
    //
    // ＳＱＬＤＡＴＡプロバイダーＪＤＢＣデータ データ セットアップ メソッド
    //
    // ////////////////////////////////////////////////////////////////////

    /**
     * テーブルの列定義を生成する。<br>
     * 列定義は、ResultSetのメタデータを利用してテーブルに設定されます。
     *
     * @param table  列をセットアップするテーブル
     *
     * @throws DataException
     *
     */
    @Override
	public <T extends Serializable>  void setupColumn(Table<?> table) throws DataException {

        // データベースからすべての列の情報が取れるとは限らないため、すべての列情報に対し
        // DBの列から設定されたフラグを解除しておく。

        // テーブルにすでに定義されている列からfromDatabaseフラグをクリアする。
        for (Column col : table.getColumns().values()) {
            // doSetupColumnInternal sets the flag again only for columns present in the result
            // set, so columns missing from the query end up marked as not from the database.
            col.setFromDatabase(false);
        }

        try {
            // ＳＱＬが存在しない場合、カレントＳＱＬカーソルは存在しない。
            if (StringUtil.isNullString(getSQL())) {
                // Without SQL nothing can run, so this fails with DataException SQL_IS_NULL before
                // any connection is made.
                throw new DataException(null, null, "SQL_IS_NULL", new String[] { "" });
            }
            if (!isConnecting()) {
                connect();
            }
            setAutoCommit(false);

            // クエリーロギング
            if (SQLLogger.isQueryDebugEnabled()) {
                // 実行SQLを取得
                String execSql = getSQL();

                // ページングSQLが設定されている場合は、ページングSQLを優先
                if(getPageSQL() != null && !StringUtil.isNullString(getPageSQL())) {
                    // The logged text is the paged SQL when one is set, matching what the
                    // no-parameter branch executes.
                    execSql = getPageSQL();
                }
                SQLLogger.logForQuery(getClientId(true), execSql, getParams());
            }

            // start feeds the elapsed-time log written after the columns are built.
            long start = System.currentTimeMillis();

            // パラメーターが設定されていない場合
            if (getParams().getColumnCount() == 0) {
                // Without parameters, a plain Statement is used and kept across calls until
                // freeStatement closes it.
                if (this.jdbcStatement == null) {
                    jdbcStatement = createStatement();
                }
                // With a limit the driver is asked for one extra row, so maxRows 100 gives 101 and
                // loadResultSet can detect rows beyond the limit; 0 stays unlimited.
                if (getMaxRows() == 0) {
                    jdbcStatement.setMaxRows(getMaxRows());
                } else {
                    jdbcStatement.setMaxRows(getMaxRows() + 1);
                }

                // Opens the window in which cancelQuery may cancel jdbcStatement.
                executing = true;

                // ページングSQLが設定されている場合、ページングSQLからデータを取得
                if(getPageSQL() != null && ! StringUtil.isNullString(getPageSQL())) {
                    jdbcResultSet = jdbcStatement.executeQuery(getPageSQL());

                    // 行数カウント（テーブルに事前に行数が設定されていない場合のみ行数カウントを実施）
                    if(table.getAllRowCount() == -1) {

                        // クエリーロギング
                        SQLLogger.logForQuery(getClientId(true), getCountSQL(getSQL()), getParams());

                        // 行数カウント
                        if(this.jdbcCountStatement == null) {
                            this.jdbcCountStatement = createStatement();
                        }

                        // The count runs over the unpaged SQL, so allRowCount holds the total
                        // across all pages. It runs only while the table's count is still -1.
                        jdbcCountResultSet = jdbcCountStatement.executeQuery(getCountSQL(getSQL()));

                        // COUNT without grouping returns exactly one row, so next() moves onto it
                        // before CNT is read.
                        jdbcCountResultSet.next();
                        table.setAllRowCount(jdbcCountResultSet.getInt(COUNT_COLUMN_NAME));
                    }
                }
                // ページングSQLが設定されていない場合、通常SQLからデータ取得
                else {
                    jdbcResultSet = jdbcStatement.executeQuery(getSQL());
                }
            }
            // パラメーターが設定されている場合
            else {
                // With parameters the placeholder form is used, and the paged form takes priority
                // when jdbcPageSQL is set.
                String jdbcSql = getJDBCSQL();
                if(this.jdbcPageSQL != null && !StringUtil.isNullString(this.jdbcPageSQL)) {
                    jdbcSql = getJDBCSQL(this.jdbcPageSQL);
                }

                // The prepared statement is reused only while the final SQL text equals the last
                // one executed. Otherwise all statements are closed and re-prepared, and the total
                // count is reset to -1 so the new query is counted again.
                if (this.jdbcStatement == null || this.lastExecutedSql == null || ! (this.lastExecutedSql.equals(jdbcSql))) {
                    // 前回のステートメント（行数カウント用も）を閉じてから、
                    // 今回のＳＱＬで使用するＪＤＢＣ ステートメントを作成する。
                    freeStatement();
                    jdbcStatement = preparedStatement(jdbcSql);

                    this.lastExecutedSql = jdbcSql;

                    // 行数の再初期化
                    table.setAllRowCount(-1);
                }

                // ＳＱＬ内のパラメーターに値をセットする。
                bindParamValues((PreparedStatement) jdbcStatement, getParams());

                // Same extra-row rule as in the branch without parameters.
                if (getMaxRows() == 0) {
                    jdbcStatement.setMaxRows(getMaxRows());
                } else {
                    jdbcStatement.setMaxRows(getMaxRows() + 1);
                }
                executing = true;

                // データ検索
                jdbcResultSet = ((PreparedStatement) jdbcStatement).executeQuery();

                // 行数カウント（テーブルに事前に行数が設定されていない場合のみ行数カウントを実施）
                if(table.getAllRowCount() == -1 && this.jdbcPageSQL !=null && !StringUtil.isNullString(this.jdbcPageSQL)) {

                    // クエリーロギング
                    SQLLogger.logForQuery(getClientId(true), getCountSQL(getSQL()), getParams());

                    // 行数カウント
                    if(this.jdbcCountStatement == null) {
                        // The count statement is prepared from the unpaged placeholder SQL and
                        // reused while it stays open.
                        this.jdbcCountStatement = preparedStatement(getCountSQL(getJDBCSQL()));
                    }

                    // It takes the same parameter values as the main query.
                    bindParamValues((PreparedStatement)this.jdbcCountStatement, getParams());
                    this.jdbcCountResultSet = ((PreparedStatement)this.jdbcCountStatement).executeQuery();

                    this.jdbcCountResultSet.next();
                    table.setAllRowCount(this.jdbcCountResultSet.getInt(COUNT_COLUMN_NAME));
                }
            }

            executing = false;

            // データが存在しない場合、メタデータから必要な情報を検索し、
            // テーブルの列定義を生成する。
            ResultSetMetaData jdbcResultSetMetaData = jdbcResultSet.getMetaData();
            // Column metadata is available even when the result has no rows, so an empty result
            // still defines the columns. The returned names are used by loadResultSet to map
            // result columns to table columns.
            int colCount = jdbcResultSetMetaData.getColumnCount();

            // 既存列があれば、それと情報をマージして列は新たに生成しない
            resultSetColumnNames = doSetupColumnInternal(table, colCount, jdbcResultSetMetaData, table.getColumns());

            // モニタログ（タイミングログを取得）
            if (SQLTimeLogger.isQueryDebugEnabled()) {

                long provideTime = System.currentTimeMillis() - start;

                String qaName = "";

                SQLTimeLogger.logForQuery("Provide", getClientId(true), qaName, "", provideTime);
            }

        } catch (SQLException x) {
            // Every statement and result set is closed before the error is rethrown, so the next
            // setupColumn starts with new statements.
            freeStatement();
            throw new LSSQLException(x);
        } finally {
            // 現在ＳＱＬを実行していないはず。実行していた場合、異常状態。
            executing = false;
        }
    }

    /**
     * 列定義セットする内部実行用メソッド
     * @param table
     * @param colCount
     * @param jdbcResultSetMetaData
     * @param columns
     * @return 結果セットの列名配列
     * @throws SQLException
     * @throws DataException
     */
    @SuppressWarnings("deprecation") // new Integer() が非推奨のため。
    private String[] doSetupColumnInternal(@SuppressWarnings("rawtypes") Table table, int colCount, ResultSetMetaData jdbcResultSetMetaData,
            IndexedMap<String, Column> columns) throws SQLException, DataException {

        // Result column i, counted from 1, maps to entry i - 1 of the returned names. A table
        // column with the same database name is reused and completed; otherwise a new column is
        // added.
        String[] resultSetColumnNames = new String[colCount];
        // 列名が重複した際、項番を生成する際に必要
        Map<String, Integer> resultSetColumnNameTable = new HashMap<String, Integer>();

        // メタデータを列に設定する。
        for (int i = 1; i <= colCount; i++) {

            // 列名はカラムラベルを使用
            String colName = jdbcResultSetMetaData.getColumnLabel(i);

            // 取得した列名が空文字列の場合、列名を不明列とする。
            if (StringUtil.isNullString(colName)) {
                colName = UNKNOWN_COLUMN_NAME;
            }

            Integer duplicateNameCount;
            duplicateNameCount = resultSetColumnNameTable.get(colName);
            // Repeated labels get a counter suffix: ID, NAME, ID become ID, NAME, ID1, and a third
            // ID would become ID2. The first occurrence keeps its name.
            if (duplicateNameCount == null) {
                // 未登録の場合
                duplicateNameCount = INTEGER_ZERO;
            } else {
                // 既に同じ列名が登録されている場合、重複用カウントをインクリメントする。
                duplicateNameCount = new Integer(duplicateNameCount.intValue() + 1);
            }
            resultSetColumnNameTable.put(colName, duplicateNameCount);
            if (duplicateNameCount.intValue() > 0) {
                colName = colName + duplicateNameCount.toString();
            }

            Column col;

            // The lookup uses the database name, including any suffix added above.
            int colIndex = table.indexOfDBColumnName(colName);
            if (colIndex < 0) {
                // 列を新規に生成
                col = new Column(colName, Column.mapToJava(jdbcResultSetMetaData.getColumnType(i)), true);

                // 生成した列をテーブルに追加
                table.addColumn(col);
            } else {
                // Typed-row tables keep their declared Java type; the others take the type from
                // the metadata.
                col = columns.getValue(colIndex);

                // 型付きのデータ構造を持たないテーブルの場合
                if (!table.isTypedRow()) {
                    col.setType(Column.mapToJava(jdbcResultSetMetaData.getColumnType(i)));
                }
            }

            // DBの列定義を設定
            col.setSqlType(jdbcResultSetMetaData.getColumnType(i));

            // 　数値の場合は、precision＆scaleも設定
            if (col.getSqlType() == java.sql.Types.NUMERIC || col.getSqlType() == java.sql.Types.DECIMAL) {
                // Precision and scale are copied only when precision is between 1 and 30000 and
                // scale is not negative; otherwise the column keeps its values.
                int _precision = jdbcResultSetMetaData.getPrecision(i);
                int _scale = jdbcResultSetMetaData.getScale(i);

                // プレシジョンおよびスケールが有効な範囲の場合のみ設定
                if (_precision > 0 && _precision <= 30000 &&
                    _scale >= 0) {

                    col.setPrecision(_precision);
                    col.setScale(_scale);
                }
            }

            // データ型が文字型の場合、バリデータを設定
            if (col.getType().equals(Column.Type.STRING) && getColumnValidator() != null) {
                // Only string columns get the adaptor's validator, and only when one is
                // configured.
                col.setValidator(getColumnValidator());
            }

            // テーブルの列がnull許可かnull不可チェックの設定を行なう。
            // 未設定の場合のみ設定。
            if (col.getNullable() == null) {
                // Nullability, display size and string length come from the metadata only while
                // unset (null or -1), so values configured beforehand are kept. An unknown
                // nullability counts as nullable.
                col.setNullable((jdbcResultSetMetaData.isNullable(i) != ResultSetMetaData.columnNoNulls));
            }

            // 列の表示幅を設定。未設定の場合のみ設定
            if (col.getDisplaySize() == -1) {
                col.setDisplaySize(jdbcResultSetMetaData.getColumnDisplaySize(i));
            }

            // 文字列の場合、length に displaySize を設定
            if (col.getType().equals(Column.Type.STRING) && col.getLength() == -1) {
                // A string column with display size 20 and no length gets length 20.
                col.setLength(jdbcResultSetMetaData.getColumnDisplaySize(i));
            }

            // オートナンバーの場合
            col.setAutoIncrement(jdbcResultSetMetaData.isAutoIncrement(i));

            // An auto-increment column is made nullable, overriding any earlier setting.
            if (col.isAutoIncrement()) {
                col.setNullable(true);
            }

            // DB上の列が判明したことを設定
            col.setFromDatabase(true);

            // Stores the possibly suffixed name that setValueFromResultSet uses for this position.
            resultSetColumnNames[i - 1] = colName;

            if (logger.isDebugEnabled()) {
                logger.debug("*** SQLDataProvider.setupColumn ***");
                logger.debug(new StringBuilder("name      : ").append(col.getName()).toString());
                logger.debug(new StringBuilder("type      : ").append(col.getType().toString()).toString());
                logger.debug(new StringBuilder("length    : ").append(col.getLength()).toString());
                logger.debug(new StringBuilder("precision : ").append(col.getPrecision()).toString());
                logger.debug(new StringBuilder("scale     : ").append(col.getScale()).toString());
                logger.debug(new StringBuilder("null able : ").append(col.isNullable()).toString());
            }
        }

        return resultSetColumnNames;
    }

    /**
     * テーブルにデータをセットする。
     *
     * @param table  データをセットするテーブル
     *
     * @throws DataException
     */
    @Override
	public void loadData(@SuppressWarnings("rawtypes") Table table) throws DataException {
        // Reads at most fetchSize rows (all when it is 0) and leaves the rest for checkMoreRow.
        loadResultSet(table, false);
    }

    /**
     * 次データの存在の有無をチェックする。<br>
     *
     * @param table  データをセットするテーブル
     *
     * @throws DataException
     */
    @Override
	public boolean checkMoreRow(@SuppressWarnings("rawtypes") Table table, boolean toLast) throws DataException {
        // jdbcResultSet is null after freeStatement has run, whether at the end of the rows, on an
        // error, on a SQL change or via free, and before any query.
        if (jdbcResultSet == null) { // 全件ロードされていたり、ResultSetがクローズされている場合
            return false;
        }

        // 次のデータを読み出してみる。
        if (loadResultSet(table, toLast) > 0) {
            // Reading ahead both answers the question and adds the rows read to the table; toLast
            // reads all of them.
            return true;
        }

        return false;
    }

    /**
     * テーブルにデータをセットする。
     *
     * @param table  データをセットするテーブル
     * @param toLast テーブルの終わりまで読み出す場合true、falseはフェッチサイズまで読み出す。
     *
     * @return セットした行数
     *
     * @throws DataException
     */
    private <T extends Serializable> int loadResultSet(Table<T> table, boolean toLast) throws DataException {
        // 今回の実行でセットする行数
        int loadCount = 0;

        try {
            // hasMoreRow keeps the last next() result; if it ends false, the statements are closed
            // below.
            boolean hasMoreRow = true;

            // 次行の有無フラグを初期化
            table.setHasMoreRow(false);

            // Each pass reads rows while the fetch size allows. When a result set is exhausted,
            // getMoreResults moves on to the next one, if any.
            while (true) {
                // 行の読み出し指定：すべて読み出し, フェッチサイズまで読み出し, 最大行数まで読み出しとする。
                if ((getFetchSize() == 0 || toLast || loadCount < getFetchSize())
                        && (hasMoreRow = jdbcResultSet.next())) {
                    // 最大行数に達していない場合
                    if (getMaxRows() == 0 || loadCount != getMaxRows()) {
                        // テーブルに行を追加
                        Row<T> newRow = new Row<T>(table);

                        // テーブルにValueMapをセット
                        newRow.setValueFromResultSet(jdbcResultSet, resultSetColumnNames);

                        newRow.setStatus(Row.Status.LOADED);

                        table.internalPut(newRow, true, false);

                        // セット行数をカウント
                        loadCount++;
                        continue;
                    } else {
                        // Reached when row maxRows + 1 is read, for example row 101 with maxRows
                        // 100. The row is not added and the table is marked as having more rows.
                        // Because the driver was limited to 101 rows, this next() returns false
                        // and the statements are closed.
                        hasMoreRow = jdbcResultSet.next();
                        table.setHasMoreRow(true);
                    }
                }
                // Stopping at exactly fetchSize skips next(), so hasMoreRow stays true and the
                // statement remains open for checkMoreRow. With fetchSize 0, a call that loaded no
                // rows also stops here.
                if (loadCount == getFetchSize() || !jdbcStatement.getMoreResults()) {
                    break;
                }

                jdbcResultSet = jdbcStatement.getResultSet();
            }

            // Closing here sets jdbcResultSet to null, which is how checkMoreRow later reports
            // that no rows are left.
            if (!hasMoreRow) {
                freeStatement();
            }

            return loadCount;

        } catch (SQLException x) {
            // Failures close everything first, so later checkMoreRow calls return false.
            freeStatement();
            throw new LSSQLException(x);
        } catch (DataException x) {
            freeStatement();
            throw x;
        }
    }

    /**
     * SQLＤＡＴＡプロバイダーが使用しているSQLリソースを開放する。
     *
     * @throws DataException
     */
    @Override
	public void free() throws DataException {
        freeStatement();
    }

    /**
     * Close errors are ignored and the fields are nulled either way, so repeated calls do nothing
     * more.
     */
    @SuppressWarnings("unused") // empty catch block
    private void freeResultSet() {
        if (jdbcResultSet != null) {
            try {
                jdbcResultSet.close();
            } catch (SQLException e) {
            }
            jdbcResultSet = null;
        }

        if (jdbcCountResultSet != null) {
            try {
                jdbcCountResultSet.close();
            } catch (SQLException e) {
            }
            jdbcCountResultSet = null;
        }
    }

    /**
     * JDBCステートメントを開放する。
     */
    @SuppressWarnings("unused") // empty catch block
    protected void freeStatement() {
        // Result sets are closed before their statements. A null jdbcStatement also makes the next
        // parameterised setupColumn prepare a new statement.
        freeResultSet(); // 優先的に開放

        if (jdbcStatement != null) {
            try {
                jdbcStatement.close();
            } catch (SQLException e) {
            }
            jdbcStatement = null;
        }

        if (jdbcCountStatement != null) {
            try {
                jdbcCountStatement.close();
            } catch (SQLException e) {
            }
            jdbcCountStatement = null;
        }
    }

    @Override
	public Params<?> getParams() {
        return this.params;
    }


    @Override
	public void setParams(Params<?> params) {
        // Replacing the map does not rebuild jdbcSQL or jdbcPageSQL; they keep the text parsed
        // when the SQL was set.
        this.params = params;
    }

}
