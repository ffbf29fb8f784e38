/*
 * Builds a table definition from an entity class by reflection and renders it as DDL: CREATE
 * TABLE, DROP TABLE, primary and foreign key constraints, and CREATE INDEX statements.
 * MetaData.initialize builds a Columns list from the class's public fields and getters, and takes
 * the table and schema names from a TableDef annotation or from the class name. Builder methods
 * then attach a PrimaryKey, ForeginKey objects and Index objects, each holding references to the
 * same Column objects. Columns can be picked from a list, or by passing values read from the
 * dummy-filled entity in $$; these are matched by reference. toCreateAllSQL writes the table
 * first, then the primary key, the foreign keys and the indexes, in that order.
 */
package jp.mitenia.data;

import java.io.Serializable;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

import jp.mitenia.data.exception.DataException;
import jp.mitenia.sql.SQL;
import jp.mitenia.sql.SQLAdaptor;

/**
 * Implementations referenced from ForeginKey.references(Class) are created with newInstance and
 * asked for their metadata, so they need a no-argument constructor and must register a primary
 * key.
 */
public interface ITableDef extends Serializable {

	public MetaData<?> createMetaData();

	/**
	 * Column list of a table, also looked up by DB column name.
	 */
	public static class Columns extends ArrayList<Column>{

		/**
		 * Only the overridden add writes this map. When two columns share a DB name, the map keeps
		 * the later one while the list keeps both.
		 */
		private HashMap<String,Column> nameMap = new HashMap<>();
		private static int TYPE_POS = 24;
		private static int TYPE_LEN = 14;
		private static char[] SPACES = "                                ".toCharArray();

		/**
		 * Copies the table's columns in index order. A column with an empty DB name is given its
		 * own name; the Column object itself is changed, and it is shared with the table.
		 */
		public Columns(Table<?> table){
			for(int i=0; i<table.getColumnCount(); i++){
				Column col = table.getColumn(i);
				if("".equals(col.getDBColumnName())){
					col.setDBColumnName(col.getName());
				}
				add(col);
			}
		}

		public Columns(Class<?> entityType){
			this(entityType, false);
		}

		public Columns(Class<?> entityType, boolean upperCaseDBColumnName){
			// Row yields an empty column list.
			if(entityType.equals(Row.class)) return;
			ArrayList<ColData<Object>> cols = new ArrayList<>();
			// Superclasses get lower ordinals so that their members are sorted first.
			HashMap<Class<?>,Integer> classOrdinalMap = new HashMap<>();
			// The entity class gets 32767, its superclass 32766, and so on down to Object. For B
			// extends A, B=32767 and A=32766, so members declared in A sort before those of B.
			int i = 32767;
			for(Class<?> clazz = entityType; clazz!=null; clazz = clazz.getSuperclass()){
				classOrdinalMap.put(clazz, i--);
			}
			try{
				i = 0;
				// getFields returns public fields including inherited ones. One counter numbers
				// fields and then getters, so within a class, fields sort before getter
				// properties, in the order reflection returns them.
				for(Field field : entityType.getFields()){
					if(Modifier.isPublic(field.getModifiers()) && !Modifier.isStatic(field.getModifiers())){
						ColData<Object> coldata = new ColData<>();
						coldata.classOrdinal = classOrdinalMap.get(field.getDeclaringClass()).intValue();
						coldata.menberOrdinal = i++;
						coldata.column = new Column(field, upperCaseDBColumnName);
						cols.add(coldata);
					}
				}
				for(Method method : entityType.getMethods()){
					// Only public methods that return a value and are named get... or is... are
					// treated as getters.
					if(!Modifier.isPublic(method.getModifiers()) || method.getReturnType().equals(void.class)) continue;
					String name = method.getName();
					if(!name.startsWith("get") && !name.startsWith("is")) continue;
					Method getter = method;
					Method setter = null;
					// The setter name drops the prefix: isActive becomes setActive and getName
					// becomes setName. Its parameter type must equal the getter's return type
					// exactly; otherwise the column gets a null setter.
					String setterName = "set" + (name.startsWith("is") ? name.substring("is".length()) : name.substring("get".length()));
					try{
						setter = entityType.getMethod(setterName, getter.getReturnType());
					}catch(NoSuchMethodException e){
						// property without setter
					}
					// Properties whose return type Column.classToColtypeMap does not map (it
					// returns null) are skipped.
					if(Column.classToColtypeMap(getter.getReturnType())!=null){
						ColData<Object> coldata = new ColData<>();
						coldata.classOrdinal = classOrdinalMap.get(method.getDeclaringClass()).intValue();
						coldata.menberOrdinal = i++;
						coldata.column = new Column(getter, setter, upperCaseDBColumnName);
						cols.add(coldata);
					}
				}
				// Sorting by ColData puts superclass members first, then member order; the column
				// list is filled only after sorting.
				Collections.sort(cols);
				for(ColData<Object> coldata : cols){
					add(coldata.column);
				}
			}catch(Exception x){
				throw new RuntimeException(x);
			}
		}

