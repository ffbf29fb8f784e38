/*
 * Applies DDL statements so that a database's schema matches table-definition classes that
 * implement ITableDef. Each public method takes definition classes and resolves each one through
 * getMeta to a cached MetaData. It then runs the SQL that this metadata produces through a single
 * shared UpdateSQL, setting the SQL text just before each execution. Drop steps print and swallow
 * failures, while create and add steps let DataException propagate. createOrReplaceTable runs
 * schema creation, drops, creates and foreign-key additions in that order, while
 * createOrAlterTable creates missing schemas and then adjusts existing tables. Public methods
 * return this so that calls can be chained.
 */
package jp.mitenia.sql;

import java.io.Serializable;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;

import jp.mitenia.data.ITableDef;
import jp.mitenia.data.ITableDef.ForeginKey;
import jp.mitenia.data.ITableDef.Index;
import jp.mitenia.data.ITableDef.MetaData;
import jp.mitenia.data.exception.DataException;
import jp.mitenia.sql.exception.LSSQLException;

/**
 * SQLのDDLを使用して、データベースのスキーマ変更を行う。
 *
 */
public class SchemaUpdator implements Serializable {
	private static final long serialVersionUID = 1094593190795585591L;
	/**
	 * Every statement runs through this one instance, so each step pairs a setSQL with the
	 * executeUpdate that immediately follows it.
	 */
	private UpdateSQL<?> ddl = new UpdateSQL<Serializable>();
	/**
	 * Filled lazily by getMeta, so each definition class is instantiated at most once per
	 * SchemaUpdator.
	 */
	private HashMap<Class<?>, MetaData<?>> metaDatas = new HashMap<Class<?>, MetaData<?>>();

