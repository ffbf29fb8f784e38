package jp.mitenia.file.common;

import java.io.Serializable;
import java.util.HashMap;

/**
 * WebアプリケーションとJavaアプリケーションの連携に使う属性です。
 * LSJson で送受信するため、値は public フィールドに保持します。
 */
public class Attributes implements Serializable {
	private static final long serialVersionUID = 1L;

	/** 連携先のWebアプリケーションのURL */
	public String webappUrl;
	/** セッションID */
	public String jsessionId;
	/** ActionPage のシーケンス */
	public String sequence;
	/** サブセッションID */
	public String subsessionId;
	/** ActionPage のID */
	public String actionPageId;
	/** コールバックするメソッド名 */
	public String callbackMethod;
	/** アプリケーション固有の値 */
	public HashMap<String, Object> values = new HashMap<String, Object>();

	public Object get(String name) {
		return values.get(name);
	}

	public void put(String name, Object value) {
		values.put(name, value);
	}
}