		@Override
		public String toString(){ return toString(true); }

		/**
		 * Each column goes on its own line, the first prefixed with a space and the rest with a
		 * comma, e.g. " A type\n,B type\n". Passing false drops read-only columns, as CREATE TABLE
		 * does.
		 */
		public String toString(boolean includeReadOnly){
			StringBuffer buff = new StringBuffer();
			boolean first = true;
			for(Column col : this){
				if(!includeReadOnly && col.isReadOnly()) continue;
				buff.append(first ? " " : ",");
				first = false;
				appendColumnDefString(col, buff);
				buff.append("\n");
			}
			return buff.toString();
		}

		/**
		 * Writes "name type[(size)] [ NULL| NOT NULL][ DEFAULT v]". A STRING of length 20 gets
		 * "(20)". A BIGDECIMAL with precision 10 and scale 2 gets "(10,2)"; with scale -1 it gets
		 * "(10)"; with precision 0 or less it gets no suffix.
		 */
		public void appendColumnDefString(Column col, StringBuffer buff){
			try{
				String name = col.getDBColumnName();
				buff.append(name);
				int spaces = 1;
				buff.append(new String(SPACES, 0, spaces));
				String type = Column.mapToSQLString(col.getType());
				switch(col.getType()){
				case STRING:
					if(col.getLength()>0){
						type = type + "(" + col.getLength() + ")";
					}
					break;
				case BIGDECIMAL:
					if(col.getPrecision()>0){
						type = type + "(" + col.getPrecision();
						if(col.getScale()>-1){
							type = type + "," + col.getScale();
						}
						type = type + ")";
					}
					break;
				default:
					break;
				}
				buff.append(type);
				spaces = 1;
				buff.append(new String(SPACES, 0, spaces));
				// A null nullable setting writes no NULL clause, so the database's own default
				// applies.
				if(col.getNullable()!=null){
					buff.append(col.isNullable() ? " NULL" : " NOT NULL");
				}
				toDefaultString(col, buff);
			}catch(DataException e){
				throw new RuntimeException(e);
			}
		}

		/**
		 * An empty default value means none. Text, date and time types are quoted, numeric and
		 * boolean types are written bare, and any other type gets no DEFAULT even if a value is
		 * set.
		 */
		public static void toDefaultString(Column col, StringBuffer buff){
			if("".equals(col.getDefaultValue())) return;
			switch(col.getType()){
			case STRING:
			case DATE:
			case TIME:
			case TIMESTAMP:
			case CLOB:
				buff.append(" DEFAULT '");
				buff.append(col.getDefaultValue());
				buff.append("'");
				break;
			case BYTE:
			case SHORT:
			case LONG:
			case INT:
			case FLOAT:
			case DOUBLE:
			case BOOLEAN:
			case BIGDECIMAL:
				buff.append(" DEFAULT ");
				buff.append(col.getDefaultValue());
				buff.append("");
				break;
			default:
				break;
			}
		}

