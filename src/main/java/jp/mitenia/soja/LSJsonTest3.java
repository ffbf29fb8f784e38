/*
 * Adds a map-valued row through a WebSQLTable rather than an INSERT statement, then prints what it
 * reads back. main creates or alters the TestEntity table, deletes all its rows and activates the
 * table. It then appends a row, sets its id and map, and calls validate and resolveChanges(conn).
 * activate is called again after resolveChanges, so the rows passed to LSJson come from a fresh
 * read.
 */
package jp.mitenia.soja;

import java.io.Serializable;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import jp.mitenia.data.ITableDef;
import jp.mitenia.sql.SQL;
import jp.mitenia.sql.SchemaUpdator;
import jp.mitenia.web.WebSQLTable;

public class LSJsonTest3 {

	@ITableDef.TableDef(owner="SA", schema="PUBLIC")
	public static class TestEntity implements ITableDef {
		public Integer id;

		@ColumnDef(minimize=true)
		public HashMap<Integer, ArrayList<String>> data;

		@Override
		public MetaData<?> createMetaData() {
			return new MetaData<TestEntity>() {{
				addPrimaryKey($$.id);
			}};
		}
	}

	public static class Request implements Serializable {
		public String sql;
		public List<?> result;
	}



	public static void main(String[] args) {

		try {
			Class.forName("org.h2.Driver");
			Connection conn = DriverManager.getConnection(System.getProperty("test.url", "jdbc:h2:file:/Users/devuser/sql/test"), "sa", "");

			System.out.println("@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@");

			new SchemaUpdator(conn).createOrAlterTable(TestEntity.class);

			// Clearing the table first keeps the fixed id 1000 from colliding with a row from an
			// earlier run.
			new SQL<TestEntity>() {{
				delete($$).prepare();
			}}.execute(conn, false, false);

			WebSQLTable<TestEntity> select = new WebSQLTable<TestEntity>() {{
				select();
			}};

			// This first activate runs before any row is appended.
			select.activate(conn);

			ArrayList<String> list1 = new ArrayList<>();
			list1.add("やまだ　たろう");
			list1.add("すずき　はなこ");
			list1.add("さとう　じろう");
			list1.add("たなか　みどり");

			ArrayList<String> list2 = new ArrayList<>();
			list2.add("いとう　さぶろう");
			list2.add("わたなべ　ゆき");
			list2.add("こばやし　けん");
			list2.add("かとう　あおい");

			HashMap<Integer, ArrayList<String>> map = new HashMap<>();
			map.put(100, list1);
			map.put(200, list2);


			{
				// The values are assigned through select.entity immediately after appendRow, so
				// that they go onto the row just appended.
				select.appendRow();
				select.entity.id = 1000;
				select.entity.data = map;

				select.validate();

				select.resolveChanges(conn);

				select.activate(conn);

				for(TestEntity e : select.visibleEntities()) {
					System.out.println(LSJson.serialize(e));
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

		System.out.println("@@@ exit @@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@");
		System.exit(0);
	}
}
