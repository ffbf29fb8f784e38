/*
 * Holds the rows of a data set with entity type E: every loaded row sits in an insertion-ordered
 * map keyed by RowID, and a separate visibleRows list, rebuilt by filtering and sorting, is what
 * the cursor index and row counts refer to. Activation frees any old data, sets up columns through
 * a DataProvider or doSetupColumn, fills in captions, then loads rows; columns may only be added
 * or cleared while the table is inactive. Row insertion, deletion and cursor moves update both
 * collections and notify TableListeners, while ChangeListeners hear about activation, column setup
 * and value changes. When E is a concrete entity class, columns are built from that class and the
 * public entity field follows the cursor row.
 */
package jp.mitenia.data;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.lang.reflect.Field;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import jp.mitenia.data.event.ChangeEvent;
import jp.mitenia.data.event.ChangeListener;
import jp.mitenia.data.event.TableEvent;
import jp.mitenia.data.event.TableListener;
import jp.mitenia.data.exception.DataException;
import jp.mitenia.util.IndexedMap;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

/**
 * E must be Serializable; the table serializes its rows, columns and settings, while the logger is
 * static and is not serialized.
 */
public class Table<E extends Serializable> implements Cloneable, Serializable {
	private static final long serialVersionUID = 1L;
	private static final transient Logger logger = LogManager
			.getLogger(Table.class.getName());

	/**
	 * Charset name exposed through getCharsetForCheckingLength; this class only stores it.
	 */
	private String charsetForCheckingLength = "Windows-31J";

	private String name;
	/**
	 * Ordered name-to-Column map; a column's position here is the column index used by
	 * getColumn(int), the sort code and Row value access.
	 */
	protected final IndexedMap<String, Column> columns = new IndexedMap<String, Column>();

	/**
	 * 可動行です。
	 * フィルタリングなどにより、可動となる行は変化します。
	 */ 
	private final ArrayList<Row<E>> visibleRows = new ArrayList<Row<E>>();

	/**
	 * 全行です。
	 * 取得したすべての行を保持します。更新時には、この全行が対象となり、可動行であるか否かに
	 * かかわらず、すべての変更を行います。
	 */
	private final LinkedHashMap<Row.RowID, Row<E>> rows = new LinkedHashMap<Row.RowID, Row<E>>();

	/**
	 * RowID を取得するためのカウンタです。
	 */
	int rowCounter = -1;

	/**
	 * Both listener lists are copy-on-write: add and remove build a new Vector and swap it in, so
	 * the fire methods can loop over the reference they read without copying.
	 */
	private Vector<ChangeListener> changeListeners; // コンポーネント同期用のリスナ
	private Vector<TableListener> tableListeners; // アプリケーション側の、フィルタなどの補助関数を提供するためのリスナです。
	
	/**
	 * 活性状態であるか否かです。
	 * 活性化されていることで、実際のコンポーネントと同期を取ります。活性化された時点で、列構成などのプロパティを保存する
	 */
	protected boolean active;
	/**
	 * Result of the last moveTo; deleteAllRows loops on it, and insertRow and internalMoveTo do
	 * not change it.
	 */
	private boolean _inBounds = false;
	/**
	 * Index into visibleRows of the current row, or -1 when no row is current.
	 */
	private int cursorRowIndex = -1;
	protected Params<E> _params = null;
	/**
	 * Set to the entity held by _params when setEntityType runs for a typed table.
	 */
	public E params = null;

	private DataProvider dataProvider = null;
	private DataResolver dataResolver = null;
	private boolean applyFilter = false;
	/**
	 * Classes whose public fields supply column captions, looked up by column name and then by DB
	 * column name in internalSetup.
	 */
	private Class[] captionResource = null;

	/**
	 * Applied whenever visibleRows is rebuilt; null or empty keeps rows in the order they were
	 * loaded.
	 */
	private SortKey[] sortKeys = null;
	
	/**
	 * Most-recent-first sort keys kept by sortRows(String); its first entry is the primary key.
	 */
	private ArrayList<SortKey> sortKeyHistory = null;

	/**
	 * Stays at -1 until setAllRowCount is called; the number of rows held here does not change it.
	 */
	private int allRowCount = -1;

	private boolean hasMoreRow = false;

	private Class<E> entityType = null;

	/**
	 * Passed to ITableDef.Columns when entity columns are built, both in setEntityType and after
	 * deserialization.
	 */
	private boolean upperCaseDBColumnName = true;

	/**
	 * Prototype entity whose fields get a default value from Column.createDefaultValue;
	 * getColumn(Object) finds a column by comparing these values by reference.
	 */
	public E $$ = null;

	/**
	 * Mirrors the entity of the current row through setEntityShortcut; null when no row is current
	 * or the table is untyped.
	 */
	public E entity = null;

	/**
	 * The varargs array carries E's runtime class: a call such as new Table<Foo>() creates a Foo[]
	 * whose component type becomes entityType. From a generic context the array type can erase to
	 * Serializable[], which isTypedRow treats as untyped. Any checked failure while building
	 * columns is rethrown as RuntimeException.
	 */
	public Table(E... e) {
		try {
			this._params = new Params<E>(e);
			setEntityType((Class<E>) e.getClass().getComponentType());
		} catch (Exception x) {
			throw new RuntimeException(x);
		}
	}

	/**
	 * After default deserialization, copies the entity field, getter and setter from freshly built
	 * entity columns onto the stored columns with the same name. A stored column missing for one
	 * of those names makes getColumn throw, and that error is wrapped in an IOException.
	 */
	private void readObject(ObjectInputStream in) throws IOException,
			ClassNotFoundException {
		in.defaultReadObject();

		if (!isTypedRow())
			return;

		List<Column> entityCols = new ITableDef.Columns(entityType, upperCaseDBColumnName);
		Column col = null;
		try {
			for (Column newCol : entityCols) {
				col = getColumn(newCol.getName());
				col.entityField = newCol.entityField;
				col.entityGetter = newCol.entityGetter;
				col.entitySetter = newCol.entitySetter;
			}
		} catch (Exception x) {
			throw new IOException(x);
		}
	}

	public boolean isTypedRow() {
		// Entity columns and entity objects are used only for a real class; annotations, arrays,
		// primitives, Object, Serializable and Row itself all fall back to plain rows without
		// entities.
		if (entityType == null || entityType.isAnnotation()
				|| entityType.isArray() || entityType.isPrimitive()
				|| entityType.equals(Object.class)
				|| entityType.equals(Serializable.class)
				|| entityType.equals(Row.class))
			return false;

		return true;
	}

	public void activate() throws DataException {
		setActive(true);
	}

	/**
	 * A listener that is already registered is ignored; the first call creates the list with
	 * capacity 2.
	 */
	public synchronized void addChangeListener(ChangeListener l) {
		Vector<ChangeListener> v = changeListeners == null ? new Vector<ChangeListener>(
				2)
				: (Vector<ChangeListener>) changeListeners.clone();
		if (!v.contains(l)) {
			v.addElement(l);
			changeListeners = v;
		}
	}

