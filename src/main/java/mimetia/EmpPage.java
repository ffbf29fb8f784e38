/*
 * Serves an Ajax page for listing, paging, sorting, editing and saving the employees of one
 * department, and for exporting them as CSV. The constructor loads departments and employees once.
 * After that, searchEmpList re-queries the table, while sort and paging work on the rows already
 * loaded. insertEmpList and confirmEmpList stage edits, and saveEmpList writes them back in one
 * transaction. New employee ids come from a counter table, which is incremented and then re-read
 * on the same connection that commits the rows. The page registers itself as the employee table's
 * listener, so rowValidating stamps the timestamps of each employee row it receives.
 */
package mimetia;

import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jp.mitenia.LSApplicationException;
import jp.mitenia.data.Column;
import jp.mitenia.data.Row;
import jp.mitenia.data.event.TableEvent;
import jp.mitenia.sql.SQL;
import jp.mitenia.web.ActionPage;
import jp.mitenia.web.ICheckableRequest;
import jp.mitenia.web.SQLActionPage;
import jp.mitenia.web.WebSQLTable;

public class EmpPage extends SQLActionPage {
	public String now = null;
	public String messages = "";
	
	/** 従業員 */
	public WebSQLTable<DB.Employee> tableEmp = new WebSQLTable<DB.Employee>(){{
		// Employees are filtered by the named parameter :deptCode. The id column is nullable so
		// rows from insertEmpList, which have no id yet, are not refused for that before
		// saveEmpList fills the id in.
		select().where($$.deptCode).is(":deptCode").end
		.orderBy($$.name).prepare();
		$column($$.id).setNullable(true);
	}};
	/** 部門 */
	public WebSQLTable<DB.Department> tableDept = new WebSQLTable<DB.Department>(){{
		select().orderBy($$.name).prepare();
	}};
	/** 従業員採番用 */
	public WebSQLTable<DB.EmployeeSeq> tableEmpSeq = new WebSQLTable<DB.EmployeeSeq>(){{
		select().prepare();
	}};
	/**
	 * This UPDATE has no where clause, so it adds 1 to the value of every row in the counter
	 * table; saveEmpList reads the new value through tableEmpSeq.
	 */
	private SQL<DB.EmployeeSeq> updateEmpSeq = new SQL<DB.EmployeeSeq>(){{
		update().set($(
			$$.value
		).accept($(
			$$.value
		).add(1))).prepare();
	}};
	
	private static String empTemplate = "EmpPage.html";
	private static String empTableTemplate = "EmpPageTable.html";
	
	/**
	 * コンストラクタ。
	 */
	public EmpPage() {
	}
	
	/**
	 * コンストラクタ。
	 */
	public EmpPage(HttpServletRequest request, HttpServletResponse response) throws Exception {
		super(request, response);
		
		// Ajax actions answer with a rendered fragment of EmpPageTable.html through
		// writeAjaxResponse instead of the whole page.
		setUseAjax(true);
		setTemplateName(empTemplate);
		//リフレッシュボタンの無効化。
		setStrictSession(true);
		//アクション中のエラーメッセージに行数を含めるようにします。
		tableEmp.setContainRowNumInErrors(true);
		
		// Registering the page as listener is what routes row validation of tableEmp to
		// rowValidating below.
		tableEmp.addTableListener(this);
		//表示行数。
		tableEmp.setShowRows(5);
		
		//クエリーを実行します。
		Connection conn = getConnection();
		try{
			tableDept.activate(conn);
			// Binds deptCode to null for the first query; later searches take the department from
			// the request through checkRequest.
			tableEmp.getParams().setValue("deptCode", null);
			tableEmp.activate(conn);
		}finally{
			// Closing in finally releases the connection even when a query throws.
			conn.close();
		}
	}
	
	@Override
	protected void onStartAction(String methodName) {
		// A new formatter is built per action because SimpleDateFormat is not thread-safe; E adds
		// the weekday name before the time.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy'年'MM'月'dd'日'(E) HH:mm:ss");
		now = sdf.format(new Date());
	}
	
	@Override
	protected void onDefaultCheckRequestError(String methodName,ArrayList<ICheckableRequest> errorTableList, boolean showAlert){
		// Clears any earlier success text so it does not appear next to the errors the base class
		// reports.
		messages = "";
		super.onDefaultCheckRequestError(methodName, errorTableList, showAlert);
	}
	
	//
	// データベースの内容を再表示します。デフォルトのリクエストチェックは行いません。
	//
	@ActionPage.DefaultCheckReqest(isEnabled=false)
	public void searchEmpList()throws Exception{
		messages = "";
		//データベースを読み込みます。
		Connection conn = getConnection();
		try{
			// Applies the posted values to the table before re-querying, then renders only the
			// table fragment.
			tableEmp.checkRequest(getRequest());
			tableEmp.activate(conn);
			writeAjaxResponse(getMergedString(empTableTemplate));
		}finally{
			conn.close();
		}
	}
	
	/**
	 * ソートします。
	 * @param colName
	 * @throws Exception 
	 */
	public void sort(String colName) throws Exception{
		// Returns to the first page before sorting so the view starts at the top of the new order.
		tableEmp.pageFirst();
		tableEmp.sortRows(colName);
		writeAjaxResponse(getMergedString(empTableTemplate));
	}
	/**
	 * ページ送りします。
	 * @param direction first|prev|next|last, or a page number
	 * @throws Exception 
	 */
	public void paging(String direction) throws Exception{
		if("first".equals(direction)){
			tableEmp.pageFirst();
		}else if("prev".equals(direction)){
			tableEmp.pagePrevious();
		}else if("next".equals(direction)){
			tableEmp.pageNext();
		}else if("last".equals(direction)){
			tableEmp.pageLast();
		}else{
			// Any other value is read as a page number, e.g. "3" goes to pageMoveTo(3);
			// non-numeric text makes parseInt throw NumberFormatException.
			tableEmp.pageMoveTo(Integer.parseInt(direction));
		}
		writeAjaxResponse(getMergedString(empTableTemplate));
	}
	
