/*
 * Carries update data between a client and a database server over HTTP as JSON. On the client, an
 * instance holding a connection builds a PutRequest from a list of entities and posts it to the
 * LSJsonConnection URL as a form parameter. A non-OK status, or an error flag in the returned
 * PutResponse, becomes a DataException. On the server, an instance built from the posted JSON
 * resolves the request against a JDBC connection: it either merges each entity row by row, or
 * deletes every row of the target table and inserts the list. Server-side failures are rolled back
 * and come back as a serialized PutResponse with its error fields filled, so the servlet still
 * writes a reply.
 */
package jp.mitenia.soja;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.Serializable;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.sql.Connection;
import java.util.List;

import jp.mitenia.data.Column;
import jp.mitenia.data.ITableDef;
import jp.mitenia.data.Row;
import jp.mitenia.data.Table;
import jp.mitenia.data.exception.DataException;
import jp.mitenia.sql.SQL;
import jp.mitenia.sql.SQLDataProviderImpl;
import jp.mitenia.sql.SQLDataResolverImpl;
import jp.mitenia.sql.logger.SQLTimeLogger;
import jp.mitenia.util.StringUtil;

import org.json.JSONException;

/**
 * クライアントとサーバの間で更新データを送受信するためのクラスです.<br>
 */
public class LSJsonPutData implements Serializable {
  // 処理モード
  public enum Mode {
    /**
     * The constant's name travels in PutRequest.mode as text, and resolve picks the server path by
     * comparing against it.
     */
    REPLACE , // データの置き換え（置き換えたいデータをリストとして送信してください。）
    UPDATE   // データの更新
  }

  /** サーブレットに対してデータを送信するためのリクエストパラメータの名前 */
  public static String PUT_REQUEST_PARAM_NAME = Integer.toHexString(PutRequest.class.getName().hashCode());

  /**
   * Identifies this instance in the update timing log; it is set from the object's hash code.
   */
  private String clientId;
  
  /** クライアント側で設定するDB接続候補 */
  private Connection conn = null;

  private PutRequest putRequest = null;
  private PutResponse putResponse = null;

  /**
   * Number of extra attempts after an IOException; with 1, a put makes at most two HTTP attempts
   * before failing.
   */
  private int retry = 1;    // 再送回数

  /**
   * @throws JSONException
   */
  public LSJsonPutData() throws JSONException {
    clientId = String.valueOf(hashCode());
  }

  /**
   * クライアント側でインスタンス化するためのconstructor
   * @param con 送信先の LSJsonConnection
   * @throws JSONException
   */
  public LSJsonPutData(Connection con) throws JSONException {
    // Only this constructor sets conn; put throws unless conn is an LSJsonConnection.
    this();
    this.conn = con;
  }

  /**
   * Server-side constructor: rebuilds the request from the posted JSON and rejects any other
   * deserialized type with a JSONException, before any database work.
   */
  public LSJsonPutData(String jsonRequest) throws JSONException {
    this();
    Object obj = LSJson.deserialize(jsonRequest);
    if (obj instanceof PutRequest)
      this.putRequest = (PutRequest) obj;
    else throw new JSONException("Invalid type of request parameters, A Please specify LSJsonPutData.PutRequest.");
  }

  public PutRequest getRequest() {
    return this.putRequest;
  }

  /**
   * データの更新をサーバにリクエストするメソッドです.<br>
   * @param table    データの送信元
   * @param entity   送信するデータのエンティティクラス
   * @param mode     データ処理モード（既存データの置き換え または データの更新）
   * @throws DataException
   * @throws JSONException
   */
  public void put(Table<?> table, Class<?> entity, Mode mode) throws DataException, JSONException {
    // The empty array becomes PutRequest.keyColumns, which the update path passes to the resolver.
    this.put(table, entity, mode, new String[] {});
  }

  public void put(Table<?> table, Class<?> entity, Mode mode, String[] keyColumns) throws DataException, JSONException {
    // Sends the table's visibleEntities list as the data list.
    this.put(table.visibleEntities(), entity, mode, keyColumns);
  }