		/**
		 * Keeps nameMap in step with the list so getByDBColumnName sees every column added this
		 * way.
		 */
		@Override
		public boolean add(Column column){
			nameMap.put(column.getDBColumnName(), column);
			return super.add(column);
		}

		/**
		 * Returns null when no column has that DB name.
		 */
		public Column getByDBColumnName(String dbColumnName){
			return nameMap.get(dbColumnName);
		}

		/**
		 * The array keeps the list's order.
		 */
		public static Column[] listToArray(ArrayList<Column> colList){
			Column[] colArray = new Column[colList.size()];
			int i=0;
			for(Column col : colList) colArray[i++] = col;
			return colArray;
		}
	}

	public static class MetaData<T extends Serializable> implements Serializable{

		/**
		 * <code>ON DELETE</code> or <code>ON UPDATE</code> option of a foreign key.
		 */
		public static enum FKOption{
			CASCADE,
			RESTRICT,
			NO_ACTION,
			SET_DEFAULT,
			SET_NULL   }
		
		/** Passed to each column when its DB column name is made. */
		protected boolean upperCaseDBColumnName = true;

		protected Class<?> entityType;
		
		/**
		 * Entity instance filled with dummy values,
		 * used to find a column by its field value.
		 */
		public T $$;
		
		/** ex. Oracle schema/owner. */
		protected String owner = null;

		/** Data-base catalog name. */
		protected String dbCatalog = null;

		protected String dbSchema;
		
		protected String dbTableName;
		
		/**
		 * Called with no arguments, the compiler still creates an array of the concrete type
		 * argument, so its component type gives the entity class. This is the only constructor
		 * that fills dummy values at once; the others leave it to $column.
		 */
		public MetaData(T... t){
			initialize(t.getClass().getComponentType());
			fillDummyValue();
		}
		
		public MetaData(Object entity){
			if(entity instanceof Class){
				// A Class argument is used as the entity type; for any other object, its runtime
				// class is used. The object itself is not kept as $$.
				initialize((Class)entity);
			}else{
				initialize(entity.getClass());
			}
		}
		
		public MetaData(Class<? extends T> entityType){
			initialize(entityType);
		}
		
		/**
		 * Columns are rebuilt first, then the schema and table names are reset, so repeated calls
		 * don't keep stale names. Annotation strings that are empty count as absent; the owner is
		 * only set when the annotation is present.
		 */
		protected void initialize(Class<?> type){
			entityType = type;
			try{
				columns = new Columns(entityType, upperCaseDBColumnName);
				dbSchema = null;
				dbTableName = null;
				if(entityType.isAnnotationPresent(TableDef.class)){
					TableDef p = entityType.getAnnotation(TableDef.class);
					owner  = "".equals(p.owner()) ?null: p.owner();
					dbSchema = "".equals(p.schema()) ?null: p.schema();
					// For a nested entity class with no schema given, the enclosing class's simple
					// name is used as the schema.
					if(dbSchema==null && entityType.getDeclaringClass()!=null){
						dbSchema = entityType.getDeclaringClass().getSimpleName();
					}
					dbTableName     = "".equals(p.name())  ?null: p.name();
				}
				if(dbTableName==null){
					// Without a name in the annotation, the simple class name converted by
					// SQL.camelToUnderscore is used.
					dbTableName     = SQL.camelToUnderscore(entityType.getSimpleName(), upperCase);
				}
			}catch(Exception x){
				throw new RuntimeException(x);
			}
		}

