package jp.mitenia.soja;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Serializable;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.sql.Connection;

import jp.mitenia.data.Column;
import jp.mitenia.data.Params;
import jp.mitenia.data.Row;
import jp.mitenia.data.Table;
import jp.mitenia.data.exception.DataException;
import jp.mitenia.sql.ISQLDataProvider;

/**
 * LSJsonConnection の問い合わせを LSJsonServlet に送信し、応答の行をテーブルに読み込むプロバイダーです.<br>
 * テーブルの列はエンティティの型で決まります.
 */
public class LSJsonDataProvider implements ISQLDataProvider {
  private LSJsonConnection conn;
  private Params<?> params = new Params<Serializable>();
  private String sql = "";
  private int maxRows = 0;

  public void setConnection(Connection conn) throws DataException {
    this.conn = (LSJsonConnection) conn;
  }

  public Connection getConnection() {
    return conn;
  }

  public void close() {
  }

  public String getSQL() {
    return sql;
  }

  /** :name のパラメータをパラメータ行の列として登録します. */
  public void setSQL(String sql) throws DataException {
    this.sql = sql == null ? "" : sql;
    params.parseSQL(this.sql);
  }

  public void setMaxRows(int maxRows) {
    this.maxRows = maxRows;
  }

  public String getPageSQL() {
    return null;
  }

  public void setPageSQL(String sqlPart1, int pageRowNum, int pageNum) throws DataException {
    throw new DataException("Paging by SQL is not supported by LSJsonConnection.");
  }

  public void setParams(Params<?> params) {
    this.params = params;
  }

  public Params<?> getParams() {
    return params;
  }

  public <E extends Serializable> void setupColumn(Table<?> table) {
    for (Column col : table.getColumns().values()) {
      col.setFromDatabase(true);
    }
  }

  @SuppressWarnings({ "unchecked", "rawtypes" })
  public void loadData(Table<?> table) throws DataException {
    LSJsonConnection.Request request = new LSJsonConnection.Request();
    request.database = conn.database;
    request.user = conn.user;
    request.password = conn.password;
    request.entityTypeName = table.getEntityType().getName();
    request.sql = sql;
    request.maxRows = maxRows;
    for (int i = 0; i < params.getColumnCount(); i++) {
      request.params.put(params.getColumn(i).getName(), params.getValue(i));
    }
    LSJsonConnection.Response response = post(request);
    if (response.hasError) {
      throw new DataException(response.exceptionTypeName + ": " + response.message);
    }
    for (Object entity : response.result) {
      Row row = new Row((Table) table, (Serializable) entity);
      row.setStatus(Row.Status.LOADED);
      ((Table) table).internalPut(row, true, false);
    }
  }

  private LSJsonConnection.Response post(LSJsonConnection.Request request) throws DataException {
    try {
      HttpURLConnection connection = (HttpURLConnection) new URL(conn.url).openConnection();
      connection.setDoOutput(true);
      connection.setRequestMethod("POST");
      try (OutputStreamWriter writer = new OutputStreamWriter(connection.getOutputStream(), "UTF-8")) {
        writer.write(LSJsonConnection.REQUEST_PARAM_NAME + "=" + URLEncoder.encode(LSJson.serialize(request), "UTF-8"));
      }
      if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
        throw new DataException("Server returned HTTP error code[" + connection.getResponseCode() + "] URL[" + conn.url + "]");
      }
      StringBuilder sb = new StringBuilder();
      try (BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"))) {
        for (String line; (line = reader.readLine()) != null;) {
          sb.append(line);
        }
      }
      return (LSJsonConnection.Response) LSJson.deserialize(sb.toString());
    } catch (DataException x) {
      throw x;
    } catch (Exception x) {
      throw new DataException(x);
    }
  }

  public boolean checkMoreRow(Table<?> table, boolean eq) {
    return false;
  }

  public void free() {
  }
}
