/*
 * Drives the sample application's employee page through WebClient against the shared server and
 * its in-memory mimetia database. Each test starts with search(), which opens a new session,
 * forwards to EmpPage, picks a department and runs the Ajax search. The tests then cover
 * filtering, sorting and paging, saving added, edited and deleted rows, refusing bad input, and
 * CSV export. All tests write to one database that lives for the JVM, so checks compare with
 * values read just before a change or use names no other test writes.
 */
package mimetia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;
import org.junit.Test;

public class EmpPageTest {

	/** Opens the employee page and searches one department, as the Search button does. */
	private static WebClient search(String deptCode) throws Exception {
		WebClient client = new WebClient();
		client.open();
		client.exec("forward", "mimetia.EmpPage");
		// The department filter is the select whose first option is empty; storing its generated
		// name in control sends the choice with every later post.
		client.control.put(client.nameOf("<select name=\"([^\"]+)\">\\s*<option value=\"\">"), deptCode);
		// The search answer's content replaces page, so later nameOf calls search the listed rows.
		client.page = client.ajax("searchEmpList").getString("content");
		return client;
	}

	/**
	 * Collects group 1 of every match, in page order.
	 */
	private static List<String> all(String regex, String text) {
		List<String> found = new ArrayList<String>();
		Matcher m = Pattern.compile(regex).matcher(text);
		while (m.find()) {
			found.add(m.group(1));
		}
		return found;
	}

	private static String query(String sql) throws Exception {
		// Opens its own connection to the same named database the server uses and returns the
		// first column of the first row, or null when there is no row.
		try (Connection conn = DriverManager.getConnection("jdbc:h2:mem:mimetia", "sa", "");
				ResultSet rs = conn.createStatement().executeQuery(sql)) {
			return rs.next() ? rs.getString(1) : null;
		}
	}

	@Test
	public void searchListsOnlyThatDepartment() throws Exception {
		WebClient client = search("3");
		// Each listed row's department select shows its value as the selected option.
		List<String> depts = all("<option value=\"(\\d)\" selected>", client.page);
		assertFalse(depts.isEmpty());
		for (String dept : depts) {
			assertEquals("3", dept);
		}
	}

	@Test
	public void sortsAndPagesFiveRowsAtATime() throws Exception {
		WebClient client = search("1");
		String first = client.ajax("sort", "id").getString("content");
		List<String> ids = all("<td>(\\d+)</td>", first);
		// Pages hold five rows, so department 1 must have at least five employees.
		assertEquals(5, ids.size());
		for (int i = 1; i < ids.size(); i++) {
			assertTrue(Long.parseLong(ids.get(i - 1)) < Long.parseLong(ids.get(i)));
		}
		JSONObject next = client.ajax("paging", "next");
		// Row numbers count from 1, so the second page starts at row 6.
		assertEquals(6, next.getJSONObject("tableEmp").getInt("pageStartRowNum"));
		assertFalse(all("<td>(\\d+)</td>", next.getString("content")).contains(ids.get(0)));
		assertTrue(next.getJSONObject("tableEmp").getString("pager").contains("ls.ajax('paging',ajaxSearchUI,'1')"));
		// Going back to page 1 gives the same ids in the same order.
		assertEquals(ids, all("<td>(\\d+)</td>", client.ajax("paging", "1").getString("content")));
	}

