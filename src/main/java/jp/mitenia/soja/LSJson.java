/*
 * Converts object graphs to and from org.json text. Serializing goes through toJSONObject, which
 * writes a class-name key on every object and handles four cases: arrays (flattened with
 * toJSONArrays), Collections, Maps, and other objects whose fields come from cached Columns
 * metadata. Deserializing reverses this in toJavaObject, which reads the class key back through
 * nameToClass. Arrays are rebuilt by first measuring their size with checkDimensions and then
 * filling them with setDimensions. The static instance and its Columns cache serve the
 * two-argument calls, while the minimize variants build a fresh instance per call. Output must be
 * read back with the same minimize setting, since it changes both key names and class names.
 */
package jp.mitenia.soja;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Array;
import java.math.BigDecimal;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import jp.mitenia.data.Column;
import jp.mitenia.data.ITableDef.Columns;
import jp.mitenia.data.exception.InvalidColumnException;
import jp.mitenia.util.DataUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * JsonとのSerialize、Deserialization
 * JsonSerializableインターフェイスが不要<br>
 * <br>
 * Serialization可能クラス 
 * シンプルタイプ、Collectionのサブクラス、Map、TableObject、Array<br>
 * 再帰は使用できるが、例えばclass A{A child} のように自分自身を指すクラスはサポートしない<br>
 * <br>
 * minimize機能について<br>
 * Jsonのサイズをコンパクトにするための機能<br>
 * Map型：M<br>
 * List型：L<br>
 * 要注意：<br>
 * 不必要に親子関係になるクラスは使わない<br>
 * 親or子をtransientに<br>
 *
 */
public class LSJson implements Serializable {

	private static final long serialVersionUID = 6711597448621604711L;

	/**
	 * Cache of Columns metadata per class, filled on first use by getSerializableElements and
	 * shared by every call made through the same LSJson instance.
	 */
	private Map<Class<?>, Columns> serializables = new ConcurrentHashMap<Class<?>, Columns>();

	/**
	 * Shared instance used by the non-minimize serialize and deserialize calls.
	 */
	private static LSJson instance = new LSJson();

	/**
	 * When true, the "class" and "values" keys become "C" and "V", and Map or List class names
	 * become "M" or "L".
	 */
	private boolean minimize = false; 
	
	private LSJson() { }

	/**
	 * オブジェクトの中でシリアライズオブジェクトを返す
	 * @param _object シリアライズするオブジェクト
	 * @return シリアライズ対象
	 */
	private Columns getSerializableElements(Serializable _object) {
		return getSerializableElements(_object.getClass());

	}

	/**
	 * クラスに設定されたエレメントのリスト
	 * @param _clazz クラス名
	 * @return Elements
	 */
	private Columns getSerializableElements(Class<?> _clazz) {
		// Checking and then putting is not one atomic step, so concurrent first calls for one
		// class may each build a Columns; the final get returns whichever one was stored.
		if(!this.serializables.containsKey(_clazz)) {
			Columns columns = new Columns(_clazz, false);
			this.serializables.put(_clazz, columns);
		}
		return this.serializables.get(_clazz);
	}

	/**
	 * Builds an empty array of the same type, with a length of zero in every dimension. For
	 * example, String[][].class gives a leaf type of String, dimensions 2 and d {0,0}. _clazz must
	 * be an array class; otherwise getComponentType returns null and compoType.isArray() fails.
	 */
	public static Serializable createDummyArray(Class<?> _clazz) {
		Class<?> compoType = _clazz.getComponentType();
		int dimensions = 1;
		while(compoType.isArray()) {
			dimensions += 1;
			compoType = compoType.getComponentType();
		}
		int [] d = new int[dimensions];
		// dummy
		for(int i = 0; i < dimensions; i++) {
			d[i] = 0;
		}
		return (Serializable)Array.newInstance(compoType, d);
	}

	/** 配列の要素に使うプリミティブ型 */
	private static final Map<String, Class<?>> PRIMITIVES = new HashMap<String, Class<?>>();
	static {
		// Class.forName cannot resolve names like "int", so toJavaObject looks up primitive array
		// element types here instead.
		for(Class<?> c: new Class<?>[] {boolean.class, byte.class, short.class, int.class, long.class, float.class, double.class, char.class}) {
			PRIMITIVES.put(c.getName(), c);
		}
	}

