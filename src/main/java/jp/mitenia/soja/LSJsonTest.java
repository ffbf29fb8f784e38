/*
 * Declares table classes whose fields and @ColumnDef annotations describe columns, and whose
 * createMetaData methods register primary keys, foreign keys and indexes. The main method connects
 * to an H2 file database and recreates the EmployeeInfo table. It then runs an INSERT ... SELECT
 * that copies each Employee row and binds the same Java objects (an address, a string matrix, a
 * skill list and a map) into the extra columns. After committing, it reads the table back and
 * pairs the SELECT text with its result in a Request. That Request is printed as LSJson,
 * deserialized and printed again, so the two outputs can be compared.
 */
package jp.mitenia.soja;

import java.io.Serializable;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.Date;
import java.sql.DriverManager;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import jp.mitenia.TableTest;
import jp.mitenia.data.Column;
import jp.mitenia.data.EntityList;
import jp.mitenia.data.ITableDef;
import jp.mitenia.sql.SQL;
import jp.mitenia.sql.SchemaUpdator;

public class LSJsonTest {

	/** マスタテーブルを記述するクラスの定義例 */
	@ITableDef.TableDef(owner="SA", schema="PUBLIC")
	public static class UserGroup implements ITableDef {
		@ColumnDef(caption = "グループID", nullable = Column.Nullable.FALSE)
		public Integer id;
		@ColumnDef(caption = "グループ名", length = 120, defaultValue = "[設定してください]", nullable = Column.Nullable.FALSE)
		public String name;
		/**
		 * Precision 15 with scale 2 leaves up to 13 digits before the decimal point; the default
		 * "0.12" fits that scale.
		 */
		@ColumnDef(precision = 15, scale = 2, defaultValue = "0.12")
		public BigDecimal number;

		@Override
		public MetaData<?> createMetaData() {
			// The double-brace initializer runs when the anonymous MetaData subclass is
			// constructed, so the key is already registered when the object is returned.
			return new MetaData<UserGroup>() {{
				addPrimaryKey($$.id);
			}};
		}
	}

	@ITableDef.TableDef(owner="SA", schema="PUBLIC")
	public static class User implements ITableDef {
		@ColumnDef(caption = "ユーザーID", nullable = Column.Nullable.FALSE)
		public Long id;
		@ColumnDef(caption = "ユーザー名", length = 80, nullable = Column.Nullable.FALSE)
		public String name;
		@ColumnDef(oldName = "GROUP_ID", caption = "グループID", nullable = Column.Nullable.TRUE)
		public Integer gid;

		@Override
		public MetaData<?> createMetaData() {
			return new MetaData<User>() {{
				addPrimaryKey($$.id);
				// gid is declared nullable, which the SET_NULL update action needs, because
				// changing a referenced group id writes null into this column.
				addForeginKey($$.gid).references(UserGroup.class)
						.onDelete(FKOption.RESTRICT)
						.onUpdate(FKOption.SET_NULL)
						.usingIndex(true);
				addIndex($$.name);
			}};
		}

	}

	/** 基底クラスの例 */
	@ITableDef.TableDef(schema="PUBLIC")
	public static class Base implements ITableDef {

		/**
		 * Both timestamps are set to the current time when an instance is created, so a new entity
		 * carries them without the caller assigning them.
		 */
		@ColumnDef(caption = "登録日時", formatPattern = "yyyy/MM/dd hh:mm:ss.SSS")
		public Timestamp createDatetime = new Timestamp(System.currentTimeMillis());

		@ColumnDef(caption = "更新日時", formatPattern = "yyyy/MM/dd hh:mm:ss.SSS")
		public Timestamp updateDatetime = new Timestamp(System.currentTimeMillis());

		@Override
		public MetaData<?> createMetaData() {
			/** フィールドからMetaDataを構築 */
			return new MetaData<>(getClass());
		}

	}

