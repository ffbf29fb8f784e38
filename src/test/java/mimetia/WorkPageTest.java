/*
 * Drives the work-record page through WebClient and checks its HTML fragments against rows read
 * from or written to the in-memory H2 database over JDBC. Each test opens the page and searches
 * one employee's month. The dialog tests then open a frame client from the page, post the begin,
 * finish and break selects built by times, and refresh the page to see the saved values. Each test
 * uses its own employee id.
 */
package mimetia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;

public class WorkPageTest {
	/**
	 * The current month as yyyyMM, the form searchWorkList takes; DAY is the date prefix the list
	 * prints, so DAY + "02" names the 2nd of this month.
	 */
	private static final String MONTH = new SimpleDateFormat("yyyyMM").format(new java.util.Date());
	private static final String DAY = new SimpleDateFormat("yyyy/MM/").format(new java.util.Date());

	private static WebClient workPage() throws Exception {
		WebClient client = new WebClient();
		client.open();
		client.exec("forward", "mimetia.WorkPage");
		return client;
	}

	/**
	 * Opens a fresh connection on each call and returns the first column of the first row, or null
	 * when the query yields no rows.
	 */
	private static String query(String sql) throws Exception {
		try (Connection conn = DriverManager.getConnection("jdbc:h2:mem:mimetia", "sa", "");
				ResultSet rs = conn.createStatement().executeQuery(sql)) {
			return rs.next() ? rs.getString(1) : null;
		}
	}

	/** The dialog's form with begin, finish and break times, as its selects post them. */
	private static Map<String, String> times(WebClient dialog, String... hhmm) {
		String[] labels = { "開始", "終了", "休憩" };
		Map<String, String> fields = new HashMap<String, String>();
		for (int i = 0; i < labels.length; i++) {
			// The first regex captures the name of the hour select after the label; the second
			// skips that select's body up to the colon and captures the minute select. So hhmm
			// holds six values in the order begin, finish, break, each as hour then minute.
			fields.put(dialog.nameOf("<th>" + labels[i] + "</th><td><select name=\"([^\"]+)\">"), hhmm[2 * i]);
			fields.put(dialog.nameOf("<th>" + labels[i] + "</th><td><select name=\"[^\"]+\">[^:]*</select>:<select name=\"([^\"]+)\">"), hhmm[2 * i + 1]);
		}
		return fields;
	}

	@Test
	public void searchListsTheMonthsDaysAndRecords() throws Exception {
		WebClient client = workPage();
		try (Connection conn = DriverManager.getConnection("jdbc:h2:mem:mimetia", "sa", "")) {
			// 540, 1080 and 60 minutes are 09:00, 18:00 and 01:00, so the worked time is 1080 -
			// 540 - 60 = 480, shown as 08:00.
			conn.createStatement().executeUpdate("INSERT INTO MIMETIA.T_WORK (WORK_ID, EMP_ID, WORK_DATE, WORK_TYPE_CODE, BEGIN_TIME_M, FINISH_TIME_M, BREAK_TIME_M, MEMO) "
					+ "VALUES (900, 4, '" + DAY.replace('/', '-') + "02', 1, 540, 1080, 60, '会議')");
		}
		// An employee id of -1 yields content with no table.
		assertFalse(client.ajax("searchWorkList", "-1", "", MONTH).getString("content").contains("<table"));

		String content = client.ajax("searchWorkList", "4", "磯野フネ", MONTH).getString("content");
		int days = Calendar.getInstance().getActualMaximum(Calendar.DAY_OF_MONTH);
		// Each day of the month gets one openDay link, so splitting on it gives days + 1 pieces.
		assertEquals(days, content.split("javascript:openDay\\('").length - 1);
		assertTrue(content.contains(DAY + "02</a></td>\n<td>出勤</td><td>09:00</td><td>18:00</td><td>01:00</td><td>08:00</td><td>会議</td>"));
		assertTrue(content.contains("<th>合計</th><td></td><td></td><td></td><td>01:00</td><td>08:00</td>"));
	}

	@Test
	public void dialogSaveInsertsADayAndASecondSaveUpdatesIt() throws Exception {
		WebClient page = workPage();
		page.ajax("searchWorkList", "6", "", MONTH);
		// Read before saving, so the new row's WORK_ID is expected to be the next sequence value.
		long seq = Long.parseLong(query("SELECT * FROM MIMETIA.T_WORK_SEQ"));
		WebClient dialog = page.frame();
		dialog.show(page.request("/main", page.form("showDialog", new String[] { DAY + "03" }, null), false));

		// 09:00 to 18:15 with a 01:00 break gives 1095 - 540 - 60 = 495 minutes, shown as 08:15.
		assertFalse(dialog.ajax(times(dialog, "09", "00", "18", "15", "01", "00"), "saveEmp").getJSONObject("tableWorkEdit").getBoolean("hasError"));
		assertEquals(String.valueOf(seq + 1), query("SELECT WORK_ID FROM MIMETIA.T_WORK WHERE EMP_ID = 6"));
		assertTrue(page.ajax("refresh").getString("content").contains("<td>09:00</td><td>18:15</td><td>01:00</td><td>08:15</td>"));

		// A second save from the same dialog: 10:00 to 18:45 less 00:30 is again 495 minutes. The
		// count of one below shows the row was updated rather than added, and 18:45 is stored as
		// 1125.
		dialog.ajax(times(dialog, "10", "00", "18", "45", "00", "30"), "saveEmp");
		String content = page.ajax("refresh").getString("content");
		assertTrue(content.contains("<td>10:00</td><td>18:45</td><td>00:30</td><td>08:15</td>"));
		assertTrue(content.contains("<th>合計</th><td></td><td></td><td></td><td>00:30</td><td>08:15</td>"));
		assertEquals("1", query("SELECT COUNT(*) FROM MIMETIA.T_WORK WHERE EMP_ID = 6"));
		assertEquals("1125", query("SELECT FINISH_TIME_M FROM MIMETIA.T_WORK WHERE EMP_ID = 6"));
		// Closing the sub page answers with an empty JSON object.
		assertEquals("{}", dialog.ajax("closeSubPage").toString());
	}

	@Test
	public void finishBeforeBeginIsRefusedAndNothingIsWritten() throws Exception {
		WebClient page = workPage();
		page.ajax("searchWorkList", "7", "", MONTH);
		WebClient dialog = page.frame();
		dialog.show(page.request("/main", page.form("showDialog", new String[] { DAY + "04" }, null), false));
		// A finish of 09:45 before a begin of 18:00 must return the error and write no row for
		// employee 7.
		JSONObject table = dialog.ajax(times(dialog, "18", "00", "09", "45", "00", "30"), "saveEmp").getJSONObject("tableWorkEdit");
		assertTrue(table.getBoolean("hasError"));
		assertEquals("終了時刻は開始時刻よりも後の時刻を設定して下さい。", table.getString("errors"));
		assertEquals("0", query("SELECT COUNT(*) FROM MIMETIA.T_WORK WHERE EMP_ID = 7"));
	}
}