		public void fillDummyValue(){ fillDummyValue(null); }
		/**
		 * A given entity replaces $$; otherwise $$ is created once through the no-argument
		 * constructor. Only writable columns whose current value is null get
		 * Column.createDefaultValue(col, 0), so existing values survive and repeated calls change
		 * nothing more.
		 */
		public void fillDummyValue(T entity){
			if(entityType==null) return;
			try{
				if(entity!=null){
					this.$$ = entity;
				}else if(this.$$==null){
					$$ = (T)entityType.newInstance();
				}
				Serializable dummy = null;
				for(Column col : columns)
				if(!col.isReadOnly() && col.getEntityValue($$)==null){
					dummy = Column.createDefaultValue(col, 0);
					col.setEntityValue($$, dummy);
				}
			}catch(Exception x){
				throw new RuntimeException(x);
			}
		}
		
		/**
		 * Compares with ==, not equals, and returns the first column whose current value in $$ is
		 * the very object passed. The argument must therefore be read from $$ after filling.
		 * Returns null when nothing matches.
		 */
		public Column $column(Serializable $dummyFiled){
			fillDummyValue();
			try{
				for(Column c : columns) if(c.getEntityValue($$)==$dummyFiled) return c;
				return null;
			}catch(Exception x){
				throw new RuntimeException(x);
			}
		}
		
		/**
		 * The result has one slot per argument, in order; arguments with no match leave null
		 * slots.
		 */
		public Column[] $columns(Serializable... $dummyFileds){
			Column[] result = new Column[$dummyFileds.length];
			int i=0;
			for(Serializable f : $dummyFileds) result[i++] = $column(f);
			return result;
		}

		public String getDBCatalog(){ return dbCatalog; }
		public void setDBCatalog(String dbCatalog){ this.dbCatalog = dbCatalog; }
		
		public String getDBSchema(){ return dbSchema; }
		public void setDBSchema(String dbSchema){ this.dbSchema = dbSchema; }

		public String getDBTableName(boolean withSchema){
			// With schema S and table T, the result is "S.T" when withSchema is true and "T"
			// otherwise, or when the schema is null.
			return (withSchema && dbSchema!=null) ?dbSchema + "." + dbTableName: dbTableName;
		}
		public void setDBTableName(String dbTableName){
			this.dbTableName = dbTableName;
		}

		protected Columns columns;
		public Columns getColumns(){ return columns; }
		
		private PrimaryKey primaryKey;
		public  PrimaryKey getPrimaryKey(){ return primaryKey; }
		
		private ArrayList<ForeginKey> foreginKeys;
		/**
		 * Created lazily. The add methods below read the field directly after calling this getter,
		 * which relies on the getter having created it.
		 */
		public  ArrayList<ForeginKey> getForeginKeys(){
			if(foreginKeys==null){
				foreginKeys = new ArrayList<ForeginKey>();
			}
			return foreginKeys;
		}
		
		private ArrayList<Index> indexes;
		public  ArrayList<Index> getIndexes(){
			if(indexes==null){
				indexes = new ArrayList<Index>();
			}
			return indexes;
		}
	
		private String alias = null;
		public  String getAlias(){ return alias; }
		public  void   setAlias(String alias){ this.alias = alias; }
		public  boolean hasAlias(){ if(alias!=null) return true; else return false; }
		/**
		 * The alias if set, otherwise the table name with schema.
		 */
		public String getTableOrAliasName(){ return alias==null ?getDBTableName(true) : alias; }
		/**
		 * Table name for SQL when make an alias table;<br/>
		 * <ol><li>'tableA TA'      : Oracle</li>
		 * <li>'tableA AS TA'  : Other RDBMS</li></ol>
		 */
		private boolean upperCase = true;
		public  String getTableAsAlias(SQLAdaptor.SQLServerType type){
			// Oracle takes the alias after a space ("T A"); other servers take " AS " ("T AS A").
			String as = SQLAdaptor.SQLServerType.ORACLE.equals(type) ?" " :" AS ";
			return alias==null ?getDBTableName(true) : getDBTableName(true) + as + alias;
		}
		
