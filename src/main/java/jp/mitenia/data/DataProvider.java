package jp.mitenia.data;

import java.io.Serializable;

import jp.mitenia.data.exception.DataException;

/**
 * データプロバイダーインターフェース。
 * <p>テーブルインターフェースからこの実装クラスを利用してアクセスするデータの調整処理を行います。
 */
public interface DataProvider extends Serializable {
	/**
	 * このデータプロバイダが利用する引数を設定します。
	 * @param params このデータプロバイダが利用する引数を設定します。
	 */
	public void setParams( Params<?> params);

	/**
	 * このデータプロバイダが利用する引数を取得します。
	 * @return このデータプロバイダが利用する引数を返します。
	 */
	public Params<?> getParams();

	/**
	 * アプリケーションで扱いやすい列（フィールド）の情報であるID定義オブジェクトを設定します。
	 * <p>後続のデータロード（loadData)時にはデータプロバイダに対して設定されてた列構成で
	 * 必ずロードを行う必要があります。つまり列の構成が変わるようなデータロードは行えません。
	 * @param table ロード可能な列の集合情報を設定するテーブルインターフェース。
	 * @throws DataException データアクセスで例外が生じた場合にスローします。
	 */
	public <E extends Serializable> void setupColumn( Table<?> table) throws DataException;

	/**
	 * データをロードします。
	 * @param table ロードデータを読み込むテーブルインターフェース。
	 * @throws DataException データアクセスで例外が生じた場合にスローします。
	 */
	public void loadData( Table<?> table) throws DataException;

	/**
	 * テーブル上の指定のエンティティに該当するデータが存在するかを調べます。
	 * @param table ロードデータを読み込むテーブルインターフェース。
	 * @param eq 参照するエンティティオブジェクトが他の行に存在するか(true)、していないか(false)を指定します。
	 * @return eqの内容次第で、現在参照のテーブルエンティティに該当する行が他に存在するかを返します。
	 * @throws DataException データアクセスで例外が生じた場合にスローします。
	 */
	public boolean checkMoreRow( Table<?> table, boolean eq) throws DataException;

	/**
	 * 関係するリソースを開放します。
	 * @throws DataException リソース開放の処理でエラーが生じた場合にスローします。
	 */
	public void free() throws DataException;
}
