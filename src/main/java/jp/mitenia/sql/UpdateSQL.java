package jp.mitenia.sql;

import java.io.Serializable;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;

import jp.mitenia.data.Params;
import jp.mitenia.data.exception.DataException;
import jp.mitenia.sql.exception.LSSQLException;
import jp.mitenia.sql.logger.SQLLogger;
import jp.mitenia.sql.logger.SQLTimeLogger;
import jp.mitenia.util.StringUtil;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

/**
 * SQLのUpdateを表すクラスです。
 */

public class UpdateSQL<T extends Serializable> extends Params<T> {

    private static final long serialVersionUID = 1L;

    private static final transient Logger logger = LogManager.getLogger(UpdateSQL.class.getName());

    /**
     * Adaptor that holds the connection and creates, binds and reads statements; executeUpdate
     * fails when it is not set.
     */
    private SQLAdaptor sqlAdaptor;

    /**
     * Text exactly as passed to setSQL.
     */
    private String sql = null;

    /**
     * Result of parseSQL on sql, before any marker substitution; getJDBCSQL() substitutes values
     * into this text.
     */
    private String jdbcSql = null;

    /** 次回実行時に再利用可能なJDBC Statementオブジェクトを指定します。 */
    private transient Statement jdbcStatement = null;
    // The JDBC SQL text that jdbcStatement was prepared from.
    private transient String preparedJdbcSql = null;


    /**
     * バインド変数名とデフォルト値を指定してUpdateSQLを構成します。
     *
     * @param bindColumnNamesAndDefaultValues バインド変数名、必要であればデフォルト値を続けます。
     */
    public UpdateSQL(T ... bindColumnNamesAndDefaultValues) {
        super(bindColumnNamesAndDefaultValues);
    }

    /**
     * UpdateSQLを構成します。
     */
    public UpdateSQL() {
        super();
    }


    /**
     * Creates an adaptor around conn so the instance can run without a separate setSQLAdaptor
     * call.
     */
    public UpdateSQL(Connection conn) throws DataException {
	    super();
	    setConnection(conn);
	}

    public void setConnection(Connection conn) throws DataException {
	    // An adaptor is created only when none is set; otherwise the existing one just receives
	    // the new connection.
	    if (getSQLAdaptor() == null) {
	        setSQLAdaptor(new SQLAdaptor());
	    }
	    getSQLAdaptor().setConnection(conn);
	}

	public Connection getConnection() {
	    // Returns null rather than failing when no adaptor has been set.
	    if (getSQLAdaptor() == null) {
	        return null;
	    }
	    return getSQLAdaptor().getConnection();
	}

    public SQLAdaptor getSQLAdaptor() {
        return sqlAdaptor;
    }

    public void setSQLAdaptor(SQLAdaptor sqlAdaptor) {
        this.sqlAdaptor = sqlAdaptor;
    }

    /** 実行するSQLを設定します。 */
    public void setSQL(String newSQL) throws DataException {
	    // Unchanged text keeps both the parsed SQL and any cached statement; null always goes
	    // through the reset, even when sql is already null.
	    if (newSQL != null && newSQL.equals(sql)) {
	        //SQLが変わらないなら、何も処理しない
	        return;
	    }

	    //ＳＱＬが変わったらStatementを再オープンする必要があるので、ファイナライズする
	    freeStatement();

	    //SQLを設定する
	    sql = newSQL;
	    jdbcSql = null;
	    // Columns are cleared before parsing, so the columns held afterwards are whatever parseSQL
	    // leaves.
	    clearColumns();

	    //jdbcSQLとしてSQL文をセットする
	    jdbcSql = parseSQL(sql);
	}

	/** 実行するSQLを取得します。 */
	public String getSQL() {
	    // Never returns null, so callers only need to handle an empty string.
	    if (sql == null) {
	        return "";
	    }
	    return sql;
	}

    /**　JDBC Statementオブジェクトを取得します。*/
    protected Statement getJDBCStatement() {
        return jdbcStatement;
    }

    /** JDBC Statementオブジェクトを設定します。*/
    protected void setJDBCStatement(Statement jdbcStatement) {
        this.jdbcStatement = jdbcStatement;
    }

