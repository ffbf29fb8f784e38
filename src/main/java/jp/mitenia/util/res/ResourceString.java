package jp.mitenia.util.res;

import java.io.Serializable;
import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Locale;
import java.util.ResourceBundle;

import jp.mitenia.data.exception.DataException;
import jp.mitenia.util.StringUtil;

/**
 * Java リソースを利用する文字列を示すクラスです。
 * 
 */
public class ResourceString implements Serializable {
	/** リソースクラスのフル名称です。(例：com.sun.http.HttpClient) */
	private String resourceClassName = null;

	/** リソースのフィールド名称です。(例：NO_PROXY_HOSTS) */
	private String resourceFieldName = null;

	/**
	 * Keyed by field name alone, so one entry overrides that field in every resource class and
	 * every locale.
	 */
	static private HashMap<String, String> customResource = new HashMap<String, String>();

	/**
	 * このクラスの新しいインスタンスを作成します。
	 */
	public ResourceString() {
	}

	/**
	 * 指定したリソースのクラスとフィールド名称を用いて、このクラスの新しいインスタンスを作成します。
	 * 
	 * @param resourceClassField
	 *            リソースのクラスとフィールド名称
	 * @see #setResourceClassField(String)
	 */
	public ResourceString(String resourceClassField) {
		setResourceClassField(resourceClassField);
	}

	/**
	 * 指定したリソースのクラス名称とフィールド名称を用いて、このクラスの新しいインスタンスを作成します。
	 * 
	 * @param resourceClassName
	 *            リソースのクラス名称
	 * @param resourceFieldName
	 *            リソースのフィールド名称
	 * @see #setResourceClassName(String)
	 * @see #setResourceFieldName(String)
	 */
	public ResourceString(String resourceClassName, String resourceFieldName) {
		setResourceClassName(resourceClassName);
		setResourceFieldName(resourceFieldName);
	}

	/**
	 * ソースクラスのフル名称及びフィールド名称を取得します。<br>
	 * クラス名称が未設定の場合、空文字列を返します。
	 * 
	 * @return リソースクラスのフル名称及びフィールド名称<br>
	 *         （例：com.sun.http.HttpClient.NO_PROXY_HOSTS）
	 */
	public String getResourceClassField() {
		// Only the class name is checked. A null field name still gives
		// "com.sun.http.HttpClient.null".
		if (StringUtil.isNullString(resourceClassName)) {
			return "";
		}

		StringBuffer _retBuf = new StringBuffer();
		_retBuf.append(resourceClassName).append('.').append(resourceFieldName);
		return _retBuf.toString();
	}

	/**
	 * リソースクラスのフル名称及びフィールド名称が指定された場合、クラス名称及びフィールド名称に分けて設定します。<br>
	 * @param resourceClassField リソースクラスのフル名称及びフィールド名称
	 */
	public void setResourceClassField(String resourceClassField) {
		if (StringUtil.isNullString(resourceClassField)) {
			resourceClassName = null;
			resourceFieldName = null;
		} else {
			// Splits at the last dot: "com.sun.http.HttpClient.NO_PROXY_HOSTS" gives class
			// "com.sun.http.HttpClient" and field "NO_PROXY_HOSTS". With no dot, both are cleared.
			// With a trailing dot, the field is empty.
			int idx = resourceClassField.lastIndexOf('.');
			if (0 <= idx) {
				resourceClassName = resourceClassField.substring(0, idx);
				resourceFieldName = resourceClassField.substring(idx + 1);
			} else {
				resourceClassName = null;
				resourceFieldName = null;
			}
		}
	}

	/**
	 * リソースのクラス名称を設定します。
	 * 
	 * @param resourceClassName
	 *            リソースのクラス名称
	 */
	public void setResourceClassName(String resourceClassName) {
		this.resourceClassName = resourceClassName;
	}

	/**
	 * リソースのクラス名称を取得します。
	 * 
	 * @return リソースのクラス名称
	 */
	public String getResourceClassName() {
		return resourceClassName;
	}

