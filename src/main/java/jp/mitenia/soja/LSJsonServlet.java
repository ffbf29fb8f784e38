/*
 * Servlet endpoint for LSJsonConnection clients. Each request carries either a query parameter or
 * a put parameter; the query one is checked first, and when neither is present the request fails.
 * Subclasses supply the JDBC connection for each kind through the two getConnection overloads.
 * Query replies are written with no commit. A put is committed only after its reply text has been
 * written, and rolled back if resolving, writing or committing throws.
 */
package jp.mitenia.soja;

import java.io.IOException;
import java.io.PrintWriter;
import java.sql.Connection;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jp.mitenia.sql.exception.LSSQLException;

/**
 * LSJsonConnection をクライアントの接続先とした際のデータ処理用サーブレットクラスです.<br>
 * getConnection() メソッドをアプリケーションの要件に応じてオーバーライドします.<br>
 * 本クラスはサーブレットですので web.xml に登録が必要です.<br>
 */
public abstract class LSJsonServlet extends HttpServlet {

  // 文字エンコーディング
  protected String characterEncoding = "UTF-8";

  @Override
  public void init(ServletConfig config) throws ServletException {
    super.init(config);
  }

  /**
   * 問い合わせリクエストに応じたDB接続を返します.
   * @param request
   * @return
   * @throws LSSQLException
   */
  protected abstract Connection getConnection(LSJsonConnection.Request request) throws LSSQLException;

  /**
   * Called for put requests; the returned connection must accept the explicit commit and rollback
   * that service performs.
   */
  protected abstract Connection getConnection(LSJsonPutData.PutRequest request) throws LSSQLException;

  @Override
  protected void service(HttpServletRequest request, HttpServletResponse response)
      throws ServletException, IOException {
    // Its UTF-8 default matches the encoding LSJsonPutData uses to encode the request body and
    // decode the reply.
    request.setCharacterEncoding(this.characterEncoding);
    response.setCharacterEncoding(this.characterEncoding);
    PrintWriter pw = response.getWriter();
    try {
      String paramStr = request.getParameter(LSJsonConnection.REQUEST_PARAM_NAME);
      if (paramStr != null) {
        LSJsonQuery query = new LSJsonQuery(paramStr);
        // The query path ends here, with no commit or rollback.
        pw.write(query.execute(this.getConnection(query.getRequest())));
      } else {
        paramStr = request.getParameter(LSJsonPutData.PUT_REQUEST_PARAM_NAME);
        if (paramStr != null) {
          LSJsonPutData dataPut = new LSJsonPutData(paramStr);
          // The connection is chosen from the deserialized PutRequest, including its database,
          // user and password fields.
          Connection conn = this.getConnection(dataPut.getRequest());
          try {
            pw.write(dataPut.resolve(conn));
            // データの更新は、コネクションに対して自動コミットを使用せず明示的にコミットが完了したことを伝える。
            conn.commit();
          } catch (Exception x) {
              try {
                conn.rollback();
              } catch (Exception ignore) {}
            throw new ServletException(x);
          }
        } else {
          throw new ServletException("{\"status\":\"Require parameter is null.\"}");
        }
      }
    } catch (Exception x) {
      // Every failure, including the ServletExceptions thrown above, is wrapped in another
      // ServletException, and the writer is flushed and closed either way.
      throw new ServletException(x);
    } finally {
      pw.flush();
      pw.close();
    }
  }
}
