/*
 * Describes one data column: its Java-side Type, JDBC type code, database column name, display and
 * input hints and validation settings, and reads or writes that column on an entity object by
 * reflection. A definition is built either from a name and Type given directly or from an
 * annotated field or getter/setter pair. The reflective constructors work out the property name
 * and Type, then defineColumnAttribute applies the ColumnDef annotation and derives the database
 * column name. setType fills in date and time display sizes and format patterns, and
 * setFormatPattern keeps parseRegex in step for DATE. Static tables map between Java classes, Type
 * values and java.sql.Types codes.
 */
package jp.mitenia.data;

import java.io.Serializable;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.math.BigDecimal;
import java.sql.Date;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.regex.Pattern;

import jp.mitenia.data.exception.DataException;
import jp.mitenia.data.validator.DefaultValidator;
import jp.mitenia.data.validator.Validator;
import jp.mitenia.soja.LSJson;
import jp.mitenia.sql.SQL;
import jp.mitenia.util.StringUtil;

/**
 * データフィールドを表すクラス。
 */
@SuppressWarnings({ "unchecked" })
public class Column implements java.io.Serializable, Cloneable {

	private static final long serialVersionUID = 8911427062438774472L;

	/**
	 * 文字列バリデータ。
	 */
	private static final DefaultValidator defaultValidator = new DefaultValidator();

	/**
	 * データ定義フィールド名
	 */
	private String name;

	// When true, numeric values are meant to be shown without leading zeros; this class only
	// stores the flag.
	private boolean zeroSuppress = false;

	/**
	 * データ定義フィールドの正規表現
	 */
	private String regexp = null;

	/**
	 * データ定義フィールドの正規表現パターン
	 */
	private Pattern regexpPattern = null;

	/**
	 * プリペアドステートメント用にデータ定義フィールドを組み立てるとき、INなのかOUTなのかIN/OUTなのかの区別。
	 */
	private ParamType paramType = ParamType.IN;

	/**
	 * プリペアドステートメント用にデータ定義フィールドを組み立てるとき、同じフィールドが
	 * 繰り返し出てくる場合、どの位置に割り当てられるのかのインデックス。
	 */
	private ArrayList<Integer> paramPos = null;

	/**
	 * タイムスタンプのデフォルト表示フォーマット
	 */
	public static String DEFAULT_FORMAT_PATTERN_TIMESTAMP = "yyyy/MM/dd HH:mm:ss.SSS";

	/**
	 * 時間のデフォルト表示フォーマット
	 */
	public static String DEFAULT_FORMAT_PATTERN_TIME = "HH:mm:ss";

	/**
	 * 日付のデフォルト表示フォーマット
	 */
	public static String DEFAULT_FORMAT_PATTERN_DATE = "yyyy/MM/dd";

	/**
	 * 日付のデフォルトのパースルール
	 */
	public static String DEFAULT_REGEX_DATE = "\\d{4}/\\d{1,2}/\\d{1,2}";

	/**
	 * データベースフィールド名。
	 */
	private String dbColumnName = null;

	/**
	 * キャプション文字列。
	 */
	private String caption = null;

	/**
	 * 内部のデータフィールドタイプ。既定値はUNKNOWN.
	 */
	private Type type = Type.UNKNOWN;

	/**
	 * SQLのデータフィールドタイプ。-1:undefined.
	 */
	private int sqlType = -1;

	/**
	 * データ定義フィールドの幅。-1:undefined.
	 */
	private int displaySize = -1;

	/**
	 * type == BIGDECIMALのときの桁数
	 */
	private int precision = -1;

	/**
	 * type == BIGDECIMALのときの小数部
	 */
	private int scale = -1;

	/**
	 * 文字列の場合の文字列長、上記以外の場合の-1。
	 */
	private int length = -1;

	/**
	 * データ定義フィールドがNULL可の場合はtrue.
	 */
	private Boolean nullable = null;

	/**
	 * データ定義フィールドが読込み専用の場合はtrue.
	 */
	private boolean readOnly = false;

	/**
	 * 表示対象ならtrue.既定値はtrue.
	 */
	private boolean visible = true;

	/**
	 * データ定義フィールドがデータベースから来た場合はtrue.
	 */
	private boolean fromDatabase = false;

	// Stored as given and returned by isResolveKey; no method here reads it.
	private boolean resolveKey = false;

	/**
	 * データ定義フィールドが更新されているか否かを示すフラグ.
	 */
	private boolean updated = false;

	/**
	 * データ定義フィールドの入出力の形式を示すフォーマットパターン
	 */
	private String formatPattern = null;

	// Regex that input text must match to be parsed with formatPattern. setType sets it to
	// DEFAULT_REGEX_DATE for DATE columns, and setFormatPattern keeps it in step; an empty value
	// means no parse rule.
	private String parseRegex = null;

	/**
	 * 文字列の場合、文字列長に満たないときに文字を埋めるか否かを示すフラグ。
	 */
	private boolean fillChar = false;

	/**
	 * 文字列定数の場合、許容する文字の制約を設定できます。
	 */
	private Constraint constraint = Constraint.DEFAULT;

	/** 左トリム、右トリムなどの文字列加工カテゴリ */
	private TrimType trimType = TrimType.NOTRIM;

	// Per-column validator; when null, getValidator falls back to the shared static
	// defaultValidator.
	private Validator validator = null;

	/** デフォルト値。 */
	private String defaultValue;

	/** オートインクリメントフィールドであればtrue */
	private boolean autoIncrement = false;

	/** マイナス値受付可能な場合はtrue(初期value) */
	private boolean permitMinusValue = true;

	/* 
	 * data typeがNUMBER系のものについて、数値型が混ざっていてもレンデンシブに(lenientに)変換して代入する場合はtrue 
	 * (例えば、ColumnはtypeがBYTEなのに、対応するフィールド/ゲッタが数値なんかの場合)
	 */
	private boolean lenientConvert = true;

	// Reflective handles to the bound entity member. They are transient because Field and Method
	// are not serializable, so after deserialization all three are null and getEntityValue throws
	// NoAccessibleObjectException.
	transient Field entityField = null;

