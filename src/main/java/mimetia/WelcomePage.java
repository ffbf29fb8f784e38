/*
 * Shows a single notice-board entry, the Information row with id 1, which the user can switch into
 * edit mode and save. The constructor loads the row. When it is missing, a default text is passed
 * to the table's validate, so the page has an entry to show and edit. editInfomation only sets the
 * edit flag. saveInfomation writes the pending changes and commits, and it clears the flag only
 * when the save succeeds.
 */
package mimetia;

import java.sql.Connection;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jp.mitenia.LSApplicationException;
import jp.mitenia.web.SQLActionPage;
import jp.mitenia.web.WebSQLTable;

public class WelcomePage extends SQLActionPage{
	public String now = null;
	public boolean isEditInfomation = false;
	
	/** 掲示板の内容 */
	public WebSQLTable<DB.Information> tableMemo = new WebSQLTable<DB.Information>(){{
		// The query is fixed to id 1, the same id loadDatabase gives the default entry.
		select().where($$.id).is(new Integer(1)).end.prepare();
	}};
	
	private static String welcomeTemplate = "WelcomePage.html";
	
	/**
	 * コンストラクタ。
	 */
	public WelcomePage() {
	}
	
	/**
	 * コンストラクタ。
	 */
	public WelcomePage(HttpServletRequest request, HttpServletResponse response) throws Exception {
		super(request, response);
		
		setTemplateName(welcomeTemplate);
		setStrictSession(true);
		//データベースを読み込む。
		loadDatabase();
	}
	
	/**
	 * データベースを読み込みます。
	 * @throws Exception 
	 */
	private void loadDatabase()throws Exception{
		Connection conn = getConnection();
		try{
			tableMemo.activate(conn);
			//データがない場合は挿入します。
			if(tableMemo.getRowCount()==0){
				DB.Information info = new DB.Information();
				info.id = 1;
				info.text = "あたらしい記事";
				// The default entry is handed to the table through validate rather than written
				// with an insert here.
				tableMemo.validate(info);
			}
		}finally{
			conn.close();
		}
	}
	
	@Override
	protected void onStartAction(String methodName) {
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy'年'MM'月'dd'日'(E) HH:mm:ss");
		now = sdf.format(new Date());
	}
	
	public void editInfomation() throws Exception{
		isEditInfomation = true;
		show();
	}
	
	public void saveInfomation() throws Exception{
		Connection conn = getConnection();
		try{
			tableMemo.resolveChanges(conn);
			conn.commit();
			// The flag is reset only on success, so after a failure the page stays in edit mode.
			isEditInfomation = false;
		}catch(Exception x){
			x.printStackTrace();
			conn.rollback();
			tableMemo.addErrorMessage(x.getLocalizedMessage());
			throw new LSApplicationException(x);//アクションが中断されます。
		}finally{
			conn.close();
			// show runs in finally, so the page is rendered after both success and failure.
			show();
		}
	}
}
