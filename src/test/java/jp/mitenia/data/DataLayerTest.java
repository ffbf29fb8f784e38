package jp.mitenia.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Serializable;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import jp.mitenia.data.exception.DataException;
import jp.mitenia.data.text.TextTable;
import jp.mitenia.sql.SQL;
import jp.mitenia.sql.SQLDataSequentialProvider;
import jp.mitenia.sql.SQLTableSequentialReadOnly;
import jp.mitenia.sql.SQLTreeModel;
import jp.mitenia.sql.SchemaUpdator;
import jp.mitenia.sql.SchemaUpdatorTest;
import jp.mitenia.sql.StoredProcDataProvider;
import jp.mitenia.sql.UpdateSQL;
import jp.mitenia.data.event.TableEvent;
import jp.mitenia.data.event.TableListener;
import jp.mitenia.util.DataUtil;
import jp.mitenia.util.IndexedMap;
import jp.mitenia.util.StringUtil;
import jp.mitenia.web.WebSQLTable;
import mimetia.DB;

import org.junit.BeforeClass;
import org.junit.Test;

public class DataLayerTest {
	private static Connection conn;

	@BeforeClass
	public static void seed() throws Exception {
		conn = DriverManager.getConnection("jdbc:h2:mem:data;DB_CLOSE_DELAY=-1", "sa", "");
		conn.setAutoCommit(false);
		new DB().createOrAlter(conn);
		new DB().insertInitializeData(conn);
	}

	private static String value(String sql) throws Exception {
		ResultSet rs = conn.createStatement().executeQuery(sql);
		return rs.next() ? rs.getString(1) : null;
	}

	/** The same table as SchemaUpdatorTest.User, with its name column changed. */
	@ITableDef.TableDef(owner = "SA", schema = "TESTNEW", name = "USER")
	public static class UserWiderName implements ITableDef {
		@ColumnDef(caption = "ユーザーID", nullable = jp.mitenia.data.Column.Nullable.FALSE)
		public Long id;
		@ColumnDef(caption = "ユーザー名", nullable = jp.mitenia.data.Column.Nullable.FALSE, length = 200)
		public String name;
		@ColumnDef(caption = "グループID", nullable = jp.mitenia.data.Column.Nullable.TRUE)
		public Integer gid;

		public MetaData<?> createMetaData() {
			return new MetaData<UserWiderName>() {{
				addPrimaryKey($$.id);
				addForeginKey($$.gid).references(SchemaUpdatorTest.UserGroup.class).onDelete(FKOption.RESTRICT).onUpdate(FKOption.SET_NULL).usingIndex(true);
				addIndex($$.name);
			}};
		}
	}

	/** A table with two foreign keys. */
	@ITableDef.TableDef(owner = "SA", schema = "TESTNEW", name = "MEMBER")
	public static class Member implements ITableDef {
		@ColumnDef(nullable = jp.mitenia.data.Column.Nullable.FALSE)
		public Long userId;
		@ColumnDef(nullable = jp.mitenia.data.Column.Nullable.FALSE)
		public Integer groupId;

		public MetaData<?> createMetaData() {
			return new MetaData<Member>() {{
				addPrimaryKey($$.userId, $$.groupId);
				addForeginKey($$.userId).references(SchemaUpdatorTest.User.class);
				addForeginKey($$.groupId).references(SchemaUpdatorTest.UserGroup.class);
			}};
		}
	}

