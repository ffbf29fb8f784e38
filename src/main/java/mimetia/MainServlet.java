/*
 * Front servlet that sets UTF-8 on every request and response and hands the rest of the work to
 * the ActionController base class. It also supplies JDBC connections from the JNDI data source
 * java:/comp/env/jdbc/mimetia. The first successful call checks whether the schema exists, creates
 * or alters it, and seeds initial data when it was absent. It then caches the DataSource in a
 * static map, so later calls only open a connection. getConnection is synchronized on the servlet
 * instance, which serialises that first-time setup with other lookups.
 */
package mimetia;

import java.io.IOException;
import java.io.PrintWriter;
import java.sql.Connection;
import java.util.HashMap;
import java.util.logging.Logger;

import javax.naming.InitialContext;
import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.sql.DataSource;

import jp.mitenia.sql.exception.LSSQLException;
import jp.mitenia.web.ActionController;

//
// MainServlet
//
public class MainServlet extends ActionController{
	private Logger logger = Logger.getLogger(getClass().getName());
	
	protected String characterEncoding = "UTF-8";
	
    public String realPath;

	/** 登録済みのデータソース */
	private static HashMap<String,DataSource> activeDataSources = new HashMap<String,DataSource>();
	
	/**
	 * 初期化。
	 */
	@Override
	public void init(ServletConfig config) throws ServletException {
		super.init(config);
	}
	
	/**
	 * HTTP リクエストをサービスします。
	 */
	@Override
	protected void service(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		//文字セットを設定します。
		request.setCharacterEncoding(characterEncoding);
		// Encoding must be set before the base class reads parameters or writes the body.
		response.setCharacterEncoding(characterEncoding);
		request.setAttribute("realPath", realPath);
		
		//処理をアクションコントローラーに委譲します。
		super.service(request, response);
	}
	
	/**
	 * 新しいセッションを開始した時に実行されます。
	 */
	@Override
	protected void onStartNewSession(HttpServletRequest request, HttpServletResponse response) throws Exception {
		logger.info("### onStartNewSession ###");
	}
	
	/**
	 * エラー発生時にスタックトレースを出力します。
	 */
	@Override
	protected void errorAction(HttpServletRequest request, HttpServletResponse response, Exception x) throws ServletException, IOException {
		x.printStackTrace();
		try {
			// The stack trace goes to the log only; the response body gets a plain message, and
			// the writer is then closed.
			PrintWriter pw = response.getWriter();
			pw.print("Internal Server Error");
			pw.flush();
			pw.close();
		} catch (Exception e) {
			// A failure while writing the error text is rethrown as a ServletException.
			throw new ServletException(e);
		}
	}

	/**
	 * コネクションを取得します。
	 * @param request 要求
	 * @return コネクション
	 */
	@Override
	public synchronized Connection getConnection(HttpServletRequest request) throws LSSQLException{
		Connection conn = null;
		try {
			String dsName = "java:/comp/env/jdbc/mimetia";
			
			// The map holds a data source only after its schema setup has finished.
			if(activeDataSources.containsKey(dsName)==false){
				InitialContext dsInitContext = new InitialContext();
				DataSource ds = (DataSource) dsInitContext.lookup(dsName);
				conn = ds.getConnection();//接続
				// Whether the schema exists is checked before createOrAlter runs, so initial data
				// is inserted only when the schema was absent at first use.
				DB db = new DB();
				// データベースが存在しているかチェック
				boolean isSchemaExist = db.checkExistsDb(conn);
				//データベースを生成・アップデートする。
				db.createOrAlter(conn);
				//データベースが存在しない場合は、初期データを入れる（部署コードなど）
				if(!isSchemaExist) db.insertInitializeData(conn);
				// The DataSource is cached only after setup succeeds, so a failed setup is retried
				// on the next call.
				activeDataSources.put(dsName,ds);
			}else{
	            DataSource ds = activeDataSources.get(dsName);
	            conn = ds.getConnection();//接続
	        }
		} catch(Exception e) {
  			// Every lookup, connection or schema failure reaches the caller as an LSSQLException.
  			throw new LSSQLException(e);
	    }
		return conn;
	}
	
	/**
	 * デストロイ。
	 */
	@Override
	public void destroy() {
		logger.info("### destroy() ###");
		super.destroy();
	}
	
	/**
	 * ファイナライズ。
	 */
	@Override
	protected void finalize() throws Throwable {
		logger.info("### finalize() ###");
		super.finalize();
	}
}