	/**
	 * クラス名からクラスを返す
	 * Serializableでないクラスは初期化もせずに拒否する
	 * @param _className クラス名
	 * @return クラス
	 * @throws ClassNotFoundException クラスが無いかSerializableでない
	 */
	static Class<?> nameToClass(String _className) throws ClassNotFoundException {
		// Passing false for initialization means a class's static initializer does not run before
		// the Serializable check has rejected it.
		Class<?> clazz = Class.forName(_className, false, LSJson.class.getClassLoader());
		if(!Serializable.class.isAssignableFrom(clazz)) {
			throw new ClassNotFoundException(_className + " is not Serializable");
		}
		return clazz;
	}

	/**
	 * オブジェクトをJson(String)にSerializeします
	 * UTF-8エンコードします。
	 * @param _object シリアライズ用ORMオブジェクト
	 * @return JSON文字列
	 * @throws JSONException JSONエラー
	 * @throws UnsupportedEncodingException エンコードエラー
	 */
	public static String serializeEncoding(Object _object) throws JSONException, UnsupportedEncodingException {
		// The compact, non-indented JSON is form-encoded as UTF-8; deserializeDecoding undoes this
		// before parsing.
		String temp = LSJson.serialize(_object, false);
		return URLEncoder.encode(temp, "UTF-8");
	}
	
	/**
	 * オブジェクトをJson(String)にSerializeします
	 * @param _object シリアライズ用ORMオブジェクト
	 * @return JSON文字列
	 * @throws JSONException JSONエラー
	 */
	public static String serialize(Object _object) throws JSONException {
		return serialize(_object, false);
	}

	/**
	 * オブジェクトをJson(String)にSerializeします
	 * @param _object シリアライズ用ORMオブジェクト
	 * @param _indent 'true' はインデント
	 * @return JSON文字列
	 * @throws JSONException JSONエラー
	 */
	public static String serialize(Object _object, boolean _indent) throws JSONException {
		// Uses the shared instance, so minimize is always off here.
		JSONObject json = instance.toJSONObject(_object); 
		if(_indent) {
			return json.toString(2);
		}
		return json.toString();
	}

	/**
	 * オブジェクトをJson(String)にSerializeします
	 * @param _object シリアライズするオブジェクト
	 * @param _indent 'true' はインデント
	 * @param _minimize 圧縮
	 * @return JSON文字列
	 * @throws JSONException JSONエラー 
	 */
	public static String serialize(Object _object, boolean _indent, boolean _minimize) throws JSONException {
		// A fresh instance keeps this call's minimize flag from affecting the shared instance, at
		// the cost of an empty Columns cache.
		LSJson ls = new LSJson();
		ls.minimize = _minimize;
		JSONObject json = ls.toJSONObject(_object);
		
		if(_indent) {
			return json.toString(2);
		}
		return json.toString();
	}

	/**
	 * シンプルタイプ
	 * @param _object オブジェクト
	 * @return true: シンプル false: その他
	 */
	boolean isSimpleType(Object _object) {
		// null counts as simple, so null elements and values pass through unconverted.
		if(_object != null
				&& !(_object instanceof Boolean)
				&& !(_object instanceof String)
				&& !(_object instanceof Number)
				&& !(_object instanceof Date)) {
			return false;
		}
		return true;
	}

	/**
	 * Arrayオブジェクトを必要なJsonArrayのリストに変換
	 * @param _array 変換前ArrayList
	 * @param _values 変換元Array
	 * @throws JSONException JSONエラー
	 */
	private void toJSONArrays(ArrayList<Object> _array, Object _values) throws JSONException {
		// Nested Java arrays become nested ArrayLists, so a multidimensional array turns into
		// nested JSON arrays. Non-simple elements become JSONObjects carrying their own class key.
		for(int i = 0; i < Array.getLength(_values); i++) {
			Object value = Array.get(_values, i);
			if(value == null) {
				_array.add(null);
			}
			else if(value.getClass().isArray()) {
				// 再帰
				ArrayList<Object> children = new ArrayList<Object>();
				toJSONArrays(children, value);
				_array.add(children);
			}
			else if(isSimpleType(value)) {
				_array.add(value);
			}
			else {
				_array.add(toJSONObject((Serializable)value));				
			}
		}
	}

