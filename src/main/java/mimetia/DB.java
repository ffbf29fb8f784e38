/*
 * Declares seven table mappings in the MIMETIA schema as nested ITableDef classes, and provides
 * the routines that create those tables and fill them with fixed sample rows. Each mapping names
 * its table and columns through annotations and builds its metadata in createMetaData; five of
 * them register a primary key there, and the two SEQ tables register none. createOrAlter gives all
 * seven classes to SchemaUpdator. insertInitializeData clears every table, rebuilds the rows
 * through WebSQLTable and commits once, so the tables must already exist when it runs.
 * checkExistsDb only looks for the schema name in the JDBC metadata.
 */
package mimetia;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.Date;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;

import jp.mitenia.data.ITableDef;
import jp.mitenia.data.exception.DataException;
import jp.mitenia.sql.SQL;
import jp.mitenia.sql.SchemaUpdator;
import jp.mitenia.web.WebSQLTable;

/**
 * Table definitions for the MIMETIA schema, plus creation of its tables and loading of sample
 * data.
 */
public class DB implements java.io.Serializable {

	/**
	 * Department codes are the values that Employee.deptCode holds; the sample data uses codes 1
	 * to 3. No foreign key is declared in the metadata, so the link exists only in the data.
	 */
	@ITableDef.TableDef(
			name = "M_DEPT", schema = "MIMETIA"
	)
	static public class Department implements java.io.Serializable, ITableDef {
		@ColumnDef(
				name = "DEPT_CODE", caption = "所属コード"
		)
		public Integer	code;
		@ColumnDef(
				name = "DEPT_NAME", caption = "所属名称"
		)
		public String	name;

		@Override
		public MetaData<?> createMetaData() {
			// Double-brace initialization creates an anonymous MetaData subclass whose instance
			// initializer registers code as the primary key before the object is returned.
			return new MetaData<Department>() {{
				addPrimaryKey($$.code);
			}};
		}
	}

	/**
	 * Work.workTypeCode holds WorkType codes; the sample data loads only codes 1 and 2.
	 */
	@ITableDef.TableDef(
			name = "M_WORK_TYPE", schema = "MIMETIA"
	)
	static public class WorkType implements java.io.Serializable, ITableDef {
		@ColumnDef(
				name = "WORK_TYPE_CODE", caption = "出勤区分コード"
		)
		public Short	code;
		@ColumnDef(
				name = "WORK_TYPE_NAME", caption = "出勤区分名称"
		)
		public String	name;

		@Override
		public MetaData<?> createMetaData() {
			return new MetaData<WorkType>() {{
				addPrimaryKey($$.code);
			}};
		}
	}

	/**
	 * Employee rows are keyed by id, and the sample load assigns ids 1 to 16 explicitly instead of
	 * taking them from T_EMP_SEQ.
	 */
	@ITableDef.TableDef(
			name = "T_EMP", schema = "MIMETIA"
	)
	static public class Employee implements java.io.Serializable, ITableDef {
		@ColumnDef(
				name = "EMP_ID", caption = "社員ID"
		)
		public Long			id;
		@ColumnDef(
				name = "DEPT_CODE", caption = "所属"
		)
		public Integer		deptCode;
		@ColumnDef(
				name = "NAME", caption = "氏名"
		)
		public String		name;
		@ColumnDef(
				name = "ENTER_DATE", caption = "入社日", formatPattern = "yyyy/MM/dd"
		)
		public Date			enterDate;
		/**
		 * The default of "1" is given as a string in the annotation, although the field is a
		 * Short; the sample rows use only 1 and 2.
		 */
		@ColumnDef(
				name = "SEX", caption = "性別", defaultValue = "1"
		)
		public Short		sex;
		/**
		 * The pattern has a positive and a negative part, each with grouping and two decimals.
		 * Read as a DecimalFormat pattern, the sample salary 250000 would display as 250,000.00.
		 */
		@ColumnDef(
				name = "SALARY", caption = "給与", formatPattern = "#,##0.00;-#,##0.00"
		)
		public BigDecimal	salary;
		@ColumnDef(
				name = "MEMO", caption = "メモ", defaultValue = "中途／新卒"
		)
		public String		memo;
		/**
		 * Unlike updateDatetime here, and unlike both timestamps in Work, this column sets no
		 * formatPattern.
		 */
		@ColumnDef(
				name = "CREATE_DATETIME", caption = "登録日時"
		)
		public Timestamp	createDatetime;
		@ColumnDef(
				name = "UPDATE_DATETIME", caption = "更新日時", formatPattern = "gyy/MM/dd HH:mm:ss"
		)
		public Timestamp	updateDatetime;