	/**
	 * 列の追加を行います。
	 *
	 * @param column Column 追加する列
	 */
	public synchronized void addColumn(Column column) throws DataException {
		// Throws INVALID_OPER_DATA_IS_ACTIVE while active, so columns are defined before
		// activation or during setup, when setActive has cleared the flag.
		checkDeactive();
		columns.put(column.getName(), column);
	}

	/**
	 * 指定されたカラムを追加します。
	 * @param fieldName String
	 * @throws DataException
	 */
	public synchronized Column addColumn(String fieldName) throws DataException {
		Column col = new Column(fieldName);
		addColumn(col);
		return col;
	}

	/**
	 * 指定されたカラムを追加します。
	 * @param fieldName String
	 * @throws DataException
	 */
	public synchronized Column addColumn(String fieldName, Column.Type type)
			throws DataException {
		Column col = new Column(fieldName, type);
		addColumn(col);
		return col;
	}

	/**
	 * 指定されたカラムを追加します。
	 * @param names String[]
	 * @throws DataException
	 */
	public synchronized void addColumns(String[] names) throws DataException {
		// Stops at the first failure; columns added before it stay in the table.
		for(int i = 0; i < names.length; i++) {
			addColumn(names[i]);
		}
	}
	
	public synchronized void addTableListener(TableListener l) {
		Vector<TableListener> v = tableListeners == null ? new Vector<TableListener>(
				2)
				: (Vector<TableListener>) tableListeners.clone();
		if (!v.contains(l)) {
			v.addElement(l);
			tableListeners = v;
		}
	}

	/**
	 * 行の増加を行います。
	 */
	public synchronized Row<E> appendRow() throws DataException {
		// Passing the current size sends insertRow down its append branch, so the new row goes
		// last and becomes current.
		return insertRow(visibleRows.size());
	}
	public synchronized Row<E> appendRow(E entity) throws DataException {
		return insertRow(visibleRows.size(), entity);
	}

	public synchronized void applyFilter() throws DataException {
		// The flag stays set until releaseFilter, so every later rebuild, including sorts, also
		// runs the rowFiltering listeners.
		applyFilter = true;
		internalApplyFilter(true, true);
	}
	
	public synchronized void applySortFilter(SortKey[] sortKeys) throws DataException {
		applyFilter = true;
		sortRows(sortKeys);
	}

	/**
	 * Every row in the full map is reverted, including hidden rows and rows marked DELETED.
	 */
	public synchronized void cancelUpdates(boolean initial)
			throws DataException {
		for (Row<E> row : rows.values()) {
			row.cancelUpdates(initial);
		}

		Row<E> curRow = null;
		if (visibleRows.size() != 0)
			curRow = getRow();

		// With initial, visibleRows is rebuilt from the reverted rows with the current filter and
		// sort keys; unlike internalApplyFilter this fires no events and does not call
		// checkActive.
		if (initial) {
			visibleRows.clear();
			cursorRowIndex = -1;
			doInternalApplyFilter();
		}

		// Puts the cursor back on the previously current row if it is still visible, otherwise on
		// the first row; internalMoveTo fires no DONE_MOVE here.
		if (visibleRows.size() > 0) {
			if (curRow == null
					|| (visibleRows.indexOf(curRow) > (visibleRows.size() - 1))
					|| (visibleRows.indexOf(curRow) == -1)) {
				internalMoveTo(0);
			} else {
				internalMoveTo(visibleRows.indexOf(curRow));
			}
		}
	}

	/**
	 * Activates on first use, so calls such as insertRow or applyFilter on an inactive table
	 * trigger full setup and a data load.
	 */
	protected void checkActive() throws DataException {
		if (!isActive()) {
			setActive(true);
		}
	}

	protected void checkDeactive() throws DataException {
		if (isActive()) {
			throw new DataException(null, null, "INVALID_OPER_DATA_IS_ACTIVE",
					new String[] { getName() });
		}
	}

	/**
	 * 引数の配列内に該当された時のデータが存在するか否かをチェックします。
	 * ユニークチェックに使用します。
	 * 存在する場合は、最初に発見された 2 行を返します。
	 * 存在しない場合は、null を返します。
	 *
	 * [使い方]
	 * 配列内には、存在してはいけない項目を列和良く左記しておき、この項目が存在するか否かを調べたい
	 * ものだけ、引数に与えてください。
	 * （不要な項目を、引数として与えることはしないでください。）
	 *
	 * @param columnNameArray
	 * @return int[] 存在した場合は、最初に発見された 2 行の番号を配列で返します。
	 * @throws DataException
	 */
	public int[] checkDuplicate(String[] columnNameArray) throws DataException {
		return checkDuplicate(columnNameArray, 0);
	}

	/**
	 * Validates every row first, then scans visible rows from rowIndex, joining each row's string
	 * values for the named columns with tabs into one key. The first key seen twice returns the
	 * earlier and the later index; with columns A and B and rows ("1","x"), ("2","y"), ("1","x")
	 * it returns {0, 2}. Returns null for a null or empty name array or when no key repeats.
	 */
	public int[] checkDuplicate(String[] columnNameArray, int rowIndex)
			throws DataException {
		if (columnNameArray == null || columnNameArray.length == 0)
			return null;

		validateAllRows();

		int[] colpos = new int[columnNameArray.length];
		for (int i = 0; i < columnNameArray.length; i++) {
			colpos[i] = indexOfColumn(columnNameArray[i]);
		}

		Map<String, Integer> values = new HashMap<String, Integer>();
		Integer dupRow;
		for (int row = rowIndex; row < getRowCount(); row++) {
			StringBuffer checkKey = new StringBuffer();
			for (int i = 0; i < columnNameArray.length; i++) {
				checkKey.append(getRow(row).getValueAsString(colpos[i])).append('\t');
			}

			String checkKeyStr = checkKey.toString();
			dupRow = values.get(checkKeyStr);
			if (dupRow != null) {
				return new int[] {dupRow.intValue(), row};
			}

			values.put(checkKeyStr, new Integer(row));
		}

		return null;
	}

	public boolean checkMoreRow(boolean toLast) throws DataException {
		// Without a DataProvider there are never more rows to fetch.
		if (dataProvider != null) {
			return dataProvider.checkMoreRow(this, toLast);
		}
		return false;
	}

	/**
	 * すべての行を削除します。
	 */
	public synchronized void deleteAllRows() throws DataException {
		// Each deleteRow leaves the cursor on the row that slid into its place, so the loop ends
		// when next() falls off the end; with two rows the cursor goes 0, then 0 again, then
		// moveTo(-1) returns false.
		if (!moveTo(0)) {
			return;
		}

		while (inBounds()) {
			deleteRow();
		}
	}

