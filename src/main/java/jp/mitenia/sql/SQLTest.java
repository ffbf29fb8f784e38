/*
 * Builds a query that joins each employee to its department, reads it through two database
 * connections and prints the rows. EmployeeView adds deptName to the employee entity. The
 * initializer of the anonymous WebSQLTable builds the query. The department table is bound to the
 * remote connection by the name "remoteDB", and that connection must be registered before
 * activate(conn) runs the query; dump() then prints the rows.
 */
package jp.mitenia.sql;

import java.sql.Connection;
import java.sql.DriverManager;

import jp.mitenia.data.ITableDef;
import jp.mitenia.web.WebSQLTable;

import mimetia.DB;

/**
 * テストクラス
 *
 */
public class SQLTest {

	/**
	 * deptNameの属性を追加したビュー用エンティティ。
	 *
	 */
	public static class EmployeeView extends DB.Employee {
		public String deptName;

		@Override
		public ITableDef.MetaData<?> createMetaData() {
			// Passing an EmployeeView array makes the view subclass, with its deptName field, the
			// entity type of the metadata instead of DB.Employee.
			return new ITableDef.MetaData<>(new EmployeeView[0]);
		}
	}

	public void execute() throws Exception {

		// クエリの用意
		WebSQLTable<EmployeeView> view = new WebSQLTable<EmployeeView>(new EmployeeView[0]) {
			{
				// SELECT文の構築
				DB.Employee emp = $useDummy(DB.Employee.class);			// エンティティの作業用インスタンス
				// Department deptのテーブルはリモートデータベース上のテーブルである設定を行う
				DB.Department dept = $useRemoteDummy(DB.Department.class, "remoteDB");

				// $(emp).into($$) copies the employee columns into the view entity, and
				// $(dept.name).into($$.deptName) fills the added field from the joined row.
				select(
						$(emp).into($$),									// 自身のエンティティ
						$(dept.name).into($$.deptName)						// 別テーブルの値をエンティティの属性にセット
					)
					.from(emp)
					.innerJoin(dept)
						.on(emp.deptCode).is(dept.code)
					.end
					.where(dept.code).is(1)
					.end
					.orderBy(emp.id)
					.prepare();
			}
		};

		// 通常テーブルへの接続
		Connection conn = DriverManager.getConnection(System.getProperty("mydb.url", "jdbc:h2:file:C:/gomi/mydb"), "sa", "");

		// リモートテーブルへの接続
		Connection connRemote = DriverManager.getConnection(System.getProperty("remote.url", "jdbc:h2:file:C:/gomi/remote"), "sa", "");
		// The name must match the one given to $useRemoteDummy for the department table.
		view.setRemoteConnection("remoteDB", connRemote);

		view.activate(conn);
		view.dump();

		conn.close();
		connRemote.close();
	}

	public static void main(String args[]) {
		try {
			// Any failure is printed, not rethrown.
			new SQLTest().execute();
		} catch(Exception x) {
			x.printStackTrace();
		}
	}

}
