/*
 * Runs a client's query on the server. It rebuilds an LSJsonConnection.Request from JSON, then
 * runs the request's SQL with its named parameters through a table shaped by the requested entity
 * class. The visible entities are serialized into an LSJsonConnection.Response. Any failure is
 * caught and returned as a serialized response carrying the error flag, message, exception type
 * and stack trace, so execute never throws; it returns null only if even that error response
 * cannot be serialized.
 */
package jp.mitenia.soja;

import java.io.PrintWriter;
import java.io.Serializable;
import java.io.StringWriter;
import java.sql.Connection;

import jp.mitenia.data.Table;
import jp.mitenia.sql.SQLDataProviderImpl;

import org.json.JSONException;

/**
 * クライアントから受け取った問い合わせをサーバ側で実行するクラスです.<br>
 */
public class LSJsonQuery implements Serializable {
  private LSJsonConnection.Request queryRequest;

  /**
   * Rejects JSON that deserializes to any other type.
   */
  public LSJsonQuery(String jsonRequest) throws JSONException {
    Object obj = LSJson.deserialize(jsonRequest);
    if (obj instanceof LSJsonConnection.Request)
      this.queryRequest = (LSJsonConnection.Request) obj;
    else throw new JSONException("Invalid type of request parameters, A Please specify LSJsonConnection.Request.");
  }

  public LSJsonConnection.Request getRequest() {
    return this.queryRequest;
  }

  public String execute(Connection conn) {
    String result = null;
    LSJsonConnection.Response queryResponse = new LSJsonConnection.Response();
    try {
      // リクエストの一部をレスポンスが使うのでここでコピーする
      queryResponse.setRequest(queryRequest);

      Class entityType = LSJson.nameToClass(queryRequest.entityTypeName);
      Table<?> tableResult = new Table<>();

      // テーブルの形を entityType （POJO クラス）で定義
      tableResult.setEntityType(entityType);

      // DataProvider の構築
      SQLDataProviderImpl provider = new SQLDataProviderImpl();
      tableResult.setDataProvider(provider);
      provider.setConnection(conn);
      provider.setSQL(queryRequest.sql);
      // maxRows is optional; when it is absent, no limit is set here.
      if (queryRequest.maxRows != null) {
        provider.setMaxRows(queryRequest.maxRows);
      }

      for(String name:queryRequest.params.keySet()) {
        Serializable value = (Serializable) queryRequest.params.get(name);
        // Parameters with a null value are skipped, so no value is set for them.
        if (value == null) {
          continue;
        }
        provider.getParams().setValue(name, value);
      }
      
      // テーブルをアクティブ化（データを取得）
      tableResult.activate();

      queryResponse.result = tableResult.visibleEntities();
      // Serialized before passivation, so the entities are read while the table is still active.
      result = LSJson.serialize(queryResponse);

      // Table の非アクティブ化（カーソルを閉じる）
      try {
        tableResult.passivate();
      } catch (Exception ignore) {}
    } catch (Exception x) {
      // Unlike the put path, no rollback is done, and the servlet writes this reply without
      // committing.
      LSJsonConnection.Response errorResponse = new LSJsonConnection.Response();
      errorResponse.hasError = true;
      errorResponse.message = x.getLocalizedMessage();
      errorResponse.exceptionTypeName = x.getClass().getName();
      errorResponse.setRequest(queryResponse);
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
}