	@Test
	public void schemaIsCreatedWithKeysAndAlteredOnASecondRun() throws Exception {
		new SchemaUpdator(conn).createOrAlterTable(SchemaUpdatorTest.UserGroup.class, SchemaUpdatorTest.User.class,
				SchemaUpdatorTest.Pref.class, SchemaUpdatorTest.City.class, SchemaUpdatorTest.Address.class, Member.class);
		DatabaseMetaData md = conn.getMetaData();
		ResultSet pk = md.getPrimaryKeys(null, "TESTNEW", "CITY");
		int pkColumns = 0;
		while (pk.next()) {
			pkColumns++;
		}
		assertEquals(2, pkColumns);
		ResultSet fk = md.getImportedKeys(null, "TESTNEW", "ADDRESS");
		assertTrue(fk.next());
		assertEquals("CITY", fk.getString("PKTABLE_NAME"));
		assertEquals("1", value("SELECT COUNT(*) FROM INFORMATION_SCHEMA.INDEXES WHERE TABLE_SCHEMA = 'TESTNEW' AND TABLE_NAME = 'USER' AND COLUMN_NAME = 'NAME'"));
		assertEquals("80", value("SELECT CHARACTER_MAXIMUM_LENGTH FROM INFORMATION_SCHEMA.COLUMNS WHERE TABLE_SCHEMA = 'TESTNEW' AND TABLE_NAME = 'USER' AND COLUMN_NAME = 'NAME'"));

		new SchemaUpdator(conn).createOrAlterTable(SchemaUpdatorTest.UserGroup.class, UserWiderName.class, Member.class);
		assertEquals("200", value("SELECT CHARACTER_MAXIMUM_LENGTH FROM INFORMATION_SCHEMA.COLUMNS WHERE TABLE_SCHEMA = 'TESTNEW' AND TABLE_NAME = 'USER' AND COLUMN_NAME = 'NAME'"));
		assertEquals("2", value("SELECT COUNT(*) FROM INFORMATION_SCHEMA.CONSTRAINTS WHERE TABLE_SCHEMA = 'TESTNEW' AND TABLE_NAME = 'MEMBER' AND CONSTRAINT_TYPE = 'REFERENTIAL'"));
		String member = new jp.mitenia.sql.JDBCTableMetaData(md, null, "TESTNEW", "MEMBER").toCreateAllSQL();
		assertFalse(member, member.contains("null"));
	}

	public static class DeptSalary implements Serializable {
		public String name;
		public BigDecimal salary;
	}

	@Test
	public void selectJoinsFiltersGroupsAndOrders() throws Exception {
		WebSQLTable<DeptSalary> totals = new WebSQLTable<DeptSalary>(new DeptSalary[0]) {{
			DB.Employee e = $useDummy(DB.Employee.class);
			DB.Department d = $useDummy(DB.Department.class);
			((SQL.Select) select($(d.name).into($$.name), $(e.salary).sum().into($$.salary))
				.from(e).innerJoin(d).on(e.deptCode).is(d.code).end
				.where(e.sex).is(":sex").end)
				.groupBy(d.name).orderBy(d.name).prepare();
		}};
		totals.getParams().setValue("sex", (short) 2);
		totals.activate(conn);
		ResultSet rs = conn.createStatement().executeQuery("SELECT D.DEPT_NAME, SUM(E.SALARY) FROM MIMETIA.T_EMP E JOIN MIMETIA.M_DEPT D ON E.DEPT_CODE = D.DEPT_CODE WHERE E.SEX = 2 GROUP BY D.DEPT_NAME ORDER BY D.DEPT_NAME");
		int i = 0;
		while (rs.next()) {
			assertEquals(rs.getString(1), totals.visibleEntities().get(i).name);
			assertEquals(0, rs.getBigDecimal(2).compareTo(totals.visibleEntities().get(i).salary));
			i++;
		}
		assertEquals(i, totals.getRowCount());
		assertTrue(i > 0);
	}