	/**
	 * リソースのフィールド名称を設定します。
	 * 
	 * @param resourceFieldName
	 *            フィールド名称
	 */
	public void setResourceFieldName(String resourceFieldName) {
		this.resourceFieldName = resourceFieldName;
	}

	/**
	 * リソースのフィールド名称を取得します。
	 * 
	 * @return リソースのフィールド名称
	 */
	public String getResourceFieldName() {
		return resourceFieldName;
	}

	/**
	 * リソース文字列の値を取得します。
	 * 
	 * @return リソース文字列の値
	 * @throws DataException
	 */
	public String getValue() throws DataException {
		return getValue(null);
	}

	/**
	 * リソース文字列の値を取得します。
	 * 
	 * @param locale
	 *            ロケール情報
	 * @return リソース文字列の値
	 * @throws DataException
	 */
	public String getValue(Locale locale) throws DataException {
		return getValue(resourceClassName, resourceFieldName, locale);
	}

	/**
	 * 指定したロケールのリソース文字列の値を取得します。
	 * 
	 * @param resourceClassName
	 *            リソースクラスのフル名称
	 * @param resourceFieldName
	 *            リソースフィールド名称
	 * @param locale
	 *            ロケール情報
	 * @return リソース文字列の値
	 * @throws DataException
	 */
	public static String getValue(String resourceClassName, String resourceFieldName, Locale locale) throws DataException {
		return getValue(resourceClassName, resourceFieldName, locale, null);
	}

	/**
	 * 指定したロケールのリソース文字列の値を取得します。
	 * 
	 * @param resourceClassName
	 *            リソースクラスのフル名称
	 * @param resourceFieldName
	 *            リソースフィールド名称
	 * @param locale
	 *            ロケール情報
	 * @param loader
	 *            ローダー
	 * @return String リソース文字列の値
	 * @throws DataException
	 */
	public static String getValue(String resourceClassName, String resourceFieldName, Locale locale, ClassLoader loader)
			throws DataException {
		// This check runs before the custom map, so an empty name never reaches an override.
		if (StringUtil.isNullString(resourceClassName) || StringUtil.isNullString(resourceFieldName)) {
			return "";
		}
		// Custom messages win over both bundles and constants. containsKey is used, so a key
		// mapped to null returns null.
		if (customResource.containsKey(resourceFieldName)) {
			return customResource.get(resourceFieldName);
		}

		ResourceBundle rs = null;

		try {
			if (loader == null) {
				if (null == locale) {
					rs = ResourceBundle.getBundle(resourceClassName);
				} else {
					rs = ResourceBundle.getBundle(resourceClassName, locale);
				}
			} else {
				// With a loader, getBundle throws NullPointerException on a null locale. That is
				// caught below, so the lookup goes straight to the field lookup.
				rs = ResourceBundle.getBundle(resourceClassName, locale, loader);
			}
		} catch (Throwable t) {
			// 例外時はrsをnullに初期化
			rs = null;
		}

		// A bundle that failed to load, or that lacks the key, is silently skipped in favour of
		// the field lookup.
		if (rs != null) {
			try {
				return rs.getString(resourceFieldName);
			} catch (Throwable t) {
			}
		}

		// Last resort is a public static String constant of that name, looked up through the
		// given loader when there is one. An instance field or a non-String value fails here and
		// is reported as DataException.
		try {
			Class c = loader == null ? Class.forName(resourceClassName) : Class.forName(resourceClassName, true, loader);
			Field resField = c.getField(resourceFieldName);
			return (String) resField.get(null);
		} catch (Throwable t) {
			throw new DataException("Can not find resource string . : " + resourceClassName + "." + resourceFieldName + " (Locale="
					+ locale + ")");
		}
	}

	/**
	 * カスタムメッセージを設定します。<br>
	 * カスタムメッセージを設定すると、リソースを検索する処理より優先して取得されます。<br>
	 * 
	 * @param key キー名
	 * @param message メッセージ
	 */
	public static void setCustomMessage(String key, String message) {
		customResource.put(key, message);
	}

	/**
	 * カスタムメッセージを削除します
	 * 
	 * @param key キー名
	 * @see #setCustomMessage
	 */
	public static void removeCustomMessage(String key) {
		customResource.remove(key);
	}
}
