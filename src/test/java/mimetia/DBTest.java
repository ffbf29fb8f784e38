/*
 * Creates the sample schema in a private in-memory H2 database, checks that it exists, seeds it,
 * and counts the seeded rows: 16 employees, 3 departments and one information row with id 1.
 */
package mimetia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.sql.Connection;
import java.sql.DriverManager;

import jp.mitenia.web.WebSQLTable;

import org.junit.Test;

public class DBTest {

	@Test
	public void createsAndSeedsTheSampleSchema() throws Exception {
		try (Connection conn = DriverManager.getConnection("jdbc:h2:mem:dbtest", "sa", "")) {
			conn.setAutoCommit(false);
			DB db = new DB();
			db.createOrAlter(conn);
			assertTrue(db.checkExistsDb(conn));
			db.insertInitializeData(conn);

			// select() with no arguments reads every column of the entity.
			WebSQLTable<DB.Employee> emp = new WebSQLTable<DB.Employee>() {{ select().prepare(); }};
			emp.activate(conn);
			assertEquals(16, emp.getRowCount());
			WebSQLTable<DB.Department> dept = new WebSQLTable<DB.Department>() {{ select().prepare(); }};
			dept.activate(conn);
			assertEquals(3, dept.getRowCount());
			WebSQLTable<DB.Information> info = new WebSQLTable<DB.Information>() {{ select().where($$.id).is(1).end.prepare(); }};
			info.activate(conn);
			assertEquals(1, info.getRowCount());
			// entity holds the loaded row's values.
			assertTrue(info.entity.text.contains("MiteNia"));
		}
	}
}