    //JDBCの更新系のSQLを実行します。
    public int executeUpdate(boolean pendingCommit,
                             boolean reuseStatement)
        throws DataException
    {
        int updateCount = 0;
        // Both checks run before any connection work, so missing SQL or a missing adaptor fails
        // without touching the database.
        if (StringUtil.isNullString(getSQL())) {
            throw new DataException(null, null, "SQL_IS_NULL", new String[] {getClass().getName()});
        }
        if (sqlAdaptor == null) {
            throw new DataException(null, null, "JDBC_ADAPTOR_IS_NOT_SET", new String[] {getClass().getName()});
        }

        try {
            if (SQLLogger.isUpdateDebugEnabled()) {
                SQLLogger.logForUpdate(sqlAdaptor.getClientId(true), sql, this);
            }

            //アダプター経由でデータベースに接続する
            if (!sqlAdaptor.isConnecting()) {
                sqlAdaptor.connect();
            }

            //transactionの自動コミットを無効にする
            sqlAdaptor.setAutoCommit(false);

            //Statementを再利用しない場合はファイナライズする
            if (!reuseStatement) {
                // Without reuse, a statement left from an earlier call is closed first, so this
                // run creates a fresh one.
                freeStatement();
            }

            // 実行時間計測用
            long start = System.currentTimeMillis();

            boolean isCallable = false;
            // With no parameter columns, the parsed text runs on a plain Statement with nothing
            // bound; a cached statement here is not compared with the SQL text.
            if (getColumnCount() == 0) {
                if (jdbcStatement == null) {
                    jdbcStatement = sqlAdaptor.createStatement();
                }//endif
                updateCount = jdbcStatement.executeUpdate(this.jdbcSql);
            } else {
                String jdbcSql = getJDBCSQL();
                // The statement kind is chosen from the original SQL text, e.g. "{ call p(?) }" is
                // callable but "call p(?)" is not.
                isCallable = isCallableStatement(getSQL());
                // Values substituted into the text change it, and a reused statement must match it.
                if (!jdbcSql.equals(this.preparedJdbcSql)) {
                    freeStatement();
                    // The text is remembered even when a new statement follows, so a later call
                    // with the same values reuses that statement.
                    this.preparedJdbcSql = jdbcSql;
                }

                if (isCallable) { //（ストアドプロシージャ、ファンクションのSQL）
                    if (jdbcStatement == null) {
                        jdbcStatement = sqlAdaptor.prepareCall(jdbcSql);
                    }//endif
                    //パラメータ値をバインドする
                    sqlAdaptor.bindParamValues((CallableStatement)jdbcStatement, this);
                    updateCount = ((CallableStatement)jdbcStatement).executeUpdate();
                } else { //（その他のSQL）
                    if (jdbcStatement == null) {
                        jdbcStatement = sqlAdaptor.preparedStatement(jdbcSql);
                    }//endif
                    sqlAdaptor.bindParamValues((PreparedStatement)jdbcStatement, this);
                    updateCount = ((PreparedStatement)jdbcStatement).executeUpdate();
                } //endif
            }//endif

            //ストアドプロシージャの場合は結果値を取得する
            if (isCallable) {
                // Result values are read from the same statement, with this instance passed in,
                // only after the update has run.
                sqlAdaptor.bindResultValues((CallableStatement)getJDBCStatement(), this);
            }

            if (SQLTimeLogger.isUpdateDebugEnabled()) {
                long executeTime = System.currentTimeMillis() - start;
                String qaName = "";
                SQLTimeLogger.logForUpdate("ExecuteUpdate",
                                           sqlAdaptor.getClientId(true),
                                           qaName,
                                           getClass().getName(),
                                           executeTime);
            }//endif

            //明示的にコミットしない場合は、ここでコミットする
            if (!pendingCommit) {
                // With pendingCommit the caller owns the transaction and must commit or roll back;
                // autocommit stays off either way.
                sqlAdaptor.getConnection().commit();
            }
            return updateCount;
        } catch (Exception e) {
            //ロールバックで例外発生、無視しよう
            try {
                // Rollback follows the same rule as commit, and a rollback failure is ignored so
                // that the original error is the one thrown.
                if (!pendingCommit) {
                    sqlAdaptor.getConnection().rollback();
                }
            } catch (SQLException rollbackException) {
                //無視する
            }
            // SQL errors become LSSQLException, DataException passes through unchanged, and any
            // other exception is wrapped in DataException.
            if (e instanceof SQLException) {
               throw new LSSQLException((SQLException)e);
            }
            if (e instanceof DataException) {
               throw (DataException)e;
            }
            throw new DataException(e);

        } finally {
            //再利用しない場合は、ここでStatementを閉じる
            if (!reuseStatement) {
                // Runs on success and failure alike; with reuse, the statement stays open until
                // close() or setSQL with different text.
                close();
            }
        }
    }

