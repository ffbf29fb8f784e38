/*
 * Serves an employee's monthly attendance view. The constructor loads the employee and department
 * lists once. Each instance also builds its list of selectable months when it is created.
 * searchWorkList turns the chosen employee and yyyyMM month into a day list for the table header
 * and a first-to-last-day date range. It binds that range to two prepared queries, one for the
 * daily rows with their work type name and one for monthly totals, then sends the merged table
 * template as an Ajax response. refresh re-runs both queries with the bound parameters, and
 * showDialog opens an edit dialog for one date.
 */
package mimetia;

import java.io.Serializable;
import java.sql.Connection;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jp.mitenia.data.ITableDef;
import jp.mitenia.web.SQLActionPage;
import jp.mitenia.web.WebSQLTable;

public class WorkPage extends SQLActionPage {

	/**
	 * 現時刻をセットするプロパティです。
	 */
	public String now = null;
	/**
	 * 勤怠検索日付セレクトボックスに表示する対象月リストです。
	 */
	public List<Map<String, String>> monthList = getMonthList(6);
	/**
	 * 勤怠一覧に表示する月の日付リストです。
	 */
	public List<Map<String, String>> dateList = null;
	/**
	 * 勤怠検索検索対象の社員IDを保持します。
	 */
	public Long empId = -1L;
	/**
	 * 検索対象社員名を保持します。
	 */
	public String empName = "";

	/** ページロード（初期ロード）時に true、検索などのあと false として使用します。 */
	public boolean isInitDisplay = true;

	/**
	 * 従業員一覧
	 */
	public WebSQLTable<DB.Employee> tableEmp = new WebSQLTable<DB.Employee>(
			new DB.Employee[0]
		) {
			{ select(
				$$.id,
				$$.name,
				$$.deptCode
			).orderBy($$.name).prepare(); }
		};

	/**
	 * 部署一覧
	 */
	public WebSQLTable<DB.Department> tableDept = new WebSQLTable<DB.Department>(
			new DB.Department[0]
		) {
			{ select(
				$$.code,
				$$.name
			).orderBy($$.name).prepare(); }
		};

	/**
	 * Work row extended with the joined work type name; its getters render minute fields as hh:mm
	 * text.
	 */
	public static class WorkView extends DB.Work {
		public String workTypeName;

		/**
		 * Minute fields start at zero so the derived getters have numbers to work on before any
		 * row data is assigned.
		 */
		public WorkView() {
			finishTimeM = 0;
			beginTimeM = 0;
			breakTimeM = 0;
		}
		@Override
		public ITableDef.MetaData<?> createMetaData() {
			return new ITableDef.MetaData<WorkView>(new WorkView[0]);
		}

		/**
		 * Worked minutes are finish minus begin minus break, e.g. 1080 - 540 - 60 = 480, which
		 * getWorkTime shows as "08:00".
		 */
		public int getWorkTimeM() {
			return finishTimeM - beginTimeM - breakTimeM;
		}
		public String getWorkTime() {
			return getTimeString(getWorkTimeM());
		}
		public String getBeginTime() {
			return getTimeString(beginTimeM);
		}
		public String getFinishTime() {
			return getTimeString(finishTimeM);
		}
		public String getBreakTime() {
			return getTimeString(breakTimeM);
		}
	}

	/**
	 * 勤怠一覧を表示するためのデータを取得します。
	 */
	public WebSQLTable<WorkView> tableWork = new WebSQLTable<WorkView>(
			new WorkView[0]
		) {
			{
				// w and t serve as column references for building the join below.
				final DB.Work w = $useDummy(DB.Work.class);
				final DB.WorkType t = $useDummy(DB.WorkType.class);
				// Copies every Work column plus the work type name into each WorkView, one row per
				// date for :EMP_ID, ordered by date; here the date range is wrapped in $if, while
				// the summary query uses a plain between.
				select(
					$(w).into($$),
					$(t.name).into($$.workTypeName)
				).from(w).innerJoin(t).on(w.workTypeCode).is(t.code).end
				.where(w.empId).is(":EMP_ID")
				.and($if(w.date).between(":MONTH_S", ":MONTH_E")).end
				.orderBy(w.date)
				.prepare();
			}
		};

	/**
	 * 勤怠一覧のフッターに表示する集計データを保持するための内部クラスです。
	 */
	public static class WorkSummary implements Serializable {
		public Long empId;
		/**
		 * Totals default to zero, so the getters format "00:00" rather than failing on intValue.
		 */
		public Long breakTimeM = 0L;
		public Long workTimeM = 0L;

