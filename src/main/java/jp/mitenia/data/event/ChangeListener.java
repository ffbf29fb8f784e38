package jp.mitenia.data.event;

import java.util.EventListener;

/**
 * テーブルの状態の変化を受け取るリスナー。
 */
public interface ChangeListener extends EventListener {
	public void afterSetValue( ChangeEvent e);

	public void beforeSetValue( ChangeEvent e) throws Exception;

	public void onActivate( ChangeEvent e) throws Exception;

	public void onColumnSetup( ChangeEvent e);

	public void onPassivate( ChangeEvent e);
}
