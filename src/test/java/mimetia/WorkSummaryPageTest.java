/*
 * Checks the monthly work-time summary page against work rows written directly into the H2
 * database for two employees a few months back. It forwards to the summary page and checks the
 * per-month totals for all departments and for each department, then checks each employee's totals
 * through searchEmpSummary. In the asserted rows, work three months back lands in the fourth
 * column and work five months back in the sixth.
 */
package mimetia;

import static org.junit.Assert.assertTrue;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.Calendar;

import org.junit.Test;

public class WorkSummaryPageTest {

	/** The 10th of the month that lies monthsBack before this one, as an SQL date. */
	private static String day(int monthsBack) {
		Calendar cal = Calendar.getInstance();
		// Pinning the 10th before going back keeps the date valid in every month and keeps the
		// 11th, used by DATEADD below, in the same month.
		cal.set(Calendar.DAY_OF_MONTH, 10);
		cal.add(Calendar.MONTH, -monthsBack);
		return new SimpleDateFormat("yyyy-MM-dd").format(cal.getTime());
	}

	@Test
	public void totalsPerMonthMatchTheStoredMinutes() throws Exception {
		WebClient client = new WebClient();
		client.open();
		String nameA, nameB;
		try (Connection conn = DriverManager.getConnection("jdbc:h2:mem:mimetia", "sa", "");
				Statement st = conn.createStatement()) {
			ResultSet rs = st.executeQuery("SELECT NAME FROM MIMETIA.T_EMP WHERE EMP_ID = 1");
			rs.next();
			nameA = rs.getString(1);
			rs = st.executeQuery("SELECT NAME FROM MIMETIA.T_EMP WHERE EMP_ID = 13");
			rs.next();
			nameB = rs.getString(1);
			String insert = "INSERT INTO MIMETIA.T_WORK (WORK_ID, EMP_ID, WORK_DATE, WORK_TYPE_CODE, BEGIN_TIME_M, FINISH_TIME_M, BREAK_TIME_M) VALUES ";
			// Employee 1, three months back: 1080 - 540 - 60 = 480 minutes, plus 690 - 600 = 90
			// the next day, gives 570 minutes, 09:30. Employee 13 gets 300 minutes (05:00) three
			// months back and 1155 - 480 - 60 = 615 minutes (10:15) five months back.
			st.executeUpdate(insert + "(801, 1, '" + day(3) + "', 1, 540, 1080, 60)");
			st.executeUpdate(insert + "(802, 1, DATEADD('DAY', 1, '" + day(3) + "'), 1, 600, 690, 0)");
			st.executeUpdate(insert + "(803, 13, '" + day(3) + "', 1, 600, 900, 0)");
			st.executeUpdate(insert + "(804, 13, '" + day(5) + "', 1, 480, 1155, 60)");
		}
		// The all row sums both departments: 570 + 300 = 870 minutes, 14:30, three months back,
		// and 10:15 five months back.
		String html = client.exec("forward", "mimetia.WorkSummaryPage");
		// Employee 1 is in department 1 (営業部), employee 13 in department 3 (開発部).
		assertTrue(html.contains("<tr class=\"all\"><th>すべて</th><td>") && html.contains("<td>14:30</td><td>00:00</td><td>10:15</td></tr>"));
		assertTrue(html.contains("<a href=\"javascript:searchEmp('1')\">営業部</a></th><td>"));
		// The current-month cell is matched as any time, since rows for this month can also come
		// from WorkPageTest.
		assertTrue(html.matches("(?s).*searchEmp\\('1'\\)\">営業部</a></th><td>[0-9:]+</td><td>00:00</td><td>00:00</td><td>09:30</td><td>00:00</td><td>00:00</td></tr>.*"));
		assertTrue(html.matches("(?s).*searchEmp\\('3'\\)\">開発部</a></th><td>[0-9:]+</td><td>00:00</td><td>00:00</td><td>05:00</td><td>00:00</td><td>10:15</td></tr>.*"));

		// searchEmpSummary takes a department id and returns that department's rows, one per
		// employee.
		String rows = client.ajax("searchEmpSummary", "3").getString("content");
		assertTrue(rows.matches("(?s).*<th>" + nameB + "</th><td>[0-9:]+</td><td>00:00</td><td>00:00</td><td>05:00</td><td>00:00</td><td>10:15</td></tr>.*"));
		assertTrue(client.ajax("searchEmpSummary", "1").getString("content")
				.matches("(?s).*<th>" + nameA + "</th><td>[0-9:]+</td><td>00:00</td><td>00:00</td><td>09:30</td><td>00:00</td><td>00:00</td></tr>.*"));
	}
}