	@Test
	public void conditionsNegateDropNullsAndKeepTheSqlValid() throws Exception {
		String all = value("SELECT COUNT(*) FROM MIMETIA.M_DEPT");
		WebSQLTable<DB.Department> notOne = new WebSQLTable<DB.Department>() {{
			((SQL.Select) select()).whereNot($if($$.code).is(1).and($$.code).isNot(0)).end.prepare();
		}};
		notOne.activate(conn);
		assertEquals(value("SELECT COUNT(*) FROM MIMETIA.M_DEPT WHERE DEPT_CODE <> 1"), String.valueOf(notOne.getRowCount()));

		WebSQLTable<DB.Department> nulls = new WebSQLTable<DB.Department>() {{
			select($($$.code).into($$.code), $($$.name).alias("DEPT_NAME"))
				.whereEvaluateNonNulls($$.code).is(":none").andEvaluateNonNulls($$.name).is(null).andEvaluateNonNulls($$.code).bigger(0).end.prepare();
		}};
		nulls.activate(conn);
		assertEquals(all, String.valueOf(nulls.getRowCount()));
		assertEquals(value("SELECT DEPT_NAME FROM MIMETIA.M_DEPT ORDER BY DEPT_CODE"), nulls.visibleEntities().get(0).name);

		SQL<DB.Employee> stamp = new SQL<DB.Employee>() {{
			update().set($($$.updateDatetime).accept(new Date(0))).where($$.id).is(1).end.prepare();
		}};
		stamp.execute(conn, false, false);
		assertEquals(new java.sql.Timestamp(0).toString().substring(0, 19), value("SELECT UPDATE_DATETIME FROM MIMETIA.T_EMP WHERE EMP_ID = 1").substring(0, 19));

		UpdateSQL<Serializable> rename = new UpdateSQL<Serializable>();
		rename.setConnection(conn);
		rename.setSQL("UPDATE MIMETIA.M_DEPT SET DEPT_NAME = DEPT_NAME || :mark WHERE DEPT_CODE = /*$ code $*/");
		rename.setValue("mark", "*");
		for (int code = 1; code <= 2; code++) {
			rename.setValue("code", String.valueOf(code));
			rename.executeUpdate(true, true);
		}
		assertEquals("2", value("SELECT COUNT(*) FROM MIMETIA.M_DEPT WHERE DEPT_NAME LIKE '%*'"));
		conn.rollback();
	}

	@Test
	public void selectIsCopiedIntoTheOtherConnection() throws Exception {
		try (Connection other = DriverManager.getConnection("jdbc:h2:mem:copy", "sa", "")) {
			other.setAutoCommit(false);
			new DB().createOrAlter(other);
			WebSQLTable<DB.Department> target = new WebSQLTable<DB.Department>() {{ select().prepare(); }};
			target.activate(other);
			new SQL<DB.Department>() {{ select().prepare(); }}.selectCopyToTable(conn, target, other);
			ResultSet rs = other.createStatement().executeQuery("SELECT COUNT(*) FROM MIMETIA.M_DEPT");
			rs.next();
			assertEquals(value("SELECT COUNT(*) FROM MIMETIA.M_DEPT"), rs.getString(1));
		}
	}

	@Test
	public void insertUpdateAndDeleteTakeNamedParameters() throws Exception {
		SQL<DB.Department> insert = new SQL<DB.Department>() {{
			insert().values($($$.code).accept(":code"), $($$.name).accept(":name")).prepare();
		}};
		insert.getParams().setValue("code", 10);
		insert.getParams().setValue("name", "総務部");
		insert.execute(conn, false, false);
		assertEquals("総務部", value("SELECT DEPT_NAME FROM MIMETIA.M_DEPT WHERE DEPT_CODE = 10"));

		SQL<DB.Department> update = new SQL<DB.Department>() {{
			update().set($($$.name).accept(":name")).where($$.code).is(":code").end.prepare();
		}};
		update.getParams().setValue("name", "経理部");
		update.getParams().setValue("code", 10);
		update.execute(conn, false, false);
		assertEquals("経理部", value("SELECT DEPT_NAME FROM MIMETIA.M_DEPT WHERE DEPT_CODE = 10"));

		UpdateSQL<Serializable> delete = new UpdateSQL<Serializable>();
		delete.setConnection(conn);
		delete.setSQL("DELETE FROM MIMETIA.M_DEPT WHERE DEPT_CODE = :code");
		delete.setValue("code", 10);
		assertEquals(1, delete.executeUpdate(false, false));
		assertNull(value("SELECT DEPT_NAME FROM MIMETIA.M_DEPT WHERE DEPT_CODE = 10"));
	}

	@Test
	public void tableEditsAreWrittenBackByPrimaryKey() throws Exception {
		WebSQLTable<DB.WorkType> types = new WebSQLTable<DB.WorkType>() {{ select().orderBy($$.code).prepare(); }};
		types.activate(conn);
		types.first();
		types.getRow().startEditing();
		types.entity.name = "出社";
		types.getRow().validate();
		types.next();
		types.deleteRow();
		types.appendRow();
		types.entity.code = 5;
		types.entity.name = "振替";
		jp.mitenia.sql.SQLDataResolverImpl resolver = (jp.mitenia.sql.SQLDataResolverImpl) types.getDataResolver();
		resolver.setOptimisticLockType(jp.mitenia.sql.SQLDataResolverImpl.OptimisticLockType.PRE_FETCH);
		resolver.setColNameRequireDblQuote(true);
		types.resolveChanges(conn);
		conn.commit();

		WebSQLTable<DB.WorkType> again = new WebSQLTable<DB.WorkType>() {{ select().orderBy($$.code).prepare(); }};
		again.activate(conn);
		assertEquals(2, again.getRowCount());
		assertEquals("出社", again.visibleEntities().get(0).name);
		assertEquals(Short.valueOf((short) 5), again.visibleEntities().get(1).code);
	}

