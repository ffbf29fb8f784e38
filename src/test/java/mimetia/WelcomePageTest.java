/*
 * Runs the welcome page through WebClient: the seeded notice and its link to the employee page, an
 * edited notice shown again in a new session, refusal of a post carrying an old _seq, the error
 * page for an unknown URL, and actions that must not reach framework setters or print a missing
 * class.
 */
package mimetia;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Collections;

import org.json.JSONObject;
import org.junit.Test;

public class WelcomePageTest {

	@Test
	public void firstPageShowsTheSeededNotice() throws Exception {
		String html = new WebClient().open();
		assertTrue(html.contains("<div id=\"information\"><span style=\"font-size: large\""));
		assertTrue(html.contains("ls.exec('forward','mimetia.EmpPage')"));
	}

	@Test
	public void savedNoticeIsShownAgainInANewSession() throws Exception {
		WebClient client = new WebClient();
		client.open();
		String html = client.exec("editInfomation");
		String textName = client.nameOf("<textarea name=\"([^\"]+)\"");
		html = client.exec(Collections.singletonMap(textName, "<b>明日は休みです</b>"), "saveInfomation");
		// After saving, the page is back to display mode.
		assertFalse(html.contains("<textarea"));

		// A new client starts a new session, so the notice was stored, not just kept in the old
		// session.
		assertTrue(new WebClient().open().contains("<div id=\"information\"><b>明日は休みです</b></div>"));
	}

	@Test
	public void staleSequenceIsRefusedAndChangesNothing() throws Exception {
		WebClient client = new WebClient();
		client.open();
		String stale = client.control.get("_seq");
		client.exec("editInfomation");
		// The sequence from before editInfomation is sent back, so the framework sees an old
		// request.
		client.control.put("_seq", stale);
		String textName = client.nameOf("<textarea name=\"([^\"]+)\"");
		JSONObject answer = client.ajax(Collections.singletonMap(textName, "stale"), "saveInfomation");
		assertTrue(answer.has("__sequenceerror"));
		// The refused text never reaches the stored notice.
		assertFalse(new WebClient().open().contains("stale"));
	}

	@Test
	public void unknownUrlShowsTheErrorPage() throws Exception {
		assertTrue(new WebClient().request("/no/such/page", null, false).contains("<title>エラー</title>"));
	}

	@Test
	public void requestReachesNoFrameworkSetterAndSeesNoStackTrace() throws Exception {
		WebClient client = new WebClient();
		client.open();
		client.exec("setTemplateName", "no/such/template");
		assertTrue(client.exec("").contains("<div id=\"information\">"));
		// A missing page class must not show the exception's class name.
		assertFalse(client.exec("forward", "mimetia.NoSuchPage").contains("ClassNotFoundException"));
	}
}
