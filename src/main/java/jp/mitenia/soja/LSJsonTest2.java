/*
 * Stores a map from integer keys to string lists in one column and reads it back. main creates or
 * alters the TestEntity table, deletes all its rows, inserts one row with id 1000 and a two-entry
 * map, commits, then selects every row and prints each as LSJson.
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

/**　ArrayListやHashMapを含むフィールドの転記テスト */
public class LSJsonTest2 {

	@ITableDef.TableDef(owner="SA", schema="PUBLIC")
	public static class TestEntity implements ITableDef {
		public Integer id;

		@ColumnDef(minimize=true)
		public HashMap<Integer, ArrayList> data;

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
			// The test.url system property overrides the default H2 file URL.
			Connection conn = DriverManager.getConnection(System.getProperty("test.url", "jdbc:h2:file:/Users/devuser/sql/test"), "sa", "");

			System.out.println("@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@");

			new SchemaUpdator(conn).createOrAlterTable(TestEntity.class);

			// Clearing the table first keeps the fixed id 1000 from colliding with a row left by
			// an earlier run, since id is the primary key.
			new SQL<TestEntity>() {{
				delete($$).prepare();
			}}.execute(conn, false, false);

			SQL<TestEntity> create = new SQL<TestEntity>() {{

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

				// Both values are bound directly to target columns; the map has keys 100 and 200,
				// each holding four names.
				insert().values(
					$($$.id).accept(1000),
					$($$.data).accept(map)
				).prepare();
			}};


			create.execute(conn, true, false);
			conn.commit();

			SQL<TestEntity> select = new SQL<TestEntity>(new TestEntity[0]) {{
				select();
			}};

			List<TestEntity> result = select.execute(conn);
			for(TestEntity e : result) {
				System.out.println(LSJson.serialize(e));
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

		System.out.println("@@@ exit @@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@");
		System.exit(0);
	}
}
