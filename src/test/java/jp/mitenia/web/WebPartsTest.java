/*
 * Runs the web layer end to end against an embedded Jetty server and a named in-memory H2
 * database. start() creates that database once and seeds it with a CODES table and a one-branch
 * tree stored under key "menu". The nested controller, page and dialog classes are what the HTTP
 * tests drive through mimetia.WebClient, which carries the session cookie and control fields from
 * one request to the next. The remaining tests use the tree, table and template classes directly,
 * without the server. The server and database live for the whole class, so rows written by one
 * test are still there in the next.
 */
package jp.mitenia.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.net.HttpURLConnection;
import java.net.URL;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.DispatcherType;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jp.mitenia.data.ITableDef;
import jp.mitenia.data.TreeModel;
import jp.mitenia.sql.SQLTreeModel;
import jp.mitenia.sql.SchemaUpdator;
import jp.mitenia.sql.exception.LSSQLException;
import mimetia.WebClient;

import org.apache.velocity.VelocityContext;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class WebPartsTest {
	/**
	 * DB_CLOSE_DELAY=-1 keeps the in-memory database alive after its last connection closes, so
	 * the schema from start() is still there for every connection the controller opens later.
	 */
	private static final String DB = "jdbc:h2:mem:parts;DB_CLOSE_DELAY=-1";
	private static Server server;
	private static String base;

	public static class PartsController extends ActionController {
		@Override
		protected void service(HttpServletRequest request, HttpServletResponse response) throws javax.servlet.ServletException, java.io.IOException {
			// Setting the encoding before the framework reads any parameter lets non-ASCII form
			// values, such as the dialog's name field, decode as UTF-8.
			request.setCharacterEncoding("UTF-8");
			response.setCharacterEncoding("UTF-8");
			super.service(request, response);
		}

		@Override
		public Connection getConnection(HttpServletRequest request) throws LSSQLException {
			try {
				Connection conn = DriverManager.getConnection(DB, "sa", "");
				conn.setAutoCommit(false);
				return conn;
			} catch (Exception x) {
				throw new LSSQLException(x);
			}
		}
	}

	public static class Person implements Serializable {
		/**
		 * The single column gives the dialog one text input, bound to the name field.
		 */
		@ITableDef.ColumnDef(caption = "名前", defaultInputEditor = jp.mitenia.data.Column.InputType.TEXT)
		public String name;
	}

	/** The caller's dialog: a form for one Person with OK and CANCEL. */
	public static class PersonDialog extends DefaultDialog<Person> {
		public PersonDialog(HttpServletRequest request, HttpServletResponse response) {
			super(request, response, new Person[0]);
			setButtons(Button.OK, Button.CANCEL);
		}
	}

	/** The caller's page. */
	public static class PartsPage extends SQLActionPage implements IDialogClient {
		public WebTreeModel<SQLTreeModel.Record> tree = new WebTreeModel<SQLTreeModel.Record>(new SQLTreeModel.Record[0]);
		public String accepted = "";
		/**
		 * Client data handed to each dialog; the dialog form shows its "name" value, and
		 * evaluateDialogResult reads the edited value back from the map it receives.
		 */
		private HashMap<String, Serializable> person = new HashMap<String, Serializable>(Collections.singletonMap("name", "山田"));

		public PartsPage(HttpServletRequest request, HttpServletResponse response) throws Exception {
			super(request, response);
			// The key must match the "menu" key start() saved under, or activate loads a different
			// tree.
			tree.setKey("menu");
			// With expand and collapse actions on, the rendered tree script carries the _expand
			// parameter name that the tree test reads back and turns into _collapse.
			tree.setUseExpandAction(true);
			tree.setUseCollapseAction(true);
			Connection conn = getConnection();
			try {
				tree.activate(conn);
			} finally {
				// The connection was opened only for activate, so it is closed here even if
				// loading fails.
				conn.close();
			}
		}

		public void showTree() throws Exception {
			// The tests also read the page's public field accepted from the JSON answer to this
			// call.
			writeAjaxResponse(tree.getHTML("tree") + tree.getScript());
		}

		@UseJDBC
		public void addCode(String code, String fail) throws Exception {
			PreparedStatement insert = getConnection().prepareStatement("INSERT INTO CODES VALUES (?)");
			insert.setInt(1, Integer.parseInt(code));
			insert.executeUpdate();
			if ("fail".equals(fail)) {
				throw new Exception("fail after the insert");
			}
			writeAjaxResponse("");
		}

		public void echo(String a, String b) throws Exception {
			// Plain concatenation turns a null argument into the text "null", which lets the
			// null-argument test see what arrived.
			writeAjaxResponse(a + "," + b);
		}

		public void openDialog() throws Exception {
			HashMap<String, Serializable> args = new HashMap<String, Serializable>();
			// className picks the dialog class the framework builds, and title becomes the dialog
			// page's <title>.
			args.put("className", PersonDialog.class.getName());
			args.put("title", "人");
			showDialog(args);
		}

		public Serializable getDialogClientData(DefaultDialog<?> d) {
			return person;
		}

		public String evaluateDialogResult(DefaultDialog<?> d, DefaultDialog.Button result, Serializable clientData) {
			// For example, clicking OK after changing the name yields "OK:" followed by the new
			// name. The returned script runs in the parent; on OK the dialog test sees it wrapped
			// as function(){done();hide();}.
			accepted = result + ":" + ((Map<?, ?>) clientData).get("name");
			return "done();";
		}
	}

	/** Not a page: neither a sub-session nor a dialog may build it. */
	public static class NotAPage {
		/**
		 * Static because no instance can be reached from the test; it stays false unless something
		 * calls the constructor.
		 */
		static boolean built;

		public NotAPage(HttpServletRequest request, HttpServletResponse response) {
			built = true;
		}
	}

	@BeforeClass
	public static void start() throws Exception {
		try (Connection conn = DriverManager.getConnection(DB, "sa", "")) {
			// Runs through H2's default auto-commit, so CODES exists before any page opens.
			conn.createStatement().execute("CREATE TABLE CODES (CODE INT PRIMARY KEY)");
			new SchemaUpdator(conn).createOrAlterTable(SQLTreeModel.Record.class, SQLTreeModel.Sequence.class);
			// Seeds the sequence table's counter at 0 before the tree is saved through
			// resolveChanges with that sequence type.
			conn.createStatement().executeUpdate("INSERT INTO PUBLIC.LS_SQLTREEMODEL_SEQ VALUES ('LS_SQLTREEMODEL_SEQ', 0)");
			SQLTreeModel<SQLTreeModel.Record> tree = new SQLTreeModel<SQLTreeModel.Record>(new SQLTreeModel.Record[0]);
			tree.setKey("menu");
			TreeModel.Node fruit = new TreeModel.Node("果物");
			// Builds a branch under the root with one leaf, which the tree test later finds by its
			// labels.
			tree.getRoot().addChild(fruit);
			fruit.addChild(new TreeModel.Leaf<Serializable>("りんご"));
			tree.resolveChanges(conn, new SQLTreeModel.Sequence[0]);
			conn.commit();
		}
		server = new Server();
		ServerConnector connector = new ServerConnector(server);
		// Bound to loopback only; with no port set, the connector takes a free one.
		connector.setHost("127.0.0.1");
		server.addConnector(connector);
		ServletContextHandler context = new ServletContextHandler(ServletContextHandler.SESSIONS);
		// Relative to the working directory, so the tests must run from the project root for ls.js
		// and WEB-INF/templates to resolve.
		context.setResourceBase("src/main/webapp");
		context.addFilter(ResourceFilter.class, "/*", EnumSet.of(DispatcherType.REQUEST));
		ServletHolder parts = context.addServlet(PartsController.class, "/app");
		// /app opens PartsPage by default, while /default has no default page so the controller
		// falls back to DefaultPage.
		parts.setInitParameter(ActionController.PN_DefaultPageClassName, PartsPage.class.getName());
		parts.setInitParameter(ActionController.PN_VelocityFileLoaderPath, "WEB-INF/templates");
		context.addServlet(PartsController.class, "/default").setInitParameter(ActionController.PN_VelocityFileLoaderPath, "WEB-INF/templates");
		server.setHandler(context);
		server.start();
		// Built only after start(), since the connector knows its actual port only then.
		base = "http://127.0.0.1:" + connector.getLocalPort();
	}

	@AfterClass
	public static void stop() throws Exception {
		server.stop();
	}

	private static WebClient open() throws Exception {
		// Each call starts a new session with no cookie.
		WebClient client = new WebClient(base, "/app");
		client.open();
		return client;
	}

	@Test
	public void dialogHandsItsResultToTheParentAndCloses() throws Exception {
		WebClient page = open();
		// A frame shares the page's cookie, and so its session, but keeps its own control fields.
		WebClient dialog = page.frame();
		// openDialog is posted from the parent's form, and the answer is shown in the dialog frame
		// so the dialog's own control fields are captured.
		String html = dialog.show(page.request("/app", page.form("openDialog", new String[0], null), false));
		assertTrue(html.contains("<title>人</title>") && html.contains("onload=\"windowLoaded()\""));
		assertTrue(html.contains("value=\"山田\""));
		// The generated input name for the name column of row 0.
		String name = dialog.nameOf("name=\"(t\\w+_0_\\d+)\"");

		JSONObject ok = dialog.ajax(Collections.singletonMap(name, "佐藤"), "onButtonClick", "{\"class\":\"java.util.HashMap\",\"values\":{\"button\":\"OK\"}}");
		assertEquals("function(){done();hide();}", ok.getString("content"));
		// The dialog's OK reached the parent page in the same session.
		assertEquals("OK:佐藤", page.ajax("showTree").getString("accepted"));

		WebClient second = page.frame();
		second.show(page.request("/app", page.form("openDialog", new String[0], null), false));
		// Cancelling a second dialog answers with hide() only and leaves accepted as the OK set
		// it.
		JSONObject cancel = second.ajax("onButtonClick", "{\"class\":\"java.util.HashMap\",\"values\":{\"button\":\"CANCEL\"}}");
		assertEquals("function(){hide();}", cancel.getString("content"));
		assertEquals("OK:佐藤", page.ajax("showTree").getString("accepted"));
	}

	@Test
	public void treeIsRenderedSelectedExpandedAndCollapsed() throws Exception {
		WebClient page = open();
		String html = page.ajax("showTree").getString("content");
		assertTrue(html.contains("<input type=\"hidden\" id=\"tree_selected\" name=\"tree_selected\" value=\"\">"));
		// Pointing page at the fragment makes the following nameOf calls search the tree HTML.
		page.page = html;
		String fruit = page.nameOf("id=\"label(\\d+)\" [^>]*>果物<");
		String apple = page.nameOf("id=\"label(\\d+)\" [^>]*>りんご<");
		String expand = page.nameOf("parameters: '([^']+)=' \\+ node.id");

		JSONObject selected = page.ajax(Collections.singletonMap("tree_selected", apple), "doDefault");
		// The default information is the path from the root down to the selected leaf.
		assertEquals("RootNode/果物/りんご", selected.getString("tree_defaultInformation"));

		page.ajax(Collections.singletonMap(expand, fruit), "doDefault");
		assertTrue(page.ajax("showTree").getString("content").contains("<span class=\"lsTreeViewToggleOpen\"><span class=\"lsTreeViewToggleLabel \"  id=\"label" + fruit));
		// The collapse parameter differs from the expand one only by its suffix.
		page.ajax(Collections.singletonMap(expand.replace("_expand", "_collapse"), fruit), "doDefault");
		assertTrue(page.ajax("showTree").getString("content").contains("<span class=\"lsTreeViewToggleClose\"><span class=\"lsTreeViewToggleLabel \"  id=\"label" + fruit));
	}

	@Test
	public void useJdbcCommitsOnSuccessAndRollsBackOnException() throws Exception {
		WebClient page = open();
		page.ajax("addCode", "1", "");
		// An action that throws answers with an __exception key in its JSON.
		assertTrue(page.ajax("addCode", "2", "fail").has("__exception"));
		try (Connection conn = DriverManager.getConnection(DB, "sa", "")) {
			ResultSet rs = conn.createStatement().executeQuery("SELECT GROUP_CONCAT(CODE) FROM CODES");
			rs.next();
			// GROUP_CONCAT lists every code, so "1" alone shows the second insert was rolled back
			// while the first was committed.
			assertEquals("1", rs.getString(1));
		}
	}

	@Test
	public void stringTemplateIsMerged() throws Exception {
		VelocityContext context = new VelocityContext();
		context.put("name", "世界");
		StringVelocityTemplate template = new StringVelocityTemplate("こんにちは$name");
		assertEquals("こんにちは世界", template.getMergedString(context));

		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		// Round-trips the template through Java serialization.
		new ObjectOutputStream(bytes).writeObject(template);
		StringVelocityTemplate copy = (StringVelocityTemplate) new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();
		template.finalize();
		// The copy still merges after finalize has run on the original.
		assertEquals("こんにちは世界", copy.getMergedString(context));
	}

	public static class Kind implements Serializable {
		public String kind;
	}

	@Test
	public void checkBindKeepsTheCaseOfItsValue() throws Exception {
		WebDataTable<Kind> table = new WebDataTable<Kind>(new Kind[0]);
		table.activate();
		table.appendRow().setValue("kind", "A");
		WebDataTable.PageContext page = table.toPageContext();
		VelocityContext context = new VelocityContext();
		context.put("t", page);
		org.apache.velocity.app.event.EventCartridge cartridge = new org.apache.velocity.app.event.EventCartridge();
		// Attaches the table's handler to the context, as a page render would.
		cartridge.addEventHandler(new WebDataTable.PageVelocityHandler(page));
		context.attachEventCartridge(cartridge);
		String html = new StringVelocityTemplate("#foreach($row in $t.rows)$row.kind.nameBind $row.kind.checkBind('A')#end").getMergedString(context);
		// The checkBind output keeps the value's case, "A", and marks it checked because the row
		// holds the same value.
		assertTrue(html, html.endsWith(" value=\"A\" checked"));
	}

	@Test
	public void resourceFilterServesScriptsAndPassesOtherRequestsOn() throws Exception {
		HttpURLConnection script = (HttpURLConnection) new URL(base + "/ls.js").openConnection();
		// The filter serves the script itself, with a JavaScript content type.
		assertEquals("text/javascript", script.getContentType());
		assertTrue(new String(script.getInputStream().readAllBytes(), "UTF-8").contains("var ls = {"));
		// Requests that are not scripts pass through the filter to the controller.
		assertTrue(new WebClient(base, "/default").open().contains("<title>jp.mitenia.web.DefaultPage</title>"));
	}

	@Test
	public void newSubSessionGetsItsArguments() throws Exception {
		WebClient page = open();
		// The current sub-session id, kept to compare with the one after the switch.
		String before = page.control.get("_sbsid");
		String html = page.exec("startNewSubSession", "{\"class\":\"java.util.HashMap\",\"values\":{\"className\":\"jp.mitenia.web.DefaultPage\",\"color\":\"red\"}}");
		assertTrue(html.contains("ls.args = temp.values;"));
		// The arguments reach the new page as JSON.
		assertTrue(html.contains("\"color\":\"red\""));
		assertNotEquals(before, page.control.get("_sbsid"));
		// An empty method reloads, now showing the new sub-session's page.
		assertTrue(page.exec("").contains("<title>jp.mitenia.web.DefaultPage</title>"));
		assertFalse(page.control.get("_sbsid").equals(before));
	}

	@Test
	public void controllerWithoutADefaultPageShowsDefaultPage() throws Exception {
		String html = new WebClient(base, "/default").open();
		assertTrue(html.contains("<title>jp.mitenia.web.DefaultPage</title>"));
		assertTrue(html.contains("<input type=\"hidden\" name=\"_sbsid\""));
	}

	@Test
	public void nullArgumentInAnyPlaceArrivesAsNull() throws Exception {
		// ARGS_ISNULL in the first place arrives as null while "x" stays as given.
		assertEquals("null,x", open().ajax("echo", ActionPage.ARGS_ISNULL, "x").getString("content"));
	}

	@Test
	public void subSessionAndDialogBuildOnlyPages() throws Exception {
		WebClient page = open();
		String notAPage = "{\"class\":\"java.util.HashMap\",\"values\":{\"className\":\"" + NotAPage.class.getName() + "\"}}";
		// The answers are ignored; only the static flag shows whether a constructor ran.
		page.ajax("startNewSubSession", notAPage);
		page.ajax("showDialog", notAPage);
		assertFalse(NotAPage.built);
	}

	@Test
	public void linkedBranchGetsItsLabelId() throws Exception {
		WebTreeModel<SQLTreeModel.Record> tree = new WebTreeModel<SQLTreeModel.Record>(new SQLTreeModel.Record[0]);
		TreeModel.Node branch = new TreeModel.Node("果物");
		branch.setLink("fruit.html");
		tree.getRoot().addChild(branch);
		branch.addChild(new TreeModel.Leaf<Serializable>("りんご"));
		// A branch with a link renders its label span with the id, wrapping an anchor to the link.
		assertTrue(tree.getHTML("tree").contains("lsTreeViewToggleLabel \" id=\"label" + branch.getId() + "\" ><a href=\"fruit.html\">果物</a>"));
	}

	@Test
	public void pageDivisionStopsOnTheLastPageAndFindsSelectColumns() throws Exception {
		// A separate database without DB_CLOSE_DELAY, so it is dropped when this connection
		// closes.
		try (Connection conn = DriverManager.getConnection("jdbc:h2:mem:pagediv", "sa", "")) {
			conn.setAutoCommit(false);
			new mimetia.DB().createOrAlter(conn);
			new mimetia.DB().insertInitializeData(conn);
			// A one-slot array lets the anonymous initializer hand the dummy's field out to the
			// test.
			final Serializable[] deptName = new Serializable[1];
			// The initializer builds the query: employees joined to their departments on the
			// department code, every employee column into the entity plus the department name into
			// deptName, ordered by id.
			WebSQLTable<jp.mitenia.sql.SQLTest.EmployeeView> view = new WebSQLTable<jp.mitenia.sql.SQLTest.EmployeeView>(new jp.mitenia.sql.SQLTest.EmployeeView[0]) {{
				mimetia.DB.Employee emp = $useDummy(mimetia.DB.Employee.class);
				mimetia.DB.Department dept = $useDummy(mimetia.DB.Department.class);
				select($(emp).into($$), $(dept.name).into($$.deptName))
					.from(emp).innerJoin(dept).on(emp.deptCode).is(dept.code).end.orderBy(emp.id).prepare();
				deptName[0] = dept.name;
			}};
			// The column can be looked up by the dummy field used in the select.
			assertNotNull(view.$column(deptName[0]));
			view.setShowRows(5);
			view.setPageDivReserve(true);
			view.activate(conn);
			int pages = view.getPageCount();
			assertTrue(pages > 1);
			// Runs one step past the page count; for example, with 4 pages the loop calls pageNext
			// 5 times and the current page must still be 4.
			for (int i = 0; i <= pages; i++) {
				view.pageNext(conn);
			}
			assertEquals(pages, view.getCurrentPage());
		}
	}
}
