package jp.mitenia.data.event;

import java.sql.SQLException;
import java.util.EventListener;

/**
 * 変更をデータベースへ反映する処理の各行を受け取るリスナー。
 * setAbort(true) で処理を中止します。
 */
public interface ResolvingListener extends EventListener {
	public void rowResolving( ResolvingEvent e);

	public void rowResolvingError( ResolvingEvent e, SQLException ex);

	public void rowResolved( ResolvingEvent e);
}