		@Override
		public MetaData<?> createMetaData() {
			return new MetaData<Employee>() {{
				addPrimaryKey($$.id);
			}};
		}
	}

	/**
	 * T_EMP_SEQ is a one-column table. insertInitializeData seeds it with 16, the highest sample
	 * employee id, so the two tables have to be reloaded together to stay consistent.
	 */
	@ITableDef.TableDef(
			name = "T_EMP_SEQ", schema = "MIMETIA"
	)
	static public class EmployeeSeq implements java.io.Serializable, ITableDef {
		@ColumnDef(
				name = "SEQ"
		)
		public Long	value;

		@Override
		public MetaData<?> createMetaData() {
			// Plain MetaData with no primary key, so this table has no key column, unlike the
			// keyed tables above.
			return new MetaData<EmployeeSeq>();
		}
	}

	@ITableDef.TableDef(
			name = "T_INFO", schema = "MIMETIA"
	)
	static public class Information implements java.io.Serializable, ITableDef {
		/**
		 * INFO_ID is the key, but it has no caption, unlike most other columns.
		 */
		@ColumnDef(
				name = "INFO_ID"
		)
		public Integer	id;
		@ColumnDef(
				name = "INFO_TEXT", caption = "お知らせ内容"
		)
		public String	text;

		@Override
		public MetaData<?> createMetaData() {
			return new MetaData<Information>() {{
				addPrimaryKey($$.id);
			}};
		}
	}

	/**
	 * empId matches Employee.id and workTypeCode matches WorkType.code. As with departments, these
	 * links are not declared in the metadata.
	 */
	@ITableDef.TableDef(
			name = "T_WORK", schema = "MIMETIA"
	)
	static public class Work implements java.io.Serializable, ITableDef {
		@ColumnDef(
				name = "WORK_ID", caption = "勤務情報ID"
		)
		public Long			id;
		@ColumnDef(
				name = "EMP_ID", caption = "社員ID"
		)
		public Long			empId;
		@ColumnDef(
				name = "WORK_DATE", caption = "日付", formatPattern = "yyyy/MM/dd"
		)
		public Date			date;
		@ColumnDef(
				name = "WORK_TYPE_CODE", caption = "出勤区分"
		)
		public Short		workTypeCode;
		@ColumnDef(
				name = "BEGIN_TIME_M", caption = "開始時刻"
		)
		public Integer		beginTimeM;
		@ColumnDef(
				name = "FINISH_TIME_M", caption = "終了時刻"
		)
		public Integer		finishTimeM;
		@ColumnDef(
				name = "BREAK_TIME_M", caption = "休憩時間"
		)
		public Integer		breakTimeM;
		@ColumnDef(
				name = "MEMO", caption = "メモ"
		)
		public String		memo;
		@ColumnDef(
				name = "CREATE_DATETIME", caption = "登録日時", formatPattern = "gyy/MM/dd HH:mm:ss"
		)
		public Timestamp	createDatetime;
		@ColumnDef(
				name = "UPDATE_DATETIME", caption = "更新日時", formatPattern = "gyy/MM/dd HH:mm:ss"
		)
		public Timestamp	updateDatetime;

