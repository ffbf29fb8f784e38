/*
 * List view over a Table's rows, where reads and writes move the table's cursor or change its rows
 * directly instead of copying entities. Every list operation first activates the table if needed.
 * Each also wraps any failure in a RuntimeException, because List methods cannot throw
 * DataException. set works as a remove followed by an insert at the same index, and it does so
 * only when the new entity is a different instance.
 */
package jp.mitenia.data;

import java.io.Serializable;
import java.util.AbstractList;

import jp.mitenia.data.exception.DataException;

/**
 * データエンティティのリストです。<br/>
 * <p>実体は Table とのインスタンス間リンクを保持し、Table 内のエンティティ型位置の
 * 行情報が直接更新されます。つまり
 * <code>View.getEntityList().set( 0, new SomeEntity());</code>
 * と書けば、見た目上は指定のエンティティのインスタンスが変化したように見えるというものです。
 */
public class EntityList<E extends Serializable>	extends AbstractList<E> implements Serializable {
	/** このリストの元になるテーブルです。 */
	private Table<E> table;

	/**
	 * 元になるテーブルを指定してオブジェクトを生成します。
	 * @param table エンティティ情報を準備するテーブルインターフェース。
	 */
	public EntityList( Table<E> table) {
		this.table = table;
	}

	/**
	 * このリストに対応するエンティティオブジェクトの型を返します。
	 * @return このリストに対応するエンティティオブジェクトの型を返します。
	 */
	public Class<E> getEntityType() {
		return table.getEntityType();
	}

	/**
	 * このリストに対応するテーブルインターフェースを返します。
	 * @return このリストに対応するテーブルインターフェースを返します。
	 */
	public Table<E> getTable() {
		return table;
	}

	/**
	 * 指定されたエンティティを編集開始の状態にします。
	 * @param entity 編集開始状態に指定のエンティティを指定します。
	 * @throws DataException データ型変換や制約チェックに違反した場合にスローします。
	 */
	public void startEditing( E entity) throws DataException {
		table.startEditing( entity);
	}

	/**
	 * エンティティオブジェクトの保持する値の整合性をチェックし、もし編集状態の場合、
	 * 変更データがカラム型などに合致しているかをチェックをします。
	 * @param entity チェックして保存（編集）内容について現時点でのエンティティオブジェクトを指定します。
	 * @throws DataException データ型変換や制約チェックに違反した場合にスローします。
	 */
	public void validate( E entity) throws DataException {
		table.validate( entity);
	}

	/**
	 * 元になる Table がアクティブでなければアクティブ化します。
	 * @throws DataException Table#activate() メソッドが発動する例外等の通信エラーの場合にスローします。
	 */
	private void checkActive() throws DataException {
		if ( ! table.isActive()) {
			table.activate();
		}
	}

	@Override
	public E get( int index) {
		try {
			checkActive();
			// Reading an element moves the table's current row, so other users of the same Table
			// see the cursor at this index afterwards.
			table.moveTo( index);
			return table.getRow().getEntity();
		}
		catch ( Exception x) {
			throw new RuntimeException( x);
		}
	}

	@Override
	public E set( int index, E entity) {
		try {
			checkActive();
			E old = table.getRow( index).getEntity();
			// Identity, not equals, decides here, so passing the same instance back leaves the row
			// untouched and returns that instance.
			if ( old != entity) {
				remove( index);
				add( index, entity);
			}
			return old;
		}
		catch ( Exception x) {
			throw new RuntimeException( x);
		}
	}

	@Override
	public int size() {
		try {
			checkActive();
			// Calling size on an inactive table activates it first, so even an emptiness check can
			// trigger loading.
			return table.getRowCount();
		}
		catch ( Exception x) {
			throw new RuntimeException( x);
		}
	}

	@Override
	public void add( int index, E entity) {
		try {
			checkActive();
			table.insertRow( index, entity);
		}
		catch ( Exception x) {
			throw new RuntimeException( x);
		}
	}

	@Override
	public E remove( int index) {
		try {
			checkActive();
			// The entity is captured before deleteRow removes the row at the moved-to position, so
			// that it can still be returned.
			Object e = table.getRow( index).getEntity();
			table.moveTo( index);
			table.deleteRow();
			return ( E) e;
		}
		catch ( Exception x) {
			throw new RuntimeException( x);
		}
	}
}
