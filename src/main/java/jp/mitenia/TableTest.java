/*
 * Declares sample entity classes whose public fields and annotated getters describe table columns,
 * plus small routines that run WebSQLTable queries against them. Base gives every entity creation
 * and update timestamps. Employee declares a primary key, a foreign key to Department and a
 * non-unique name index in its metadata initializer, while the other entities return plain
 * metadata. Each query routine builds a select in an anonymous subclass initializer, binds a
 * department code either as a named parameter or as a dynamic condition, then activates on a
 * connection and dumps the rows. main loads the H2 driver and opens two connections whose URLs
 * come from system properties, with file defaults.
 */
package jp.mitenia;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.Date;
import java.sql.DriverManager;
import java.sql.Timestamp;

import jp.mitenia.data.ITableDef;
import jp.mitenia.web.WebSQLTable;

public class TableTest {
	public static class Base implements ITableDef {
		/** このオブジェクトのシリアライズバージョンID */
		private static final long serialVersionUID = 6062483674222162851L;

		@ColumnDef( caption = "登録日時", formatPattern = "GGyy/MM/dd hh:mm:ss.SSS")
		public Timestamp createDatetime = new Timestamp( System.currentTimeMillis());

		@ColumnDef( caption = "更新日時", formatPattern = "GGyy/MM/dd hh:mm:ss.SSS")
		public Timestamp updateDatetime = new Timestamp( System.currentTimeMillis());

		/**
		 * @see jp.mitenia.data.ITableDef#createMetaData()
		 */
		@Override
		public ITableDef.MetaData<?> createMetaData() {
			return new ITableDef.MetaData<>( getClass());
		}
	}

	/**
	 * 従業員テーブルエンティティ。
	 */
	@ITableDef.TableDef( schema = "PUBLIC", name = "T_EMP")
	public static class Employee extends Base {
		/** このオブジェクトのシリアライズバージョンID */
		private static final long serialVersionUID = 3916988778547072145L;

		@ColumnDef( caption = "社員番号")
		public Long empId;
		@ColumnDef( caption = "社員名")
		public String name;
		@ColumnDef( caption = "所属コード")
		public Integer deptCode;
		@ColumnDef( caption = "入社日", formatPattern = "GGyy/MM/dd")
		public Date enterDate;
		@ColumnDef( caption = "性別")
		public Short sex;
		@ColumnDef( caption = "給与")
		public BigDecimal salary = new BigDecimal( "0");

		@ColumnDef( caption = "備考")
		public String memo;

		@ColumnDef( caption = "賞与", formatPattern = "#,##0")
		public BigDecimal getBonus() {
			try {
				// The bonus is salary times 13.245, truncated toward zero by the int cast, so
				// fractions are dropped. Products beyond int range are clamped to
				// Integer.MAX_VALUE. A null salary makes longValue throw, and the catch turns that
				// into a null bonus.
				return new BigDecimal( new Integer( (int) ( salary.longValue() * 13.245)));
			}
			catch ( Exception x) {
				return null;
			}
		}

		@Override
		public ITableDef.MetaData<?> createMetaData() {
			return new ITableDef.MetaData<Employee>() {
				{
					addPrimaryKey( $$.empId);
					// deptCode references Department with RESTRICT on delete and an index
					// requested, while name gets a non-unique index.
					addForeginKey( $$.deptCode).references( Department.class).onDelete( FKOption.RESTRICT).usingIndex( true);
					addIndex( $$.name).unique( false);
				}
			};
		}
	}

	public static class EmployeeBackup extends Employee {
		/** このオブジェクトのシリアライズバージョンID */
		private static final long serialVersionUID = -3271748801137301335L;

		@Override
		public ITableDef.MetaData<?> createMetaData() {
			return new ITableDef.MetaData<EmployeeBackup>();
		}
	}

	@ITableDef.TableDef( schema = "PUBLIC", name = "TEST")
	public static class User extends Base {
		/** このオブジェクトのシリアライズバージョンID */
		private static final long serialVersionUID = 4380358529045912816L;

		public Integer id;
		public String name;

		@Override
		public ITableDef.MetaData<?> createMetaData() {
			return new ITableDef.MetaData<User>();
		}
	}

	/**
	 * 部門テーブルエンティティ。
	 */
	public static class Department extends Base {
		/** このオブジェクトのシリアライズバージョンID */
		private static final long serialVersionUID = 6582271562474380334L;

		public Integer code;
		public String name;
		public Integer parentCode;

		@Override
		public ITableDef.MetaData<?> createMetaData() {
			return new ITableDef.MetaData<Department>();
		}
	}

	public static class EmployeeView extends Employee {
		/** このオブジェクトのシリアライズバージョンID */
		private static final long serialVersionUID = -4366935193649100148L;

		@ColumnDef( caption = "所属名")
		public String deptName;
		@ColumnDef( caption = "上位所属名")
		public String parentDeptName;

		@Override
		public ITableDef.MetaData<?> createMetaData() {
			return new MetaData<EmployeeView>();
		}
	}

	static void testEvaluateNonNulls( Connection conn, Integer deptCode) throws Exception {
		WebSQLTable<Employee> sql = new WebSQLTable<Employee>() {
			{
				// The :deptCode placeholder is filled from getParams, so the value is set below
				// after prepare and before activate runs the query.
				select().whereEvaluateNonNulls( $$.deptCode).is( ":deptCode").end.orderBy( $$.empId).prepare();
			}
		};
		sql.getParams().setValue( "deptCode", deptCode);
		sql.activate( conn);
		sql.dump();
	}

	static void testDynamicCondtion( Connection conn, Integer deptCode) throws Exception {
		WebSQLTable<Employee> sql = new WebSQLTable<Employee>() {
			{
				select().whereDynamicCondition( "key").end.orderBy( $$.empId).prepare();
			}
		};
		// The condition is registered under the same "key" name given to whereDynamicCondition,
		// and it is set after prepare and before activate.
		sql.setDynamicCondtion( "key", sql.$if( sql.$$.deptCode).is( deptCode));
		sql.activate( conn);
		sql.dump();
	}

	static void testRemoteJoin( Connection conn, Connection remoteConn) throws Exception {
	}

	public static void main( String args[]) {
		try {
			Class.forName( "org.h2.Driver");
			// Each URL comes from the mydb.url or remote.url system property, falling back to a
			// local H2 file database, and both log in as sa with an empty password.
			DriverManager.getConnection( System.getProperty( "mydb.url", "jdbc:h2:file:C:/gomi/mydb"), "sa", "");
			DriverManager.getConnection( System.getProperty( "remote.url", "jdbc:h2:file:C:/gomi/remote"), "sa", "");
		}
		catch ( Exception x) {
			x.printStackTrace();
		}
	}
}
