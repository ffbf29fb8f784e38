/*
 * Checks LSJson's remote SQL path against an H2 in-memory database served over HTTP by an embedded
 * Jetty server. start seeds the remote database, renames department 1 there only, and points the
 * shared LSJsonConnection at RemoteServlet, which opens a new H2 connection for every query or put
 * request. Tests run WebSQLTable queries, joins with separately seeded local databases,
 * LSJsonPutData writes and error cases through that connection, and check the results with direct
 * reads via remoteValue. The last tests exercise LSJson serialization by itself.
 */
package jp.mitenia.soja;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import jp.mitenia.data.exception.DataException;
import jp.mitenia.sql.SQLTest;
import jp.mitenia.sql.exception.LSSQLException;
import jp.mitenia.web.WebSQLTable;
import mimetia.DB;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class LSJsonRemoteTest {
	/**
	 * DB_CLOSE_DELAY=-1 keeps the in-memory database alive after its last connection closes, so
	 * the seeded data outlives start and every per-request connection the servlet opens.
	 */
	private static final String REMOTE = "jdbc:h2:mem:remote;DB_CLOSE_DELAY=-1";
	private static Server server;
	/**
	 * Shared by all tests; replaceThenUpdateChangeTheRemoteRowsAsSent expects its name "remote" to
	 * appear in a refused put's message.
	 */
	private static LSJsonConnection remote;

	/** The caller's part: a servlet that hands LSJsonServlet a connection per request. */
	public static class RemoteServlet extends LSJsonServlet {
		protected Connection getConnection(LSJsonConnection.Request request) throws LSSQLException {
			return open();
		}

		protected Connection getConnection(LSJsonPutData.PutRequest request) throws LSSQLException {
			return open();
		}

		/**
		 * Used for both request kinds: each request gets its own new connection, and an
		 * SQLException is wrapped as LSSQLException.
		 */
		private Connection open() throws LSSQLException {
			try {
				return DriverManager.getConnection(REMOTE, "sa", "");
			} catch (SQLException x) {
				throw new LSSQLException(x);
			}
		}
	}

	private static Connection seeded(String url) throws Exception {
		Connection conn = DriverManager.getConnection(url, "sa", "");
		// With auto-commit off, seeded rows become visible to other connections only after a
		// commit; start commits, while the local databases are read through this same connection.
		conn.setAutoCommit(false);
		new DB().createOrAlter(conn);
		new DB().insertInitializeData(conn);
		return conn;
	}

	@BeforeClass
	public static void start() throws Exception {
		try (Connection conn = seeded(REMOTE)) {
			// Only the remote copy gets this name, so a join that shows it proves the department
			// row came through the remote connection.
			conn.createStatement().executeUpdate("UPDATE MIMETIA.M_DEPT SET DEPT_NAME = 'リモート営業部' WHERE DEPT_CODE = 1");
			conn.commit();
		}
		server = new Server();
		ServerConnector connector = new ServerConnector(server);
		connector.setHost("127.0.0.1");
		server.addConnector(connector);
		ServletContextHandler context = new ServletContextHandler();
		context.addServlet(RemoteServlet.class, "/json");
		server.setHandler(context);
		server.start();
		remote = new LSJsonConnection("http://127.0.0.1:" + connector.getLocalPort() + "/json", "remote", "sa", "");
	}

	@AfterClass
	public static void stop() throws Exception {
		server.stop();
	}

	/**
	 * Reads through a new connection, so it sees only committed rows; returns the first column of
	 * the first row, or null when there is no row.
	 */
	private static String remoteValue(String sql) throws Exception {
		try (Connection conn = DriverManager.getConnection(REMOTE, "sa", "")) {
			java.sql.ResultSet rs = conn.createStatement().executeQuery(sql);
			return rs.next() ? rs.getString(1) : null;
		}
	}

	@Test
	public void queryWithAParameterReadsTheMatchingRows() throws Exception {
		WebSQLTable<DB.Employee> emp = new WebSQLTable<DB.Employee>() {{
			select().where($$.deptCode).is(":deptCode").end.orderBy($$.id).prepare();
		}};
		emp.getParams().setValue("deptCode", 3);
		emp.activate(remote);
		// Both the row count and the first name in EMP_ID order must match a direct query, which
		// checks the bound parameter and the ordering.
		assertEquals(Integer.parseInt(remoteValue("SELECT COUNT(*) FROM MIMETIA.T_EMP WHERE DEPT_CODE = 3")), emp.getRowCount());
		for (DB.Employee e : emp.visibleEntities()) {
			assertEquals(Integer.valueOf(3), e.deptCode);
		}
		assertEquals(remoteValue("SELECT NAME FROM MIMETIA.T_EMP WHERE DEPT_CODE = 3 ORDER BY EMP_ID"), emp.visibleEntities().get(0).name);
	}

	@Test
	public void remoteTableIsJoinedWithTheLocalOne() throws Exception {
		// A plain in-memory H2 URL without DB_CLOSE_DELAY lasts only while a connection is open,
		// so this local database lives for the try block; each test uses its own name.
		try (Connection local = seeded("jdbc:h2:mem:local")) {
			WebSQLTable<SQLTest.EmployeeView> view = new WebSQLTable<SQLTest.EmployeeView>(new SQLTest.EmployeeView[0]) {{
				DB.Employee emp = $useDummy(DB.Employee.class);
				DB.Department dept = $useRemoteDummy(DB.Department.class, "remoteDB");
				select($(emp).into($$), $(dept.name).into($$.deptName))
					.from(emp).innerJoin(dept).on(emp.deptCode).is(dept.code).end
					.where(dept.code).is(1).end.orderBy(emp.id).prepare();
			}};
			// The name must match the one given to $useRemoteDummy so that the department table is
			// read through the remote connection.
			view.setRemoteConnection("remoteDB", remote);
			view.activate(local);
			assertTrue(view.getRowCount() > 0);
			for (SQLTest.EmployeeView e : view.visibleEntities()) {
				assertEquals("リモート営業部", e.deptName);
			}
		}
	}

	@Test
	public void remoteSnapshotKeepsEveryRowTheJoinNeeds() throws Exception {
		try (Connection local = seeded("jdbc:h2:mem:local2")) {
			WebSQLTable<SQLTest.EmployeeView> nested = new WebSQLTable<SQLTest.EmployeeView>(new SQLTest.EmployeeView[0]) {{
				DB.Employee emp = $useDummy(DB.Employee.class);
				DB.Department dept = $useRemoteDummy(DB.Department.class, "remoteDB");
				select($(emp).into($$), $(dept.name).into($$.deptName))
					.from(emp).innerJoin(dept).on(emp.deptCode).is(dept.code).end
					.where($if(dept.code).is(":code")).and(dept.name).isNot(":other").end.prepare();
			}};
			WebSQLTable<SQLTest.EmployeeView> left = new WebSQLTable<SQLTest.EmployeeView>(new SQLTest.EmployeeView[0]) {{
				DB.Employee emp = $useDummy(DB.Employee.class);
				DB.Department dept = $useRemoteDummy(DB.Department.class, "remoteDB");
				select($(emp).into($$), $(dept.name).into($$.deptName))
					.from(emp).innerJoin(dept).on(emp.deptCode).is(dept.code).end
					.where(":code").is(dept.code).end.prepare();
			}};
			WebSQLTable<SQLTest.EmployeeView> either = new WebSQLTable<SQLTest.EmployeeView>(new SQLTest.EmployeeView[0]) {{
				DB.Employee emp = $useDummy(DB.Employee.class);
				DB.Department dept = $useRemoteDummy(DB.Department.class, "remoteDB");
				select($(emp).into($$), $(dept.name).into($$.deptName))
					.from(emp).innerJoin(dept).on(emp.deptCode).is(dept.code).end
					.where(emp.deptCode).is(2).or(dept.code).is(":code").end.prepare();
			}};
			// Suffixes for the local count query, one per view: nested binds code 1 and excludes
			// the name "-", left binds "1" with the parameter on the left side, and either matches
			// department 2 or the bound code 1.
			String[] expected = { "1", "1", "1 OR DEPT_CODE = 2" };
			WebSQLTable<?>[] views = { nested, left, either };
			for (int i = 0; i < views.length; i++) {
				// Only the left view gets the code as a String; the other two get the Integer 1.
				views[i].getParams().setValue("code", i == 1 ? (java.io.Serializable) "1" : 1);
				if (i == 0) views[i].getParams().setValue("other", "-");
				views[i].setRemoteConnection("remoteDB", remote);
				views[i].activate(local);
				// The expected count comes from the local employees, so an inner join over a
				// remote snapshot missing any needed department row would give fewer rows than
				// this.
				java.sql.ResultSet rs = local.createStatement().executeQuery("SELECT COUNT(*) FROM MIMETIA.T_EMP WHERE DEPT_CODE = " + expected[i]);
				rs.next();
				assertEquals(rs.getInt(1), views[i].getRowCount());
			}
		}
	}

	private static DB.WorkType type(int code, String name) {
		DB.WorkType t = new DB.WorkType();
		t.code = (short) code;
		t.name = name;
		return t;
	}

	@Test
	public void replaceThenUpdateChangeTheRemoteRowsAsSent() throws Exception {
		LSJsonPutData put = new LSJsonPutData(remote);
		// REPLACE with no key columns must leave exactly the two rows sent, which the count of 2
		// and the names in code order confirm.
		put.put(Arrays.asList(type(1, "在宅"), type(2, "休暇")), DB.WorkType.class, LSJsonPutData.Mode.REPLACE, new String[0]);
		assertEquals("2:在宅,休暇", remoteValue("SELECT COUNT(*) || ':' || GROUP_CONCAT(WORK_TYPE_NAME ORDER BY WORK_TYPE_CODE) FROM MIMETIA.M_WORK_TYPE"));

		// UPDATE keyed on code renames code 2, adds code 3 and leaves code 1 untouched, giving
		// three rows.
		put.put(Arrays.asList(type(2, "有給"), type(3, "出張")), DB.WorkType.class, LSJsonPutData.Mode.UPDATE, new String[] { "code" });
		assertEquals("3:在宅,有給,出張", remoteValue("SELECT COUNT(*) || ':' || GROUP_CONCAT(WORK_TYPE_NAME ORDER BY WORK_TYPE_CODE) FROM MIMETIA.M_WORK_TYPE"));

		// Two rows with code 4 must be refused, and the unchanged three-row result afterwards
		// shows that the failed REPLACE removed nothing.
		List<DB.WorkType> duplicate = new ArrayList<DB.WorkType>(Arrays.asList(type(4, "研修"), type(4, "重複")));
		try {
			put.put(duplicate, DB.WorkType.class, LSJsonPutData.Mode.REPLACE, new String[0]);
			fail("a duplicate key must be refused");
		} catch (DataException expected) {
			assertTrue(expected.getMessage().contains("remote"));
		}
		assertEquals("3:在宅,有給,出張", remoteValue("SELECT COUNT(*) || ':' || GROUP_CONCAT(WORK_TYPE_NAME ORDER BY WORK_TYPE_CODE) FROM MIMETIA.M_WORK_TYPE"));
	}

	@Test
	public void badSqlComesBackAsADataException() throws Exception {
		WebSQLTable<DB.Department> bad = new WebSQLTable<DB.Department>() {{ select().prepare(); }};
		// setSQL replaces the text the builder prepared, so the query runs against a table that
		// does not exist.
		bad.setConnection(remote);
		bad.setSQL("SELECT * FROM NO_SUCH_TABLE");
		try {
			bad.activate();
			fail("bad SQL must fail");
		} catch (DataException expected) {
			// The server's error text, naming the table, must come back as the DataException
			// message.
			assertTrue(expected.getMessage().contains("NO_SUCH_TABLE"));
		}
	}

	@Test
	public void lsJsonRoundTripsARequestWithEntities() throws Exception {
		LSJsonConnection.Response response = new LSJsonConnection.Response();
		response.params.put("deptCode", 3);
		DB.Employee e = new DB.Employee();
		e.id = 7L;
		e.name = "名前";
		e.salary = new BigDecimal("1234.5");
		e.enterDate = java.sql.Date.valueOf("2020-04-01");
		response.result = new ArrayList<DB.Employee>(Arrays.asList(e));
		LSJsonConnection.Response back = (LSJsonConnection.Response) LSJson.deserialize(LSJson.serialize(response));
		assertEquals(3, back.params.get("deptCode"));
		DB.Employee b = (DB.Employee) back.result.get(0);
		assertEquals(Long.valueOf(7), b.id);
		assertEquals("名前", b.name);
		// compareTo ignores scale, so values such as 1234.5 and 1234.50 count as equal here.
		assertEquals(0, new BigDecimal("1234.5").compareTo(b.salary));
		// The date is checked by formatting it, which compares only year, month and day.
		assertEquals("2020/04/01", new java.text.SimpleDateFormat("yyyy/MM/dd").format(b.enterDate));
	}

	@Test
	public void lsJsonKeepsDecimalsArraysAndSets() throws Exception {
		DB.Employee e = new DB.Employee();
		e.salary = new BigDecimal("0.1");
		// BigDecimal.equals also compares scale, so this checks that 0.1 comes back with scale 1
		// and not just the same value.
		assertEquals(new BigDecimal("0.1"), ((DB.Employee) LSJson.deserialize(LSJson.serialize(e))).salary);
		// Arrays must come back with their component type, whether primitive, boxed or an entity,
		// and must keep null elements.
		assertArrayEquals(new int[] { 1, 2 }, (int[]) LSJson.deserialize(LSJson.serialize(new int[] { 1, 2 })));
		assertArrayEquals(new Long[] { 5L, null }, (Long[]) LSJson.deserialize(LSJson.serialize(new Long[] { 5L, null })));
		DB.WorkType[] types = (DB.WorkType[]) LSJson.deserialize(LSJson.serialize(new DB.WorkType[] { type(1, "在宅") }));
		assertEquals("在宅", types[0].name);
		HashSet<String> set = new HashSet<String>(Arrays.asList("a", "b"));
		assertEquals(set, LSJson.deserialize(LSJson.serialize(set)));
	}

	/** Not Serializable: LSJson must not build it. */
	public static class NotSerializable {
		/**
		 * Set only by the constructor, so it stays false unless deserialization actually created
		 * an instance.
		 */
		static boolean built;

		public NotSerializable() {
			built = true;
		}
	}

	@Test
	public void lsJsonBuildsNoClassThatIsNotSerializable() throws Exception {
		try {
			// The class is named in the JSON "class" key; the refusal must come as a JSONException
			// before any instance is built.
			LSJson.deserialize("{\"class\":\"" + NotSerializable.class.getName() + "\"}");
			fail("a class that is not Serializable must be refused");
		} catch (org.json.JSONException expected) {
			assertFalse(NotSerializable.built);
		}
	}
}