	public synchronized void deleteRow() throws DataException {
		Row<E> cursorRow = getRow();
		// rowDeleting listeners run before anything changes; an exception from any of them aborts
		// the delete as a DataException.
		fireRowDeleting(new TableEvent<E>(this, cursorRow,
				cursorRowIndex));

		Row.RowID rowid = getRowID(cursorRowIndex);

		Row<E> delRow = internalGet(rowid);
		// Rows never stored (UNKNOWN, CREATING, CREATED) are dropped from the map entirely; other
		// rows stay in allRows() marked DELETED, and doInternalApplyFilter skips them on every
		// rebuild.
		switch (delRow.getStatus()) {
		case UNKNOWN:
		case CREATING:
		case CREATED:
			internalRemove(rowid);
			break;

		default:
			delRow.setStatus(Row.Status.DELETED);
		}

		visibleRows.remove(cursorRowIndex);
		// ROW_DELETING is sent after the row has left visibleRows, followed by DONE_MOVE from
		// next() and then DONE_DELETE.
		fireDataChanged(new TableEvent<E>(this, cursorRow,
				cursorRowIndex), TableEvent.Operation.ROW_DELETING);

		// The cursor is stepped back so next() lands on the row now at the deleted index; if the
		// last row was deleted it steps back once more. Example: three rows, cursor 2: after
		// removal size is 2, the cursor goes to 1, equals size minus one, drops to 0, and next()
		// selects row 1, the new last row.
		cursorRowIndex--;
		if (visibleRows.size() == cursorRowIndex + 1) {
			cursorRowIndex--;
		}
		next();

		fireDataChanged(new TableEvent<E>(this, cursorRow,
				cursorRowIndex), TableEvent.Operation.DONE_DELETE);
	}

	/**
	 * Appends to visibleRows without clearing it, so callers clear it first. A sort key naming an
	 * unknown column throws INVALID_SORT_COLUMNNAME before any row is added. Rows come from the
	 * map in load order; DELETED rows and, when filtering is on, rejected rows are skipped.
	 */
	private void doInternalApplyFilter() throws DataException {
		Row<E> newRow;
		Row<E> compRow = null;

		// プライマリー順にソートを行います。
		int[] colIndexes = null;
		Column.Type[] colTypes = null;

		boolean _sort = (sortKeys != null && sortKeys.length != 0);
		if (_sort) {
			colIndexes = new int[sortKeys.length];
			colTypes = new Column.Type[sortKeys.length];
			for (int i = 0; i < sortKeys.length; i++) {
				colIndexes[i] = columns.indexOfKey(sortKeys[i].columnName);
				if (colIndexes[i] == -1) {
					throw new DataException(null, null,
							"INVALID_SORT_COLUMNNAME", new String[] { getName(),
									sortKeys[i].columnName });
				}

				colTypes[i] = columns.getValue(colIndexes[i]).getType();
			}
		}

		for (Iterator<Row<E>> it = allRows().iterator(); it.hasNext();) {
			newRow = it.next();

			if (newRow.getStatus() == Row.Status.DELETED)
				continue;

			if (isApplyFilter()) {
				if (!fireRowFiltering(new TableEvent<E>(this, newRow, -1))) {
					continue;
				}
			}

			if (_sort) {
				doSort(0, visibleRows.size() - 1, newRow, compRow, colIndexes,
						colTypes, sortKeys);
			} else {
				visibleRows.add(newRow);
			}
		}
	}

	/**
	 * Hook for tables with no DataProvider; internalSetup calls it to load rows after columns are
	 * set up.
	 */
	protected void doLoadData() throws DataException {}

	/**
	 * Hook for tables with no DataProvider; internalSetup calls it to fill the column map.
	 */
	protected void doSetupColumn(IndexedMap<String, Column> fields) throws DataException {
	}

	/**
	 * Binary insertion of newRow into the already sorted part of visibleRows between start and
	 * end; target is the upper middle, start + (end - start + 1) / 2. Equal keys insert before the
	 * matched row; a smaller row checks the row before target and either recurses left or inserts
	 * at target; a larger row appends when target is last, otherwise recurses right. Example
	 * ascending [10,20,30,40] with 25: target 2 (30), 25 is smaller, row 1 (20) is smaller than
	 * 25, so 25 is inserted at 2. compRow is only scratch.
	 */
	private void doSort(int start, int end, Row<E> newRow, Row<E> compRow,
			int[] colIndexes, Column.Type[] colTypes, SortKey[] ascendings)
			throws DataException {
		int result = 0;
		int target = 0;

		if (visibleRows.size() == 0) { // １行目はそのまま登録
			visibleRows.add(newRow);
		} else {
			target = start + (end - start + 1) / 2;
			compRow = doSortSetCompRows(target);

			result = doSortCompAll(newRow, compRow, colIndexes, colTypes,
					ascendings);

			if (result == 0) { // 格納（一致）
				visibleRows.add(target, newRow);
			} else if (result < 0) {
				if (target == 0) { // 格納（先頭へ）
					visibleRows.add(target, newRow);
				} else {
					compRow = doSortSetCompRows(target - 1);
					result = doSortCompAll(newRow, compRow, colIndexes,
							colTypes, ascendings);
					if (result != 0 && result <= 0) {
						// 前方へ、再処理
						doSort(start, target - 1, newRow, compRow, colIndexes,
								colTypes, ascendings);
					} else {
						// 格納
						visibleRows.add(target, newRow);
					}
				}
			} else {
				if (target == visibleRows.size() - 1) { // 格納（末尾へ）
					visibleRows.add(newRow);
				} else {
					doSort(target + 1, end, newRow, compRow, colIndexes,
							colTypes, ascendings);
				}
			}
		}
	}

	/**
	 * For a descending key the ascending result is negated, which also moves null values after
	 * non-null ones.
	 */
	private int doSortComp(Row<E> newRow, Row<E> compRow,
			int colIndex, Column.Type type, SortKey asc)
			throws DataException {
		if (asc.ascending) {
			return doSortInternalComp(newRow, compRow, colIndex, type);
		} else {
			return (doSortInternalComp(newRow, compRow, colIndex, type) * -1);
		}
	}

	/**
	 * Keys are compared in order and the first non-zero result decides; 0 means the rows match on
	 * every key.
	 */
	private int doSortCompAll(Row<E> newRow, Row<E> compRow,
			int[] colIndexes, Column.Type[] colTypes, SortKey[] ascendings)
			throws DataException {
		int result = 0;

		for (int i = 0; i < colIndexes.length; i++) {
			if ((result = doSortComp(newRow, compRow, colIndexes[i], colTypes[i],
					ascendings[i])) != 0)
				return result;
		}

		return result;
	}