	/**
	 * データベースとの接続を取得するUpdateSQLを作成します。
	 * @param conn データベースとの接続。
	 */
	public SchemaUpdator(Connection conn){
		try {
			// The constructor declares no checked exceptions, so a DataException here is rethrown
			// wrapped in a RuntimeException.
			this.ddl.setConnection(conn);
		} catch (DataException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Returns the cached entry if present, otherwise creates one through the class's no-argument
	 * constructor and createMetaData. Any failure, including a class that is not an ITableDef,
	 * becomes a DataException and nothing is cached.
	 */
	private MetaData<?> getMeta(Class<? extends ITableDef> type) throws DataException{
		MetaData<?> meta = this.metaDatas.get(type);
		if(meta != null) return meta;
		try {
			meta = type.newInstance().createMetaData();
			this.metaDatas.put(type, meta);
			return meta;
		} catch (Exception e) {
			throw new DataException(e);
		}
	}

	/**
	 * 指定されたテーブルを削除します。<p>
	 * 存在しないテーブルを指定した場合でも、例外は発生しません。
	 * @param types テーブルを削除する対象のクラス。
	 * @return SchemaUpdatorのインスタンス。
	 */
	@SuppressWarnings("unchecked")
	public SchemaUpdator dropTables(Class<?>... types) throws DataException{
		for(Class<?> type:types){
			MetaData<?> meta = getMeta((Class<? extends ITableDef>)type);
			this.ddl.setSQL(meta.toDropTableSQL());
			try{
				// A failure, such as an absent table, is printed and the loop continues, so the
				// remaining drops still run.
				this.ddl.executeUpdate(false, false);
			}catch(DataException x){
				System.out.println("dropTable : " + x.getLocalizedMessage());
			}
		}
		return this;
	}

	/**
	 * 指定されたテーブルを作成します。<p>
	 * プライマリキー、インデックスの作成も行います。
	 * @param types テーブルを作成する対象のクラス。
	 * @return SchemaUpdatorのインスタンス。
	 */
	@SuppressWarnings("unchecked")
	public SchemaUpdator createTable(Class<?>... types) throws DataException{
		for(Class<?> type:types){
			final MetaData<?> meta = getMeta((Class<? extends ITableDef>)type);
			// Errors propagate, and tables created before the failing type remain in place.
			createTable(meta);
		}
		return this;
	}

	/**
	 * テーブルを作成します。<p>
	 * プライマリキー、インデックスの作成も行います。
	 * @param meta 対象のテーブル。
	 * @throws DataException
	 */
	private void createTable(final MetaData<?> meta) throws DataException {
		// The table must exist before its primary key and indexes can be added. Foreign keys are
		// left to callers so that referenced tables can be created first.
		this.ddl.setSQL(meta.toCreateTableSQL());
		this.ddl.executeUpdate(false, false);
		if(meta.getPrimaryKey() != null){
			this.ddl.setSQL(meta.getPrimaryKey().toString());
			this.ddl.executeUpdate(false, false);
		}
		for(Index index:meta.getIndexes()){
			this.ddl.setSQL(index.toString());
			this.ddl.executeUpdate(false, false);
		}
	}

	/**
	 * テーブルを作成します。<p>
	 * 存在しないスキーマの自動作成、すでに対象のテーブルが存在する場合に削除して作成、
	 * プライマリキー、インデックス、外部キーの作成を行います。
	 * @param types 対象とするクラス。
	 * @return SchemaUpdatorのインスタンス。
	 * @throws DataException
	 */
	public SchemaUpdator createOrReplaceTable(Class<?>... types) throws DataException{
		// Schemas are created first so that the CREATE TABLE statements below can target them.
		checkSchema(types);
		// Drop failures are swallowed, so this also works when the tables do not exist yet.
		dropTables(types);
		createTable(types);
		// Keys are added only after every listed table exists. For example, User's key to
		// UserGroup needs UserGroup to be created even if it is listed later.
		addForeginKeys(types);
		return this;
	}

	/**
	 * 変更されたテーブル定義を反映します。<p>
	 * 存在しないスキーマ、テーブルの自動作成、カラムの追加、
	 * インデックスの作成、プライマリキー、外部キーの作成・変更が行われます。
	 * @param types 反映するテーブル定義のクラス。
	 * @return SchemaUpdatorのインスタンス。
	 * @throws DataException
	 */
	public SchemaUpdator createOrAlterTable(Class<?>... types) throws DataException{
		checkSchema(types);
		// When anything was created or altered, every foreign key of the listed types is dropped
		// and re-added. Drop errors are ignored, but add errors propagate.
		if(checkDifference(types)){
			dropForeginKeys(types);
			addForeginKeys(types);
		}
		return this;
	}

	private void checkSchema(Class<?>... types) throws DataException {
		try{
			// The connection's user name becomes the AUTHORIZATION owner of any schema created
			// below.
			DatabaseMetaData dbMeta = this.ddl.getConnection().getMetaData();
			final String userName = dbMeta.getUserName();
			final ArrayList<String> schemaNames = new ArrayList<String>();
			ResultSet schemas = dbMeta.getSchemas();
			while(schemas.next()){
				// Existing schema names are read once, before any type is examined.
				schemaNames.add(schemas.getString(JDBCTableMetaData.SCHEMA_NAME));
			}
			schemas.close();
			for(Class<?> type:types){
				@SuppressWarnings("unchecked")
				MetaData<?> newMeta = getMeta((Class<? extends ITableDef>)type);
				// Types with no schema name are skipped entirely.
				if(newMeta.getDBSchema() != null){
					boolean exists = false;
					for(String schema:schemaNames){
						// Case is ignored, as the database ignores it for the unquoted name of
						// CREATE SCHEMA below.
						if(schema.equalsIgnoreCase(newMeta.getDBSchema())){
							exists = true;
							break;
						}
					}
					if( !exists ){
						final String sql = "CREATE SCHEMA " + newMeta.getDBSchema() + " AUTHORIZATION " + userName;
						this.ddl.setSQL(sql);
						try{
							this.ddl.executeUpdate(true, false);
							// Records the new name so that a later type with the same schema does
							// not create it again. For example, UserGroup and User, both in
							// TESTNEW, cause only one CREATE SCHEMA.
							schemaNames.add(newMeta.getDBSchema());
						}catch(LSSQLException x){
							// Only the message text is carried into the DataException.
							throw new DataException("Failed to create schema:" + x.getLocalizedMessage());
						}
					}
				}
			}
		}catch(SQLException e){
			throw new DataException(e);
		}
	}

	/*
	 * スキーマの差異のチェック。差異がある場合はALTER文を実行する。
	 * データベースにテーブルが無い場合は、テーブル作成する。
	 * true:テーブルを作成、またはALTER文を実行した。
	 * false:無変更。
	 */
	private boolean checkDifference(Class<?>... types) throws DataException {
		boolean result = false;
		try{
			// ALTER statements for all types are collected first and run after the loop, by which
			// time missing tables have already been created.
			ArrayList<String> alterSQLs = new ArrayList<String>();
			DatabaseMetaData dbMeta = this.ddl.getConnection().getMetaData();
			for(Class<?> type:types){
				@SuppressWarnings("unchecked")
				MetaData<?> newMeta = getMeta((Class<? extends ITableDef>)type);
				try{
					JDBCTableMetaData jdbcMeta = new JDBCTableMetaData(dbMeta, newMeta.getDBCatalog(), newMeta.getDBSchema(), newMeta.getDBTableName(false));
					jdbcMeta.checkDifference(newMeta, alterSQLs);
				}catch(JDBCTableMetaData.TableNotFound x){
					createTable(newMeta);
					result = true;
				}
			}
			for(String alterSQL:alterSQLs){
				System.out.println("> " + alterSQL);
				this.ddl.setSQL(alterSQL);
				try{
					// A failed ALTER is printed and skipped, and only a successful one sets result
					// to true.
					this.ddl.executeUpdate(false, false);
					result = true;
				}catch(DataException x){
					System.out.println(x.getLocalizedMessage());
				}
			}
		}catch(SQLException e){
			throw new DataException(e);
		}
		return result;
	}

	/**
	 * 指定したテーブルのプライマリキーを削除します。<p>
	 * 存在しないプライマリキーを指定した場合でも、例外は発生しません。
	 * @param types 削除対象のプライマリキーを持つクラス。
	 * @return SchemaUpdatorのインスタンス。
	 */
	@SuppressWarnings("unchecked")
	public SchemaUpdator dropPrimaryKeys(Class<?>... types) throws DataException{
		for(Class<?> type:types){
			MetaData<?> meta = getMeta((Class<? extends ITableDef>)type);
			dropPrimaryKeys(meta);
		}
		return this;
	}

	/**
	 * テーブルのプライマリキーを削除します。<p>
	 * 削除に失敗した場合でも、例外は発生しません。
	 * @param meta 対象のテーブル。
	 * @throws DataException
	 */
	private void dropPrimaryKeys(MetaData<?> meta) throws DataException{
		// A definition without a primary key makes this a no-op.
		if(meta.getPrimaryKey() != null){
			this.ddl.setSQL(meta.getPrimaryKey().toDropString());
			try{
				this.ddl.executeUpdate(false, false);
			}catch(Exception x){
				System.out.println("dropPrimaryKeys : " + x.getLocalizedMessage());
			}
		}
	}

	/**
	 * 指定したテーブルのプライマリキーを作成します。
	 * @param types プライマリキーを作成するクラス。
	 * @return SchemaUpdatorのインスタンス。
	 */
	@SuppressWarnings("unchecked")
	public SchemaUpdator addPrimaryKeys(Class<?>... types) throws DataException{
		for(Class<?> type:types){
			MetaData<?> meta = getMeta((Class<? extends ITableDef>)type);
			addPrimaryKeys(meta);
		}
		return this;
	}

	/**
	 * Unlike the drop counterpart, a failure here propagates to the caller.
	 */
	private void addPrimaryKeys(MetaData<?> meta) throws DataException{
		if(meta.getPrimaryKey() != null){
			this.ddl.setSQL(meta.getPrimaryKey().toString());
			this.ddl.executeUpdate(false, false);
		}
	}


	/**
	 * 指定したテーブルの外部キーを削除します。<p>
	 * 存在しない外部キーを指定した場合でも、例外は発生しません。
	 * @param types 外部キーを削除するクラス。
	 * @return SchemaUpdatorのインスタンス。
	 * @throws DataException
	 */
	@SuppressWarnings("unchecked")
	public SchemaUpdator dropForeginKeys(Class<?>... types) throws DataException{
		for(Class<?> type:types){
			MetaData<?> meta = getMeta((Class<? extends ITableDef>)type);
			dropForeginKeys(meta);
		}
		return this;
	}

	private void dropForeginKeys(MetaData<?> meta) throws DataException{
		// Each key is dropped independently, and failures go to System.err, whereas the other drop
		// methods print to System.out.
		for(ForeginKey fk:meta.getForeginKeys()){
			try{
				this.ddl.setSQL(fk.toDropString());
				this.ddl.executeUpdate(false, false);
			}catch(Exception x){
				System.err.println("dropForeginKeys : " + x.getLocalizedMessage());
			}
		}
	}

	/**
	 * 指定したテーブルの外部キーを作成します。
	 * @param types 外部キーを作成するクラス。
	 * @return SchemaUpdatorのインスタンス。
	 * @throws DataException
	 */
	@SuppressWarnings("unchecked")
	public SchemaUpdator addForeginKeys(Class<?>... types) throws DataException{
		for(Class<?> type:types){
			MetaData<?> meta = getMeta((Class<? extends ITableDef>)type);
			addForeginKeys(meta);
		}
		return this;
	}

	/**
	 * The first failing key stops the remaining ones for this table, and the exception propagates.
	 */
	private void addForeginKeys(MetaData<?> meta) throws DataException{
		for(ForeginKey fk:meta.getForeginKeys()){
			this.ddl.setSQL(fk.toString());
			this.ddl.executeUpdate(false, false);
		}
	}


	/**
	 * 指定したテーブルのインデックスを削除します。<p>
	 * 存在しないインデックスを指定した場合でも、例外は発生しません。
	 * @param types 削除対象のインデックスを持つクラス。
	 * @return SchemaUpdatorのインスタンス。
	 * @throws DataException
	 */
	@SuppressWarnings("unchecked")
	public SchemaUpdator dropIndexes(Class<?>... types) throws DataException{
		for(Class<?> type:types){
			MetaData<?> meta = getMeta((Class<? extends ITableDef>)type);
			dropIndexes(meta);
		}
		return this;
	}

	private void dropIndexes(MetaData<?> meta) throws DataException{
		// Each index is dropped independently, so one failure does not stop the rest.
		for(Index ix:meta.getIndexes()){
			this.ddl.setSQL(ix.toDropString());
			try{
				this.ddl.executeUpdate(false, false);
			}catch(Exception x){
				System.out.println("dropIndexes : " + x.getLocalizedMessage());
			}
		}
	}

	/**
	 * 指定したテーブルのインデックスを作成します。
	 * @param types インデックスを作成するクラス。
	 * @return SchemaUpdatorのインスタンス。
	 * @throws DataException
	 */
	@SuppressWarnings("unchecked")
	public SchemaUpdator createIndexes(Class<?>... types) throws DataException{
		for(Class<?> type:types){
			MetaData<?> meta = getMeta((Class<? extends ITableDef>)type);
			createIndexes(meta);
		}
		return this;
	}

	private void createIndexes(MetaData<?> meta) throws DataException{
		// The first failing index stops the loop, and the exception propagates.
		for(Index ix:meta.getIndexes()){
			this.ddl.setSQL(ix.toString());
			this.ddl.executeUpdate(false, false);
		}
	}
}