	/**
	 * minimize対応
	 * クラスを指定するキー名
	 * @return key
	 */
	private String _class() {
		return minimize? "C": "class";
	}

	/**
	 * minimize対応
	 * 値を指定するキー名
	 * @return key
	 */
	private String _values() {
		return minimize? "V": "values";
		
	}

	/**
	 * minimize対応
	 * クラスのフルパスの名前
	 * @param _clazz
	 * @return
	 */
	private String _className(Class _clazz) {
		// With minimize on, every Map is written as "M" and every List as "L". On reading they
		// come back as HashMap and ArrayList, so for example a LinkedList returns as an ArrayList.
		// A Set is not a List and keeps its full name.
		if(!minimize) {
			return _clazz.getName();
		}
		if(Map.class.isAssignableFrom(_clazz)) {
			return "M";
		}
		if(List.class.isAssignableFrom(_clazz)) {
			return "L";
		}
		return _clazz.getName();
	}

	/**
	 * minimize対応
	 * クラス名からクラスデータ取得
	 * @param _className
	 * @return
	 * @throws ClassNotFoundException
	 */
	private Class _class(String _className) throws ClassNotFoundException {
		// Reverses the "M"/"L" abbreviations only when minimize is on; any other name is resolved
		// as written.
		String c = _className;
		if(minimize) {
			if("M".equals(c)) {
				c = HashMap.class.getName();
			}
			if("L".equals(c)) {
				c = ArrayList.class.getName();
			}
		}
		return nameToClass(c);
	}

	/**
	 * OJBの内容をJSONObjectに代入
	 * @param _object object
	 * @return JSONObject
	 * @throws JSONException JSONエラー
	 */
	private JSONObject toJSONObject(Object _object) throws JSONException {

		JSONObject json = new JSONObject();
		// 配列とその他の出力を分ける
		json.put(_class(), _className(_object.getClass()));
		if(_object.getClass().isArray()) {
			Class<?> compoType = _object.getClass().getComponentType();
			String className = "[]";
			// Counts the dimensions to form a readable name. For example, int[][] starts with
			// compoType int[], the loop adds one "[]" and stops at int, giving "int[][]".
			while(compoType.isArray()) {
				className += "[]";
				compoType = compoType.getComponentType();
			}
			className = compoType.getName() + className;
			ArrayList<Object> array = new ArrayList<Object>();
			toJSONArrays(array, _object);
			json.put(_values(), new JSONArray(array));
			json.put(_class(), className);
			return json;
		}
		if(_object instanceof Collection) {
			ArrayList<Object> array = new ArrayList<Object>(); 
			for(Object value: (Collection)_object) {
				if(isSimpleType(value)) {
					array.add(value);
				}
				else {
					array.add(toJSONObject((Serializable)value));				
				}
			}
			json.put(_values(), new JSONArray(array));			
		}
		else if(_object instanceof Map) {
			Map<?,?> objectMap = (Map<?,?>)_object;
			HashMap<Object, Object> jsonMap = new HashMap<Object, Object>();
			for(Object key: objectMap.keySet()) {
				Object jsonKey = key;
				if(! isSimpleType(key)) {
					jsonKey = toJSONObject((Serializable)jsonKey);
				}
				Object jsonValue = objectMap.get(key);
				if(! isSimpleType(jsonValue)) {
					jsonValue = toJSONObject((Serializable)jsonValue); 
				}
				jsonMap.put(jsonKey, jsonValue);
			}
			json.put(_values(), jsonMap);
		}
		else {
			// Any other object is written field by field, using the cached Columns for its class;
			// read-only columns are skipped.
			for(Column element: getSerializableElements((Serializable)_object)) {
				if(element.isReadOnly()) {
					continue;
				}
				String name = element.getName();

				// getterでデータを取得
				Object value = null;
				try {
					// A value that cannot be read is logged and then treated as null, so it is
					// written as JSON null rather than stopping serialization.
					value = element.getEntityValue((Serializable)_object);
				} catch(Column.NoAccessibleObjectException e) {
					// 取得できないものはnullとして扱う
					e.printStackTrace();
				}
				
				// nullを入れて継続
				if(value == null) {
					json.put(name, JSONObject.NULL);
					continue;
				}
				
				switch(element.getType()) {
				case STRING:
				case CLOB:
					json.put(name, ((String)value));
					break;
				case BYTE:
				case SHORT:
				case INT:
					// BYTE, SHORT and INT are all written as JSON ints, and toJavaObject narrows
					// them back by casting.
					json.put(name, ((Number)value).intValue());
					break;
				case LONG:
					json.put(name, ((Number)value).longValue());
					break;
				case FLOAT:
				case DOUBLE:
					json.put(name, ((Number)value).doubleValue());
					break;
				case BIGDECIMAL:
					json.put(name, (BigDecimal)value);
					break;
				case BOOLEAN:
					json.put(name, ((Boolean)value).booleanValue());
					break;
				case DATE:
				case TIME:
				case TIMESTAMP:
					// With a format pattern the date is written through DataUtil. Otherwise
					// toString() is used, and toJavaObject reads that text back with the java.sql
					// valueOf methods, so it must be in their form.
					if(!element.getFormatPattern().equals("")){
						try {
							json.put(name, DataUtil.formatDate(element, (Date)value));
						} catch (InvalidColumnException e) {
							// 例外を投げる
							throw new RuntimeException(e);
						}
						break;
					}
					json.put(name, value.toString());
					break;
				default:
					// Other column types are written as nested objects with their own class key.
					json.put(name, toJSONObject((Serializable)value));
				}
			}
		}
		return json;
	}