	private int doSortInternalComp(Row<E> newRow, Row<E> compRow,
			int colIndex, Column.Type type) throws DataException {
		// Two nulls are equal, and a null sorts before any non-null value in ascending order.
		if (newRow.isNull(colIndex) && compRow.isNull(colIndex))
			return 0;
		else if (newRow.isNull(colIndex))
			return -1;
		else if (compRow.isNull(colIndex))
			return 1;

		switch (type) {
		case STRING:
			return newRow.getString(colIndex).compareTo(
					compRow.getString(colIndex));

		// All integer and floating types are compared as doubles.
		case BYTE:
		case SHORT:
		case LONG:
		case INT:
		case FLOAT:
		case DOUBLE:
			if (newRow.getDouble(colIndex) == compRow.getDouble(colIndex)) {
				return 0;
			} else if (newRow.getDouble(colIndex) < compRow.getDouble(colIndex)) {
				return -1;
			} else {
				return 1;
			}

		case BOOLEAN:
			// false sorts before true.
			if (newRow.getBoolean(colIndex) == compRow.getBoolean(colIndex)) {
				return 0;
			} else if (newRow.getBoolean(colIndex) == false) {
				return -1;
			} else {
				return 1;
			}

		case BIGDECIMAL:
			return newRow.getBigDecimal(colIndex).compareTo(
					compRow.getBigDecimal(colIndex));

		case DATE:
			if (newRow.getDate(colIndex).getTime() == compRow.getDate(colIndex)
					.getTime()) {
				return 0;
			} else if (newRow.getDate(colIndex).getTime() < compRow.getDate(
					colIndex).getTime()) {
				return -1;
			} else {
				return 1;
			}

		case TIME:
			if (newRow.getTime(colIndex).getTime() == compRow.getTime(colIndex)
					.getTime()) {
				return 0;
			} else if (newRow.getTime(colIndex).getTime() < compRow.getTime(
					colIndex).getTime()) {
				return -1;
			} else {
				return 1;
			}

		case TIMESTAMP:
			// Milliseconds are compared first and nanoseconds only break ties.
			Timestamp newTimestamp = newRow.getTimestamp(colIndex);
			Timestamp compTimestamp = compRow.getTimestamp(colIndex);

			if (newTimestamp.getTime() < compTimestamp.getTime()) {
				return -1;
			} else if (newTimestamp.getTime() > compTimestamp.getTime()) {
				return 1;
			} else {
				if (newTimestamp.getNanos() == compTimestamp.getNanos()) {
					return 0;
				} else if (newTimestamp.getNanos() < compTimestamp.getNanos()) {
					return -1;
				} else {
					return 1;
				}
			}

		// Column types not listed above cannot be sorted and raise INVALID_DATAFIELD_TYPE.
		default:
			throw new DataException(null, null, "INVALID_DATAFIELD_TYPE",
					new String[] { type.toString() });
		}
	}

	/**
	 * Goes through the RowID so an index out of range reports RECORD_NOT_FOUND from getRowID.
	 */
	private Row<E> doSortSetCompRows(int index) throws DataException {
		return internalGet(getRowID(index));
	}

	protected void fireAfterSetValue(ChangeEvent e) {
		if (changeListeners != null) {
			Vector<ChangeListener> listeners = changeListeners;
			int count = listeners.size();
			for (int i = 0; i < count; i++) {
				listeners.elementAt(i).afterSetValue(e);
			}
		}
	}

	/**
	 * An exception from any listener propagates at once, and later listeners are not called.
	 */
	protected void fireBeforeSetValue(ChangeEvent e) throws Exception {
		if (changeListeners != null) {
			Vector<ChangeListener> listeners = changeListeners;
			int count = listeners.size();
			for (int i = 0; i < count; i++) {
				listeners.elementAt(i).beforeSetValue(e);
			}
		}
	}

	/**
	 * Refreshes the entity shortcut before notifying; when no row is current, getRow fails and the
	 * shortcut becomes null instead of the error reaching listeners.
	 */
	public void fireDataChanged(TableEvent<E> e, TableEvent.Operation operation) {
		try {
			setEntityShortcut(getRow());
		} catch (Exception x) {
			setEntityShortcut(null);
		}

		if (tableListeners != null) {
			Vector<TableListener> listeners = tableListeners;
			int count = listeners.size();
			for (int i = 0; i < count; i++) {
				listeners.elementAt(i).dataChanged(
						e, operation);
			}
		}
	}

	protected void fireOnActivate(ChangeEvent e) throws Exception {
		if (changeListeners != null) {
			Vector<ChangeListener> listeners = changeListeners;
			int count = listeners.size();
			for (int i = 0; i < count; i++) {
				listeners.elementAt(i).onActivate(e);
			}
		}

		// After listeners hear onActivate, the cursor is placed on the first visible row, which
		// fires DONE_MOVE.
		if (visibleRows.size() > 0) {
			moveTo(0);
		}
	}

	protected void fireOnColumnSetup(ChangeEvent e) {
		if (changeListeners != null) {
			Vector<ChangeListener> listeners = changeListeners;
			int count = listeners.size();
			for (int i = 0; i < count; i++) {
				listeners.elementAt(i).onColumnSetup(e);
			}
		}
	}

	protected void fireOnPassivate(ChangeEvent e) {
		if (changeListeners != null) {
			Vector<ChangeListener> listeners = changeListeners;
			int count = listeners.size();
			for (int i = 0; i < count; i++) {
				listeners.elementAt(i).onPassivate(e);
			}
		}
	}

	public void fireRowDeleting(TableEvent<E> e) throws DataException {
		try {
			if (tableListeners != null) {
				Vector<TableListener> listeners = tableListeners;
				int count = listeners.size();
				for (int i = 0; i < count; i++) {
					listeners.elementAt(i).rowDeleting(e);
				}
			}
		} catch (Exception ex) {
			throw new DataException(ex);
		}
	}

	/**
	 * A row stays visible only if every listener accepts it; the first rejection stops the loop,
	 * and with no listeners every row is accepted.
	 */
	public boolean fireRowFiltering(TableEvent<E> e) {
		if (tableListeners != null) {
			Vector<TableListener> listeners = tableListeners;
			int count = listeners.size();
			for (int i = 0; i < count; i++) {
				if (!listeners.elementAt(i).rowFiltering(e)) {
					return false;
				}
			}
			return true;
		}

		return true;
	}

	public void fireRowValidating(TableEvent<E> e) throws Exception {
		if (tableListeners != null) {
			Vector<TableListener> listeners = tableListeners;
			int count = listeners.size();
			for (int i = 0; i < count; i++) {
				listeners.elementAt(i).rowValidating(e);
			}
		}
	}

	public synchronized boolean first() throws DataException {
		return moveTo(0);
	}

	/**
	 * @return 全行を含むコレクション
	 */
	public final Collection<Row<E>> allRows() {
		// Live view of the full map in insertion order, including rows marked DELETED and rows
		// hidden by the filter.
		return this.rows.values();
	}

	/**
	 * Builds a new list over all rows, hidden and DELETED ones included.
	 */
	public final Collection<E> allEntities() {
		ArrayList<E> result = new ArrayList<E>();
		for (Row<E> row : this.rows.values()) {
			result.add(row.getEntity());
		}

		return result;
	}

