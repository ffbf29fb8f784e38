package jp.mitenia.sql;

import java.io.Serializable;
import java.sql.Connection;

import jp.mitenia.data.Params;
import jp.mitenia.data.Row;
import jp.mitenia.data.Table;
import jp.mitenia.data.exception.DataException;
import jp.mitenia.sql.exception.LSSQLException;

/**
 * SQLを発行してResultSet順のまま読み込み、参照のみ行うテーブルです。
 *
 */
public class SQLTableSequentialReadOnly<E extends Serializable> extends Table<E> {

	private static final long serialVersionUID = 1L;

	// 現在の行
	private Row<E> currentRow = null;

	/**
	 * コンストラクタ
	 * @param e エンティティタイプを示すテンプレートオブジェクト
	 */
	public SQLTableSequentialReadOnly(E...e) {
		super(e);
		setDefault();
	}

	/**
	 * コンストラクタで与えられなかった場合のデフォルトのを設定します。
	 */
	private void setDefault() {
		try {
			// A default provider is installed only when none is set, so a provider given to the
			// constructor is kept.
			if (getDataProvider() == null) {
				setDataProvider(new SQLDataSequentialProvider());
			}
		} catch(Exception x) {
			x.printStackTrace();
		}
	}
	/**
	 * このオブジェクトのデータベース接続を設定します。
	 * @param conn データベース接続
	 */
	public void setConnection(Connection conn) throws DataException {
		// The default is re-applied here so a connection can be set even if the provider was
		// cleared after construction.
		setDefault();
		if (getDataProvider() instanceof SQLDataSequentialProvider) {
			((SQLDataSequentialProvider)getDataProvider()).setConnection(conn);
		}
	}

	/**
	 * 設定されたデータベース接続を返します。
	 */
	public Connection getConnection() {
		// Returns null when the provider does not read sequentially.
		if (getDataProvider() instanceof SQLDataSequentialProvider) {
			return ((SQLDataSequentialProvider)getDataProvider()).getConnection();
		}
		return null;
	}

	/**
	 * データベース接続をクローズします。
	 */
	public void closeConnection() {
		try {
			if (getDataProvider() instanceof SQLDataSequentialProvider) {
				((SQLDataSequentialProvider)getDataProvider()).close();
			}
		} catch (LSSQLException e) {
			e.printStackTrace();
		}
	}

	/**
	 * このテーブルエンティティを指定されたデータベース接続を指定してアクティベートします。既にアクティベート済みの場合、パッシベートされた後で改めてアクティベートされます。
	 * @param conn データベース接続
	 */
	public synchronized void activate(Connection conn) throws DataException {
		activate(conn, true);
	}

	/**
	 * テーブルエンティティを活性化します。
	 * この処理に先立って、WHERE句のパラメータを設定する必要があります。
	 * データベース接続を設定した後、データのロードを実行します。
	 * @param conn データベース接続
	 * @param resetPage 未使用
	 */
	private synchronized void activate(Connection conn, boolean resetPage) throws DataException {
		// Re-activating an active table passivates it first, so the rows are loaded again with the
		// new connection.
		if (isActive()) {
			passivate();
		}
		setConnection(conn);
		activate();
	}

	@Override
	public Params<E> getParams() {
		// SQL用のデータプロバイダの場合
		if (getDataProvider() instanceof ISQLDataProvider) {
			return (Params<E>)((ISQLDataProvider)getDataProvider()).getParams();
		}
		return super.getParams();
	}

	/**
	 * 実行するSELECT SQL文を指定します。ISQLDataProviderを実装するデータプロバイダが設定されている場合、プロバイダにSQL設定をコールします。
	 * @param selectSQL SELECT SQL文
	 */
	public void setSQL(String selectSQL) throws DataException {
		if (getDataProvider() instanceof ISQLDataProvider) {
			((ISQLDataProvider)getDataProvider()).setSQL(selectSQL);
		}
	}

	/**
	 * 実行に使われるSELECT SQL文を返します。ISQLDataProviderを実装するデータプロバイダが設定されている場合、プロバイダの設定するSELECT文が返されます。
	 */
	public String getSQL() {
		if (getDataProvider() instanceof ISQLDataProvider) {
			return ((ISQLDataProvider) getDataProvider()).getSQL();
		}
		return null;
	}

	@Override
	public Row<E> getRow() throws DataException {
		// This is the row from the last first() or next() call. It is null before the first read,
		// after the last row and after a failed read.
		return currentRow;
	}

	@Override
	public synchronized boolean next() throws DataException {
		return internalCurMove(false);
	}

	@Override
	public synchronized boolean first() throws DataException {
		return internalCurMove(true);
	}

	/**
	 * 内部的に行を読み込み
	 * @param isFirst true=先頭行から読み込む / false=次の行を読み込む
	 * @return 行が読み込めた場合はtrue
	 */
	private synchronized boolean internalCurMove(boolean isFirst) throws DataException {
		try {
			// Any failure while loading, including a provider that is not a
			// SQLDataSequentialProvider, leaves the current row null and is thrown as a
			// DataException, so the caller does not take it for the end of the data.
			currentRow = ((SQLDataSequentialProvider)getDataProvider()).loadDataSeq(this, isFirst);
			if (currentRow != null) {
				return true;
			} else {
				return false;
			}
		} catch (Exception x) {
			currentRow = null;
			throw x instanceof DataException ? (DataException) x : new DataException(x);
		}
	}
}
