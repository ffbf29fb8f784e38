/*
 * Ajax dialog for viewing and editing one employee's attendance record on one date. loadDatabase
 * binds the employee and date, then loads the work row and the employee's name and department.
 * When no work row exists, it appends an unsaved one. WorkEdit presents the stored minute counts
 * as separate hour and minute properties for the form's selects, whose options come from hourList
 * and minuteList. saveEmp writes only when the table has no errors and the time checks pass. It
 * gives new rows ids from a counter table and commits. Both calcWorkTime and saveEmp answer with
 * an empty Ajax body.
 */
package mimetia;

import java.io.Serializable;
import java.sql.Connection;
import java.sql.Date;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.mitenia.LSApplicationException;
import jp.mitenia.data.ITableDef;
import jp.mitenia.data.Row;
import jp.mitenia.data.event.TableEvent;
import jp.mitenia.sql.SQL;
import jp.mitenia.web.SQLActionPage;
import jp.mitenia.web.WebSQLTable;

public class WorkDialog extends SQLActionPage{
	public List<Map<String, String>> hourList = getHourList();
	public List<Map<String, String>> minuteList = getMinuteList();
	
	public Long empId = null;
	public String date = "";
	public String workTime = "00：00";

	/** 勤怠時間*/
	public static class WorkEdit extends WorkPage.WorkView{
		/**
		 * Converts hours and minutes into minutes since midnight, e.g. 9 and 30 give 570.
		 */
		private int calcMinute(int hour, int minute){
			return hour*60 + minute;
		}
		
		@ITableDef.ColumnDef(formatPattern="00")
		public Integer getBeginTimeHour() {
			// Each hour getter is the minute count divided by 60, and each minute getter is the
			// remainder, so 570 reads as 9 and 30.
			return beginTimeM / 60;
		}

		public void setBeginTimeHour(Integer beginTimeHour) {
			// Each setter rebuilds the total from the new half and the current other half, e.g.
			// hour 10 with minute 30 stores 630.
			this.beginTimeM = calcMinute(beginTimeHour, getBeginTimeMinute());
		}
		
		@ITableDef.ColumnDef(formatPattern="00")
		public Integer getBeginTimeMinute() {
			return beginTimeM % 60;
		}
		
		public void setBeginTimeMinute(Integer beginTimeMinute) {
			this.beginTimeM = calcMinute(getBeginTimeHour(), beginTimeMinute);
		}
		
		@ITableDef.ColumnDef(formatPattern="00")
		public Integer getFinishTimeHour() {
			return finishTimeM / 60;
		}
		
		public void setFinishTimeHour(Integer finishTimeHour) {
			this.finishTimeM = calcMinute(finishTimeHour, getFinishTimeMinute());
		}

		@ITableDef.ColumnDef(formatPattern="00")
		public Integer getFinishTimeMinute() {
			return finishTimeM % 60;
		}
		
		public void setFinishTimeMinute(Integer finishTimeMinute) {
			this.finishTimeM = calcMinute(getFinishTimeHour(), finishTimeMinute);
		}
		
		@ITableDef.ColumnDef(formatPattern="00")
		public Integer getBreakTimeHour() {
			return breakTimeM / 60;
		}
		
		public void setBreakTimeHour(Integer breakTimeHour) {
			this.breakTimeM = calcMinute(breakTimeHour, getBreakTimeMinute());
		}

		@ITableDef.ColumnDef(formatPattern="00")
		public Integer getBreakTimeMinute() {
			return breakTimeM % 60;
		}
		
		public void setBreakTimeMinute(Integer breakTimeMinute) {
			this.breakTimeM = calcMinute(getBreakTimeHour(), breakTimeMinute);
		}
	}
	/** 勤怠時間*/
	public WebSQLTable<WorkEdit> tableWorkEdit = new WebSQLTable<WorkEdit>(){{
		DB.Work work = $useDummy(DB.Work.class);
		// Selects every Work column into WorkEdit for the bound employee id and work date.
		select($(work).into($$)).from(work).where(work.empId).is(":EMP_ID"
	    ).and(work.date).is(":WORK_DATE").end.prepare();
	}};
	