	/**
	 * @return visibleRows A live list of visible rows.
	 */
	public final Collection<Row<E>> visibleRows() {
		// Live list; changes made through it bypass the cursor and events.
		return this.visibleRows;
	}

	public final EntityList<E> visibleEntities() {
		// Entities of the visible rows, wrapped by EntityList around this table.
		return new EntityList<E>(this);
	}

	public Class[] getCaptionResource() {
		return captionResource;
	}

	/**
	 * Returns the column whose entity value in the $$ prototype is the very object passed in, so a
	 * value read from a field of $$ identifies that field's column. Returns null when no value
	 * matches; accessor failures become RuntimeException.
	 */
	public Column getColumn(Object $dummyFiled) {
		try {
			for (Column c : columns.values()) {
				if (c.getEntityValue(this.$$) == $dummyFiled)
					return c;
			}
			return null;
		} catch (Exception x) {
			throw new RuntimeException(x);
		}
	}
	
	public Column getColumn(int index) {
		return columns.getValue(index);
	}

	/**
	 * 指定のカラム名の列を返します。
	 * @param columnName String
	 */
	public Column getColumn(String columnName) throws DataException {
		// Unknown names throw INVALID_DATAFIELD_NAME; the two-argument overload returns null
		// instead.
		if (columns.containsKey(columnName) == false) {
			throw new DataException(null, null, "INVALID_DATAFIELD_NAME",
					new String[] { columnName });
		}

		return columns.get(columnName);
	}

	/**
	 * 指定のカラム名の列を返します。
	 * @param columnName String
	 * @param returnNull boolean
	 */
	public Column getColumn(String columnName, boolean returnNull) {
		if (columns.containsKey(columnName)) {
			return columns.get(columnName);
		}

		return null;
	}

	/**
	 * Column の配列を返します。
	 * @return Column[]
	 */
	public synchronized Column[] getColumnArray() {
		Column[] cols = new Column[columns.size()];
		return columns.toArray(cols);
	}

	/**
	 * 設定されている列の数を返します。
	 * @return int 列の数
	 */
	public int getColumnCount() {
		return columns.size();
	}

	public final IndexedMap<String, Column> getColumns() {
		return columns;
	}

	public DataProvider getDataProvider() {
		return dataProvider;
	}

	public DataResolver getDataResolver() {
		return dataResolver;
	}

	/**
	 * テーブル名を取得します。
	 *
	 * @return String
	 */
	public String getName() {
		return name;
	}

	/**
	 * The array follows column index order, matching the length setNullables requires.
	 */
	public boolean[] getNullables() throws DataException {
		boolean[] nullables = new boolean[getColumnCount()];
		for (int i = 0; i < nullables.length; i++) {
			nullables[i] = getColumn(i).isNullable();
		}
		return nullables;
	}

	/**
	 * 検索条件のオブジェクトを返します。
	 * @return Params
	 */
	public Params<E> getParams() {
		return _params;
	}

	/**
	 * 現在のカーソル位置の行を返します。
	 * @return Row
	 */
	public Row<E> getRow() throws DataException {
		// When no row is current the index is -1 and the list access throws
		// IndexOutOfBoundsException rather than DataException.
		return getRow(cursorRowIndex);
	}

	public Row<E> getRow(int rowIndex) throws DataException {
		return visibleRows.get(rowIndex);
	}

	public E getEntity() throws DataException {
		return getRow().getEntity();
	}

	public E getEntity(int rowIndex) throws DataException {
		return getRow(rowIndex).getEntity();
	}

	/**
	 * Puts the current row into editing and returns its entity field for the caller to change.
	 */
	public E startEditing() throws DataException {
		getRow().startEditing();
		return getRow().entity;
	}

	public void startEditing(E entity) throws DataException {
		// Looks the entity up by reference among visible rows only; a hidden or unknown entity
		// throws.
		int index = indexOf(entity);
		if (index == -1) {
			throw new DataException(
					"This table does not contain the specified entity.");
		}
		getRow(index).startEditing();
	}

	public void validate() throws DataException {
		// Only rows being created or updated can be validated.
		if (!getRow().status.equals(Row.Status.CREATING)
				&& !getRow().status.equals(Row.Status.UPDATING)) {
			throw new DataException(
					"Specified entity in the state is not updatable.");
		}

		validate(getRow().getEntity());
	}

	public void validate(E entity) throws DataException {
		int index = indexOf(entity);
		if (index == -1) {
			// An entity not found among visible rows is appended as a new CREATING row, which
			// moves the cursor and fires START_APPEND, then validated; checkEntity rejects any
			// object whose class is not exactly entityType.
			appendRow(entity).validate();
		} else {
			Row<E> row = getRow(index);
			if (!row.status.equals(Row.Status.CREATING)
					&& !row.status.equals(Row.Status.UPDATING)) {
				throw new DataException(
						"Specified entity in the state is not updatable.");
			}
			row.validate();
		}
	}

	/**
	 * Checks the current row first, then scans visible rows comparing entities by reference;
	 * returns -1 when none match or there are no rows.
	 */
	public int indexOf(E entity) {
		try {
			if (getRowCount() < 1)
				return -1;

			if (getRow().getEntity() == entity) {
				return getRowIndex();
			}

			int i = 0;
			for (Row<E> row : visibleRows) {
				if (row.getEntity() == entity)
					return i;
				i++;
			}

			return -1;
		} catch (DataException x) {
			return -1;
		}
	}

	/**
	 * Same lookup as indexOf(E), comparing the row objects themselves by reference.
	 */
	public int indexOf(Row<E> row) {
		try {
			if (getRowCount() < 1)
				return -1;

			if (getRow() == row)
				return getRowIndex();

			int i = 0;
			for (Row<E> _row : visibleRows) {
				if (_row == row)
					return i;
				i++;
			}

			return -1;
		} catch (DataException x) {
			return -1;
		}
	}

	/**
	 * 設定されている行の数を返します。
	 * @return int 行の数
	 */
	public int getRowCount() {
		// Counts visible rows only; allRows().size() counts every loaded row.
		return visibleRows.size();
	}

	public int getAllRowCount() {
		return allRowCount;
	}

	public void setAllRowCount(int count) {
		this.allRowCount = count;
	}

	/**
	 * Any failure, such as an index out of range, is reported as RECORD_NOT_FOUND naming the table
	 * and index.
	 */
	public Row.RowID getRowID(int rowIndex) throws DataException {
		try {
			return visibleRows.get(rowIndex).getRowID();
		} catch (Throwable t) {
			throw new DataException(null, null, "RECORD_NOT_FOUND", new String[] {
					getName(), "index:" + rowIndex });
		}
	}

	public int getRowIndex() {
		return cursorRowIndex;
	}

	public SortKey[] getSortKeys() {
		return sortKeys;
	}

	public boolean inBounds() {
		return _inBounds;
	}