    //このインスタンスに関するすべてのリソースを解放する。
    public void close() {
        // Only the statement is released; the adaptor and its connection stay set.
        freeStatement();
    }

    //ステートメントを終了し、ステートメント関連のリソースを
    //クローズし、メモリを開放します。
    private void freeStatement() {
        if (jdbcStatement != null) {
            try {
                // Close errors are ignored and the field is cleared anyway, so the next execution
                // prepares a new statement.
                jdbcStatement.close();
            } catch (SQLException e) {
            }
            jdbcStatement = null;
        }
    }

    //SQLがストアドプロシージャ呼び出しかどうかを検査します。
    private static final boolean isCallableStatement(String sql) {
        if (StringUtil.isNullString(sql)) {
            return false;
        }

        // The text must start with "{" and contain "call " anywhere, so "{? = CALL f(?)}" counts
        // but "{call(p)}" does not.
        String trimmedLower = sql.trim().toLowerCase();

        //{call .. を含む場合
        if (trimmedLower.startsWith("{") && (trimmedLower.indexOf("call ") != -1)) {
            return true;
        } else {
            return false;
        }
    }

    /** JDBCへ渡すSQL文を取得します。*/
    public String getJDBCSQL() {
        // Substitutes into the parsed jdbcSql, so setSQL has to run first for this to return a
        // statement.
        return getJDBCSQL(jdbcSql);
    }

    /** JDBCへ渡すパラメータ付きの元のSQL文を取得します。*/
    public String getJDBCSQL(String sql) {
        ///*$ と $*/で囲まれた範囲を検索して、その値に置換する

        if (StringUtil.isNullString(sql)) {
            return "";
        }

        // With no columns there is nothing to substitute, so the text is returned unchanged.
        if (getColumnCount() == 0) {
            return sql;
        }
         ///*$ があるかどうか 無ければSQLをそのまま返す
        int firstIndex = sql.indexOf("/*$ ");
        if (firstIndex < 0) {
            return sql;
        }
        int lastIndex = sql.lastIndexOf(" $*/");
        if (lastIndex < firstIndex) {
            return sql;
        }
        if (logger.isDebugEnabled()) {
            logger.debug("getJdbcSQL():before replace = " + sql);
        }
        StringBuffer strBuf = new StringBuffer();
        int copyFrom = 0;
        int i = -1;
        while (i < lastIndex - 1) {
            i++;
            char c;
            //リテラルを探す
            c = sql.charAt(i);
            // Text inside single quotes is skipped up to the closing quote, so markers inside
            // string literals are copied unchanged.
            if (c == '\'') {
                //リテラルの終わりまで読み飛ばす
                i++;
                while (i < lastIndex) {
                    if (sql.charAt(i) == '\'') {
                        break;
                    }
                    i++;
                }//while
            } else {
                //"/*$ "を探す
                if ("/*$ ".equals(sql.substring(i, i + 4))) {
                    int startIndex = i;
                    int endIndex = sql.indexOf(" $*/", startIndex + 5);
                    if (endIndex < 0) {
                        break;
                    }
                    //コピーの開始地点から startIndexまでをコピーする
                    strBuf.append(sql.substring(copyFrom, startIndex));
                    // copyFrom moves past the marker before the keyword is checked, so an empty
                    // keyword or a value that cannot be read drops the marker from the output.
                    copyFrom = endIndex + 4;
                    String keyWord = sql.substring(startIndex + 4,
                                                   endIndex).trim();
                    if (keyWord.length() == 0) {
                        continue;
                    }
                    if (indexOfColumn(keyWord) != -1) {
                        try {
                            String replacedWord = getValueAsString(keyWord);
                            strBuf.append(replacedWord);
                        } catch (DataException e) {
                            //値が取得できない場合は、何も出力しない
                            continue;
                        }
                    } else {
                        //keyWordがParamsに含まれていなければそのままにしておく
                        strBuf.append(sql.substring(startIndex,
                                                    endIndex + 4));
                    }//endif
                }//endif "/*$ "を探す
            }//endif リテラルを探す
        }//end while
        strBuf.append(sql.substring(copyFrom));
        if (logger.isDebugEnabled()) {
            logger.debug("getJdbcSQL():after  replace = " + strBuf.toString());
        }
        return strBuf.toString();
    }



}//class UpdateSQL