	@Test
	public void sortKeepsTheCursorRowAndEntityListRemovesTheNamedRow() throws Exception {
		WebSQLTable<DB.Department> depts = new WebSQLTable<DB.Department>() {{ select().where($$.code).between(1, 3).end.orderBy($$.code).prepare(); }};
		depts.activate(conn);
		assertEquals(3, depts.getRowCount());
		depts.moveTo(0);
		depts.sortRows("name");
		assertEquals(Integer.valueOf(1), depts.entity.code);

		depts.sortRows("code");
		depts.first();
		List<DB.Department> list = depts.visibleEntities();
		assertEquals(Integer.valueOf(2), list.remove(1).code);
		assertEquals(Integer.valueOf(1), list.get(0).code);
		assertEquals(Integer.valueOf(3), list.get(1).code);
		DB.Department other = new DB.Department();
		other.code = 9;
		assertEquals(Integer.valueOf(1), list.set(0, other).code);

		depts.addTableListener(new TableListener() {
			public <E extends Serializable> void dataChanged(TableEvent<?> e, TableEvent.Operation operation) {}
			public <E extends Serializable> void rowDeleting(TableEvent<?> e) {}
			public <E extends Serializable> boolean rowFiltering(TableEvent<?> e) { return false; }
			public <E extends Serializable> void rowValidating(TableEvent<?> e) {}
		});
		depts.applyFilter();
		assertEquals(0, depts.getRowCount());
	}

	public static class Checked implements Serializable {
		@ITableDef.ColumnDef(caption = "コード", length = 4, stringConstraint = jp.mitenia.data.Column.Constraint.REQUIRED_ALPHA_NUMERICS)
		public String code;
		@ITableDef.ColumnDef(caption = "郵便番号")
		public String zip;
		@ITableDef.ColumnDef(formatPattern = "#,##0.0#")
		public BigDecimal amount;
		public byte[] data;
	}

	/** A getter bean whose value type has no column type. */
	public static class Holder {
		public Thread getThread() { return null; }
		public void setThread(Thread thread) {}
	}

	@Test
	public void validatorRefusesWhatTheColumnDeclaresWrong() throws Exception {
		Table<Checked> table = new Table<Checked>(new Checked[0]);
		table.getColumn("zip").setRegexp("[0-9]{3}-[0-9]{4}");
		table.activate();
		Row<Checked> row = table.appendRow();
		row.setValue("code", "AB12");
		row.setValue("zip", "123-4567");
		String[][] bad = { { "code", "ABCDE", "コードの長さが大きすぎます。" }, { "code", "AB-1", "コードに使えない文字があります。AB-1" },
				{ "zip", "1234567", "郵便番号の値 1234567 は形式が正しくありません。" } };
		for (String[] b : bad) {
			try {
				row.setValue(b[0], b[1]);
				fail(b[1] + " must be refused");
			} catch (DataException x) {
				assertEquals(b[2], x.getLocalizedMessage());
			}
		}
		assertEquals("AB12", row.getValue("code"));

		assertEquals(new BigDecimal("1234.1"), DataUtil.parseObject(table.getColumn("amount"), "1,234.1"));
		row.setValue("data", new byte[] { 1, 2 });
		row.validate();
		row.startEditing();
		assertEquals(java.sql.Types.OTHER, new Column(Holder.class.getMethod("getThread"), Holder.class.getMethod("setThread", Thread.class), false).getSqlType());
	}