	public int indexOfColumn(Column column) {
		return columns.indexOfValue(column);
	}

	/**
	 * 指定した名前の列の位置 (index) を返します。
	 * @param columnName String 列の名前
	 * @return int 列の位置
	 */
	public int indexOfColumn(String columnName) {
		return columns.indexOfKey(columnName);
	}

	/**
	 * A column matches by DB column name or by its own name; the first match in column order wins,
	 * and -1 means none.
	 */
	public int indexOfDBColumnName(String name) {
		int i = 0;
		for (Column col : columns.values()) {
			if (col.getDBColumnName().equals(name)
					|| col.getName().equals(name))
				return i;
			i++;
		}

		return -1;
	}

	/**
	 * Position in visibleRows by List.indexOf, so a hidden row gives -1.
	 */
	public int indexOfRow(Row<E> row) {
		return this.visibleRows.indexOf(row);
	}

	public synchronized Row<E> insertRow(int index) throws DataException {
		return insertRow(index, null);
	}

	/**
	 * 行の挿入を行います。
	 * index < 0 の場合は先頭に挿入されます。
	 * index >= getRowCount() の場合は、最後に追加されます。
	 * @param index int 挿入位置 (index)
	 * @param entity E 挿入するエンティティ
	 */
	public synchronized Row<E> insertRow(int index, E entity) throws DataException {
		// May activate the table first, which loads its data; an entity must be of exactly
		// entityType.
		checkActive();
		checkEntity(entity);

		Row cursorRow = null;
		// Typed rows always get an entity: the given one, or a new instance made with the entity's
		// no-argument constructor, whose failure becomes DataException.
		if (isTypedRow()) {
			if (entity == null) {
				try {
					cursorRow = new Row(this, Row.Status.CREATING,
							entityType.newInstance());
				} catch (Exception e) {
					throw new DataException(e);
				}
			} else {
				cursorRow = new Row(this, Row.Status.CREATING, entity);
			}
		}
		else
		{
			cursorRow = new Row(this, Row.Status.CREATING);
		}

		// The row joins the full map before it is shown; it is not filtered or sorted until
		// visibleRows is next rebuilt.
		internalPut(cursorRow);

		// Out-of-range positions are clamped: with three rows, index 10 appends and the cursor
		// becomes 3, and index -2 inserts at 0. The cursor is set directly, so _inBounds and
		// DONE_MOVE are untouched and listeners get START_APPEND.
		if (index < 0)
			index = 0;

		if (index >= visibleRows.size()) {
			visibleRows.add(cursorRow);
			cursorRowIndex = visibleRows.size() - 1;
		} else {
			visibleRows.add(index, cursorRow);
			cursorRowIndex = index;
		}
		
		fireDataChanged(new TableEvent<E>(this, cursorRow, cursorRowIndex),
				TableEvent.Operation.START_APPEND);
		return cursorRow;
	}

	private void checkEntity(Object entity) throws DataException {
		if (entity != null && !entity.getClass().equals(entityType)) {
			throw new DataException("invalid entity type");
		}
	}

	/**
	 * doneFilter adds the DONE_FILTER event; visible false leaves visibleRows empty. With no rows
	 * loaded it returns before clearing anything or firing events.
	 */
	private void internalApplyFilter(boolean doneFilter, boolean visible)
			throws DataException {
		checkActive();

		if (allRows().size() == 0)
			return;

		Row<E> curRow = null;
		if (visibleRows.size() != 0)
			curRow = getRow();

		visibleRows.clear();
		// Resetting the cursor to -1 keeps internalMoveTo from returning early when the restored
		// index equals the old one.
		cursorRowIndex = -1;
		if (visible) {
			doInternalApplyFilter();
		}

		// Example: the current row was at index 5 and after sorting sits at 1, so the cursor
		// becomes 1; if the filter hid it, the cursor goes to 0.
		if (visibleRows.size() > 0) {
			if (curRow == null
					|| (visibleRows.indexOf(curRow) > (visibleRows.size() - 1))
					|| (visibleRows.indexOf(curRow) == -1)) {
				internalMoveTo(0);
			} else {
				internalMoveTo(visibleRows.indexOf(curRow));
			}
		}

		// No row is left visible when the filter rejects every row: the events carry no row.
		Row<E> row = cursorRowIndex == -1 ? null : getRow();
		fireDataChanged(new TableEvent<E>(this, row, getRowIndex()),
				TableEvent.Operation.DONE_MOVE);
		if (doneFilter) {
			fireDataChanged(new TableEvent<E>(this, row, getRowIndex()),
					TableEvent.Operation.DONE_FILTER);
		}
	}

	/**
	 * 行や列などの全てのデータを消去します（但し、列定義などの構成は残ります）。
	 */
	protected void internalFree() throws DataException {
		// Column definitions stay; only rows, the cursor and the entity shortcut are cleared
		// before the provider frees its own data.
		this.rows.clear(); // 行を消去します。
		this.visibleRows.clear(); // 可動行も同様に消去します。

		cursorRowIndex = -1;
		setEntityShortcut(null);

		if (dataProvider != null) {
			dataProvider.free(); // このコールでは、Table固有のフリーを行なってください。
		}
	}

	/**
	 * Unknown RowIDs raise INTERNAL_RECORD_NOT_FOUND.
	 */
	private Row<E> internalGet(Row.RowID rowID) throws DataException {
		Row<E> row = rows.get(rowID);
		if (row == null) {
			throw new DataException(null, null, "INTERNAL_RECORD_NOT_FOUND", new Object[] {
					"", rowID });
		}

		return row;
	}

	protected void internalOnActivate() throws DataException {
	}

	public Row.RowID internalPut(Row<E> row) {
		// Keyed by the row's RowID; putting a row whose RowID already exists replaces the entry
		// but keeps its original position in the map.
		this.rows.put(row.getRowID(), row);
		return row.getRowID();
	}

	/**
	 * Adds a row to the full map and, if visible, to the front or end of visibleRows; the cursor
	 * index is not adjusted, so inserting at the front shifts which row it points at. Returns true
	 * whenever it finishes.
	 */
	public boolean internalPut(Row<E> row, boolean visible, boolean insert)
			throws DataException {
		internalPut(row);

		if (visible) {
			if (insert)
				visibleRows.add(0, row);
			else
				visibleRows.add(row);
		}

		return true;
	}

	/**
	 * Removes only from the full map; callers handle visibleRows themselves. A missing RowID
	 * throws INVALID_OPER_NODATA.
	 */
	public void internalRemove(Row.RowID rowID) throws DataException {
		Row<E> record = rows.get(rowID);
		if (record == null) {
			throw new DataException(null, null, "INVALID_OPER_NODATA",
					new String[] { "" });
		}

		rows.remove(rowID);
	}