  public void put(List<?> dataList, Class<?> entity, Mode mode, String[] keyColumns) throws DataException, JSONException {
    // 接続候補データの確認
    if (!(conn instanceof LSJsonConnection))
      throw new JSONException("Invalid type of connection, A Please specify LSJsonConnection.");

    // Start time for the elapsed time logged in the finally block, which covers success, failure
    // and retries alike.
    long start = System.currentTimeMillis();
    try {
      // リクエストを生成
      putRequest = new PutRequest(
            ((LSJsonConnection) conn).database
          , ((LSJsonConnection) conn).user
          , ((LSJsonConnection) conn).password
          , entity.getName()
          , dataList    // データを転送
          , mode
          , keyColumns
      );

      // Failed attempts so far; it is compared with retry when an IOException is caught.
      int count = 0;
      while (true) {// 接続に失敗したときに再送を試みる

        URL url = new URL(((LSJsonConnection) conn).url);
        HttpURLConnection connection = null;
        try {
          connection = (HttpURLConnection) url.openConnection();
          connection.setDoOutput(true);
          connection.setRequestMethod("POST");
          OutputStreamWriter writer = new OutputStreamWriter(connection.getOutputStream());
          // The body is a single form field: the parameter name, derived from the hex hash code of
          // PutRequest's class name so that client and servlet agree on it, then the request's
          // JSON URL-encoded as UTF-8. The same request object is reused on every attempt.
          writer.write(PUT_REQUEST_PARAM_NAME + "=" + URLEncoder.encode(LSJson.serialize(putRequest), "UTF-8"));
          writer.close();

          StringWriter sw = new StringWriter();
          if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
            InputStreamReader ir = new InputStreamReader(connection.getInputStream(), "UTF-8");
            BufferedReader reader = new BufferedReader(ir);
            String line;
            // readLine strips line breaks, so the JSON is rebuilt as one line before it is
            // deserialized.
            while ((line = reader.readLine()) != null)
              sw.append(line);
            // A reply of another type fails this cast with a ClassCastException, which passes
            // through every catch block here.
            putResponse = (PutResponse) LSJson.deserialize(sw.toString());
            reader.close();

            if (putResponse == null)
              throw new DataException("Empty response from the remote database server.");

            // The server reports its own failures through hasError rather than an HTTP status, so
            // the raw reply text, including its stack trace, goes into the exception message.
            if (putResponse.hasError)
              throw new DataException("An exception occurred inside the remote database server:"
                  + ((LSJsonConnection) conn).database
                  + " ["
                  + sw.toString()
                  + "]");

          } else {
            // Any status other than 200 fails the put.
            throw new DataException("Server returned HTTP error code["
                + connection.getResponseCode()
                + "] URL["
                + ((LSJsonConnection) conn).url
                + "]");
          }
          break;// 完全に終了した場合のみwhile文から抜ける
        } catch (IOException e) {
          // Worked example with retry 1: the first IOException finds count 0, so the code sleeps
          // 100 ms, disconnects and loops with a new connection; the second finds count 1 and
          // throws a DataException wrapping the IOException.
          if (count < this.retry) {
            try {Thread.sleep(100);} catch (Exception ignore) {}
            connection.disconnect();
            connection = null;
            count++;
          } else
            throw new DataException(e);
        }
      }// while (true)

    } catch (MalformedURLException e) {
      // Bad URL and JSON failures are rethrown as DataException, so callers see one exception type
      // for these faults.
      throw new DataException(e);
    } catch (JSONException e) {
      throw new DataException(e);
    } finally {
      // Timing is logged only when update debugging is enabled, whether the put succeeded or
      // threw.
      if (SQLTimeLogger.isUpdateDebugEnabled()) {
        long provideTime = System.currentTimeMillis() - start;
        String qaName = "";
        SQLTimeLogger.logForUpdate("ExecuteUpdate", clientId, qaName, "", provideTime);
      }
    }
  }// put(List<?>, Class<?>, Mode, String[])

  /**
   * サーバーロジック<br>
   * サーブレットクラス jp.mitenia.soja.LSJsonServlet で使用されます.<br>
   * @param conn 更新先のDB接続
   * @return シリアライズされたレスポンス
   */
  public String resolve(Connection conn) {
    // Returns null when mode names neither constant.
    String result = null;
    if (this.putRequest.mode.equals(Mode.UPDATE.toString())) {
      result = this.update(conn);
    } else
    if (this.putRequest.mode.equals(Mode.REPLACE.toString())) {
      result = this.replace(conn);
    }
    return result;
  }

  /**
   * 更新データを既存のテーブルにマージします.<br>
   * @param conn 更新先のDB接続
   * @return シリアライズされたレスポンス
   */
  private String update(Connection conn) {
    String result = null;
    PutResponse putResponse = new PutResponse();
    // Created outside the try so that the catch block can passivate it too.
    Table<?> table = new Table<>();
    try {
      Class entityType = LSJson.nameToClass(putRequest.entityTypeName);
      table.setEntityType(entityType);

      // Rows written here share conn's transaction; nothing in this class commits.
      this.internalUpdate(entityType, table, conn, putResponse);
      
      result = LSJson.serialize(putResponse);

      // Table の非アクティブ化（カーソルを閉じる）
      try {
        table.passivate();
      } catch (Exception ignore) {}
    } catch (Exception x) {
      try {
        table.passivate();
      } catch (Exception ignore) {}
      // LSJsonServlet は応答の後にコミットするので、この要求で書いたものをここで取り消す
      try {
        conn.rollback();
      } catch (Exception ignore) {}
      // Failures become a reply rather than an exception, so the client learns of them through
      // hasError; if even this serialization fails, null is returned.
      PutResponse errorResponse = new PutResponse();
      errorResponse.hasError = true;
      errorResponse.message = x.getLocalizedMessage();
      errorResponse.exceptionTypeName = x.getClass().getName();
      StringWriter sw = new StringWriter();
      x.printStackTrace(new PrintWriter(sw));
      errorResponse.stackTrace = sw.toString();
      try {
        result = LSJson.serialize(errorResponse);
      } catch (JSONException ignore) {}
      x.printStackTrace();
    }
    return result;
  }

  /**
   * Upserts each sent entity in turn. The target table comes from the entity's TableDef
   * annotation, falling back to the class's simple name converted from camel case; a blank schema
   * leaves the name unqualified.
   */
  private <T extends Serializable> void internalUpdate(Class entityType, Table<T> table, Connection conn, PutResponse putResponse) throws DataException {
    ITableDef.TableDef p = (ITableDef.TableDef) entityType.getAnnotation(ITableDef.TableDef.class);
    String schemaName = StringUtil.isNotNullString(p.schema())? p.schema(): "";
    String tableName = StringUtil.isNotNullString(p.name())? p.name(): SQL.camelToUnderscore(entityType.getSimpleName(), true);

    String sql = "SELECT * FROM ";
    sql += (!"".equals(schemaName))? schemaName + ".": "";
    sql += tableName;
    // NULL != NULL is never true in SQL, so the select returns the column layout with no rows,
    // giving an empty table to hold the sent row.
    sql += " WHERE NULL != NULL";

    // DataProvider の BLANK データセット取得
    SQLDataProviderImpl provider = new SQLDataProviderImpl();
    table.setDataProvider(provider);
    provider.setConnection(conn);
    provider.setSQL(sql);

    SQLDataResolverImpl resolver = new SQLDataResolverImpl();
    resolver.setTargetDBSchema(schemaName);
    resolver.setTargetDBTable(tableName);
    resolver.setConnection(conn);
    // The client's key columns are used only on this update path; replace never sets them.
    resolver.setKeyColumns(putRequest.keyColumns);
    table.setDataResolver(resolver);

    List<T> resultSet = (List<T>) putRequest.dataList;
    for (T entity:resultSet) {
      // テーブルをアクティブ化（データを取得（BLANK））
      table.activate();

      Row<T> newRow = new Row<>(table, entity);

      // データ送信元のキー項目と同じ内容のテーブルが存在するとエラーになるので予め変更状態を設定する。
      newRow.setStatus(Row.Status.UPDATING);
      // Passing through UPDATING to UPDATED marks the row as changed existing data, so
      // resolveChanges first tries an update rather than an insert.
      newRow.setStatus(Row.Status.UPDATED);
      table.internalPut(newRow, true, false);

      // 全列を更新対象にする
      try {
        Column[] cols = table.getColumnArray();
        for(int i=0; i < cols.length; i++) {
          Column col = cols[i];
          col.setUpdated(true);
        }
        // マージ
        table.resolveChanges();
      } catch (DataException x) {
        // 更新エラー種別が 1 の場合は新規追加として登録し直す
        if (x.getCauseUpdateError() == 1) {
          newRow.setStatus(Row.Status.CREATED); // 新規追加に変更する
          // The same row is resolved again as an insert; a failure here, or any other error kind
          // above, propagates to update, which rolls back every earlier row of this request.
          table.resolveChanges();
        } else throw x;
      }
      // Table の非アクティブ化（カーソルを閉じる）
      table.passivate();
    }
  }

  /**
   * 更新データを既存のテーブルに置き換えます.<br>
   * @param conn 更新先のDB接続
   * @return シリアライズされたレスポンス
   */
  private String replace(Connection conn) {
    String result = null;
    PutResponse putResponse = new PutResponse();
    Table<?> table = new Table<>();
    // Reply, passivation and rollback handling are the same as in update.
    try {
      Class entityType = LSJson.nameToClass(putRequest.entityTypeName);
      table.setEntityType(entityType);

      this.internalReplace(entityType, table, conn, putResponse);
      
      result = LSJson.serialize(putResponse);

      // Table の非アクティブ化（カーソルを閉じる）
      try {
        table.passivate();
      } catch (Exception ignore) {}
    } catch (Exception x) {
      try {
        table.passivate();
      } catch (Exception ignore) {}
      // LSJsonServlet は応答の後にコミットするので、この要求で書いたものをここで取り消す
      try {
        conn.rollback();
      } catch (Exception ignore) {}
      PutResponse errorResponse = new PutResponse();
      errorResponse.hasError = true;
      errorResponse.message = x.getLocalizedMessage();
      errorResponse.exceptionTypeName = x.getClass().getName();
      StringWriter sw = new StringWriter();
      x.printStackTrace(new PrintWriter(sw));
      errorResponse.stackTrace = sw.toString();
      try {
        result = LSJson.serialize(errorResponse);
      } catch (JSONException ignore) {}
      x.printStackTrace();
    }
    return result;
  }

  /**
   * Replaces the table's contents: it loads every row of the target table, deletes them all and
   * resolves the deletes, then inserts each sent entity as a new row and resolves them together.
   * Both steps run on the same connection, so the servlet's commit applies both, and the rollback
   * in replace undoes both.
   */
  private <T extends Serializable> void internalReplace(Class entityType, Table<T> table, Connection conn, PutResponse putResponse) throws DataException {
    ITableDef.TableDef p = (ITableDef.TableDef) entityType.getAnnotation(ITableDef.TableDef.class);
    String schemaName = StringUtil.isNotNullString(p.schema())? p.schema(): "";
    String tableName = StringUtil.isNotNullString(p.name())? p.name(): SQL.camelToUnderscore(entityType.getSimpleName(), true);

    String sql = "SELECT * FROM ";
    sql += (!"".equals(schemaName))? schemaName + ".": "";
    // No WHERE clause: every existing row is read so that each one can be deleted.
    sql += tableName;

    SQLDataProviderImpl provider = new SQLDataProviderImpl();
    table.setDataProvider(provider);
    provider.setConnection(conn);
    provider.setSQL(sql);

    SQLDataResolverImpl resolver = new SQLDataResolverImpl();
    table.setDataResolver(resolver);
    resolver.setTargetDBSchema(schemaName);
    resolver.setTargetDBTable(tableName);
    resolver.setConnection(conn);

    table.activate();
    table.deleteAllRows();
    // The deletes are resolved before any insert is queued, so the inserts never meet the old
    // rows.
    table.resolveChanges();

    // An empty list leaves the table empty once the servlet commits.
    List<T> resultSet = (List<T>) putRequest.dataList;
    for (T entity:resultSet) {
      Row<T> newRow = new Row<T>(table, entity);
      newRow.setStatus(Row.Status.CREATED); // 新規追加に変更する
      table.internalPut(newRow, true, false);
    }
    // マージ
    table.resolveChanges();
  }

  /**
   * クライアントがサーバに送信するリクエストを表すクラスです.<br>
   */
  public static class PutRequest implements Serializable {
    /**
     * Holds the Mode name as text; resolve compares it with Mode.UPDATE and Mode.REPLACE.
     */
    public String mode;
    public String database;
    public String user;
    /**
     * These are copied from the client's LSJsonConnection; the servlet's getConnection receives
     * the whole request.
     */
    public String password;
    /**
     * Fully qualified class name, turned back into a class by LSJson.nameToClass on the server.
     */
    public String entityTypeName;
    public List<?> dataList;
    /**
     * May be an empty array when the client gave no keys.
     */
    public String[] keyColumns;

    public PutRequest() {
    }

    public PutRequest(String database, String user, String password, String entityTypeName, List<?> dataList, Mode mode, String[] keyColumns) {
      this();
      this.mode = mode.toString();
      this.database = database;
      this.user = user;
      this.password = password;
      this.entityTypeName = entityTypeName;
      this.dataList = dataList;
      this.keyColumns = keyColumns;
    }
  }

  /**
   * Reply for both server paths. On success only hasError is set, to false; on failure update or
   * replace set it to true and fill the other three fields.
   */
  public static class PutResponse implements Serializable {
    public Boolean hasError = new Boolean(false);
    public String exceptionTypeName;
    public String message;
    public String stackTrace;
  }
}