		public String getWorkTime() {
			return getTimeString(workTimeM.intValue());
		}
		public String getBreakTime() {
			return getTimeString(breakTimeM.intValue());
		}
	}

	/**
	 * 勤怠集計データを保持するためのプロパティです。
	 */
	public WebSQLTable<WorkSummary> tableWorkSum = new WebSQLTable<WorkSummary>(
		new WorkSummary[0]
		) {
		{
			final DB.Work w = $useDummy(DB.Work.class);
			// Groups by employee to give one row holding the month's summed break minutes and
			// summed (finish - begin - break) minutes, using the same parameters as tableWork so
			// the footer matches the listed rows.
			select(
				$(w.empId).into($$.empId),
				$(w.breakTimeM).sum().into($$.breakTimeM),
				$($(w.finishTimeM).subtract(w.beginTimeM).subtract(w.breakTimeM)).sum().into($$.workTimeM)
			).from(w)
			.where(w.empId).is(":EMP_ID")
			.and(w.date).between(":MONTH_S", ":MONTH_E").end
			.groupBy(w.empId)
			.prepare();
		}
	};

	// このページのメインテンプレートを指定
	private static String workTemplate = "WorkPage.html";
	// Ajax の結果表示に使用するテンプレート（HTMLブロック）を指定
	private static String workTableTemplate = "WorkPageTable.html";

// ここから、Page 共通処理

	// コンストラクター
	public WorkPage() {
	}

	/**
	 * The connection is closed in finally even if loading the employee or department list throws.
	 */
	public WorkPage(HttpServletRequest request, HttpServletResponse response) throws Exception {
		super(request, response);
		setUseAjax(true);
		setTemplateName(workTemplate);
		setStrictSession(true);
		// DB のデータを事前準備
		Connection conn = getConnection();
		try {
			tableEmp.activate(conn);
			tableDept.activate(conn);
		} finally {
			conn.close();	// 常に呼ぶこと
		}
	}

	@Override
	protected void onStartAction(String methodName) {
		// 日時を取得
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy'年'MM'月'dd'日'(E) HH:mm:ss");
		// Refreshed before each action, with the weekday name in the default locale.
		now = sdf.format(new Date());
	}

// ここから、イベント処理

	/**
	 * 条件検索を行い、勤怠一覧を表示するためのデータを取得します。
	 */
	public void searchWorkList(String empId, String empName, String month) throws Exception {
		// データーベースに接続
		Connection conn = getConnection();
		try {
			// Both tables are passivated before the employee check, so a search that returns early
			// does not leave earlier results active.
			tableWork.passivate();
			tableWorkSum.passivate();

			// "-1" means no employee chosen; the search continues if either the argument or the id
			// stored by an earlier search is set, and with "-1" the stored id is reused.
			if (empId.equals("-1") && this.empId.intValue() == -1) {
				return;	// 社員ID未選択の場合
			}
			// ヘッダーの日付リストを作成
			dateList = getDateList(month);
			// テーブル検索パラメーターを設定
			if (!empId.equals("-1")) {
				this.empId = Long.parseLong(empId);
			}
			// 検索対象社員名の表示のため保持
			if (!empName.equals("")) {
				this.empName = empName;
			}
			// SQL クエリーパラメーターも日単位で（月初日、月末日）
			Integer yearInt = Integer.parseInt(month.substring(0,4));
			// month must be yyyyMM; Calendar months are zero-based, hence monthInt - 1 below.
			Integer monthInt = Integer.parseInt(month.substring(4,6));
			Calendar cal = Calendar.getInstance();
			cal.set(yearInt, monthInt - 1, 1);
	        java.sql.Date monthStart = new java.sql.Date(cal.getTimeInMillis());
			// With the calendar on day 1 of the target month, getActualMaximum gives that month's
			// length (28 to 31), which becomes the last day of the range.
			cal.set(yearInt, monthInt - 1, cal.getActualMaximum(Calendar.DAY_OF_MONTH));
	        java.sql.Date monthEnd = new java.sql.Date(cal.getTimeInMillis());

			// The same three parameters are bound to both queries.
			tableWork.getParams().setValue("EMP_ID", this.empId);
			tableWork.getParams().setValue("MONTH_S", monthStart);
			tableWork.getParams().setValue("MONTH_E", monthEnd);
			// データを検索
			tableWork.activate(conn);

			tableWorkSum.getParams().setValue("EMP_ID", this.empId);
			tableWorkSum.getParams().setValue("MONTH_S", monthStart);
			tableWorkSum.getParams().setValue("MONTH_E", monthEnd);
			// 集計データを検索
			tableWorkSum.activate(conn);
			// Cleared only after both queries ran without throwing.
			isInitDisplay = false;
		} finally {
			// The table template is merged and sent even when the search returned early for no
			// employee.
			conn.close();
			// 結果テンプレートを使用して Ajax レスポンスを送信
			writeAjaxResponse(getMergedString(workTableTemplate));
		}
	}