	transient Method entityGetter = null;

	transient Method entitySetter = null;

	// Case passed to SQL.camelToUnderscore when the DB column name is derived, and the case that
	// setUpperCaseDBColumnName converts an existing name to.
	private boolean upperCaseDBColumnName = true;

	/** DBカラム名の呼称を変えた場合のオリジナルDBカラム名	 */
	private String oldDBColumnName = null;

	/** デフォルムのUI入力形式	 */
	private InputType defaultInputEditor = null;

	/** デフォルムのUI入力スタイル	 */
	private String defaultInputStyle = null;

	/** オプションのタイプ	 */
	private Class<? extends Code> optionType = null;

	/** 最小化フラグ	 */
	private boolean minimize = false;
	
	/**
	 * trueなら正規表現パラメータの 行頭の/ 行末の/を取り除く
	 */
	public boolean isRemoveRegexpHeadTail = false;

	// Thrown by setEntityValue when reflection rejects the value for the bound field or setter; it
	// carries that rejection's localized message.
	public static class TypeMismatchException extends DataException {
		public TypeMismatchException(String name) {
			super("No AccessibleObject[" + name + "]");
		}
	}

	// Thrown by setEntityValue and getEntityValue when this column is bound to neither a field nor
	// a getter/setter.
	public static class NoAccessibleObjectException extends DataException {
		public NoAccessibleObjectException(String name) {
			super("No AccessibleObject[" + name + "]");
		}
	}

	/**
	 * デフォルトコンストラクタ。
	 */
	public Column() {
		super();
	}

