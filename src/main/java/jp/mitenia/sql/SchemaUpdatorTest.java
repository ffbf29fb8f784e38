/*
 * Declares sample table-definition classes through ITableDef annotations and metadata
 * initializers, then opens an H2 connection and runs createOrAlterTable on two of them. Together
 * the classes use single and composite primary keys, and foreign keys with delete and update
 * options. They also cover indexes, a column that declares an oldName, and a Base superclass whose
 * timestamp columns are inherited by Pref, City and Address. main passes only UserGroup and User,
 * so the other classes are declared but not applied by this run.
 */
package jp.mitenia.sql;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Timestamp;

import jp.mitenia.data.Column;
import jp.mitenia.data.ITableDef;

/**
 * SchemaUpdatorのテストです。<p>
 * アノテーションでテーブルを定義して、テーブル、プライマリキー、外部キー、インデックス等を作成します。<br>
 * また、既存のデータベースのスキーマを確認し、定義の変更があった場合は初期化せずにデータで更新します。<br>
 */
public class SchemaUpdatorTest {

	@ITableDef.TableDef(owner="SA", schema="TESTNEW")
	public static class UserGroup implements ITableDef {
		@ColumnDef(caption="グループID", nullable=Column.Nullable.FALSE)
		public Integer id;
		@ColumnDef(caption="グループ名", nullable=Column.Nullable.FALSE, length=120, defaultValue="[設定してください]")
		public String name;
		@ColumnDef(precision=15, scale=2, defaultValue="0.12")
		public BigDecimal number;

		@SuppressWarnings("serial")
		@Override
		public MetaData<?> createMetaData() {
			// An anonymous MetaData subclass whose instance initializer registers id as the
			// primary key.
			return new MetaData<UserGroup>(){
				{
					addPrimaryKey($$.id);
				}
			};
		}
	}

	@ITableDef.TableDef(owner="SA", schema="TESTNEW")
	public static class User implements ITableDef {
		@ColumnDef(caption="ユーザーID", nullable=Column.Nullable.FALSE)
		public Long id;
		@ColumnDef(caption="ユーザー名", nullable=Column.Nullable.FALSE, length=80)
		public String name;
		@ColumnDef(caption="グループID", nullable=Column.Nullable.TRUE, oldName="GROUP_ID")
		public Integer gid;

		@SuppressWarnings("serial")
		@Override
		public MetaData<?> createMetaData() {
			return new MetaData<User>(){
				{
					addPrimaryKey($$.id);
					// gid is nullable, which agrees with SET_NULL as the update action. The key
					// refers to UserGroup, whose table is created before keys are added, whatever
					// the argument order.
					addForeginKey($$.gid).references(UserGroup.class).onDelete(FKOption.RESTRICT).onUpdate(FKOption.SET_NULL).usingIndex(true);
					addIndex($$.name);
				}
			};
		}
	}

	@ITableDef.TableDef(owner="SA", schema="TESTNEW")
	public static class Base implements ITableDef {
		@ColumnDef(caption="登録日時", formatPattern="GGyy/MM/dd HH:mm:ss.SSS")
		public Timestamp createDatetime;
		@ColumnDef(caption="更新日時", formatPattern="GGyy/MM/dd HH:mm:ss.SSS")
		public Timestamp updateDatetime;

		@Override
		public MetaData<?> createMetaData() {
			// Builds metadata from the runtime class. Pref, City and Address override this with
			// their own definitions.
			return new MetaData<>(getClass());
		}
	}

	@ITableDef.TableDef(owner="SA", schema="TESTNEW")
	public static class Pref extends Base {
		@ColumnDef(nullable= Column.Nullable.FALSE)
		public Integer code;
		@ColumnDef(length=120, nullable=Column.Nullable.FALSE)
		public String name;

		@SuppressWarnings("serial")
		@Override
		public MetaData<?> createMetaData() {
			return new MetaData<Pref>(){
				{
					addPrimaryKey($$.code);
				}
			};
		}
	}


	@ITableDef.TableDef(owner="SA", schema="TESTNEW")
	public static class City extends Base {
		@ColumnDef(nullable= Column.Nullable.FALSE)
		public Integer prefCode;
		@ColumnDef(nullable= Column.Nullable.FALSE)
		public Short cityCode;
		@ColumnDef(length=100, nullable=Column.Nullable.FALSE)
		public String name;

		@SuppressWarnings("serial")
		@Override
		public MetaData<?> createMetaData() {
			return new MetaData<City>(){
				{
					// Two-column primary key, (prefCode, cityCode).
					addPrimaryKey($$.prefCode, $$.cityCode);
					// Deleting a Pref row cascades to its City rows, and usingIndex(false) is
					// passed for this key.
					addForeginKey($$.prefCode).references(Pref.class).onUpdate(FKOption.SET_NULL).onDelete(FKOption.CASCADE).usingIndex(false);
				}
			};
		}
	}

	@ITableDef.TableDef(owner="SA", schema="TESTNEW")
	public static class Address extends Base {
		@ColumnDef(nullable= Column.Nullable.FALSE)
		public Short prefCode;
		@ColumnDef(nullable= Column.Nullable.FALSE)
		public Short cityCode;
		@ColumnDef(nullable= Column.Nullable.FALSE)
		public Short addressCode;
		@ColumnDef(length=120, nullable=Column.Nullable.FALSE)
		public String newStreetName;
		@ColumnDef(length=80, nullable=Column.Nullable.TRUE)
		public String buildingName;
		@ColumnDef(length=20)
		public String tel;

		@SuppressWarnings("serial")
		@Override
		public MetaData<?> createMetaData() {
			return new MetaData<Address>(){
				{
					addPrimaryKey($$.prefCode, $$.cityCode, $$.addressCode);
					// The two referencing columns match City's two-column primary key in the same
					// order.
					addForeginKey($$.prefCode, $$.cityCode).references(City.class).onUpdate(FKOption.RESTRICT).onDelete(FKOption.CASCADE).usingIndex(false);
					// Both indexes are declared non-unique.
					addIndex($$.newStreetName).unique(false);
					addIndex($$.buildingName).unique(false);
				}
			};
		}
	}

	public static void main(String[] args) {
		try {
			System.out.println("@@@ strat @@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@");
			Class.forName("org.h2.Driver");
			// The connection URL comes from the mydb2.url system property, falling back to a
			// file-based H2 database.
			Connection conn = DriverManager.getConnection(System.getProperty("mydb2.url", "jdbc:h2:file:C:/gomi/mydb2"), "dbuser", "PASSWORD");
			// Because this class is in the same package, the constructor's connection setup runs
			// first, and the call then creates the schema, tables and keys as needed.
			new SchemaUpdator(conn).createOrAlterTable(UserGroup.class, User.class);
		}catch(Exception e){
			// Any failure is only printed, so execution still reaches the exit below.
			e.printStackTrace();
		}
		System.out.println("@@@ exit @@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@");
		// Exits with status 0 even when an exception was printed above.
		System.exit(0);
	}
}