	@Test
	public void textTableImportsACsvAndExportsItBack() throws Exception {
		String csv = "code,name" + System.lineSeparator() + "1,\"東京\"" + System.lineSeparator() + "2,\"大阪, 梅田\"" + System.lineSeparator();
		TextTable<Serializable> text = new TextTable<Serializable>();
		text.setSchema(TextTable.Schema.SPECIFIED_NAME);
		text.importTextFile(new ByteArrayInputStream(csv.getBytes(System.getProperty("file.encoding"))));
		assertEquals(2, text.getRowCount());
		assertEquals("大阪, 梅田", text.getRow(1).getValue("name"));
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		text.export(out);
		String ls = System.lineSeparator();
		assertEquals("\"code\",\"name\"" + ls + "\"1\",\"東京\"" + ls + "\"2\",\"大阪, 梅田\"" + ls, out.toString(System.getProperty("file.encoding")));

		try {
			text.export(new java.io.BufferedWriter(new java.io.Writer() {
				public void write(char[] c, int off, int len) throws java.io.IOException { throw new java.io.IOException("disk full"); }
				public void flush() {}
				public void close() {}
			}));
			fail("rows that were not written must not pass as exported");
		} catch (jp.mitenia.data.text.TextException expected) {
		}

		text.importTextFile(new ByteArrayInputStream(("name" + ls + "\"京都\",\"余分\"" + ls).getBytes(System.getProperty("file.encoding"))));
		assertEquals("京都", text.getRow(text.getRowCount() - 1).getValue("name"));
	}

	@Test
	public void treeIsStoredAndReadBack() throws Exception {
		new SchemaUpdator(conn).createOrAlterTable(SQLTreeModel.Record.class, SQLTreeModel.Sequence.class);
		conn.createStatement().executeUpdate("DELETE FROM PUBLIC.LS_SQLTREEMODEL_SEQ");
		conn.createStatement().executeUpdate("INSERT INTO PUBLIC.LS_SQLTREEMODEL_SEQ VALUES ('LS_SQLTREEMODEL_SEQ', 0)");
		SQLTreeModel<SQLTreeModel.Record> tree = new SQLTreeModel<SQLTreeModel.Record>(new SQLTreeModel.Record[0]);
		tree.setKey("menu");
		TreeModel.Node fruit = new TreeModel.Node("果物");
		tree.getRoot().addChild(fruit);
		fruit.addChild(new TreeModel.Leaf<Serializable>("りんご"));
		fruit.addChild(new TreeModel.Leaf<Serializable>("みかん"));
		fruit.addChild(2, new TreeModel.Leaf<Serializable>("ぶどう"));
		tree.getRoot().addChild(new TreeModel.Node("野菜"));
		tree.resolveChanges(conn, new SQLTreeModel.Sequence[0]);
		conn.commit();

		SQLTreeModel<SQLTreeModel.Record> back = new SQLTreeModel<SQLTreeModel.Record>(new SQLTreeModel.Record[0]);
		back.setKey("menu");
		back.activate(conn);
		List<String> names = new ArrayList<String>();
		for (TreeModel.Node node : back.getRoot().getChildren()) {
			names.add(node.getName());
		}
		assertTrue(names.contains("果物") && names.contains("野菜"));
		TreeModel.Node readFruit = back.getRoot().getChildren().get(names.indexOf("果物"));
		assertEquals(3, readFruit.getChildren().size());
		for (TreeModel.Node leaf : readFruit.getChildren()) {
			assertEquals("RootNode/果物/" + leaf.getName(), back.getPathString(leaf));
		}
		TreeModel.Node vegetable = back.getRoot().getChildren().get(names.indexOf("野菜"));
		back.setSelectedNode(vegetable);
		back.getRoot().removeChild(readFruit);
		assertEquals(vegetable, back.getSelectedNode());
	}