	/** テーブル定義を記述するクラスの定義例 */
	public static class Pref extends Base {
		@ColumnDef( nullable = Column.Nullable.FALSE)
		public Integer code;

		@ColumnDef( length = 120, nullable = Column.Nullable.FALSE)
		public String name;

		@Override
		public MetaData<?> createMetaData() {
			return new MetaData<Pref>() {{
				addPrimaryKey($$.code);
			}};
		}
	}

	/** テーブル定義を記述するクラスの定義例 */
	public static class City extends Base {
		@ColumnDef(nullable = Column.Nullable.FALSE)
		public Integer prefCode;

		@ColumnDef(nullable = Column.Nullable.FALSE)
		public Short cityCode;

		@ColumnDef(length = 100, nullable = Column.Nullable.FALSE)
		public String name;

		@Override
		public MetaData<?> createMetaData() {
			return new MetaData<City>() {{
				addPrimaryKey($$.prefCode, $$.cityCode);

				// With CASCADE on delete, removing a Pref row also removes the City rows whose
				// prefCode matches it.
				addForeginKey($$.prefCode)
						.references(Pref.class)
						.onUpdate(FKOption.SET_NULL)
						.onDelete(FKOption.CASCADE)
						.usingIndex(false);
			}};
		}
	}

	/** テーブル定義を記述するクラスの定義例 */
	public static class Address extends Base {
		@ColumnDef(nullable = Column.Nullable.FALSE)
		public Short prefCode;

		@ColumnDef(nullable = Column.Nullable.FALSE)
		public Short cityCode;

		@ColumnDef(nullable = Column.Nullable.FALSE)
		public Short addressCode;

		@ColumnDef(length = 120, nullable = Column.Nullable.FALSE)
		public String newStreetName;

		@ColumnDef(length = 80, nullable = Column.Nullable.TRUE)
		public String buildingName;

		@ColumnDef(length = 20)
		public String tel;

		@Override
		public MetaData<?> createMetaData() {
			return new MetaData<Address>() {{
				addPrimaryKey($$.prefCode, $$.cityCode, $$.addressCode);

				// The two columns match City's composite primary key in the same order; with
				// CASCADE here too, deleting a Pref cascades through City down to its Address
				// rows.
				addForeginKey($$.prefCode, $$.cityCode)
						.references(City.class)
						.onUpdate(FKOption.RESTRICT)
						.onDelete(FKOption.CASCADE)
						.usingIndex(false);

				addIndex($$.newStreetName).unique(false);

				addIndex($$.buildingName).unique(false);
			}};
		}

	}


	/** テーブル定義を記述するクラスの定義例 */
	public static class EmployeeInfo extends TableTest.Employee {

		/** フィールド定義に、テーブルに保存可能な型は存在しない => 文字列の２次元配列 */
		public String[][] mailAddress;
		public static class Skill implements Serializable {
			public Date date;
			public String text;
			public Skill() {}
			public Skill(Date dt, String t) { date = dt; text = t; }
		}

		/**
		 * Holds a whole Address entity as one column value; main fills it with a new Address
		 * instance rather than a key.
		 */
		public Address address;

		/** フィールド定義に、テーブルに保存可能な型は存在しない => カスタムクラスのリスト */
		public ArrayList<Skill> skills;

		/** フィールド定義に、テーブルに保存可能な型は存在しない => 文字列のMAP */
		public HashMap<String, String> famiily;

		@Override
		public MetaData<?> createMetaData() {
			return new MetaData<EmployeeInfo>() {{
				addPrimaryKey($$.empId);
			}};
		}
	}


	/**
	 * Pairs one SQL text with its result list so both travel in a single LSJson document.
	 */
	public static class Request implements Serializable {
		public String sql;
		public List<?> result;
	}

