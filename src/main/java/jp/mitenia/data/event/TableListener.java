package jp.mitenia.data.event;

import java.io.Serializable;
import java.util.EventListener;

/**
 * テーブルの行に対する操作を受け取るリスナー。
 */
public interface TableListener extends EventListener {
	/** テーブルのデータが変更された時に呼ばれます。 */
	public <E extends Serializable> void dataChanged( TableEvent<?> e, TableEvent.Operation operation);

	/** 行が削除される前に呼ばれます。例外を送出すると削除を中止します。 */
	public <E extends Serializable> void rowDeleting( TableEvent<?> e) throws Exception;

	/** 行を表示するかどうかを返します。 */
	public <E extends Serializable> boolean rowFiltering( TableEvent<?> e);

	/** 行の検証時に呼ばれます。例外を送出すると行は不正とみなされます。 */
	public <E extends Serializable> void rowValidating( TableEvent<?> e) throws Exception;
}