	/** 従業員*/
	public static class EmployeeView implements Serializable{
		public Long id;
		public String name;
		public String deptName;
	}
	public WebSQLTable<EmployeeView> tableWorkEmp = new WebSQLTable<EmployeeView>(){{
		DB.Employee e = $useDummy(DB.Employee.class);
		DB.Department d = $useDummy(DB.Department.class);
	    // The inner join returns no row for an employee whose department code has no matching
	    // department.
	    select($(e.id
		).into($$.id
		), $(e.name
		).into($$.name
		), $(d.name
		).into($$.deptName))
		.from(e).innerJoin(d).on(e.deptCode).is(d.code).end
	    .where(e.id).is(":EMP_ID").end.prepare();
	}};
	
	/** 作業報告採番用 */
	public WebSQLTable<DB.WorkSeq> tableWorkSeq = new WebSQLTable<DB.WorkSeq>(){{
		select().prepare();
	}};
	/**
	 * Has no where clause, so every counter row is incremented; saveEmp re-reads the value through
	 * tableWorkSeq.
	 */
	public SQL<DB.WorkSeq> updateWorkSeq = new SQL<DB.WorkSeq>(){{
		update().set($(
			$$.value
		).accept($(
			$$.value
		).add(1))).prepare();
	}};
	//
	// テンプレートファイル
	//
	private static String workEditTemplate = "WorkDialog.html";
	
	/**
	 * コンストラクタ。
	 */
	public WorkDialog() throws Exception{
		super();
		
		setUseAjax(true);
		setTemplateName(workEditTemplate);
		setStrictSession(true);
		
		tableWorkEdit.addTableListener(this);
		// These columns are nullable so that a freshly appended row, whose id, times and
		// timestamps are not yet set, is not refused for them.
		$column(tableWorkEdit.$$.id).setNullable(true);
		$column(tableWorkEdit.$$.beginTimeM).setNullable(true);
		$column(tableWorkEdit.$$.finishTimeM).setNullable(true);
		$column(tableWorkEdit.$$.breakTimeM).setNullable(true);
		$column(tableWorkEdit.$$.createDatetime).setNullable(true);
		$column(tableWorkEdit.$$.updateDatetime).setNullable(true);
	}
	
	/**
	 * データベースを読み込みます。
	 * @throws Exception 
	 */
	public void loadDatabase(Long empId, String date)throws Exception{
		Connection conn = getConnection();
		try{
			this.empId = empId;
			this.date = date;
			// 読み込み時の条件を設定する。
			tableWorkEdit.getParams().setValue("EMP_ID", this.empId);
			// Date.valueOf needs dashes, so a date in the form yyyy/MM/dd is rewritten as
			// yyyy-MM-dd; any other form makes it throw IllegalArgumentException.
			tableWorkEdit.getParams().setValue("WORK_DATE", Date.valueOf(this.date.replace("/", "-")));
			tableWorkEmp.getParams().setValue("EMP_ID", this.empId);
			tableWorkEdit.activate(conn);
			tableWorkEmp.activate(conn);
			
			// With no stored row, a new one is appended for this employee and date with work type
			// code 1.
			if(tableWorkEdit.getRowCount()==0){
				// データが無い場合は追加用のデータを作成する。
				tableWorkEdit.appendRow();
				tableWorkEdit.entity.empId = this.empId;
				tableWorkEdit.entity.date = java.sql.Date.valueOf(this.date.replace("/", "-"));
				tableWorkEdit.entity.workTypeCode = new Short("1");
			}
		}finally{
			conn.close();
		}
	}
	
	public void calcWorkTime()throws Exception{
		workTime = tableWorkEdit.entity.getWorkTime();
		// Only the workTime field changes; the response body is empty.
		writeAjaxResponse("");
	}
	
