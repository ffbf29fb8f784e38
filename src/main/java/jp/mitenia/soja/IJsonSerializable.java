package jp.mitenia.soja;

import java.io.Serializable;

/**
 * シリアライズするクラスに実装しなければならないメソッド
 */
public interface IJsonSerializable extends Serializable {
	/**
	 * JSON文字列に出力
	 * @return JSON文字列
	 */
	abstract String toJSONString();
	/**
	 * JSON文字列からの復元
	 * @param jsonString JSON文字列
	 */
	abstract void fromJSONString(String jsonString);
}