	@Test
	public void sequentialTableStreamsTheRowsOneByOne() throws Exception {
		SQLTableSequentialReadOnly<DB.Department> depts = new SQLTableSequentialReadOnly<DB.Department>(new DB.Department[0]);
		depts.setDataProvider(new SQLDataSequentialProvider());
		depts.setConnection(conn);
		depts.setSQL("SELECT * FROM MIMETIA.M_DEPT WHERE DEPT_CODE >= :code ORDER BY DEPT_CODE");
		depts.getParams().setValue("code", 2);
		depts.activate(conn);
		List<Integer> codes = new ArrayList<Integer>();
		for (boolean more = depts.first(); more; more = depts.next()) {
			codes.add(depts.getRow().getEntity().code);
		}
		assertEquals(java.util.Arrays.asList(2, 3), codes);

		SQLTableSequentialReadOnly<DB.Department> unread = new SQLTableSequentialReadOnly<DB.Department>(new DB.Department[0]);
		unread.setDataProvider(new SQLDataSequentialProvider());
		try {
			unread.first();
			fail("a read without a result set must not look like the end of the data");
		} catch (DataException expected) {
		}
	}

	public static ResultSet departmentsFrom(Connection c, int code) throws Exception {
		return c.createStatement().executeQuery("SELECT DEPT_CODE, DEPT_NAME FROM MIMETIA.M_DEPT WHERE DEPT_CODE >= " + code + " ORDER BY DEPT_CODE");
	}

	@Test
	public void storedProcedureResultIsReadIntoATable() throws Exception {
		conn.createStatement().execute("CREATE ALIAS IF NOT EXISTS DEPTS_FROM FOR \"" + getClass().getName() + ".departmentsFrom\"");
		Table<Serializable> table = new Table<Serializable>();
		StoredProcDataProvider provider = new StoredProcDataProvider();
		table.setDataProvider(provider);
		provider.setConnection(conn);
		provider.setSQL("{call DEPTS_FROM(:code)}");
		provider.getParams().setValue("code", 2);
		table.activate();
		assertEquals(2, table.getRowCount());
		assertEquals(value("SELECT DEPT_NAME FROM MIMETIA.M_DEPT WHERE DEPT_CODE = 3"), table.getRow(1).getValue("DEPT_NAME"));
	}

	@Test
	public void warekiFormatsAndParsesAcrossAnEraBoundary() throws Exception {
		DataUtil.XWareki wareki = new DataUtil.XWareki();
		java.text.SimpleDateFormat ymd = new java.text.SimpleDateFormat("yyyy/MM/dd");
		assertEquals("H31/04/30", wareki.format(ymd.parse("2019/04/30"), "gyy/MM/dd"));
		assertEquals("R01/05/01", wareki.format(ymd.parse("2019/05/01"), "gyy/MM/dd"));
		assertEquals("令和01年05月01日", wareki.format(ymd.parse("2019/05/01"), "GGyy年MM月dd日"));
		assertEquals("2019/04/30", ymd.format(wareki.parse("H31/04/30", "gyy/MM/dd")));
		assertEquals("2019/05/01", ymd.format(new Date(wareki.parse("令和01年05月01日", "GGyy年MM月dd日").getTime())));
		try {
			wareki.parse("H32/01/01", "gyy/MM/dd");
			fail("Heisei 32 does not exist");
		} catch (Exception expected) {
			assertFalse(expected.getMessage().isEmpty());
		}
		try {
			wareki.parse("R02/02/30", "gyy/MM/dd");
			fail("February 30 does not exist");
		} catch (DataException expected) {
		}
	}

	@Test
	public void stringSearchesAndIndexedMapKeepTheirPositions() throws Exception {
		assertEquals(1, StringUtil.findString("ab", 0, 2, "b", true));
		assertEquals(4, StringUtil.findString("abcabc", 3, 6, "b", false));
		assertEquals("", StringUtil.trimLeft("   "));
		java.util.HashMap<String, String> constants = new java.util.HashMap<String, String>();
		assertEquals("\\'", StringUtil.replaceConstString("x\\'y", new char[] { '\'' }, false, constants));
		assertEquals("\\\\", StringUtil.replaceConstString("a\\\\", new char[] { '\'' }, false, constants));
		assertTrue(constants.isEmpty());

		IndexedMap<String, Integer> map = new IndexedMap<String, Integer>();
		map.put("a", 1);
		map.put("b", 2);
		map.updateKey("a", "b");
		map.putAll(java.util.Collections.singletonMap("c", 3));
		map.merge("d", 4, Integer::sum);
		assertEquals(java.util.Arrays.asList("b", "c", "d"), java.util.Arrays.asList(map.getKey(0), map.getKey(1), map.getKey(2)));
		assertEquals(3, map.size());
	}
}