	/**
	 * 　保存
	 */
	public void saveEmp()throws Exception{
		Connection conn = getConnection();
		try{
			// When there are row errors or hasParamsError reports a problem, nothing is written,
			// but finally still closes the connection and answers.
			if(tableWorkEdit.getErrors().isEmpty() && !hasParamsError()){
				for(Row<WorkEdit> row:tableWorkEdit.visibleRows()){
					if(!row.getStatus().equals(Row.Status.CREATING) && !row.getStatus().equals(Row.Status.CREATED)){
						continue;
					}
					// Increments the counter and re-reads it on the same connection, so the new id
					// belongs to this transaction and is undone by rollback.
					updateWorkSeq.execute(conn, true, true);
					tableWorkSeq.activate(conn);
					row.entity.id = tableWorkSeq.entity.value;
				} 
				
				tableWorkEdit.resolveChanges(conn);
				conn.commit();
			}
		}catch(Exception x){
			conn.rollback();
			tableWorkEdit.addErrorMessage(x.getMessage());
			x.printStackTrace();
			throw new LSApplicationException(x);//アクションが中断されます。
		}finally{
			conn.close();
			writeAjaxResponse("");
		}
	}
	/**
	 * パラメータが正しくない場合、エラーメッセージ
	 * @return
	 * @throws Exception 
	 */
	private boolean hasParamsError() throws Exception{
		boolean hasError = false;
		
		// For example, a start of 540 (09:00) with a finish of 480 (08:00) is rejected.
		if(tableWorkEdit.entity.beginTimeM > tableWorkEdit.entity.finishTimeM){
			tableWorkEdit.addErrorMessage(	
					tableWorkEdit.getColumn("finishTimeM").getCaption()
					+ "は" + tableWorkEdit.getColumn("beginTimeM").getCaption()
					+ "よりも後の時刻を設定して下さい。"
					);
			hasError = true;
		}
		// This check runs only when the order check passed. For example, start 540 and finish 1080
		// give a span of 540, so a break of 600 is refused.
		if(!hasError && tableWorkEdit.entity.breakTimeM > (tableWorkEdit.entity.finishTimeM - tableWorkEdit.entity.beginTimeM)){
			tableWorkEdit.addErrorMessage(tableWorkEdit.getColumn("breakTimeM").getCaption() + "が多すぎます。ちゃんと働きましょう。");
			hasError = true;
		}
		
		return hasError;
	}

	/**
	 * 行の検証をします。
	 * (非 Javadoc)
	 * @see jp.mitenia.web.SQLActionPage#rowValidating(jp.mitenia.data.event.TableEvent)
	 */
	@Override
	public void rowValidating(TableEvent e) throws Exception{
		if(e.getSource()==tableWorkEdit){//テーブル
			Row<WorkEdit> row = e.getRow();
			row.startEditing();
			if(row.entity.createDatetime==null) row.entity.createDatetime = new Timestamp(System.currentTimeMillis());
			row.entity.updateDatetime = new Timestamp(System.currentTimeMillis());
		}
	}
	
	/**
	 * Builds the hours 00 to 23 as two-digit strings, with the same value used for text and value.
	 */
	private List<Map<String, String>> getHourList(){
		List<Map<String, String>> hourList = new ArrayList<Map<String, String>>();
		String pad = "";
		for(int i=0; i<24; i++)
		{
			Map<String, String> item = new HashMap<String, String>();

			if(i < 10){
				// A zero is prefixed only below 10, and pad is cleared after each item, so 5 gives
				// "05" and 12 gives "12".
				pad = "0";
			}
			item.put("text", pad + Integer.toString(i));
			item.put("value", pad + Integer.toString(i));

			hourList.add(item);
			pad = "";
		}
		return hourList;
	}

	private List<Map<String, String>> getMinuteList(){
		List<Map<String, String>> minuteList = new ArrayList<Map<String, String>>();
		String pad = "";
		// The step of 15 yields the minute choices 00, 15, 30 and 45.
		for(int i=0; i<60; i += 15)
		{
			Map<String, String> item = new HashMap<String, String>();

			if(i < 10){
				pad = "0";
			}
			item.put("text", pad + Integer.toString(i));
			item.put("value", pad + Integer.toString(i));

			minuteList.add(item);
			pad = "";
		}
		return minuteList;
	}
}