	@Test
	public void addedEditedAndDeletedRowsAreSaved() throws Exception {
		WebClient client = search("2");
		// Read before saving, so the new employee's id is expected to be this value plus one.
		long seq = Long.parseLong(query("SELECT * FROM MIMETIA.T_EMP_SEQ"));
		List<String> ids = all("<td>(\\d+)</td>", client.page);
		// Inserting puts a blank row at index 0, shifting the listed rows down by one.
		client.exec("insertEmpList");
		String id = client.nameOf("name=\"(t\\w+)_0_2\"");
		Map<String, String> fields = new HashMap<String, String>();
		fields.put(id + "_0_2", "新入社員");
		fields.put(id + "_0_3", "2026/04/01");
		fields.put(id + "_0_5", "200000");
		fields.put(id + "_1_2", "名前変更");
		// Row 1 is now the first listed employee, renamed, and column -2 set to true on row 2
		// deletes the second listed employee.
		fields.put(id + "_2_-2", "true");
		String html = client.exec(fields, "saveEmpList");
		assertTrue(html.contains("登録しました。"));

		// The new row takes the next sequence value and the searched department.
		assertEquals(String.valueOf(seq + 1), query("SELECT EMP_ID FROM MIMETIA.T_EMP WHERE NAME = '新入社員' AND DEPT_CODE = 2"));
		assertEquals("名前変更", query("SELECT NAME FROM MIMETIA.T_EMP WHERE EMP_ID = " + ids.get(0)));
		assertEquals(null, query("SELECT NAME FROM MIMETIA.T_EMP WHERE EMP_ID = " + ids.get(1)));
	}

	@Test
	public void rowWithABadDateIsRefusedAndNothingIsWritten() throws Exception {
		WebClient client = search("3");
		String id = client.nameOf("name=\"(t\\w+)_0_2\"");
		// Row count joined with the latest update time catches both inserts and updates.
		String before = query("SELECT COUNT(*) || MAX(UPDATE_DATETIME) FROM MIMETIA.T_EMP");
		Map<String, String> fields = new HashMap<String, String>();
		// An impossible date on row 0, which the error list reports as row 1.
		fields.put(id + "_0_3", "2026/13/45");
		fields.put(id + "_1_2", "書かれない名前");
		String html = client.exec(fields, "saveEmpList");
		assertTrue(html.contains("<li>1行目:"));
		assertFalse(html.contains("登録しました。"));
		// The valid rename on row 1 is not written either; the whole save is refused.
		assertEquals(before, query("SELECT COUNT(*) || MAX(UPDATE_DATETIME) FROM MIMETIA.T_EMP"));
		assertEquals(null, query("SELECT NAME FROM MIMETIA.T_EMP WHERE NAME = '書かれない名前'"));
	}

	@Test
	public void unknownRowIsRefusedAndAMalformedNameIsIgnored() throws Exception {
		WebClient client = search("3");
		String id = client.nameOf("name=\"(t\\w+)_0_2\"");
		Map<String, String> fields = new HashMap<String, String>();
		fields.put(id + "_1_2", "書かれない名前");
		// Row 999 does not exist, which refuses the whole save, including the valid rename.
		fields.put(id + "_999_2", "無い行");
		assertFalse(client.exec(fields, "saveEmpList").contains("登録しました。"));
		assertEquals(null, query("SELECT NAME FROM MIMETIA.T_EMP WHERE NAME = '書かれない名前'"));

		WebClient other = search("3");
		String otherId = other.nameOf("name=\"(t\\w+)_0_2\"");
		// A field name without the row and column parts is ignored, and the list still renders.
		assertTrue(other.exec(java.util.Collections.singletonMap(otherId + "_x", "1"), "confirmEmpList").contains("name=\"" + otherId + "_0_2\""));
	}

	@Test
	public void csvHasTheHeaderAndOneLinePerRow() throws Exception {
		WebClient client = search("1");
		// The total row count of the search, not only the five rows on one page.
		int rows = client.ajax("paging", "first").getJSONObject("tableEmp").getInt("rowCount");
		// Fetched with a plain post; the split accepts both CRLF and LF line ends.
		String[] lines = client.request("/main", client.form("csvEmpList", new String[0], null), false).split("\r?\n");
		assertEquals("\"所属\",\"氏名\",\"入社日\",\"性別\",\"給与\",\"メモ\",\"登録日時\",\"更新日時\"", lines[0]);
		// A header plus one line for every row of the search.
		assertEquals(rows + 1, lines.length);
	}
}