		@Override
		public MetaData<?> createMetaData() {
			return new MetaData<Work>() {{
				addPrimaryKey($$.id);
			}};
		}
	}

	/**
	 * T_WORK_SEQ is seeded with 0, which matches T_WORK having no rows after the sample load.
	 */
	@ITableDef.TableDef(
			name = "T_WORK_SEQ", schema = "MIMETIA"
	)
	static public class WorkSeq implements java.io.Serializable, ITableDef {
		@ColumnDef(
				name = "SEQ"
		)
		public Long	value;

		@Override
		public MetaData<?> createMetaData() {
			return new MetaData<WorkSeq>();
		}
	}

	/**
	 * All seven classes go to SchemaUpdator in a single call, so a new table class must be added
	 * to this list for it to be created. Nothing is committed here.
	 */
	public void createOrAlter(Connection conn) throws DataException {
		SchemaUpdator updator = new SchemaUpdator(conn);
		updator.createOrAlterTable(
				Department.class,
				WorkType.class,
				Employee.class,
				EmployeeSeq.class,
				Information.class,
				Work.class,
				WorkSeq.class
				);
	}

	/**
	 * Clears and reloads every table on one connection. Exceptions are not rethrown: they are
	 * caught, a rollback is attempted and the stack trace is printed, so the caller returns
	 * normally even when the load fails.
	 */
	public void insertInitializeData(Connection conn) throws DataException {
		try {
			// Each statement is an anonymous SQL subclass whose initializer calls
			// delete().prepare(). No condition is added before prepare.
			SQL<Department>	dSql = new SQL<Department>() {{ delete().prepare(); }};
			SQL<WorkType>	wSql = new SQL<WorkType>() {{ delete().prepare(); }};
			SQL<Employee>	eSql = new SQL<Employee>() {{ delete().prepare(); }};
			SQL<EmployeeSeq>eSeqSql = new SQL<EmployeeSeq>() {{ delete().prepare(); }};
			SQL<Information>iSql = new SQL<Information>() {{ delete().prepare(); }};
			SQL<Work>		lSql = new SQL<Work>() {{ delete().prepare(); }};
			SQL<WorkSeq>	lSeqSql = new SQL<WorkSeq>() {{ delete().prepare(); }};
			// All seven deletes run before any insert. Nothing is committed until conn.commit() at
			// the end, so with auto-commit off, a later failure also undoes these deletes.
			dSql.execute(conn, true, false);
			wSql.execute(conn, true, false);
			eSql.execute(conn, true, false);
			eSeqSql.execute(conn, true, false);
			iSql.execute(conn, true, false);
			lSql.execute(conn, true, false);
			lSeqSql.execute(conn, true, false);
			// A single timestamp is taken once, so every employee row gets the same creation and
			// update time.
			Timestamp createTimestamp = new Timestamp(System.currentTimeMillis());
			
			// Each table follows the same pattern. emptyActivate prepares the table with no rows,
			// each appendRow adds a row whose values are then set through entity, and
			// resolveChanges writes the appended rows to the database.
			WebSQLTable<Information> info = new WebSQLTable<Information>() {{ select().prepare(); }};
			info.emptyActivate(conn);
			info.appendRow();
			// The id is set explicitly because this table has no sequence.
			info.entity.id = 1;
			info.entity.text = "<span style=\"font-size: large\" class=\"Apple-style-span\"><span style=\"font-style: italic\" class=\"Apple-style-span\"><span style=\"color: #008080\" class=\"Apple-style-span\">MiteNia J-Programming</span></span></span>" +
					"<div>" +
					"<span style=\"font-size: 18px\" class=\"Apple-style-span\"><br /></span>" +
					"<div>軽量AJAX+Javaフレームワーク MiteNia J-Programming(LSJ)がGoogle App Engineに対応しました。</div>" +
					"<div>当サイトは、LSJによるサンプルアプリケーションをご紹介しています。</div>" +
					"</div>";
			info.resolveChanges(conn);
			
			// Codes 1, 2 and 3 here are the only deptCode values the employee rows use.
			WebSQLTable<Department> dept = new WebSQLTable<Department>() {{ select().prepare(); }};
			dept.emptyActivate(conn);
			dept.appendRow();
			dept.entity.code = 1; dept.entity.name = "営業部";
			dept.appendRow();
			dept.entity.code = 2; dept.entity.name = "人事部";
			dept.appendRow();
			dept.entity.code = 3; dept.entity.name = "開発部";
			dept.resolveChanges(conn);
			
			// Sixteen employees are appended with ids 1 to 16, all with salary 250000 and sex 1 or
			// 2.
			WebSQLTable<Employee> emp = new WebSQLTable<Employee>() {{ select().prepare(); }};
			emp.emptyActivate(conn);
			emp.appendRow();
			emp.entity.id = new Long(1);  emp.entity.deptCode = 1;   emp.entity.name = "磯野波平";
			// The text is parsed as yyyy-MM-dd in the default time zone, and its epoch
			// milliseconds become a java.sql.Date. A ParseException would reach the outer catch
			// and roll back the whole load.
			emp.entity.enterDate = new Date(new SimpleDateFormat("yyyy-MM-dd").parse("1997-09-14").getTime());
			emp.entity.sex = 1; emp.entity.salary = new BigDecimal(250000); emp.entity.memo = "会社員";
			emp.entity.createDatetime = createTimestamp; emp.entity.updateDatetime = createTimestamp;
			emp.appendRow();
			emp.entity.id = new Long(2);  emp.entity.deptCode = 1;   emp.entity.name = "タマ";
			emp.entity.enterDate = new Date(new SimpleDateFormat("yyyy-MM-dd").parse("2007-12-01").getTime());
			emp.entity.sex = 1; emp.entity.salary = new BigDecimal(250000); emp.entity.memo = "ペット";
			emp.entity.createDatetime = createTimestamp; emp.entity.updateDatetime = createTimestamp;
			emp.appendRow();
			emp.entity.id = new Long(3);  emp.entity.deptCode = 2;   emp.entity.name = "波野タイ子";
			emp.entity.enterDate = new Date(new SimpleDateFormat("yyyy-MM-dd").parse("2003-02-08").getTime());
			emp.entity.sex = 2; emp.entity.salary = new BigDecimal(250000); emp.entity.memo = "専業主婦";
			emp.entity.createDatetime = createTimestamp; emp.entity.updateDatetime = createTimestamp;
			emp.appendRow();
			emp.entity.id = new Long(4);  emp.entity.deptCode = 1;   emp.entity.name = "磯野ワカメ";
			emp.entity.enterDate = new Date(new SimpleDateFormat("yyyy-MM-dd").parse("2004-03-11").getTime());
			emp.entity.sex = 2; emp.entity.salary = new BigDecimal(250000); emp.entity.memo = "小学生";
			emp.entity.createDatetime = createTimestamp; emp.entity.updateDatetime = createTimestamp;
			emp.appendRow();
			emp.entity.id = new Long(5);  emp.entity.deptCode = 1;   emp.entity.name = "フグ田サザエ";
			emp.entity.enterDate = new Date(new SimpleDateFormat("yyyy-MM-dd").parse("2001-12-16").getTime());
			emp.entity.sex = 2; emp.entity.salary = new BigDecimal(250000); emp.entity.memo = "専業主婦";
			emp.entity.createDatetime = createTimestamp; emp.entity.updateDatetime = createTimestamp;
			emp.appendRow();
			emp.entity.id = new Long(6);  emp.entity.deptCode = 1;   emp.entity.name = "磯野フネ";
			emp.entity.enterDate = new Date(new SimpleDateFormat("yyyy-MM-dd").parse("1999-10-11").getTime());
			emp.entity.sex = 2; emp.entity.salary = new BigDecimal(250000); emp.entity.memo = "専業主婦";
			emp.entity.createDatetime = createTimestamp; emp.entity.updateDatetime = createTimestamp;
			emp.appendRow();
			emp.entity.id = new Long(7);  emp.entity.deptCode = 1;   emp.entity.name = "磯野カツオ";
			emp.entity.enterDate = new Date(new SimpleDateFormat("yyyy-MM-dd").parse("2002-10-11").getTime());
			emp.entity.sex = 1; emp.entity.salary = new BigDecimal(250000); emp.entity.memo = "小学生";
			emp.entity.createDatetime = createTimestamp; emp.entity.updateDatetime = createTimestamp;
			emp.appendRow();
			emp.entity.id = new Long(8);  emp.entity.deptCode = 1;   emp.entity.name = "フグ田マスオ";
			emp.entity.enterDate = new Date(new SimpleDateFormat("yyyy-MM-dd").parse("2000-06-23").getTime());
			emp.entity.sex = 1; emp.entity.salary = new BigDecimal(250000); emp.entity.memo = "会社員";
			emp.entity.createDatetime = createTimestamp; emp.entity.updateDatetime = createTimestamp;
			emp.appendRow();
			emp.entity.id = new Long(9);  emp.entity.deptCode = 1;   emp.entity.name = "フグ田タラオ";
			emp.entity.enterDate = new Date(new SimpleDateFormat("yyyy-MM-dd").parse("2006-04-09").getTime());
			emp.entity.sex = 1; emp.entity.salary = new BigDecimal(250000); emp.entity.memo = "小学生未満";
			emp.entity.createDatetime = createTimestamp; emp.entity.updateDatetime = createTimestamp;
			emp.appendRow();
			emp.entity.id = new Long(10);  emp.entity.deptCode = 2;   emp.entity.name = "波野ノリスケ";
			emp.entity.enterDate = new Date(new SimpleDateFormat("yyyy-MM-dd").parse("2001-08-24").getTime());
			emp.entity.sex = 1; emp.entity.salary = new BigDecimal(250000); emp.entity.memo = "会社員";
			emp.entity.createDatetime = createTimestamp; emp.entity.updateDatetime = createTimestamp;
			emp.appendRow();
			emp.entity.id = new Long(11);  emp.entity.deptCode = 2;   emp.entity.name = "波野イクラ";
			emp.entity.enterDate = new Date(new SimpleDateFormat("yyyy-MM-dd").parse("2007-01-01").getTime());
			emp.entity.sex = 1; emp.entity.salary = new BigDecimal(250000); emp.entity.memo = "子供";
			emp.entity.createDatetime = createTimestamp; emp.entity.updateDatetime = createTimestamp;
			emp.appendRow();
			emp.entity.id = new Long(12);  emp.entity.deptCode = 3;   emp.entity.name = "伊佐坂難物";
			emp.entity.enterDate = new Date(new SimpleDateFormat("yyyy-MM-dd").parse("1993-08-29").getTime());
			emp.entity.sex = 1; emp.entity.salary = new BigDecimal(250000); emp.entity.memo = "恋愛小説家";
			emp.entity.createDatetime = createTimestamp; emp.entity.updateDatetime = createTimestamp;
			emp.appendRow();
			emp.entity.id = new Long(13);  emp.entity.deptCode = 3;   emp.entity.name = "伊佐坂軽";
			emp.entity.enterDate = new Date(new SimpleDateFormat("yyyy-MM-dd").parse("1995-10-30").getTime());
			emp.entity.sex = 2; emp.entity.salary = new BigDecimal(250000); emp.entity.memo = "専業主婦";
			emp.entity.createDatetime = createTimestamp; emp.entity.updateDatetime = createTimestamp;
			emp.appendRow();
			emp.entity.id = new Long(14);  emp.entity.deptCode = 3;   emp.entity.name = "伊佐坂浮江";
			emp.entity.enterDate = new Date(new SimpleDateFormat("yyyy-MM-dd").parse("2003-05-01").getTime());
			emp.entity.sex = 2; emp.entity.salary = new BigDecimal(250000); emp.entity.memo = "高校生";
			emp.entity.createDatetime = createTimestamp; emp.entity.updateDatetime = createTimestamp;
			emp.appendRow();
			emp.entity.id = new Long(15);  emp.entity.deptCode = 3;   emp.entity.name = "伊佐坂甚六";
			emp.entity.enterDate = new Date(new SimpleDateFormat("yyyy-MM-dd").parse("2001-11-12").getTime());
			emp.entity.sex = 1; emp.entity.salary = new BigDecimal(250000); emp.entity.memo = "浪人生";
			emp.entity.createDatetime = createTimestamp; emp.entity.updateDatetime = createTimestamp;
			emp.appendRow();
			emp.entity.id = new Long(16);  emp.entity.deptCode = 3;   emp.entity.name = "ハチ公";
			emp.entity.enterDate = new Date(new SimpleDateFormat("yyyy-MM-dd").parse("2007-04-10").getTime());
			emp.entity.sex = 1; emp.entity.salary = new BigDecimal(250000); emp.entity.memo = "ペット（犬）";
			emp.entity.createDatetime = createTimestamp; emp.entity.updateDatetime = createTimestamp;
			// The last employee has no appendRow after it, and this single resolveChanges writes
			// all sixteen rows.
			emp.resolveChanges(conn);
			
			// Only codes 1 and 2 exist after the load.
			WebSQLTable<WorkType> wType = new WebSQLTable<WorkType>() {{ select().prepare(); }};
			wType.emptyActivate(conn);
			wType.appendRow();
			wType.entity.code = 1; wType.entity.name = "出勤";
			wType.appendRow();
			wType.entity.code = 2; wType.entity.name = "欠勤";
			wType.resolveChanges(conn);
			
			WebSQLTable<EmployeeSeq> eSeq = new WebSQLTable<EmployeeSeq>() {{ select().prepare(); }};
			eSeq.emptyActivate(conn);
			eSeq.appendRow();
			// 16 equals the largest employee id inserted above, so it must change whenever rows
			// are added to or removed from that list.
			eSeq.entity.value = new Long(16);
			eSeq.resolveChanges(conn);
			
			WebSQLTable<WorkSeq> wSeq = new WebSQLTable<WorkSeq>() {{ select().prepare(); }};
			wSeq.emptyActivate(conn);
			wSeq.appendRow();
			// Zero, because no Work rows are loaded.
			wSeq.entity.value = new Long(0);
			wSeq.resolveChanges(conn);
			
			// The single commit makes all deletes and inserts visible together.
			conn.commit();
		} catch (Exception x) {
			// A failure inside rollback is ignored, so the original exception is still printed.
			try { conn.rollback(); } catch (Exception e) {}
			x.printStackTrace();
		}
	}

	/**
	 * Returns true only if the JDBC metadata lists a schema named exactly "MIMETIA". The match
	 * is case-sensitive, so a database reporting "mimetia" gives false.
	 */
	public boolean checkExistsDb(Connection conn) throws SQLException {
		DatabaseMetaData md = conn.getMetaData();
		ResultSet rs = md.getSchemas();
		boolean isSchemaExist = false;
		while (rs.next()) {
			// Column 1 of the getSchemas result is TABLE_SCHEM in JDBC. The loop stops at the
			// first exact match.
			if (rs.getString(1).equals("MIMETIA")) {
				isSchemaExist = true;
				break;
			}
		}
		// The result set is closed before returning on the normal path.
		rs.close();
		return isSchemaExist;
	}
}
