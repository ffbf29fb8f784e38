package jp.mitenia.data.event;

import java.io.Serializable;
import java.util.EventObject;

import jp.mitenia.data.Row;
import jp.mitenia.data.Table;

/**
 * テーブルの行に対する操作をリスナーに通知するイベント。
 */
public class TableEvent<E extends Serializable> extends EventObject {
	/** このオブジェクトのシリアライズバージョンID。 */
	private static final long serialVersionUID = 1L;

	/** テーブルに対する操作の種類。 */
	public static enum Operation {
		ROW_DELETING, DONE_DELETE, START_APPEND, DONE_MOVE, DONE_FILTER, DONE_RESOLVE, DONE_CANCEL
	}

	/** 対象の行。 */
	private Row<E> row;

	/** 対象の行のインデックス。 */
	private int rowIndex;

	/**
	 * @param source イベントの発生元のテーブル。
	 * @param row 対象の行。
	 * @param rowIndex 対象の行のインデックス。
	 */
	public TableEvent( Table<E> source, Row<E> row, int rowIndex) {
		super( source);
		this.row = row;
		this.rowIndex = rowIndex;
	}

	/**
	 * @return 対象の行。
	 */
	public Row<E> getRow() {
		return row;
	}

	/**
	 * @return 対象の行のインデックス。
	 */
	public int getRowIndex() {
		return rowIndex;
	}
}