	/**
	 * JSONのデコードを行い、deserializeを実行します
	 * @param _jsonString JSON文字列
	 * @return インスタンス
	 */
	public static Serializable deserializeDecoding(String _jsonString) throws JSONException, UnsupportedEncodingException {
		String temp = URLDecoder.decode(_jsonString, "UTF-8"); // URLデコードする
		return LSJson.deserialize(temp);
	}

	/**
	 * JsonからInstance復元
	 * @param _jsonString jsonのString
	 * @return ORM自動生成インスタンス
	 * @throws JSONException JSONエラー
	 */
	public static Serializable deserialize(String _jsonString) throws JSONException {
		if(_jsonString == null) {
			return null;
		}
		// A null string gives null. Otherwise the text must be a JSON object carrying a class key,
		// or getString throws JSONException.
		return instance.toJavaObject(new JSONObject(_jsonString));
	}

	/**
	 * JsonからInstance復元
	 * @param _jsonString jsonのString
	 * @param _minimize 圧縮
	 * @return インスタンス
	 * @throws JSONException JSONエラー
	 */
	public static Serializable deserialize(String _jsonString, boolean _minimize) throws JSONException {
		if(_jsonString == null) {
			return null;
		}
		LSJson ls = new LSJson();
		ls.minimize = _minimize;

		// The minimize flag must match the one used when serializing, or "C"/"V" and "M"/"L" will
		// not be recognized.
		return ls.toJavaObject(new JSONObject(_jsonString));
	}

	/**
	 * 多次元配列に対応するためにはあらかじめ使用する次元分の要素数を準備しなければならない<br>
	 * 
	 * @param jsonArray JSON配列
	 * @param depth 再帰深さ
	 * @param dims Integer型の配列
	 * @throws JSONException JSONエラー
	 */
	private void checkDimensions(JSONArray jsonArray, int depth, ArrayList<Integer> dims) throws JSONException {
		// 次元数に応じて数値を積んでいく
		while(dims.size() < depth + 1) {
			// Adds a zero slot the first time this depth is reached.
			dims.add(0);
		}
		for(int i = 0; i < jsonArray.length(); i++) {
			if(jsonArray.get(i) instanceof JSONArray) {
				checkDimensions(jsonArray.getJSONArray(i), depth + 1, dims);
			}
			else {
				if(!jsonArray.get(i).getClass().isArray()) {
					// 配列以外に特にすることはない
				}
			}
		}
		// Keeps the longest length seen at each depth. For [[1,2],[3,4,5]], depth 0 records 2 and
		// depth 1 records 3, giving dims [2,3].
		if(dims.get(depth) < jsonArray.length())
			dims.set(depth, jsonArray.length());
	}
	