	/**
	 * 個別の勤怠データの編集ダイアログを表示します。
	 */
	@Override
	public void showDialog(String date) throws Exception {
		// The page is passed both as a request attribute and through setParentPage; the dialog
		// then loads the current empId's record for the given date.
		getRequest().setAttribute(RA_PARENT_PAGE, this);	// RA_PARENT_PAGE を使用した場合のサンプル
		WorkDialog dialog = new WorkDialog();
		dialog.init(getRequest(), getResponse());
		dialog.setParentPage(this);							// RA の代わりにメソッドを使用した場合のサンプル
		dialog.loadDatabase(empId, date);
		dialog.show();
	}

	/**
	 * 画面を更新します。
	 */
	public void refresh() throws Exception {
		// Uses the parameters bound by the most recent searchWorkList.
		Connection conn = getConnection();
		try {
			// 表示中のデータを破棄して再取得
			tableWork.passivate();
			tableWorkSum.passivate();
			tableWork.activate(conn);
			tableWorkSum.activate(conn);
			writeAjaxResponse(getMergedString(workTableTemplate));
		} finally {
			conn.close();
		}
	}

// ここから、ユーティリティ

	/**
	 * 本日を起点に対象となる月を指定した数だけ返します。
	 */
	private List<Map<String, String>> getMonthList(int prevMonth) {
		List<Map<String, String>> monthList = new ArrayList<Map<String,String>>();
		Calendar cal = Calendar.getInstance();
		cal.set(Calendar.DAY_OF_MONTH, 1);	// 常に月の最初の日付を設定します（30日が無い2月や31日が無い月対策）
		// Newest first: prevMonth 6 gives the current month and the five before it, each "value"
		// being the yyyyMM text searchWorkList parses.
		for (int i = 0; i < prevMonth; i++) {
			Map<String, String> item = new HashMap<String, String>();
			item.put("text", new SimpleDateFormat("yyyy年MM月").format(cal.getTime()));
			item.put("value", new SimpleDateFormat("yyyyMM").format(cal.getTime()));
			monthList.add(item);
			cal.add(Calendar.MONTH, -1);
		}
		return monthList;
	}

	/**
	 * 対象となる月のすべての日についてリストを返します。
	 */
	private List<Map<String, String>> getDateList(String targetMonth) {
		List<Map<String, String>> dateList = new ArrayList<Map<String,String>>();
		String year = targetMonth.substring(0,4);
		String month = targetMonth.substring(4,6);
		Calendar cal = Calendar.getInstance();

		cal.set(Integer.parseInt(year), Integer.parseInt(month) - 1, 1);
        // Adds one entry per day until the day of month wraps back to 1, so a 30-day month yields
        // 30 entries.
        do {
			Map<String, String> item = new HashMap<String, String>();
			item.put("text", new SimpleDateFormat("yyyy/MM/dd").format(cal.getTime()));
			item.put("value", new SimpleDateFormat("yyyyMMdd").format(cal.getTime()));
			dateList.add(item);
			cal.add(Calendar.DAY_OF_MONTH, 1);
        } while (cal.get(Calendar.DAY_OF_MONTH) != 1);
		return dateList;
	}

	/**
	 * 分を時間(hh:mm)の文字列で返します。
	 */
	static String getTimeString(Integer minute) {
		if (minute == null)
			return "";
		// E.g. 485 minutes gives "8" and "5", padded to "08:05"; hours of 100 or more keep all
		// their digits.
		String minuteH = String.valueOf(minute / 60);
		String minuteM = String.valueOf(minute % 60);
		if (minuteH.length() == 1) {
			minuteH = "0" + minuteH;
		}
		if (minuteM.length() == 1) {
			minuteM = "0" + minuteM;
		}
		return minuteH + ":" + minuteM;
	}
}