	/**
	 * 行の検証をします。
	 * (非 Javadoc)
	 * @see jp.mitenia.web.SQLActionPage#rowValidating(jp.mitenia.data.event.TableEvent)
	 */
	@Override
	public void rowValidating(TableEvent e) throws Exception{
		if(e.getSource()==tableEmp){//従業員テーブル
			Row<DB.Employee> row = e.getRow();
			// Editing must be started before the entity is changed. createDatetime is set only
			// when still empty, while updateDatetime is refreshed on every validation.
			row.startEditing();
			if(row.entity.createDatetime==null) row.entity.createDatetime = new Timestamp(System.currentTimeMillis());
			row.entity.updateDatetime = new Timestamp(System.currentTimeMillis());
		}
	}
	
	/***
	 * 削除フラグの付いた行を削除します。
	 * @throws Exception
	 */
	private void deleteRows()throws Exception{
		// The cursor advances only when the current row is kept; after a deletion the loop
		// re-tests the cursor without calling next.
		tableEmp.first();
		while(tableEmp.inBounds()){
			if(tableEmp.getRow().isDeletionDeserved()){
				tableEmp.deleteRow();
			}else{
				tableEmp.next();
			}
		}
	}
	
	//
	//以下、従業員一覧のデータベース更新を行います。
	//
	@SuppressWarnings("unchecked")//Rowのキャストエラー
	public void insertEmpList()throws Exception{
		tableEmp.pageFirst();
		// Moving to the first page and inserting at index 0 puts the new row on the visible page,
		// and it takes the department currently queried.
		Row<DB.Employee> row = tableEmp.insertRow(0);
		row.entity.deptCode = tableEmp.getParams().getInt("deptCode");
		show();
	}
	public void confirmEmpList()throws Exception{
		deleteRows();
		// The success text is set only when no row errors remain.
		if(tableEmp.getErrors().size()==0) messages = "問題ありません。";
		show();
	}
	@ActionPage.DefaultCheckReqest(isEnabled=false)
	public void cancelUpdates()throws Exception{
		messages = "";
		// The default request check is disabled for this action, so invalid pending input cannot
		// block discarding the edits.
		tableEmp.cancelUpdates(false);
		show();
	}
	public void saveEmpList() throws Exception{
		deleteRows();
		Connection conn = getConnection();
		try{
			for(Row<DB.Employee> row:tableEmp.visibleRows()){
				// Only rows with status CREATING or CREATED receive a new id; existing rows keep
				// theirs.
				if(!row.getStatus().equals(Row.Status.CREATING) && !row.getStatus().equals(Row.Status.CREATED)){
					continue;
				}
				// Increments the counter, then re-reads it on the same connection. For example,
				// counter 10 becomes 11 and the row gets id 11, and a second new row would get 12.
				updateEmpSeq.execute(conn, true, false);
				tableEmpSeq.activate(conn);
				
				row.startEditing();
				row.entity.id = tableEmpSeq.entity.value;
				row.validate();
			} 
			tableEmp.resolveChanges(conn);
			// Commit follows resolveChanges, so any exception rolls back both the counter
			// increments and the row writes.
			conn.commit();
			messages = "登録しました。";
		}catch(Exception x){
			conn.rollback();
			x.printStackTrace();
			System.out.println(x.getLocalizedMessage());
			tableEmp.addErrorMessage(x.getLocalizedMessage());
			// The wrapped exception interrupts the action; finally still closes the connection and
			// shows the page with the error added.
			throw new LSApplicationException(x);//アクションが中断されます。
		}finally{
			conn.close();
			show();
		}
	}
	public void csvEmpList() throws Exception {
		String escapeStr = new String();
		//レスポンスのヘッダにファイル名を追加
		getResponse().setContentType("application/octet-stream;charset=Windows-31J");
		getResponse().setHeader("Content-Disposition", "attachment; filename=" + "emp.csv");
		PrintWriter out = getResponse().getWriter();
		int cnt = tableEmp.getColumnCount();
		
		StringBuffer strCap = new StringBuffer();
		// Column index 0 is skipped in both the header and the data rows, so captions and values
		// stay aligned.
		for(int i=1; i<cnt; i++){
			if(i!=1) strCap.append(",");
			strCap.append("\""+tableEmp.getColumn(i).getCaption()+"\"");
		}
		out.println(strCap.toString());
		
		// Only the rows returned by visibleRows are exported.
		for(Row<DB.Employee> row:tableEmp.visibleRows()){
			StringBuffer strVal = new StringBuffer();
			for(int i=1; i<cnt; i++){
				if(i!=1) strVal.append(",");
				if(tableEmp.getColumn(i).getType()==Column.Type.STRING)
				{
					// String values have CRLF turned into LF and inner quotes doubled, e.g. He
					// said "hi" becomes "He said ""hi""".
					escapeStr = row.getValueAsString(i).replaceAll(new String("\r\n"), "\n");//改行コード「\r\n」は「\n」に変更。
					escapeStr = escapeStr.replaceAll("\"", "\"\"");
					strVal.append("\"" + escapeStr + "\"");
				}
				else
				{
					// Other values are left unquoted with commas removed, so 1,000 is written as
					// 1000.
					escapeStr = row.getValueAsString(i).replaceAll(",", "");//1,000などの数字は「,」を取る
					strVal.append(escapeStr);
				}
			}
			out.println(strVal.toString());
		}
	}
}