	/**
	 * Moves the cursor without firing events. Past the loaded rows it asks checkMoreRow(false) and
	 * fails when that returns false, as it does without a provider; landing on the last loaded row
	 * also calls it so a provider can fetch ahead, its result ignored. Example: ten rows, index 9
	 * calls the provider then sets the cursor; index 12 with no provider returns false.
	 */
	public synchronized boolean internalMoveTo(int index) throws DataException {
		if (getRowIndex() == index) {
			return true;
		}

		if (visibleRows.size() < index + 1) {
			if (!checkMoreRow(false)) {
				return false;
			}
		} else if (visibleRows.size() == index + 1) {
			checkMoreRow(false);
		}

		cursorRowIndex = index;
		return true;
	}

	/**
	 * テーブル名や列定義などの構成を行います。
	 * @throws DataException
	 */
	protected void internalSetup() throws DataException {
		// Order matters: columns must exist before captions are resolved and before rows are
		// loaded.
		if (dataProvider != null) {
			dataProvider.setupColumn(this);
		} else {
			doSetupColumn(columns);
		}

		// Only columns whose caption still equals their name are looked up. Each resource class is
		// tried for a public field named after the column, then after its DB column name; a later
		// class that also has the field overwrites the earlier caption, and a column found nowhere
		// is only logged.
		if (captionResource != null) {
			for (int i = 0; i < getColumnCount(); i++) {
				Column col = getColumn(i);
				if (col.getCaption().equals(col.getName())) {
					for (int x = 0; x < captionResource.length; x++) {
						try {
							Field caption = captionResource[x].getField(col
									.getName());
							col.setCaption(caption.get(captionResource)
									.toString());
						} catch (Exception e) {
							try {
								Field caption = captionResource[x]
										.getField(col.getDBColumnName());
								col.setCaption(caption.get(captionResource)
										.toString());
							} catch (Exception e1) {
								logger.debug("キャプションが定義されていません。: [ Columns ] "
												+ col.getName());
							}
						}
					}
				}
			}

			// Search-parameter columns get their captions the same way.
			Params<?> p = getParams();
			for (int i = 0; i < p.getColumnCount(); i++) {
				Column col = p.getColumn(i);
				if (col.getCaption().equals(col.getName())) {
					for (int x = 0; x < captionResource.length; x++) {
						try {
							Field caption = captionResource[x].getField(col
									.getName());
							col.setCaption(caption.get(captionResource)
									.toString());
						} catch (Exception e) {
							try {
								Field caption = captionResource[x]
										.getField(col.getDBColumnName());
								col.setCaption(caption.get(captionResource)
										.toString());
							} catch (Exception e1) {
								logger.debug("キャプションが定義されていません。: [ Params ] "
												+ col.getName());
							}
						}
					}
				}
			}
		}

		// Old rows and update flags are cleared before loading so the new data starts unmodified;
		// visibleRows is cleared in internalFree on reactivation.
		rows.clear();
		for (int i = 0; i < getColumnCount(); i++) {
			getColumn(i).setUpdated(false);
		}

		if (dataProvider != null) {
			dataProvider.loadData(this);
		} else {
			doLoadData();
		}
	}

	public boolean isActive() {
		return active;
	}

	public boolean isApplyFilter() {
		return applyFilter;
	}

	public synchronized boolean last() throws DataException {
		// Lets the provider load remaining rows before the cursor goes to the last visible row.
		checkMoreRow(true);
		return moveTo(visibleRows.size() - 1);
	}

	public synchronized boolean next() throws DataException {
		// Past the last row this returns false and leaves _inBounds false, which ends loops such
		// as deleteAllRows.
		return moveTo(cursorRowIndex + 1);
	}

	public void passivate() throws DataException {
		setActive(false);
	}

	public synchronized boolean previous() throws DataException {
		if (cursorRowIndex <= 0)
			return false;
		return moveTo(cursorRowIndex - 1);
	}

	public synchronized void releaseFilter() throws DataException {
		releaseFilter(true);
	}

	public synchronized void releaseFilter(boolean doneFilter)
			throws DataException {
		// Turns off listener filtering and rebuilds visibleRows with the sort keys alone.
		applyFilter = false;
		internalApplyFilter(doneFilter, true);
	}

	/**
	 * すべての column を削除します。
	 */
	public synchronized void clearColumns() throws DataException {
		checkDeactive();
		columns.clear();
	}

	public synchronized void removeChangeListener(ChangeListener l) {
		if (changeListeners != null && changeListeners.contains(l)) {
			Vector<ChangeListener> v = (Vector<ChangeListener>) changeListeners
					.clone();
			v.removeElement(l);
			changeListeners = v;
		}
	}

	/**
	 * 列の削除を行います。
	 * @param column Column 削除する列
	 */
	public void removeColumn(Column column) {
		int i;

		if ((i = columns.indexOfValue(column)) >= 0) {
			columns.removeAt(i);
		}
	}

	public synchronized void removeTableListener(TableListener l) {
		if (tableListeners != null && tableListeners.contains(l)) {
			Vector<TableListener> v = (Vector<TableListener>) tableListeners
					.clone();
			v.removeElement(l);
			tableListeners = v;
		}
	}

	/**
	 * row を UPDATE.
	 */
	public synchronized void resolveChanges() throws DataException {
		// Every row in the full map, hidden and DELETED ones included, must validate before the
		// resolver runs; DONE_RESOLVE carries no row and index -1.
		validateAllRows();

		if (dataResolver != null) {
			dataResolver.execute(this);
		}

		fireDataChanged(new TableEvent<E>(this, null, -1),
				TableEvent.Operation.DONE_RESOLVE);
	}

	protected synchronized void setActive(boolean activation)
			throws DataException {
		setEntityShortcut(null);

		// An active table is freed and passivated before anything else.
		if (isActive()) {
			internalFree();
			fireOnPassivate(new ChangeEvent(this));
		}
		// active stays false while internalSetup runs, so columns added during setup pass
		// checkDeactive; if setup throws the table is left inactive.
		active = false;

		if (!activation)
			return;

		internalSetup();
		active = true;

		if (getRowCount() > 0) {
			setEntityShortcut(null);
		}

		// Order after setup: onColumnSetup, the internalOnActivate hook, then onActivate, which
		// also moves to the first row.
		fireOnColumnSetup(new ChangeEvent(this));
		internalOnActivate();
		try {
			// A DataException from listeners is rethrown unchanged; any other exception is
			// wrapped.
			fireOnActivate(new ChangeEvent(this));
		} catch (DataException e) {
			throw e;
		} catch (Exception e) {
			throw new DataException(e);
		}
	}

	public void setCaptionResource(Class captionResource) {
		this.captionResource = new Class[] {
			captionResource			
		};
	}

	public void setCaptionResource(Class[] captionResource) {
		this.captionResource = captionResource;
	}