	public static void main(String[] args) {

		try {
			Class.forName("org.h2.Driver");
			// The mydb2.url system property overrides the default local H2 file URL; the login is
			// user sa with an empty password.
			Connection conn = DriverManager.getConnection(System.getProperty("mydb2.url", "jdbc:h2:file:C:/gomi/mydb2"), "sa", "");

			System.out.println("@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@");

			// Runs before any SQL so that the table exists with EmployeeInfo's columns when the
			// insert runs.
			new SchemaUpdator(conn).createOrReplaceTable(EmployeeInfo.class);

			SQL<EmployeeInfo> ins = new SQL<EmployeeInfo>() {{
				// e is passed to from(...) below, and its fields serve as the source columns in
				// the into(...) pairs.
				TableTest.Employee e = $useDummy(TableTest.Employee.class);
				Address address = new Address();
				address.tel = "03-0000-0000";
				address.prefCode = 10;
				address.cityCode = 20;
				address.addressCode = 30;
				address.newStreetName = "架空区見本町１－２－３";
				address.buildingName = "見本ビル101";

				String[][] mailAddress = new String[][] {
					{"abc@mobile.example", "info@company.example"},
					{"xxx@mobile.example", "staff@company.example"}
				};

				ArrayList<EmployeeInfo.Skill> skills = new ArrayList<>();
				skills.add(new EmployeeInfo.Skill(Date.valueOf("1976-03-01"), "見本小学校"));
				skills.add(new EmployeeInfo.Skill(Date.valueOf("1979-03-01"), "見本中学校"));
				skills.add(new EmployeeInfo.Skill(Date.valueOf("1983-03-01"), "見本高等学校"));
				skills.add(new EmployeeInfo.Skill(Date.valueOf("1987-03-01"), "見本大学経済学部"));

				HashMap<String, String> famiily = new HashMap<>();
				famiily.put("長女", "はなこ");
				famiily.put("長男", "たろう");
				famiily.put("妻", "ゆみ");

				// Each $(...).into($$.x) pair maps a source to a target column: the first nine
				// copy Employee columns, and the last four bind the same four Java objects into
				// every inserted row.
				insert()
					.select(
						$(e.empId).into($$.empId),
						$(e.name).into($$.name),
						$(e.deptCode).into($$.deptCode),
						$(e.enterDate).into($$.enterDate),
						$(e.createDatetime).into($$.createDatetime),
						$(e.memo).into($$.memo),
						$(e.salary).into($$.salary),
						$(e.sex).into($$.sex),
						$(e.updateDatetime).into($$.updateDatetime),
						$(address).into($$.address),
						$(mailAddress).into($$.mailAddress),
						$(skills).into($$.skills),
						$(famiily).into($$.famiily)
					)
					.from(e).prepare();
			}};

			ins.execute(conn, true, false);
			// Committing here makes the inserted rows durable before they are read back.
			conn.commit();

			SQL<EmployeeInfo> select = new SQL<EmployeeInfo>() {{
				select();
			}};

			List<EmployeeInfo> empList = select.execute(conn);

			// LSJsonによる転送データの構築と編集
			{
				/** 実行したSQLとその結果がペアになる単位で転送データとする */
				Request req = new Request();
				req.sql = select.toString();
				// The cast assumes execute returned an EntityList; any other List implementation
				// would throw ClassCastException here.
				req.result = (EntityList) empList;

				String result = LSJson.serialize(req, true);
				System.out.println(result);

				// deserialize returns a general object, so it is cast back to Request; serializing
				// it again below lets the printed text be compared with the first output.
				Request list = (Request) LSJson.deserialize(result);
				System.out.println("-----------------------------------------------------------");
				System.out.println(LSJson.serialize(list, true));

			}


			System.out.println("@@@ 単純SELECT complete");

		} catch (Exception e) {
			e.printStackTrace();
		}

		System.out.println("@@@ exit @@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@");
		// The process exits with status 0 even when an exception was caught and printed above.
		System.exit(0);
	}


}