	/**
	 * 多次元配列セッタ
	 * @param jsonArray JSON配列
	 * @param array 配列
	 * @param depth 再帰深さ
	 * @param dims 深さ配列
	 * @throws JSONException JSONエラー
	 */
	private void setDimensions(JSONArray jsonArray, Object array, int depth, int[] dims) throws Exception {
		// The component type of this level; at inner levels it is itself an array type, so only
		// the deepest level converts numbers.
		Class<?> type = array.getClass().getComponentType();
		// The array is rectangular with the largest sizes, so shorter rows leave trailing
		// defaults. For [[1,2],[3,4,5]] into int[2][3], the first row becomes {1,2,0}.
		for(int i = 0; i < dims[depth] && i < jsonArray.length(); i++){
			Object value = jsonArray.get(i);
			if(value instanceof JSONArray) {
				setDimensions((JSONArray)value, Array.get(array, i), depth + 1, dims);
				continue;
			}
			// JSONの値を要素の型に合わせる
			if(JSONObject.NULL.equals(value)) {
				value = null;
			}
			else if(value instanceof JSONObject) {
				value = toJavaObject((JSONObject)value);
			}
			else if(value instanceof Number && !type.isInstance(value)) {
				// For a primitive type, reading element 0 of a new one-element array boxes it,
				// which yields the wrapper class. For example, an Integer 5 bound for a long[]
				// becomes new Long("5").
				Class<?> wrapper = type.isPrimitive()? Array.get(Array.newInstance(type, 1), 0).getClass(): type;
				value = wrapper.getConstructor(String.class).newInstance(value.toString());
			}
			Array.set(array, i, value);
		}
	}

