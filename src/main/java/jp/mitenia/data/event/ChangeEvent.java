package jp.mitenia.data.event;

import java.util.EventObject;

/**
 * テーブルの状態の変化をリスナーに通知するイベント。
 */
public class ChangeEvent extends EventObject {
	/** このオブジェクトのシリアライズバージョンID。 */
	private static final long serialVersionUID = 1L;

	/**
	 * @param source イベントの発生元。
	 */
	public ChangeEvent( Object source) {
		super( source);
	}
}