		//========================================================================================
		/// Builder methods and methods for create the table. 
		
		public PrimaryKey addPrimaryKey(Serializable... dummyFields){
			primaryKey = new PrimaryKey(this, $columns(dummyFields));
			return primaryKey;
		}

		public PrimaryKey addPrimaryKey(ArrayList<Column> colList){
			primaryKey = new PrimaryKey(this, Columns.listToArray(colList));
			return primaryKey;
		}
		
		public ForeginKey addForeginKey(Serializable... dummyFields){
			getForeginKeys().add(new ForeginKey(this, $columns(dummyFields)));
			return foreginKeys.get(foreginKeys.size()-1);
		}

		public ForeginKey addForeginKey(ArrayList<Column> colList){
			getForeginKeys().add(new ForeginKey(this, Columns.listToArray(colList)));
			return foreginKeys.get(foreginKeys.size()-1);
		}
		
		/**
		 * If the primary key already has the same DB column names in the same order, the index is
		 * returned but not stored. Indexes added before the primary key are not checked against
		 * it.
		 */
		public Index addIndex(Serializable... dummyFields){
			Index index = new Index(this, $columns(dummyFields));
			if(primaryKey!=null && primaryKey.equalsColArray(index)){
				return index;
			}
			getIndexes().add(index);
			return indexes.get(indexes.size()-1);
		}
		
		public Index addIndex(ArrayList<Column> colList){
			Index index = new Index(this, Columns.listToArray(colList));
			if(primaryKey!=null && primaryKey.equalsColArray(index)){
				return index;
			}
			getIndexes().add(index);
			return indexes.get(indexes.size()-1);
		}
		
		/**
		 * Each constraint statement ends with ";\n". The index list also holds the indexes that
		 * foreign keys added through usingIndex.
		 */
		public String toCreateAllSQL(){
			StringBuffer buff = new StringBuffer();
			buff.append(toCreateTableSQL());
			if(getPrimaryKey()!=null){
				buff.append(getPrimaryKey().toString());
				buff.append(";\n");
			}
			for(ForeginKey fk : getForeginKeys()){
				buff.append(fk.toString());
				buff.append(";\n");
			}
			for(Index index : getIndexes()){
				buff.append(index.toString());
				buff.append(";\n");
			}
			return buff.toString();
		}
		
		public String toDropTableSQL(){
			return "DROP TABLE " + getDBTableName(true);
		}
		
		public String toCreateTableSQL(){ return toCreateTableSQL(true, null); }
		/**
		 * The option goes between CREATE and TABLE: "TEMPORARY" gives "CREATE TEMPORARY TABLE T
		 * (", and null gives "CREATE  TABLE T (". Read-only columns are left out.
		 */
		public String toCreateTableSQL(boolean withSchema, String option){
			StringBuffer buff = new StringBuffer();
			buff.append("CREATE ");
			buff.append(option==null ?"" :option);
			buff.append(" TABLE ");
			buff.append(getDBTableName(withSchema));
			buff.append(" (\n");
			buff.append(toStringColumns());
			buff.append(")\n");
			return buff.toString();
		}
		
		public String toStringColumns(){ return columns.toString(false); }
		
		public Column getColumnByDBName(String dbColumnName){ return getColumns().getByDBColumnName(dbColumnName); }

		//========================================================================================

		public String getOwner(){ return owner; }
		public void setOwner(String owner){ this.owner = owner; }

	}

	/**
	 * Sort key of a column: declaring class first, then member order.
	 */
	public static class ColData<T> implements Comparable<T>{
		public int classOrdinal;
		public int menberOrdinal;
		public Column column;

		@Override
		public int compareTo(T object){
			// Orders first by declaring-class ordinal, then by member ordinal, both ascending; it
			// returns 0 only when both are equal.
			ColData<T> o = (ColData<T>)object;
			if(classOrdinal==o.classOrdinal){
				if(menberOrdinal==o.menberOrdinal) return 0;
				return menberOrdinal>o.menberOrdinal ? 1 : -1;
			}
			return classOrdinal>o.classOrdinal ? 1 : -1;
		}
	}