	/**
	 * 名前を指定してColumn定義を作成します。
	 * @param name データ定義フィールドの名前。
	 */
	public Column(String name) {
		super();
		try {
			// setName only stores the name, so the catch here does not change the result; the name
			// is kept either way.
			setName(name);
		} catch (DataException ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * データ定義フィールドの名前とタイプを指定してColumn定義を作成します。
	 * @param name データ定義フィールドの名前。
	 * @param type データ定義フィールドのタイプ。
	 */
	public Column(String name, Type type) {
		this(name);
		// Runs after the name is set, so the date and time defaults from setType apply to this
		// column.
		setType(type);
	}

	/**
	 * データ定義フィールドの名前とタイプを指定してColumn定義を作成します。
	 * @param name データ定義フィールドの名前。
	 * @param type データ定義フィールドのタイプ。
	 */
	public Column(String name, Type type, ParamType paramType) {
		this(name);
		setType(type);
		setParamType(paramType);
	}

	/**
	 * データ定義フィールドの名前とタイプを指定して(実データフィールドと結び付けるか否かを指定して)データ定義フィールドを作成します。
	 * @param name データ定義フィールドの名前。
	 * @param type データ定義フィールドのタイプ。
	 * @param newFromResultSet データ定義フィールドが実際のデータフィールドと結び付いている場合はtrue.
	 */
	public Column(String name, Type type, boolean newFromResultSet) {
		this(name);
		setType(type);
		// Marks the column as coming from a database result, unlike the other name-based
		// constructors, which leave fromDatabase false.
		fromDatabase = newFromResultSet;
	}

	/**
	 * フィールドにアノテーションされたカラムの定義を作成します。
	 * @param entityField フィールド
	 * @param upperCaseDBColumnName 大文字変換するなら
	 */
	public Column(Field entityField, boolean upperCaseDBColumnName) {
		// classToColtypeMap returns null for a class that is neither mapped nor Serializable;
		// setType turns that null into UNKNOWN.
		this(entityField.getName(), classToColtypeMap(entityField.getType()));
		this.entityField = entityField;
		this.upperCaseDBColumnName = upperCaseDBColumnName;
		// A final field cannot be written through this column, so it is marked read-only.
		this.setReadOnly(Modifier.isFinal(entityField.getModifiers()));

		// ColumnDefアノテーションを取り出し
		ITableDef.ColumnDef def = null;
		if (entityField.isAnnotationPresent(ITableDef.ColumnDef.class)) {
			def = entityField.getAnnotation(ITableDef.ColumnDef.class);
		}
		// Applies the annotation, or derives the DB column name alone when there is no annotation.
		defineColumnAttribute(def);
	}

	/**
	 * getter/setterにアノテーションされたカラムの定義を作成します。
	 * @param entityGetter getter
	 * @param entitySetter setter
	 * @param upperCaseDBColumnName 大文字変換するなら
	 */
	public Column(Method entityGetter, Method entitySetter, boolean upperCaseDBColumnName) {
		this();
		String getterName = entityGetter.getName();
		// Strips "is", or otherwise the first three characters, from the getter name, e.g.
		// "isActive" gives "Active" and "getName" gives "Name".
		this.name = getterName.startsWith("is") ? getterName.substring("is".length()) : getterName.substring("set".length());
		if (name.length() == 0) {
			throw new RuntimeException("[set] is a invalid method name.");
		}
		// Lower-cases the leading run of capitals up to the first lower-case letter: "Name"
		// becomes "name", "URLPath" becomes "urlpath" (i stops at 4), and "ID" has no lower-case
		// letter, so it stays "ID".
		if (Character.isUpperCase(name.charAt(0))) {
			for (int i = 1; i < name.length(); i++) {
				if (Character.isLowerCase(name.charAt(i))) {
					this.name = name.substring(0, i).toLowerCase() + name.substring(i);
					break;
				}
			}
		}
		// This is assigned directly rather than through setType. A return type that
		// classToColtypeMap cannot map gives UNKNOWN, as setType does, and no date or time display
		// size or format pattern is defaulted.
		this.type = classToColtypeMap(entityGetter.getReturnType());
		if (this.type == null) {
			this.type = Type.UNKNOWN;
		}
		this.entityGetter = entityGetter;
		this.entitySetter = entitySetter;
		// A getter with no matching setter gives a read-only column.
		this.setReadOnly(this.entitySetter == null);

		// ColumnDefアノテーションを取り出し
		ITableDef.ColumnDef def = null;
		if (entityGetter.isAnnotationPresent(ITableDef.ColumnDef.class)) {
			def = entityGetter.getAnnotation(ITableDef.ColumnDef.class);
		}
		// ColumnDefアノテーションの定義情報をセッタから取り出し
		if (def == null && entitySetter != null && entitySetter.isAnnotationPresent(ITableDef.ColumnDef.class)) {
			def = entitySetter.getAnnotation(ITableDef.ColumnDef.class);
		}

		// Must be set before defineColumnAttribute, because the derived DB column name uses this
		// case flag.
		this.upperCaseDBColumnName = upperCaseDBColumnName;

		defineColumnAttribute(def);
	}

	/**
	 * オブジェクト属性からカラムの定義を作成します。
	 */
	private void defineColumnAttribute(ITableDef.ColumnDef def) {
		// Only columns bound to an entity member get annotation-based attributes; name-based
		// columns keep their DB column name null.
		if (this.entityField == null && this.entityGetter == null) {
			// アクセサが無い場合は何もしない
			return;
		}
		// ColumnDefアノテーション処理
		if (def != null) {
			// Empty strings in the annotation mean "not specified", so those attributes keep their
			// defaults.
			if (!"".equals(def.oldName())) {
				this.setOldDBColumnName(def.oldName());
			}
			if (!"".equals(def.caption())) {
				this.setCaption(def.caption());
			}
			if (!"".equals(def.formatPattern())) {
				this.setFormatPattern(def.formatPattern());
			}
			if (!"".equals(def.defaultValue())) {
				this.setDefaultValue(def.defaultValue());
			}
			// Nullable.DEFAULT leaves nullable as null, which isNullable reports as true; TRUE and
			// FALSE set it explicitly.
			if (!def.nullable().equals(Nullable.DEFAULT)) {
				this.setNullable(def.nullable().equals(Nullable.TRUE));
			}
			// Precision is taken only for BIGDECIMAL columns and only when positive. Scale, below,
			// accepts 0 because its test is greater than -1.
			if (this.getType().equals(Type.BIGDECIMAL) && def.precision() > 0) {
				this.setPrecision(def.precision());
			}
			if (this.getType().equals(Type.BIGDECIMAL) && def.scale() > -1) {
				this.setScale(def.scale());
			}
			if (this.getType().equals(Type.STRING) && def.length() > 0) {
				this.setLength(def.length());
			}
			// Copied on every annotated column, so the annotation's value always replaces the
			// field default.
			this.setLenientConvert(def.lenientConvert());

			if (!def.stringConstraint().equals(Constraint.DEFAULT)) {
				this.setConstraint(def.stringConstraint());
			}

			// 既定の入力形式
			if (!def.defaultInputEditor().equals(InputType.NONE)) {
				this.setDefaultInputEditor(def.defaultInputEditor());
			}
			if (!"".equals(def.defaultInputStyle())) {
				this.setDefaultInputStyle(def.defaultInputStyle());
			}
			// Code.class itself is the "no option" marker, so only a subclass is stored.
			if (!def.optionType().equals(Code.class)) {
				this.setOptionType(def.optionType());
			}

			// Copied on every annotated column, like lenientConvert.
			this.setMinimize(def.minimize());

			if (!"".equals(def.name())) {
				this.setDBColumnName(def.name());
			} else {
				// Without an explicit name, the DB column name is derived from the property name,
				// e.g. from a camel-case name such as "userId", in the case chosen by
				// upperCaseDBColumnName.
				this.setDBColumnName(SQL.camelToUnderscore(this.name, this.isUpperCaseDBColumnName()));
			}

		} else {
			this.setDBColumnName(SQL.camelToUnderscore(this.name, this.isUpperCaseDBColumnName()));
		}
	}

	/**
	 * データ定義されている インタフェースオブジェクトの型を取得する
	 * @return インタフェースオブジェクトの型
	 */
	public Class<?> getObjectType() {
		// The field's declared type takes precedence; returns null for columns bound to no entity
		// member.
		if (this.entityField != null) {
			return this.entityField.getType();
		}
		if (this.entityGetter != null) {
			return this.entityGetter.getReturnType();
		}
		return null;
	}

	/**
	 * 参照のコピーを作成し返す
	 */
	@Override
	public Object clone() {
		try {
			// Object.clone copies fields shallowly, so a clone shares the paramPos list, the
			// compiled Pattern and the reflective handles with the original.
			return super.clone();
		} catch (Exception ex) {
			ex.printStackTrace();
			return null;
		}
	}

	public void setName(String name) throws DataException {
		this.name = name;
	}

	public void setDBColumnName(String dbColumnName) {
		this.dbColumnName = dbColumnName;
	}

	public String getDBColumnName() {
		// Callers get "" rather than null for a name-based column that never had a DB column name
		// set.
		if (this.dbColumnName == null) {
			return "";
		}
		return this.dbColumnName;
	}

	public String getCaption() {
		// Falls back to the column name when no caption is set or the caption is empty as judged
		// by StringUtil.isNullString.
		if (StringUtil.isNullString(this.caption)) {
			return getName();
		}
		return this.caption;
	}

	public void setCaption(String newCaption) {
		this.caption = newCaption;
	}

	public void setType(Type newType) {
		this.type = newType;
		// A null type is stored as UNKNOWN, so getType never returns null after this call.
		if (type == null) {
			type = Type.UNKNOWN;
		}
		// Only an unset size (-1) is defaulted, from the pattern lengths: DATE gives 10, TIME 8
		// and TIMESTAMP 23. The static patterns are read at call time, so changing them later does
		// not update existing columns.
		if (displaySize == -1) {
			switch (this.type) {
				case DATE:
					displaySize = DEFAULT_FORMAT_PATTERN_DATE.length();
					break;
				case TIME:
					displaySize = DEFAULT_FORMAT_PATTERN_TIME.length();
					break;
				case TIMESTAMP:
					displaySize = DEFAULT_FORMAT_PATTERN_TIMESTAMP.length();
					break;
			}
		}
		// An explicitly set format pattern is never overwritten. Only a DATE default also installs
		// a parse regex; TIME and TIMESTAMP get no parseRegex here.
		if (formatPattern == null || "".equals(formatPattern)) {
			switch (this.type) {
				case DATE:
					formatPattern = DEFAULT_FORMAT_PATTERN_DATE;
					parseRegex = DEFAULT_REGEX_DATE;
					break;
				case TIME:
					formatPattern = DEFAULT_FORMAT_PATTERN_TIME;
					break;
				case TIMESTAMP:
					formatPattern = DEFAULT_FORMAT_PATTERN_TIMESTAMP;
					break;
			}
		}
	}

	public Type getType() {
		return type;
	}

	public void setSqlType(int newSqlType) {
		sqlType = newSqlType;
	}

	public int getSqlType() {
		// -1 means no explicit JDBC type, so one is derived from type. Types without a mapping,
		// such as JSONOBJECT and UNKNOWN, make mapToSql throw, and the catch reports Types.OTHER.
		if (sqlType == -1) {
			try {
				return mapToSql(type);
			} catch (DataException x) {
				x.printStackTrace();
				return Types.OTHER;
			}
		}
		return sqlType;
	}

	public void setDisplaySize(int newDisplaySize) {
		displaySize = newDisplaySize;
	}

	public int getDisplaySize() {
		return displaySize;
	}

	public void setPrecision(int newPrecision) {
		this.precision = newPrecision;
	}

	public int getPrecision() {
		return precision;
	}

	public void setScale(int newScale) {
		this.scale = newScale;
	}

	public int getScale() {
		return scale;
	}

	public void setNullable(boolean newNullable) {
		nullable = newNullable;
	}

	public boolean isNullable() {
		// An unset nullable (null) counts as nullable; getNullable below exposes the three-state
		// value.
		return (nullable == null) ? true : nullable.booleanValue();
	}

	public Boolean getNullable() {
		return nullable;
	}

	public void setReadOnly(boolean newReadOnly) {
		readOnly = newReadOnly;
	}

	public boolean isReadOnly() {
		return readOnly;
	}

	public void setVisible(boolean newVisible) {
		visible = newVisible;
	}

	public boolean isVisible() {
		return visible;
	}

	public void setLength(int newLength) {
		length = newLength;
	}

	public int getLength() {
		return length;
	}

	public void setFormatPattern(String newFormatPattern) {
		this.formatPattern = newFormatPattern;
		// Only DATE columns adjust parseRegex: the default date pattern restores
		// DEFAULT_REGEX_DATE, and any other pattern clears it to "", so no parse rule applies. For
		// other types parseRegex is left unchanged.
		switch (type) {
			case DATE:
				if (DEFAULT_FORMAT_PATTERN_DATE.equals(this.formatPattern)) {
					parseRegex = DEFAULT_REGEX_DATE;
					break;
				} else {
					parseRegex = "";
					break;
				}
		}
	}

	public String getFormatPattern() {
		// A null pattern is reported as "" so callers need no null check.
		if (formatPattern == null) {
			return "";
		}
		return this.formatPattern;
	}

	public String getParseRegex() {
		if (parseRegex == null) {
			return "";
		}
		return parseRegex;
	}

	public void setFromDatabase(boolean newFromDataBase) {
		fromDatabase = newFromDataBase;
	}

	public boolean isFromDataBase() {
		return fromDatabase;
	}

	public void setResolveKey(boolean resolveKey) {
		this.resolveKey = resolveKey;
	}

	public boolean isResolveKey() {
		return this.resolveKey;
	}

	public void setUpdated(boolean newUpdated) {
		updated = newUpdated;
	}

	public boolean isUpdated() {
		return updated;
	}

	public void setFillChar(boolean newFillChar) {
		fillChar = newFillChar;
	}

	public boolean isFillChar() {
		return fillChar;
	}

	public void setConstraint(Constraint constraint) {
		this.constraint = constraint;
	}

	public Constraint getConstraint() {
		return this.constraint;
	}

	public void setTrimType(TrimType trimType) {
		this.trimType = trimType;
	}

	public TrimType getTrimType() {
		return this.trimType;
	}

	public void setValidator(Validator validator) {
		this.validator = validator;
	}

	public Validator getValidator() {
		if (this.validator == null) {
			// All columns without their own validator share this one static instance.
			return defaultValidator;
		}
		return this.validator;
	}

	public void setZeroSuppress(boolean zeroSuppress) {
		this.zeroSuppress = zeroSuppress;
	}

	public boolean isZeroSuppress() {
		return this.zeroSuppress;
	}

	public void setRegexp(String regexp) {
		// The raw string is normalized first and then compiled into regexpPattern, so both fields
		// always change together.
		if (regexp == null) {
			this.regexp = null;
		} else {
			int len = regexp.length();
			// Strings shorter than 3 characters are kept as given, so "//" is not stripped to an
			// empty pattern.
			if (len < 3) {
				this.regexp = regexp;
			} else {
				if (this.isRemoveRegexpHeadTail) {
					// With isRemoveRegexpHeadTail set, "/a+/" (length 4) becomes "a+"; a string
					// without slashes at both ends is kept whole.
					if ((regexp.charAt(0) == '/' && regexp.charAt(len - 1) == '/')) {
						this.regexp = regexp.substring(1, len - 1);
					} else {
						this.regexp = regexp;
					}
				} else {
					this.regexp = regexp;
				}
			}
		}
		// An empty or null regex leaves no compiled pattern. A regex that fails to compile is
		// still stored in regexp, but getRegexpPattern returns null.
		if (StringUtil.isNullString(this.regexp)) {
			this.regexpPattern = null;
		} else {
			try {
				regexpPattern = Pattern.compile(this.regexp);
			} catch (Throwable t) {
				this.regexpPattern = null;
				t.printStackTrace();
			}
		}
	}

	public String getRegexp() {
		if (this.regexp == null) {
			return "";
		} else {
			return this.regexp;
		}
	}

	public Pattern getRegexpPattern() {
		return this.regexpPattern;
	}

	public void setParamType(ParamType newParamType) {
		this.paramType = newParamType;
	}

	public ParamType getParamType() {
		return paramType;
	}

	public void setParamPos(int[] newParamPosArray) {
		// null clears all positions; otherwise the list is replaced, not appended to.
		if (newParamPosArray == null) {
			paramPos = null;
			return;
		}

		if (paramPos == null) {
			paramPos = new ArrayList<Integer>();
		} else {
			paramPos.clear();
		}

		for (int i = 0; i < newParamPosArray.length; i++) {
			addParamPos(newParamPosArray[i]);
		}
	}

	public void addParamPos(int newParamPos) {
		// Positions are kept in insertion order, and duplicates are allowed.
		if (paramPos == null) {
			paramPos = new ArrayList<Integer>();
		}

		paramPos.add(new Integer(newParamPos));
	}

	public int[] getParamPos() {
		// An empty list is reported as null, the same as never set.
		if (paramPos == null || paramPos.size() == 0) {
			return null;
		}

		int[] pos = new int[paramPos.size()];

		for (int i = 0; i < paramPos.size(); i++) {
			pos[i] = paramPos.get(i).intValue();
		}

		return pos;
	}

	public void setDefaultValue(String defaultValue) {
		this.defaultValue = defaultValue;
	}

	public String getDefaultValue() {
		// A missing default value is reported as "".
		if (this.defaultValue == null) {
			return "";
		}
		return this.defaultValue;
	}

	public String getName() {
		return this.name;
	}

	public boolean isAutoIncrement() {
		return autoIncrement;
	}

	public void setAutoIncrement(boolean serial) {
		this.autoIncrement = serial;
	}

	public boolean isPermitMinusValue() {
		return this.permitMinusValue;
	}

	public void setPermitMinusValue(boolean permitMinusValue) {
		this.permitMinusValue = permitMinusValue;
	}

	public String getAccessibleObjectName() {
		if (this.entityField != null) {
			return this.entityField.getName();
		}
		// With no field, both method names are joined, e.g. "setName/getName", or just "getName"
		// for a read-only column.
		return (this.entitySetter != null ? this.entitySetter.getName() + "/" : "")
				+ (this.entityGetter != null ? this.entityGetter.getName() : "");
	}

	public void setEntityValue(Serializable entity, Serializable value)
			throws Column.NoAccessibleObjectException,
			Column.TypeMismatchException,
			NullPointerException {
		Class targetType = null;
		try {
			if (entityField != null) {
				targetType = entityField.getType();
				// The value goes through lenientConvert first, so a numeric value of another
				// wrapper class can be stored into a wrapper-typed field.
				entityField.set(entity, lenientConvert(value, targetType));
			} else if (entitySetter != null) {
				targetType = entitySetter.getParameterTypes()[0];
				try {
					entitySetter.invoke(entity, new Object[] { lenientConvert(value, targetType) });
				} catch (InvocationTargetException ite) {
					// When the setter itself throws NullPointerException for a null value, that
					// exception is rethrown unwrapped; any other failure inside the setter is
					// wrapped in a RuntimeException.
					if (ite.getCause() instanceof NullPointerException && value == null) {
						// primitive型でこのエラーが発生したときは明示的にヌルポにする
						throw (NullPointerException) ite.getCause();
					}
					throw new RuntimeException(ite);
				}
			} else {
				throw new Column.NoAccessibleObjectException(name);
			}
		} catch (IllegalArgumentException iae) {
			throw new Column.TypeMismatchException(iae.getLocalizedMessage());
		} catch (IllegalAccessException iex) {
			throw new RuntimeException(iex.getLocalizedMessage() + "[" + getName() + "]");
		}
	}

	/**
	 * lenientConvertが有効で値のクラスが属性のクラスと異なる場合、数値を属性のクラスに変換します。
	 * @param value 転送する値
	 * @param destType 属性のクラス
	 * @return 変換された値、変換しない場合はもとの値
	 */
	private Serializable lenientConvert(Serializable value, Class destType) {
		// Runs only for a non-null value of a class different from the target. For a primitive
		// target such as int.class no wrapper class is equal, and lenientConvertNumber finds no
		// matching branch, so the value passes through and reflection's own unboxing rules decide.
		if (value != null && isLenientConvert() && !value.getClass().equals(destType)) {
			return lenientConvertNumber(value, destType);
		} else {
			return value;
		}
	}

	/**
	 * 数値を属性の数値クラスに変換します。
	 * @param value 転送する値
	 * @param destType 属性のクラス
	 * @return 変換された値、数値でないか変換先が数値クラスでない場合はもとの値
	 */
	public static Serializable lenientConvertNumber(Serializable value, Class<?> destType) {
		// Non-Number values and non-numeric targets are returned unchanged. Narrowing follows the
		// primitive conversions, e.g. Integer 300 to Byte gives 44 (300 - 256).
		if (value instanceof Number) {
			Number numValue = (Number) value;
			if (destType.equals(Byte.class)) {
				return new Byte(numValue.byteValue());
			} else if (destType.equals(Short.class)) {
				return new Short(numValue.shortValue());
			} else if (destType.equals(Integer.class)) {
				return new Integer(numValue.intValue());
			} else if (destType.equals(Long.class)) {
				return new Long(numValue.longValue());
			} else if (destType.equals(Float.class)) {
				return new Float(numValue.floatValue());
			} else if (destType.equals(Double.class)) {
				return new Double(numValue.doubleValue());
			} else if (destType.equals(BigDecimal.class)) {
				// Going through toString keeps the decimal text, so Double 0.1 becomes BigDecimal
				// 0.1, not the binary expansion the double holds.
				return new BigDecimal(numValue.toString());
			}
		}
		return value;
	}

	public Serializable getEntityValue(Serializable entity) throws NoAccessibleObjectException {

		try {
			// The field takes precedence over the getter, matching setEntityValue; the result is
			// cast to Serializable.
			if (this.entityField != null) {
				return (Serializable) this.entityField.get(entity);
			} else if (this.entityGetter != null) {
				try {
					return (Serializable) this.entityGetter.invoke(entity);
				} catch (InvocationTargetException ite) {
					throw new RuntimeException(ite);
				}
			}
			// Reached only when neither a field nor a getter is bound.
			throw new NoAccessibleObjectException(this.name);
		} catch (IllegalArgumentException iae) {
			throw new RuntimeException(iae);
		} catch (IllegalAccessException iex) {
			throw new RuntimeException(iex);
		}
	}

	/**
	 * サポートされたSQL型から内部のデータフィールド型にマップします。<br>
	 * @param sqlType SQLのJava型(java.sql.Types)
	 * @return サポートされたJava内部のデータフィールド型
	 * @throws DataException サポートされていないJava内部のデータフィールド型
	 */
	public static Type mapToJava(int sqlType) throws DataException {
		// Maps JDBC codes onto Type. Several codes share one Type, e.g. CHAR, VARCHAR and
		// LONGVARCHAR all give STRING, and FLOAT and DOUBLE both give DOUBLE, so mapToSql cannot
		// restore the original code. Codes with no case throw DataException.
		switch (sqlType) {
			case Types.CHAR:
				return Type.STRING;
			case Types.VARCHAR:
				return Type.STRING;
			case Types.LONGVARCHAR:
				return Type.STRING;
			case Types.BIT:
				return Type.BOOLEAN;
			case Types.BOOLEAN:
				return Type.BOOLEAN;
			case Types.BINARY:
				return Type.BINARY;
			case Types.VARBINARY:
				return Type.BINARY;
			case Types.LONGVARBINARY:
				return Type.LONGBINARY;
			case Types.BLOB:
				return Type.BLOB;
			case Types.CLOB:
				return Type.CLOB;
			case Types.BIGINT:
				return Type.LONG;
			case Types.TINYINT:
				return Type.BYTE;
			case Types.SMALLINT:
				return Type.SHORT;
			case Types.INTEGER:
				return Type.INT;
			case Types.DECIMAL:
				return Type.BIGDECIMAL;
			case Types.NUMERIC:
				return Type.BIGDECIMAL;
			case Types.REAL:
				return Type.FLOAT;
			// Types.FLOAT maps to DOUBLE, while Types.REAL maps to FLOAT.
			case Types.FLOAT:
				return Type.DOUBLE;
			case Types.DOUBLE:
				return Type.DOUBLE;
			case Types.DATE:
				return Type.DATE;
			case Types.TIME:
				return Type.TIME;
			case Types.TIMESTAMP:
				return Type.TIMESTAMP;
			// ベンダー固有のタイムスタンプ型
			case -100:
				return Type.TIMESTAMP;
			case -101:
				return Type.TIMESTAMP;
			// Types.OTHER maps to JSONOBJECT; in the other direction, getSqlType gets Types.OTHER
			// for JSONOBJECT through its catch.
			case Types.OTHER:
				return Type.JSONOBJECT;

			default:
				throw new DataException(null, null, "INVALID_DATAFIELD_TYPE", new String[] { Integer.toString(sqlType) });
		}
	}

	/**
	 * 内部のデータフィールド型からそれに相当するSQL型の文字列を返します。
	 * @param type 内部のデータフィールド型
	 * @return それに相当するSQL型の文字列
	 * @throws DataException サポートされていないSQL型
	 */
	public static String mapToSQLString(Type type) throws DataException {
		// Gives SQL type names for DDL-like text. JSONOBJECT is written as VARCHAR, and UNKNOWN
		// throws DataException.
		switch (type) {
			case STRING:
			case JSONOBJECT:
				return "VARCHAR";
			case BINARY:
				return "BINARY";
			case BYTE:
				return "TINYINT";
			case SHORT:
				return "SMALLINT";
			case LONG:
				return "BIGINT";
			case INT:
				return "INTEGER";
			case FLOAT:
				return "REAL";
			case DOUBLE:
				return "DOUBLE";
			case BOOLEAN:
				return "BOOLEAN";
			// Yields "DECIMAL", while mapToSql gives Types.NUMERIC for the same Type.
			case BIGDECIMAL:
				return "DECIMAL";
			case DATE:
				return "DATE";
			case TIME:
				return "TIME";
			case TIMESTAMP:
				return "TIMESTAMP";
			case LONGBINARY:
				return "LONGVARBINARY";
			case BLOB:
				return "BLOB";
			case CLOB:
				return "CLOB";

			default:
				throw new DataException(null, null, "INVALID_DATAFIELD_TYPE", new String[] { type.toString() });
		}
	}

	/**
	 * サポートされた内部のデータフィールド型から対応するJDBCのデータフィールドタイプにマップします。
	 * @param type サポートされたJava内部のデータフィールド型
	 * @return 対応するJDBCデータフィールドタイプ
	 * @throws DataException サポートされていないJava内部のデータフィールド型
	 */
	public static int mapToSql(Type type) throws DataException {
		// The inverse of mapToJava for the types it covers; JSONOBJECT and UNKNOWN have no case
		// and throw DataException.
		switch (type) {
			case STRING:
				return Types.VARCHAR;
			case BINARY:
				return Types.BINARY;
			case BYTE:
				return Types.TINYINT;
			case SHORT:
				return Types.SMALLINT;
			case LONG:
				return Types.BIGINT;
			case INT:
				return Types.INTEGER;
			case FLOAT:
				return Types.REAL;
			case DOUBLE:
				return Types.DOUBLE;
			case BOOLEAN:
				return Types.BOOLEAN;
			case BIGDECIMAL:
				return Types.NUMERIC;
			case DATE:
				return Types.DATE;
			case TIME:
				return Types.TIME;
			case TIMESTAMP:
				return Types.TIMESTAMP;
			case LONGBINARY:
				return Types.LONGVARBINARY;
			case BLOB:
				return Types.BLOB;
			case CLOB:
				return Types.CLOB;

			default:
				throw new DataException(null, null, "INVALID_DATAFIELD_TYPE", new String[] { type.toString() });
		}
	}

	// True for the seven numeric types, BYTE through BIGDECIMAL; BOOLEAN and the date types count
	// as non-numeric.
	public static boolean isNumber(Type type) {
		switch (type) {
			case BYTE:
			case SHORT:
			case LONG:
			case INT:
			case FLOAT:
			case DOUBLE:
			case BIGDECIMAL:
				return true;
			default:
				return false;
		}
	}

	/** タイプマップ */

	private final static HashMap<Class, Type> classToColtypeMap = new HashMap<Class, Type>();
	/** 逆引きマップ */
	private final static HashMap<Type, Class> colTypeToClassMap = new HashMap<Type, Class>();
	static {
		// Javaの型とコラムタイプのマッピング

		// 文字列型
		classToColtypeMap.put(String.class, Type.STRING);

		// 数値型
		classToColtypeMap.put(Byte.class, Type.BYTE);
		// Primitive classes map to the same Type as their wrappers, so both int fields and Integer
		// fields become INT.
		classToColtypeMap.put(Byte.TYPE, Type.BYTE);
		classToColtypeMap.put(Short.class, Type.SHORT);
		classToColtypeMap.put(Short.TYPE, Type.SHORT);
		classToColtypeMap.put(Long.class, Type.LONG);
		classToColtypeMap.put(Long.TYPE, Type.LONG);
		classToColtypeMap.put(Integer.class, Type.INT);
		classToColtypeMap.put(Integer.TYPE, Type.INT);
		classToColtypeMap.put(Float.class, Type.FLOAT);
		classToColtypeMap.put(Float.TYPE, Type.FLOAT);
		classToColtypeMap.put(Double.class, Type.DOUBLE);
		classToColtypeMap.put(Double.TYPE, Type.DOUBLE);
		// 論理型
		classToColtypeMap.put(Boolean.class, Type.BOOLEAN);
		classToColtypeMap.put(Boolean.TYPE, Type.BOOLEAN);

		classToColtypeMap.put(BigDecimal.class, Type.BIGDECIMAL);

		// 日付時刻型
		classToColtypeMap.put(Date.class, Type.DATE);
		classToColtypeMap.put(Time.class, Type.TIME);
		classToColtypeMap.put(Timestamp.class, Type.TIMESTAMP);

		// Serializable itself maps to JSONOBJECT; other unmapped Serializable classes get
		// JSONOBJECT from the fallback in classToColtypeMap(Class).
		classToColtypeMap.put(Serializable.class, Type.JSONOBJECT);

		// バイナリ
		classToColtypeMap.put(byte[].class, Type.BINARY);

		// CLOB
		classToColtypeMap.put(char[].class, Type.CLOB);

		// HashMap accepts a null key, so looking up null yields UNKNOWN rather than failing.
		classToColtypeMap.put(null, Type.UNKNOWN);

		//　逆引き
		colTypeToClassMap.put(Type.UNKNOWN, null);
		// The reverse map is not the exact inverse: CLOB gives String although char[] maps forward
		// to CLOB, and BINARY, LONGBINARY and BLOB all give byte[].
		colTypeToClassMap.put(Type.STRING, String.class);
		colTypeToClassMap.put(Type.BINARY, byte[].class);

		colTypeToClassMap.put(Type.BYTE, Byte.class);
		colTypeToClassMap.put(Type.SHORT, Short.class);
		colTypeToClassMap.put(Type.LONG, Long.class);
		colTypeToClassMap.put(Type.INT, Integer.class);
		colTypeToClassMap.put(Type.FLOAT, Float.class);
		colTypeToClassMap.put(Type.DOUBLE, Double.class);
		colTypeToClassMap.put(Type.BOOLEAN, Boolean.class);

		colTypeToClassMap.put(Type.BIGDECIMAL, BigDecimal.class);

		colTypeToClassMap.put(Type.DATE, Date.class);
		colTypeToClassMap.put(Type.TIME, Time.class);
		colTypeToClassMap.put(Type.TIMESTAMP, Timestamp.class);
		colTypeToClassMap.put(Type.JSONOBJECT, Serializable.class);

		colTypeToClassMap.put(Type.LONGBINARY, byte[].class);

		colTypeToClassMap.put(Type.BLOB, byte[].class);

		colTypeToClassMap.put(Type.CLOB, String.class);
	}

	public static Type classToColtypeMap(Class clazz) {
		Type result = classToColtypeMap.get(clazz);
		// Falls back to JSONOBJECT for any unmapped Serializable class other than Class itself,
		// e.g. ArrayList. A class that is neither mapped nor Serializable, such as Object, gives
		// null.
		if (result == null && !clazz.equals(Class.class) && Serializable.class.isAssignableFrom(clazz)) {
			result = Type.JSONOBJECT;
		}
		return result;
	}

	public static Class colTypeToClassMap(Type colType) {
		return colTypeToClassMap.get(colType);
	}

	/**
	 * columnのタイプにダミーデータを提示する。
	 * @param column データフィールド
	 * @param dummyValue 数値系の場合、ダミー値にする値
	 * @return columnのタイプに応じたダミー値
	 */
	public static Serializable createDefaultValue(Column column, int dummyValue) {
		Serializable ret = null;
		// Dummy values follow the column's Type: numeric types cast dummyValue, strings and CLOB
		// use its decimal text, binary types get an empty array, and BOOLEAN is always false.
		switch (column.type) {
			case UNKNOWN:
				ret = String.valueOf(dummyValue);
				break;

			case STRING:
				ret = String.valueOf(dummyValue);
				break;

			case BINARY:
				ret = new byte[0];
				break;

			case BYTE:
				ret = new Byte((byte) dummyValue);
				break;

			case SHORT:
				ret = new Short((short) dummyValue);
				break;

			case LONG:
				ret = new Long(dummyValue);
				break;

			case INT:
				ret = new Integer(dummyValue);
				break;

			case FLOAT:
				ret = new Float(dummyValue);
				break;

			case DOUBLE:
				ret = new Double(dummyValue);
				break;

			case BOOLEAN:
				ret = new Boolean(false);
				break;

			case BIGDECIMAL:
				ret = new BigDecimal(dummyValue);
				break;

			case DATE:
				// dummyValue is taken as milliseconds since the epoch, so 0 gives the epoch
				// instant.
				ret = new Date(dummyValue);
				break;

			case TIME:
				ret = new Time(dummyValue);
				break;

			case TIMESTAMP:
				ret = new Timestamp(dummyValue);
				break;
			case JSONOBJECT:
				// Needs a bound field or getter, because getObjectType supplies the class. Arrays
				// are delegated to LSJson, and other classes are created through their no-argument
				// constructor, with any failure wrapped in a RuntimeException.
				if (column.getObjectType().isArray()) {
					ret = LSJson.createDummyArray((Class<? extends Serializable>) column.getObjectType());
				} else {
					try {
						ret = (Serializable) column.getObjectType().newInstance();
					} catch (Exception ex) {
						throw new RuntimeException(ex);
					}
				}
				break;

			case LONGBINARY:
				ret = new byte[0];
				break;

			case BLOB:
				ret = new byte[0];
				break;

			case CLOB:
				ret = String.valueOf(dummyValue);
				break;

			default:
				break;
		}
		return ret;
	}

	public boolean isUpperCaseDBColumnName() {
		return this.upperCaseDBColumnName;
	}

	public void setUpperCaseDBColumnName(boolean upperCaseDBColumnName) {
		// Converts an existing DB column name to the new case only when the flag actually changes.
		// When no DB column name is set, the call changes nothing, not even the flag.
		if (this.upperCaseDBColumnName != upperCaseDBColumnName && this.dbColumnName != null) {
			this.upperCaseDBColumnName = upperCaseDBColumnName;
			this.dbColumnName = this.upperCaseDBColumnName ? this.dbColumnName.toUpperCase() : this.dbColumnName.toLowerCase();
		}
	}

	public boolean isLenientConvert() {
		return this.lenientConvert;
	}

	public void setLenientConvert(boolean lenientConvert) {
		this.lenientConvert = lenientConvert;
	}

	public String getOldDBColumnName() {
		return this.oldDBColumnName;
	}

	public void setOldDBColumnName(String oldDBColumnName) {
		this.oldDBColumnName = oldDBColumnName;
	}

	public InputType getDefaultInputEditor() {
		return this.defaultInputEditor;
	}

	public void setDefaultInputEditor(InputType defaultInputEditor) {
		this.defaultInputEditor = defaultInputEditor;
	}

	public Class<? extends Code> getOptionType() {
		return this.optionType;
	}

	public void setOptionType(Class<? extends Code> optionType) {
		this.optionType = optionType;
	}

	public Code getOption() {
		try {
			// Creates a fresh option instance on each call, using the class's no-argument
			// constructor; returns null when no option type is set.
			return this.optionType != null ? this.optionType.newInstance() : null;
		} catch (Exception ex) {
			throw new RuntimeException(ex);
		}
	}

	public String getDefaultInputStyle() {
		return this.defaultInputStyle;
	}

	public void setDefaultInputStyle(String defaultInputStyle) {
		this.defaultInputStyle = defaultInputStyle;
	}

	public boolean isMinimize() {
		return this.minimize;
	}

	public void setMinimize(boolean minimize) {
		this.minimize = minimize;
	}

	/**
	 * 型・値定義
	 */
	public static enum Type {
		UNKNOWN, // 定義型が未知
		STRING, // String専用
		BINARY, // byte[]専用
		BYTE, // Byte型専用
		SHORT, // Short型専用
		LONG, // Long型専用
		INT, // Integer型専用
		FLOAT, // Float型専用
		DOUBLE, // Double型専用
		BOOLEAN, // Boolean型専用

		BIGDECIMAL, // BigDecimal 専用

		DATE, // Date用
		TIME, // Time用
		TIMESTAMP, // Timestamp用

		JSONOBJECT, // JSONObject用

		/**
		 * mapToJava produces this for LONGVARBINARY, and the reverse map gives byte[].
		 */
		LONGBINARY,
		BLOB,
		CLOB,
	}

	/**
	 * 文字列のトリム方法。
	 */
	public static enum TrimType {
		/** トリムは行わない */
		NOTRIM,
		/** 両端のブランクを取り除きます */
		BOTH,
		/** 左側のブランクを取り除きます */
		LEFT,
		/** 右側のブランクを取り除きます */
		RIGHT,
	}

	/**
	 * 文字列定数の場合の入力制約。
	 */
	public static enum Constraint {
		/** 制約なし */
		DEFAULT,
		/** 半角英数のみ */
		REQUIRED_ALPHA_NUMERICS,
		/** 半角英数カナ記号(共用)のみ	 */
		REQUIRED_SINGLE_BYTES,
		/** 全角文字のみ	 */
		REQUIRED_DOUBLE_BYTES,
		/** 半角英数記号のみ	 */
		REQUIRED_SINGLE_BYTES_WITHOUT_KANA,
	}

	/**
	 * プリペアドステートメントで使用するときに、INなのかOUTなのかINOUTなのかを区別します。
	 */
	public static enum ParamType {
		/**
		 * パラメータとして設定するもの。
		 */
		IN,
		/**
		 * 自己参照型カーソルの参照を与えるためのhandleとして、あるいは、ストアードプロシージャの出力値として使われるもの。
		 */
		OUT,
		/**
		 * 入出力用
		 */
		INOUT,
	}

	/**
	 * NULL可否の定義を区別します。
	 */
	public static enum Nullable {
		/** デフォルトの定義 */
		DEFAULT,
		/** NULL可 */
		TRUE,
		/** NOT NULL */
		FALSE
	}

	/**
	 * UIの入力形式を区別します。
	 */
	public static enum InputType {
		/** デフォルトの定義 */
		NONE,
		/** テキストフィールド */
		TEXT,
		/** パスワードフィールド */
		PASSWORD,
		/** テキストエリア */
		TEXTAREA,
		/** チェックボックス */
		CHECKBOX,
		/** ラジオ */
		RADIO,
		/** コンボボックス */
		COMBOBOX,
		/** リスト */
		LIST,
		/** 隠しフィールド */
		HIDDEN,
		/** ボタン */
		BUTTON,
		/** ファイル */
		FILE,
	}
}