	/**
	 * JSONObjectを自動生成コードか配列に変換 
	 * @param json JSONオブジェクト
	 * @return 変更結果
	 * @throws JSONException JSONエラー
	 */
	private Serializable toJavaObject(JSONObject json) throws JSONException {
		// Array names end in "]". Cutting at the first '[' leaves the leaf type, such as "int"
		// from "int[][]", which is looked up in PRIMITIVES before nameToClass.
		String className = json.getString(_class()).trim();
		// 配列は'['以降を除去
		if(className.endsWith("]")) {
			className = className.substring(0, className.indexOf('['));
			JSONArray jsonArray = json.getJSONArray(_values());
			ArrayList<Integer> dims = new ArrayList<Integer>();
			
			// All dimension lengths must be known before Array.newInstance can allocate a
			// multidimensional array. An empty JSON array gives dims [0] and a zero-length array.
			checkDimensions(jsonArray, 0, dims);

			// 次元ごとの要素数をint配列に変換
			int [] dimensions = new int[dims.size()];
			int i = 0;
			for(Integer d: dims) {
				dimensions[i++] = d;
			}
			Object array = null;
			try {
				array = Array.newInstance(PRIMITIVES.containsKey(className)? PRIMITIVES.get(className): _class(className), dimensions);
				setDimensions(jsonArray, array, 0, dimensions);
			} catch(Exception e) {
				throw new JSONException(e);
			}
			return (Serializable)array;
		}
		Class<?> clazz = null;
		try {
			clazz =	_class(json.getString(_class()));
		} catch (ClassNotFoundException e) {
			throw new JSONException(e);
		}
		if(clazz == null) {
			return null;
		}
		if(Collection.class.isAssignableFrom(clazz)) {
			Collection<Serializable> list = null;
			try {
				// Setなど子class対応
				list = (Collection<Serializable>)clazz.newInstance();
			} catch(Exception x) {
				list = new ArrayList<Serializable>();
			}
			// Each element is rebuilt according to its form: JSON null becomes null, Boolean,
			// String and Number values are kept as parsed, and nested objects are deserialized
			// recursively.
			JSONArray values = (JSONArray)json.get(_values());
			if(values != null) {
				for(int i = 0; i < values.length(); i++) {
					if(JSONObject.NULL.equals(values.get(i))) {
						list.add(null);
					}
					else {
						if(isSimpleType(values.get(i))) {
							list.add((Serializable)values.get(i));
						}
						else {
							list.add(toJavaObject((JSONObject)values.get(i)));
						}
					}
				}
			}
			return (Serializable)list;
		}
		else if(Map.class.isAssignableFrom(clazz)) {
			HashMap<String, Object> map = null;
			try {
				// 子class対応
				map = (HashMap<String, Object>)clazz.asSubclass(HashMap.class).newInstance();
			} catch(Exception x) {
				map = new HashMap<String, Object>();
			}
			JSONObject values = (JSONObject)json.get(_values());
			String [] names = null;
			// getNames returns null for an empty object, and that case leaves the map empty.
			if(values != null && (names = JSONObject.getNames(values)) != null) {
				for(String key: names) {
					Object value = values.get(key);
					if(JSONObject.NULL.equals(value)) {
						value = null;
					}
					else if(isSimpleType(value)) {
						// ここはそのまま
					}
					else {
						value = toJavaObject((JSONObject)value);
					}
					map.put(key, value);
				}
			}
			return map;
		}

		Serializable entity = null;
		try {
			entity = (Serializable)clazz.newInstance();

			for(Column element : getSerializableElements(clazz)) {
				String name = element.getName();
				// isNull is true for both a missing key and JSON null, so such fields keep the
				// value the no-arg constructor gave them.
				if(element.isReadOnly() || json.isNull(name)) {
					continue;
				}
				switch(element.getType()) {
				case STRING:
				case CLOB:
					element.setEntityValue(entity,(Serializable)json.get(name));
					break;
				case BYTE:
					element.setEntityValue(entity,(byte)json.getInt(name));
					break;
				case SHORT:
					element.setEntityValue(entity,(short)json.getInt(name));
					break;
				case LONG:
					element.setEntityValue(entity,json.getLong(name));
					break;
				case INT:
					element.setEntityValue(entity,json.getInt(name));
					break;
				case FLOAT:
					// JSON holds floats as doubles, so the value is read as a double and narrowed
					// to Float.
					element.setEntityValue(entity,new Float(json.getDouble(name)));
					break;
				case DOUBLE:
					element.setEntityValue(entity,json.getDouble(name));
					break;
				case BOOLEAN:
					element.setEntityValue(entity,json.getBoolean(name));
					break;
				case BIGDECIMAL:
					element.setEntityValue(entity,json.getBigDecimal(name));
					break;
				case DATE:
					if(!element.getFormatPattern().equals("")) {
						element.setEntityValue(entity,(Serializable)DataUtil.parseObject(element, (String)json.get(name)));
						break;
					}
					// Without a pattern, the text must be in the yyyy-mm-dd form that
					// java.sql.Date.valueOf accepts.
					element.setEntityValue(entity,java.sql.Date.valueOf((String)json.get(name)));
					break;
				case TIME:
					if(!element.getFormatPattern().equals("")) {
						element.setEntityValue(entity,(Serializable)DataUtil.parseObject(element, (String)json.get(name)));
						break;
					}
					element.setEntityValue(entity,Time.valueOf((String)json.get(name)));
					break;
				case TIMESTAMP:
					if(!element.getFormatPattern().equals("")) {
						element.setEntityValue(entity,(Serializable)DataUtil.parseObject(element, (String)json.get(name)));
					}
					else {
						element.setEntityValue(entity,Timestamp.valueOf((String)json.get(name)));
					}
					break;
				default:
					// Nested objects are rebuilt recursively from their own class key. Any failure
					// in this block, including a missing constructor or a bad cast, is rethrown as
					// a JSONException.
					element.setEntityValue(entity,toJavaObject(json.getJSONObject(name)));
				}
			}
		}
		catch(Exception e) {
			throw new JSONException(e);
		}
		return entity;
	}

	public static void main(String[] args) {

	}

	@Override
	public String toString() {
		return super.toString();
	}

}