	public static class Constraint implements Serializable{
		/**
		 * Constraints keep the Column objects themselves, so later changes to a column show in
		 * their output.
		 */
		MetaData<?> meta;
		Column[] columns;

		public Constraint(MetaData<?> meta, Column... columns){
			this.meta = meta;
			this.columns = columns;
		}

		/**
		 * Joins DB column names with commas, e.g. "A,B".
		 */
		public String getColumnNames(){
			StringBuffer buff = new StringBuffer();
			for(Column col : this.columns){
				buff.append(col==this.columns[0] ? "" : ",");
				buff.append(col.getDBColumnName());
			}
			return buff.toString();
		}

		/**
		 * Matches by reference, not by name.
		 */
		public boolean contains(Column col){
			for(Column c : this.columns){
				if(c==col) return true;
			}
			return false;
		}

		/**
		 * Compares DB names position by position, so order matters: (A,B) does not equal (B,A).
		 */
		public boolean equalsColArray(Constraint constraint){
			if(this.columns.length!=constraint.columns.length) return false;
			int i=0;
			for(Column col : constraint.columns){
				if(!this.columns[i++].getDBColumnName().equals(col.getDBColumnName())) return false;
			}
			return true;
		}
	}

	public static class PrimaryKey extends Constraint{
		/** The key columns are made NOT NULL. */
		public PrimaryKey(MetaData<?> meta, Column... columns){
			super(meta, columns);
			for(Column col : columns){
				col.setNullable(false);
			}
		}

		public String getName(){
			// The name is built on the schema-qualified table name: table S.T gives "S.T_PK".
			return meta.getDBTableName(true) + "_PK";
		}

		public String toDropString(){
			StringBuffer buff = new StringBuffer();
			buff.append("ALTER TABLE ");
			buff.append(meta.getDBTableName(true));
			buff.append(" DROP CONSTRAINT ");
			buff.append(getName());
			return buff.toString();
		}

		@Override
		public String toString(){
			StringBuffer buff = new StringBuffer();
			buff.append("ALTER TABLE ");
			buff.append(meta.getDBTableName(true));
			buff.append(" ADD CONSTRAINT ");
			buff.append(getName());
			buff.append(" PRIMARY KEY (");
			for(Column col : this.columns){
				buff.append(col==this.columns[0] ? "" : ",");
				buff.append(col.getDBColumnName());
			}
			buff.append(")");
			return buff.toString();
		}
	}

	public static class ForeginKey extends Constraint{
		/**
		 * Set by references(Class); it takes precedence over referenceTableName both in getName
		 * and in toString.
		 */
		Class<? extends ITableDef> referenceTable = null;
		String referenceTableName = "";
		protected String referenceTableColumnNames = "";
		boolean usingIndex = false;
		Index index = null;
		MetaData.FKOption onDelete = null;
		MetaData.FKOption onUpdate = null;

		public ForeginKey(MetaData<?> meta, Column... columns){
			super(meta, columns);
		}

		public ForeginKey references(Class<? extends ITableDef> referenceTable){
			// A class reference always switches the index on; the referenced table name and key
			// columns are resolved later, in toString.
			this.referenceTable = referenceTable;
			usingIndex(true);
			return this;
		}

		/**
		 * With a plain table name, the referenced columns must be given through
		 * referenceTableColumnNames.
		 */
		public ForeginKey references(String referenceTableName, boolean usingIndex){
			this.referenceTableName = referenceTableName;
			usingIndex(usingIndex);
			return this;
		}

