/*
 * Ordered code-to-label map that renders its entries as HTML option or radio markup in insertion
 * order. get accepts BigDecimal keys by converting them to strings, and it returns an empty string
 * instead of null, so the renderers can always escape a label. Every renderer escapes names, keys,
 * ids and labels through HTML.escape, and it marks the entry whose key equals defaultSelection.
 */
package jp.mitenia.data;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.LinkedHashMap;

import jp.mitenia.web.HTML;

/**　コード集約マップ。*/
public class Code extends LinkedHashMap<String,String> implements Serializable {
	@Override
	public String get( Object key) {
		if (( key != null) &&(key instanceof BigDecimal)) {
			// A BigDecimal key is looked up by its string form, so new BigDecimal("1.0") looks for
			// "1.0", not "1". Other non-String keys such as Integer are passed unchanged.
			key = key.toString();
		}
		String value = super.get( key);
		if ( value == null) {
			value = "";
		}
		return value;
	}

	/**
	 * htmlのselect要素のoption要素文字列を生成します。
	 * @return　コードごとの<option>要素を連結して返します。
	 */
	public String getOption() {
		return getOption( "");
	}
	
	/**
	 * htmlのselect要素のoption要素文字列を生成します。
	 * @param defaultSelection 選択対象とするコード値。
	 * @return　コードごとの<option>要素を連結して返します。
	 */
	public String getOption( String defaultSelection) {
		String result = "";
		for ( String key : keySet()) {
			result += "<option value=\"" + HTML.escape( key) + "\"";
			// Only an exact string match selects an entry, so a null defaultSelection selects
			// nothing.
			if ( ( key != null) && key.equals( defaultSelection)) {
				result += " selected ";
			}
			result += ">" + HTML.escape( get( key)) + "</option>";
		}
		return result;
	}
	
	/**
	 * htmlのradio要素文字列を生成します。
	 * @param name radioタグのnameパラメータを指定します。
	 * @param defaultSelection 選択対象とするコード値。
	 * @return　選択種類分続く<input type="radio">要素の次に<label>要素が続きます。
	 */
	public String getRadio( String name, String defaultSelection) {
		return getRadio( name, defaultSelection, null);
	}

	/**
	 * htmlのradio要素文字列を生成します。
	 * @param name radioタグのnameパラメータを指定します。
	 * @param defaultSelection 選択対象とするコード値。
	 * @param classValue inputタグのclassパラメータを指定します。
	 * @return　選択種類分続く<input type="radio">要素の次に<label>要素が続きます。
	 */
	public String getRadio( String name, String defaultSelection, String classValue) {
		String result = "";
		String classString = "";
		if ( classValue != null) {
			classString = " class=\"" + HTML.escape( classValue) + "\"";
		}
		for ( String key : keySet()) {
			// The id joins name and key, so name "sex" with key "1" gives "sex_1", which ties each
			// label to its input through the for attribute.
			String id = name + "_" + key;
			result += "<input type=\"radio\" name=\"" + HTML.escape( name) + "\" value=\"" + HTML.escape( key) + "\" id=\"" + HTML.escape( id) + "\"" + classString;
			if ( ( key != null) && key.equals( defaultSelection)) {
				result += " checked ";
			}
			result += "><label for=\"" + HTML.escape( id) + "\">" + HTML.escape( get( key)) + "</label>";
		}
		return result;
	}

	/**
	 * htmlのradio要素文字列を生成します。
	 * @param name radioタグのnameパラメータを指定します。
	 * @param defaultSelection 選択対象とするコード値。
	 * @param classValue inputタグのclassパラメータを指定します。
	 * @param script inputタグの属性に続けて書くスクリプトを指定します。
	 * @return　選択種類分続く<input type="radio">要素の次に<label>要素が続きます。
	 */
	public String getRadio( String name, String defaultSelection, String classValue, String script) {
		String result = "";
		String classString = "";
		if ( classValue != null) {
			classString = " class=\"" + HTML.escape( classValue) + "\"";
		}
		for ( String key : keySet()) {
			String id = name + "_" + key;
			result += "<input type=\"radio\" name=\"" + HTML.escape( name) + "\" value=\"" + HTML.escape( key) + "\" id=\"" + HTML.escape( id) + "\"" + classString;
			if ( ( key != null) && key.equals( defaultSelection)) {
				result += " checked ";
			}
			// The script text is appended without escaping, after the checked marker and before
			// the closing bracket of the input tag.
			if ( script != null) {
				result += script;
			}
			result += "><label for=\"" + HTML.escape( id) + "\">" + HTML.escape( get( key)) + "</label>";
		}
		return result;
	}
}