	/**
	 * 指定した位置のデータにカーソルを移動します。
	 * 指定した位置にカーソルが移動した時はtrueを返します。
	 * 移動出来ない場合には（例：EOFよりも後ろの位置を指定した場合）falseを返します。
	 * @param index int 新しいカーソルの位置
	 * @return boolean 移動が成功したか否か
	 */
	public synchronized boolean moveTo(int index) throws DataException {
		// An empty list or a negative index only clears the entity and reports out of bounds, with
		// no event. Moving to the current index just refreshes the entity. Otherwise DONE_MOVE
		// fires only when internalMoveTo succeeds; on failure the cursor stays where it was and
		// false is returned.
		if (visibleRows.size() == 0 || index < 0) {
			_inBounds = false;
			setEntityShortcut(null);

			return _inBounds;
		}

		_inBounds = true;

		if (cursorRowIndex == index) {
			setEntityShortcut(getRow());

			return _inBounds;
		}

		_inBounds = internalMoveTo(index);
		if (_inBounds) {
			fireDataChanged(new TableEvent<E>(this, getRow(), getRowIndex()),
					TableEvent.Operation.DONE_MOVE);
		}

		return _inBounds;
	}

	private void setEntityShortcut(Row<E> row) {
		// Untyped tables never expose an entity through the shortcut.
		if (row == null || !isTypedRow()) {
			this.entity = null;
			return;
		}
		this.entity = row.getEntity();
	}

	public void setDataProvider(DataProvider dataProvider) {
		this.dataProvider = dataProvider;
		// The provider receives the table's search parameters as soon as it is set.
		this.dataProvider.setParams(_params);
	}

	public void setDataResolver(DataResolver dataResolver) {
		this.dataResolver = dataResolver;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setNullableAll(boolean nullable) throws DataException {
		for (int i = 0; i < getColumnCount(); i++) {
			getColumn(i).setNullable(nullable);
		}
	}

	public void setNullables(boolean[] nullables) throws DataException {
		// The array must give one flag per column in column order.
		if (nullables == null || nullables.length != getColumnCount()) {
			throw new IllegalArgumentException(
					"length of nullables parameter does not match to count of ColumnMap.");
		}
		for (int i = 0; i < nullables.length; i++) {
			getColumn(i).setNullable(nullables[i]);
		}
	}
	
	public void setSortKeys(SortKey...sortKeys) {
		// Only stores the keys; rows are reordered at the next rebuild, unlike
		// sortRows(SortKey...).
		this.sortKeys = sortKeys;
	}
	
	public synchronized void sortRows() throws DataException {
		internalApplyFilter(true, true);
	}
	
	/**
	 * Builds sort keys from successive column picks and sorts; does nothing when inactive or the
	 * column is unknown. A new column goes first ascending and drops its older entries; picking
	 * the primary column again flips its direction. Example: A gives [A asc], B gives [B asc, A
	 * asc], B again gives [B desc, A asc], then A gives [A asc, B desc]. A DataException from
	 * sorting is printed, not thrown.
	 */
	public void sortRows(String columnName) {
		if (!isActive())
			return;
		
		if (getColumns().indexOfKey(columnName) == -1)
			return;
		
		if (columnName == null)
			return;
		
		if (sortKeyHistory == null) {
			sortKeyHistory = new ArrayList<SortKey>();
		}
			
		if(sortKeyHistory.size() == 0) {
			sortKeyHistory.add(0, new SortKey(columnName));
			
		}
		else {
			SortKey sortKey = sortKeyHistory.get(0);
			
			if(!sortKey.columnName.equals(columnName)) {
				// プライマリキーの列名が違う場合
				sortKeyHistory.add(0, new SortKey(columnName));

				// 同じ列名の場合は削除
				for(int i=1; i<sortKeyHistory.size(); ) {
					sortKey = sortKeyHistory.get(i);
					if(sortKey.columnName.equals(columnName))
						sortKeyHistory.remove(i);
					else
						i++;
				}
			}
			else {
				// プライマリキーの列名が同じ場合
				sortKey.ascending = sortKey.ascending ? false : true;
			}
		}
		
		while(sortKeyHistory.size() > this.getColumnCount()) {
			sortKeyHistory.remove(this.getColumnCount()-1);
		}
		
		SortKey[] sk = new SortKey[sortKeyHistory.size()];
		for(int i = 0; i<sortKeyHistory.size(); i++) {
			sk[i] = sortKeyHistory.get(i);
		}
		
		try {
			sortRows(sk);
		} catch (DataException e) {
			e.printStackTrace();
		}
	}
	
	public synchronized void sortRows(SortKey... sortKey) throws DataException {
		// Replaces the keys and rebuilds at once; no keys means load order.
		this.sortKeys = sortKey;
		internalApplyFilter(true, true);
	}

	public synchronized void validateAllRows() throws DataException {
		// Checks every row in the full map and collects all messages before failing, joined by
		// line breaks; two failing rows give "msg1\nmsg2" in one DataException.
		String err = "";

		for (Row<E> row : rows.values()) {
			try {
				row.validate();
			} catch (DataException e) {
				if (!err.equals("")) {
					err += "\n";
				}
				err += e.getLocalizedMessage();
			}
		}

		if (!"".equals(err))
			throw new DataException(err);
	}

	public String getCharsetForCheckingLength() {
		return charsetForCheckingLength;
	}

	public void setCharsetForCheckingLength(String charsetForCheckingLength) {
		this.charsetForCheckingLength = charsetForCheckingLength;
	}

	public boolean isHasMoreRow() {
		return hasMoreRow;
	}

	public void setHasMoreRow(boolean hasMoreRow) {
		this.hasMoreRow = hasMoreRow;
	}

	public Class<E> getEntityType() {
		return entityType;
	}

	/**
	 * For typed tables, adds one column per entity member from ITableDef.Columns, which throws if
	 * the table is active, and builds the $$ prototype with the no-argument constructor. Each
	 * column's default value is written into $$; columns without an accessible member skip that
	 * write.
	 */
	public void setEntityType(Class<E> entityType) throws InstantiationException, IllegalAccessException, DataException {
		this.entityType = entityType;

		if (!isTypedRow())
			return;

		List<Column> entityCols = new ITableDef.Columns(entityType, upperCaseDBColumnName);
		params = _params.entity;
		this.$$ = this.entityType.newInstance();

		Serializable dummy = null;
		for (Column col : entityCols) {
			addColumn(col);

			dummy = Column.createDefaultValue(col, 0);
			try {
				col.setEntityValue(this.$$, dummy);
			} catch (Column.NoAccessibleObjectException nao) {
			}
		}
	}

	/**
	 * Sort direction is ascending unless given; sortRows(String) flips it in place.
	 */
	public static final class SortKey
			implements Serializable {
		private static final long serialVersionUID = 1L;

		String columnName;
		
		boolean ascending = true;
		
		public SortKey(String columnName) {
			this.columnName = columnName;
		}

		public SortKey(String columnName, boolean ascending) {
			this.columnName = columnName;
			this.ascending = ascending;
		}

		public String getColumnName() {
			return columnName;
		}

		public boolean isAscending() {
			return ascending;
		}
	}
}