		/**
		 * Rebuilds the comma list from scratch: ["A","B"] gives "A,B", and an empty list gives "".
		 */
		public ForeginKey referenceTableColumnNames(ArrayList<String> referenceTableColumnNames){
			this.referenceTableColumnNames = "";
			for(String name : referenceTableColumnNames){
				if(!"".equals(this.referenceTableColumnNames)){
					this.referenceTableColumnNames = this.referenceTableColumnNames + ",";
				}
				this.referenceTableColumnNames = this.referenceTableColumnNames + name;
			}
			return this;
		}

		/** Adds or removes an index on the key columns. */
		public ForeginKey usingIndex(boolean usingIndex){
			// Does nothing when the setting is unchanged; otherwise it drops its own index and
			// adds a new one if the setting is on.
			if(this.usingIndex==usingIndex) return this;
			if(index!=null){
				meta.indexes.remove(index);
				index = null;
			}
			this.usingIndex = usingIndex;
			if(this.usingIndex){
				index = new Index(meta, columns);
				// Added straight to the metadata's list, without the primary-key duplicate check
				// that addIndex makes.
				meta.getIndexes().add(index);
			}
			return this;
		}

		public ForeginKey onDelete(MetaData.FKOption onDelete){
			this.onDelete = onDelete;
			return this;
		}

		/**
		 * The codes map 0 CASCADE, 1 RESTRICT, 2 SET_NULL, 3 NO_ACTION and 4 SET_DEFAULT, which is
		 * not the enum's declaration order. Any other code leaves the current value unchanged.
		 */
		public ForeginKey onDelete(int option){
			switch(option){
			case 0: onDelete = MetaData.FKOption.CASCADE;     break;
			case 1: onDelete = MetaData.FKOption.RESTRICT;    break;
			case 2: onDelete = MetaData.FKOption.SET_NULL;    break;
			case 3: onDelete = MetaData.FKOption.NO_ACTION;   break;
			case 4: onDelete = MetaData.FKOption.SET_DEFAULT; break;
			default: break;
			}
			return this;
		}

		public ForeginKey onUpdate(MetaData.FKOption onUpdate){
			this.onUpdate = onUpdate;
			return this;
		}

		public ForeginKey onUpdate(int option){
			switch(option){
			case 0: onUpdate = MetaData.FKOption.CASCADE;     break;
			case 1: onUpdate = MetaData.FKOption.RESTRICT;    break;
			case 2: onUpdate = MetaData.FKOption.SET_NULL;    break;
			case 3: onUpdate = MetaData.FKOption.NO_ACTION;   break;
			case 4: onUpdate = MetaData.FKOption.SET_DEFAULT; break;
			default: break;
			}
			return this;
		}

		public String getName(){
			StringBuffer buff = new StringBuffer();
			buff.append(getColumnNames());
			buff.append(" ");
			buff.append(referenceTable==null ? referenceTableName : referenceTable.getSimpleName());
			// Hashes "columns reference" with String.hashCode, which is the same on every run.
			// Columns A,B referencing by class use the class's simple name, not its table name; a
			// negative hash prints as eight hex digits.
			return meta.getDBTableName(true) + "_FK" + Integer.toHexString(buff.toString().hashCode());
		}

		public String toDropString(){
			StringBuffer buff = new StringBuffer();
			buff.append("ALTER TABLE ");
			buff.append(meta.getDBTableName(true));
			buff.append(" DROP CONSTRAINT ");
			buff.append(getName());
			return buff.toString();
		}

