package jp.mitenia.data;

import java.io.Serializable;

import jp.mitenia.data.event.ResolvingListener;
import jp.mitenia.data.exception.DataException;

/**
 * データリゾルバーインターフェース。
 * <p>テーブルインターフェースからこの実装クラスを利用して行のステータス情報とデータの調整処理を行います。
 */
public interface DataResolver extends Serializable {
	/**
	 * 渡されたテーブルインターフェースに基づいてデータをアップデートします。
	 * @param table 更新内容を持つテーブルインターフェース。
	 * @throws DataException データベースアクセスで例外が生じた場合にスローします。
	 */
	public void execute( Table<?> table) throws DataException;

	/**
	 * データリゾルバーが処理時に通知する解決イベント(ResolvingEvent)を
	 * 受け取るリスナーを登録します。
	 * @param listener 登録するリスナー。
	 */
	public void addResolvingListener( ResolvingListener listener);

	/**
	 * このデータリゾルバーから指定のリスナーを取り除きます。
	 * @param listener 取り除くリスナー。
	 */
	public void removeResolvingListener( ResolvingListener listener);
}
