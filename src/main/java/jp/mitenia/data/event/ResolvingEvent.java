package jp.mitenia.data.event;

import java.util.EventObject;

import jp.mitenia.data.Params;
import jp.mitenia.data.Row;

/**
 * 変更をデータベースへ反映する処理の各行をリスナーに通知するイベント。
 */
public class ResolvingEvent extends EventObject {
	/** このオブジェクトのシリアライズバージョンID。 */
	private static final long serialVersionUID = 1L;

	/** 処理の種類。INSERT, UPDATE, DELETE の序数は配列の添字に使われます。 */
	public static enum Type {
		INSERT, UPDATE, DELETE, ANY
	}

	private Type type;
	private boolean abort = false;
	private String abortMessage = "";
	private String sql;
	private Params<?> params;
	private Row<?> newRow;
	private Row<?> oldRow;

	/**
	 * @param source イベントの発生元。
	 */
	public ResolvingEvent( Object source) {
		super( source);
	}

	public void setSource( Object source) {
		this.source = source;
	}

	public Type getType() {
		return type;
	}

	public void setType( Type type) {
		this.type = type;
	}

	public boolean isAbort() {
		return abort;
	}

	public void setAbort( boolean abort) {
		this.abort = abort;
	}

	public String getAbortMessage() {
		return abortMessage;
	}

	public void setAbortMessage( String abortMessage) {
		this.abortMessage = abortMessage;
	}

	public String getSQL() {
		return sql;
	}

	public void setSQL( String sql) {
		this.sql = sql;
	}

	public Params<?> getParams() {
		return params;
	}

	public void setParams( Params<?> params) {
		this.params = params;
	}

	public Row<?> getNewRow() {
		return newRow;
	}

	public void setNewRow( Row<?> newRow) {
		this.newRow = newRow;
	}

	public Row<?> getOldRow() {
		return oldRow;
	}

	public void setOldRow( Row<?> oldRow) {
		this.oldRow = oldRow;
	}
}