		@Override
		public String toString(){
			StringBuffer buff = new StringBuffer();
			buff.append("ALTER TABLE ");
			buff.append(meta.getDBTableName(true));
			buff.append(" ADD CONSTRAINT ");
			buff.append(getName());
			buff.append(" FOREIGN KEY (");
			buff.append(getColumnNames());
			buff.append(") REFERENCES ");
			if(referenceTable!=null){
				MetaData<?> refMeta;
				try{
					// Each call creates the referenced definition again and overwrites
					// referenceTableName and referenceTableColumnNames with its qualified table
					// name and primary-key columns.
					refMeta = referenceTable.newInstance().createMetaData();
				}catch(Exception e){
					throw new RuntimeException(e.getLocalizedMessage() + "[" + referenceTable.getSimpleName() + "]");
				}
				referenceTableName = refMeta.getDBTableName(true);
				if(refMeta.getPrimaryKey()==null){
					throw new RuntimeException("Primary key is not specified in the table [" + refMeta.getDBTableName(true) + "]");
				}
				referenceTableColumnNames = refMeta.getPrimaryKey().getColumnNames();
			}
			buff.append(referenceTableName);
			buff.append(" (");
			buff.append(referenceTableColumnNames);
			buff.append(")");
			// NO ACTION and RESTRICT are left to the RDBMS default.
			if(onDelete!=null && !onDelete.equals(MetaData.FKOption.NO_ACTION) && !onDelete.equals(MetaData.FKOption.RESTRICT)){
				buff.append(" ON DELETE ");
				buff.append(onDelete.toString().replace('_', ' '));
			}
			if(onUpdate!=null && !onUpdate.equals(MetaData.FKOption.NO_ACTION) && !onUpdate.equals(MetaData.FKOption.RESTRICT)){
				buff.append(" ON UPDATE ");
				buff.append(onUpdate.toString().replace('_', ' '));
			}
			return buff.toString();
		}
	}

	public static class Index extends Constraint{
		/**
		 * False unless unique(true) is called.
		 */
		boolean unique;

		public Index(MetaData<?> meta, Column... columns){
			super(meta, columns);
		}

		public Index unique(boolean unique){
			this.unique = unique;
			return this;
		}

		public String getName(){
			StringBuffer buff = new StringBuffer();
			for(Column col : this.columns){
				buff.append(col==this.columns[0] ? "" : ",");
				buff.append(col.getDBColumnName());
			}
			// The name depends only on the table and the column names, so two indexes on the same
			// columns get the same name whether or not they are unique.
			return meta.getDBTableName(true) + "_IX" + Integer.toHexString(buff.toString().hashCode());
		}

		public String toDropString(){
			StringBuffer buff = new StringBuffer();
			// The statement names only the index, not its table.
			buff.append("DROP INDEX ");
			buff.append(getName());
			return buff.toString();
		}

		@Override
		public String toString(){
			StringBuffer buff = new StringBuffer();
			buff.append("CREATE ");
			if(unique){
				buff.append("UNIQUE ");
			}
			buff.append("INDEX ");
			buff.append(getName());
			buff.append(" ON ");
			buff.append(meta.getDBTableName(true));
			buff.append("(");
			for(Column col : this.columns){
				buff.append(col==this.columns[0] ? "" : ",");
				buff.append(col.getDBColumnName());
			}
			buff.append(")");
			return buff.toString();
		}
	}

	/**
	 * Retained at runtime so it can be read by reflection. Numeric attributes default to -1, and
	 * string attributes default to empty.
	 */
	@Retention(RetentionPolicy.RUNTIME)
	static @interface ColumnDef{
		String  name()          default "";
		String  oldName()       default "";
		String  caption()       default "";
		String  formatPattern() default "";
		String  defaultValue()  default "";
		int     precision()     default -1;
		int     scale()         default -1;
		int     length()        default -1;
		boolean lenientConvert() default true;
		boolean minimize()      default false;

		Column.Nullable   nullable()           default Column.Nullable.DEFAULT;
		Column.InputType  defaultInputEditor() default Column.InputType.NONE;
		Column.Constraint stringConstraint()   default Column.Constraint.DEFAULT;
		String            defaultInputStyle()  default "";
		Class<? extends Code> optionType()     default Code.class;
	}

	/**
	 * Read by MetaData.initialize, where an empty string means the value is not set.
	 */
	@Retention(RetentionPolicy.RUNTIME)
	static @interface TableDef{
		String owner()  default "";
		String schema() default "";
		String name()   default "";
	}
}
