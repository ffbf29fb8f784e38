/*
 * Keeps a tree of nodes in step with rows of a database table that share one key string. nodeList
 * is a flat list of every node. Each node's originalRowIndex points to its row in dataTable, and a
 * never-saved node holds -1. activate() selects the rows for getKey(), builds one node per row and
 * then links children through parentId. resolveChanges() writes nodes back: it gives new nodes ids
 * from a sequence table, fills in parent ids, deletes rows reserved for deletion, saves, and then
 * maps the new row indexes back to the nodes. selectedIndex is a position in nodeList, and
 * addNodeList and removeNodeList keep it pointing at the same node.
 */
package jp.mitenia.sql;

import java.io.Serializable;
import java.sql.Connection;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;

import jp.mitenia.data.ITableDef;
import jp.mitenia.data.Row;
import jp.mitenia.data.Table;
import jp.mitenia.data.TreeModel;
import jp.mitenia.data.exception.DataException;
import jp.mitenia.sql.exception.LSSQLException;

/**
 * Tableにマッピングされるツリーモデル
 *
 */
public class SQLTreeModel<E extends SQLTreeModel.Record> extends TreeModel {

	/** デフォルトスキーマ */
	public String dbSchema = "";

	/** テーブル名 */
	public String dbTableName = "";

	/** シーケンスデータのためのテーブル名 */
	public String dbSeqTableName = "";

	/**
	 * データベースのスキーマを取得します。
	 */
	public String getDbSchema() {
		return dbSchema;
	}

	/**
	 * データベースのスキーマをセットします。
	 */
	public void setDbSchema(String dbSchema) {
		// An empty string keeps the schema from the record metadata, because the SQL built in this
		// class only overrides it when the value is non-empty.
		this.dbSchema = dbSchema;
	}

	/**
	 * データベースのテーブル名を返します。
	 */
	public String getDbTableName() {
		return dbTableName;
	}

	/**
	 * データベースのテーブル名をセットします。
	 */
	public void setDbTableName(String dbTableName) {
		this.dbTableName = dbTableName;
	}

	/**
	 * IDをシーケンス取得するためのシーケンスデータテーブル名を取得します。
	 */
	public String getDbSeqTableName() {
		return dbSeqTableName;
	}

	/**
	 * IDをシーケンス取得するためのシーケンスデータテーブル名をセットします。
	 */
	public void setDbSeqTableName(String dbSeqTableName) {
		// Used only by resolveChanges; empty keeps the table name from the Sequence metadata.
		this.dbSeqTableName = dbSeqTableName;
	}

	/**
	 * ノードをデータベースに保存するためのデータレコードです。
	 *
	 */
	@ITableDef.TableDef(owner="SA", schema = "PUBLIC", name="LS_SQLTREEMODEL_REC")
	public static class Record implements ITableDef {

		/** ID列 */
		public Long id;

		/** 親ID列 */
		public Long parentId;

		/** ノードを区別するためのキー文字列列 */
		public String key;

		/** 登録パス文字列。nodeNameに対して親のノードからのnodeNameの連結 */
		public String path;

		/** ノード名 */
		public String nodeName;

		/** ノードのリンク先 */
		public String link;

		/** ノードの属性 */
		public HashMap<String, Serializable> attribute;

		/** 作業用のリンクノードオブジェクト参照 */
		private TreeModel.Node node;

		/** リーフノードかどうか */
		public Boolean isLeaf = new Boolean(false);

		/** ノードが展開されているかどうか */
		public Boolean isExpanded = new Boolean(false);

		/** 表示設定が有効かどうか */
		public Boolean isVisible = new Boolean(true);

		/** 選択可能設定が有効かどうか */
		public Boolean isSelectable = new Boolean(true);

		/**
		 * データ最終更新日時
		 */
		public Timestamp updateTimestamp;

		/**
		 * 生成時にテーブル定義のメタデータを登録する際に使うハンドラを生成します。たいていの場合はこのメソッドを呼ぶだけでテーブルの定義データはできあがります。
		 * テーブルの定義に関して変更したい場合は、このメソッドをオーバーライドしてください。
		 * @return MetaDataクラス
		 */
		public MetaData<?> createMetaData() {
			// The index on key serves the default query in setupDataTable, which selects rows by
			// key.
			return new MetaData<Record>(new Record[0]) {
				{
					addPrimaryKey($$.id);
					addIndex($$.key);
				}
			};
		}
	}

	/**
	 * Each row holds a counter that resolveChanges increments to hand out record ids.
	 */
	@ITableDef.TableDef(owner="SA", schema = "PUBLIC", name="LS_SQLTREEMODEL_SEQ")
	public static class Sequence implements ITableDef {

		/** 識別するためのID */
		public String id;

		/** シーケンス値 */
		public Long value;

		public MetaData<Sequence> createMetaData() {
			return new MetaData<Sequence>(new Sequence[0]) {
				{
					// The id string identifies the counter row.
					addPrimaryKey($$.id);
				}
			};
		}
	}

	/** コンストラクタ用のタイプ用テンプレートオブジェクト */
	E[] typeParam = null;

	/**
	 * コンストラクタ
	 * @param e タイプ用テンプレートオブジェクト
	 */
	public SQLTreeModel(E... e) {
		// Field initializers run after super() and before the rest of this body, so nodeList
		// already exists at the add below.
		super();
		typeParam = e;
		// The component type of the varargs array (for example new MyRecord[0]) becomes the class
		// that resolveChanges instantiates for new rows.
		recordType = (Class<E>) e.getClass().getComponentType();
		nodeList.add(root);
	}

	/** ノードリスト */
	private ArrayList<TreeModel.Node> nodeList = new ArrayList<Node>();

	/** 保存用のデータテーブル */
	private Table<E> dataTable = null;

	/** ノード名区切り文字 */
	public String nodeSeparator = "/";

	/** 現在の選択インデックス */
	protected int selectedIndex = -1;

	/** 作業用行生成型エンティティタイプ */
	private Class<E> recordType;

	/**
	 * SQL保存用の行保持アクサー
	 */
	public Table<E> getRecords() {
		// Null until activate or resolveChanges has run setupDataTable.
		return dataTable;
	}

	public int indexOf(Node node) {
		return nodeList.indexOf(node);
	}

	@Override
	public void addNodeList(Node position, Node newNode) {
		// newNode is inserted directly after position in the flat list.
		int index = nodeList.indexOf(position);
		if (index == -1) {
			// rootノードの場合はリストの先頭に追加
			if (position instanceof Root) {
				nodeList.add(position);
				index = 0;
			} else {
				throw new RuntimeException("Can not find the specified destination node insertion.");
			}
		}

		if (index == nodeList.size()) {
			nodeList.add(newNode);
		} else {
			// Example: the list is [root, A, B] with B selected at 2; inserting after root puts
			// the node at 1, and selectedIndex becomes 3, which is still B.
			nodeList.add(index + 1, newNode);
			// The selected node moves down with the nodes after position.
			if (selectedIndex > index) selectedIndex++;
		}
	}

	@Override
	public void removeNodeList(Node node) {
		try {
			// The row is only marked here, and resolveChanges deletes it. A node with no row, such
			// as one whose index is -1, is skipped if getRow throws
			// ArrayIndexOutOfBoundsException.
			if (nodeList.contains(node) && dataTable != null) {

				// データテーブルの対応行を削除予約
				try {
					dataTable.getRow(node.getOriginalRowIndex()).setDeletionReserved(true);
				} catch (ArrayIndexOutOfBoundsException x) { }
			}

			// The selection follows its node, and is cleared when that node goes.
			int index = nodeList.indexOf(node);
			// Example: the list is [root, A, B, C] with C selected at 3; removing A lowers the
			// index to 2, and removing C clears it to -1.
			if (index == selectedIndex) selectedIndex = -1;
			else if (index > -1 && index < selectedIndex) selectedIndex--;
			nodeList.remove(node);
		} catch (DataException x) {
			throw new RuntimeException(x);
		}
	}

	/**
	 * データベース用のデータテーブル処理のセットアップ
	 * @param conn データベース接続
	 * @param sql SQLコンテキスト(省略できる)
	 */
	private void setupDataTable(Connection conn, SQL<E> sql) throws DataException {

		// Only the first call uses the sql argument; later calls just rebind the connection on the
		// provider and resolver.
		if (dataTable == null) {

			SQL<E> sqlContext = sql;
			if (sqlContext == null) {
				// The default query reads only rows whose key equals getKey(), ordered by isLeaf
				// and then path.
				sqlContext = new SQL<E>(typeParam) {{

					// 必ず指定ユニークキーのデータのみをレコードが取得するようにする
					select().where($$.key).is(getKey()).end
						// isLeaf、pathの順で並べ替える
						.orderBy($$.isLeaf, $$.path);

					// スキーマ名の設定
					if (!getDbSchema().equals("")) {
						getMetaData($$).setDBSchema(getDbSchema());
					}

					// テーブル名の設定
					if (!getDbTableName().equals("")) {
						getMetaData($$).setDBTableName(getDbTableName());
					}
				}};
			}

			// The resolver is given the same schema and table name as the query, including any
			// override above, so that saves go to the table that was read.
			dataTable = sqlContext.getActiveTable(conn);
			dataTable.setDataResolver(sqlContext.getResolver(conn));
			((ISQLDataResolver)dataTable.getDataResolver()).setConnection(conn);
			String schemaName = sqlContext.getMetaData(sqlContext.$$).getDBSchema();
			String tableName = sqlContext.getMetaData(sqlContext.$$).getDBTableName(false);
			((ISQLDataResolver)dataTable.getDataResolver()).setTargetDBSchema(schemaName);
			((ISQLDataResolver)dataTable.getDataResolver()).setTargetDBTable(tableName);

			// id列をnull許容にする
			dataTable.getColumn("id").setNullable(true);

		} else {
			// すでにデータテーブルが生成されている場合は接続を設定
			((ISQLDataProvider)dataTable.getDataProvider()).setConnection(conn);
			((ISQLDataResolver)dataTable.getDataResolver()).setConnection(conn);
		}
	}

	private void setupDataTable(Connection conn) throws DataException {
		setupDataTable(conn, null);
	}

	/**
	 * SQLでマッピングされたレコードからツリーノードオブジェクトへの変換マップを生成します。
	 * @return レコードからノードオブジェクトへのマップ。データテーブルがまだ生成されていない場合はnull
	 */
	public HashMap<Record, TreeModel.Node> createRecordToNodeMap() {

		// データテーブルが生成されていない場合はnull
		if (dataTable == null) {
			return null;
		}

		// The map is keyed by entity object, so a node can still be found after its row index
		// changes.
		HashMap<Record, TreeModel.Node> map = new HashMap<Record, TreeModel.Node>();

		for(Node node: nodeList) {

			Record r;
			try {
				r = (Record)dataTable.getRow(node.getOriginalRowIndex()).entity;
			} catch (DataException e) {
				throw new RuntimeException(e);
			}

			map.put(r, node);
		}

		return map;
	}

	/**
	 * テーブルのアクティベートを行います。
	 * @param conn データベース接続
	 * @param sql アクティベートSQL用のSQLコンテキストオブジェクト
	 * @throws DataException
	 */
	public void activate(Connection conn, SQL<E> sql) throws DataException {

		// setupDataTable must come first, because it creates dataTable on the first call.
		setupDataTable(conn, sql);

		dataTable.activate();

		// ツリーノードをクリア（選択も、作り直したノードには残らない）
		nodeList.clear();
		// The rebuilt list gives positions new meanings, so any selection is dropped.
		selectedIndex = -1;
		root.clearChildren();

		// 各rowIndexと生成したデータノードの関係をワークで生成
		HashMap<Long, TreeModel.Node> nodeMap = new HashMap<Long, TreeModel.Node>();

		// 読込先を決定して読み込む
		for (Row<E> r: dataTable.visibleRows()) {

			TreeModel.Node node;
			// Leaf rows become leaves, a branch row without parentId reuses the existing root
			// object, and other rows become new branch nodes.
			if (r.entity.isLeaf) {
				node = getNewLeaf(r);
			} else {
				if (r.entity.parentId == null) {
					// rootノードの場合はルート名を再設定する
					String rootName = getRootName();
					setRootName(rootName);

					// rootノードを採用
					node = root;
				} else {
					// 通常の枝ノード
					node = getNewNode(r);
				}
			}

			node.setName(r.entity.nodeName);
			node.setLink(r.entity.link);
			if (r.entity.attribute != null) {
				node.setAttribute(new HashMap<String, Serializable>(r.entity.attribute));
			}

			// 読み込み時に展開設定の場合は展開
			if (r.entity.isExpanded != null && r.entity.isExpanded.booleanValue()) {
				node.expand();
			}

			// 読み込み時に表示設定でない場合は非表示
			if (r.entity.isVisible == null || r.entity.isVisible.booleanValue() == false) {
				// A null flag counts as false, so the node is hidden; the same holds for
				// isSelectable below.
				node.setVisible(false);
			}

			// 読み込み時に選択設定でない場合は非選択
			if (r.entity.isSelectable == null || r.entity.isSelectable.booleanValue() == false) {
				node.setSelectable(false);
			}

			// データの関係をセットアップ
			node.setOriginalRowIndex(dataTable.indexOf(r));

			// Nodes are added in query order, so the positions in nodeList follow the row order.
			nodeList.add(node);

			// データIDと関係をセットアップ
			nodeMap.put(r.entity.id, node);
		}

		// 次に親子関係をセットアップ
		for(Row<E> r: dataTable.visibleRows()) {
			// This is a second pass because nodeMap must hold every node before a child can find
			// its parent by id. A parentId that matches no visible row aborts with a DataException
			// that names the path and the parentId.
			if (r.entity.parentId != null) {

				TreeModel.Node parent = nodeMap.get(r.entity.parentId);
				if (parent != null) {
					parent.addChild(nodeMap.get(r.entity.id), true);
				} else {
					throw new DataException(
						(new StringBuilder()).append("There is no specified parent data row. path[").append(r.entity.path)
						.append("] parentId[").append(r.entity.parentId).append("]").toString());
				}
			}
		}
	}

	/**
	 * テーブルのアクティベートを行います。
	 * @param conn データベース接続
	 * @throws DataException
	 */
	public void activate(Connection conn) throws DataException {
		activate(conn, null);
	}

	/**
	 * 指定ノードのパス文字列を生成します。
	 * @param node パス文字列を生成したいノード
	 * @return パス文字列
	 */
	public String getPathString(Node node) {

		// Example: with nodeSeparator "/", leaf "x" under branch "a" under root "R" gives "R/a/x";
		// the root's name is included.
		if (node == null) {
			return null;
		}

		String temp = node.getName();
		Node parent = node.getParent();
		while(parent != null) {
			temp = (new StringBuilder()).append(parent.getName())
					.append(nodeSeparator)
					.append(temp).toString();
			parent = parent.getParent();
		}
		return temp;
	}

	/**
	 * t is the type template for the sequence table statements.
	 */
	public <T extends Sequence> void resolveChanges(Connection conn, T...t) throws DataException {

		setupDataTable(conn);

		// An already active table is not reloaded, so rows marked for deletion and edited rows
		// stay as they are.
		if (!dataTable.isActive()) {
			dataTable.activate();
		}

		// Increments the counter value.
		SQL<T> updateSeq = new SQL<T>(t) {{
			update()
				.set($($$.value).accept($($$.value).add(1))).prepare();

			// シーケンス用テーブルの所属スキーマの設定があれば
			if (!getDbSchema().equals("")) {
				getMetaData($$).setDBSchema(getDbSchema());
			}

			// シーケンス用テーブルのテーブル名の設定があれば
			if (!getDbSeqTableName().equals("")) {
				getMetaData($$).setDBTableName(getDbSeqTableName());
			}


		}};

		// Seeds the counter at 1 and is used when the update touched no row. Inside this
		// initializer, this is the anonymous SQL subclass, so the id column gets that class's
		// name.
		SQL<T> insertSeq = new SQL<T>(t) {{
			insert()
				.values($($$.id).accept(this.getClass().getName()), $($$.value).accept(1)).prepare();

			// シーケンス用テーブルの所属スキーマの設定があれば
			if (!getDbSchema().equals("")) {
				getMetaData($$).setDBSchema(getDbSchema());
			}

			// シーケンス用テーブルのテーブル名の設定があれば
			if (!getDbSeqTableName().equals("")) {
				getMetaData($$).setDBTableName(getDbSeqTableName());
			}
		}};

		// Reads the counter back, and its first row supplies the new id.
		SQL<T> selectSeq = new SQL<T>(t) {{
			select().prepare();

			// シーケンス用テーブルの所属スキーマの設定があれば
			if (!getDbSchema().equals("")) {
				getMetaData($$).setDBSchema(getDbSchema());
			}

			// シーケンス用テーブルのテーブル名の設定があれば
			if (!getDbSeqTableName().equals("")) {
				getMetaData($$).setDBTableName(getDbSeqTableName());
			}
		}};

		final boolean TIMESTAMP_UPDATED = true;
		boolean anyUpdated = false;

		Row<E> row = null;

		// ノードを対応するレコードに反映
		for (TreeModel.Node node: nodeList) {

			// 新規の場合は新しいレコードを追加
			if (node.getOriginalRowIndex() == -1) {

				try {
					// An originalRowIndex of -1 marks a node with no row yet.
					row = dataTable.appendRow(recordType.newInstance());
				} catch(Exception x) {
					throw new DataException(x);
				}
				node.setOriginalRowIndex(dataTable.getRowIndex());

				// New ID Creation
				if (updateSeq.execute(conn, TIMESTAMP_UPDATED, true) == 0) {
					// 更新対象のシーケンスデータが無い場合は作成
					insertSeq.execute(conn, TIMESTAMP_UPDATED, true);
				}

				// Example: with an empty sequence table, the update returns 0, the insert stores
				// 1, and the new id is 1; the next new node gets 2.
				row.entity.id = selectSeq.execute(conn).get(0).value;

			} else {
				// 既存データの場合は編集
				row = dataTable.getRow(node.getOriginalRowIndex());
				// Editing must start before the fields change, so that validate() can mark the row
				// UPDATED.
				row.startEditing();
			}

			// データ保存のキーを設定
			row.entity.key = getKey();
			// The path is recomputed on every save, so renamed or moved nodes store their current
			// path.
			row.entity.path = getPathString(node);

			// ノード⇔レコード間の関連を登録
			((Record)row.entity).node = node;

			row.entity.nodeName = node.getName();
			row.entity.link = node.getLink();
			row.entity.attribute = TreeModel.Node.cloneAttribute(node.getAttribute());
			row.entity.isLeaf = new Boolean(node instanceof TreeModel.Leaf);

			row.entity.isExpanded = new Boolean(node.isExpanded());
			// New rows always get a timestamp; existing rows get one below only if validate()
			// marks them UPDATED.
			if (row.getStatus() == Row.Status.CREATED || row.getStatus() == Row.Status.CREATING) {
				row.entity.updateTimestamp = new Timestamp(System.currentTimeMillis());
				anyUpdated = true;
			}

			row.entity.isVisible = new Boolean(node.isVisible());
			row.entity.isSelectable = new Boolean(node.isSelectable());

			row.validate();

			if (row.getStatus() == Row.Status.UPDATED) {
				row.entity.updateTimestamp = new Timestamp(System.currentTimeMillis());
				anyUpdated = true;
			}
		}

		// レコードの親IDを設定して更新
		for(Row<E> r: dataTable.visibleRows()) {
			try {
				// A pending deletion also counts as a change, so the root timestamp is refreshed.
				if (r.isDeletionReserved()) {
					// 削除予定のレコードは更新ありとしてスキップ
					anyUpdated = true;
					continue;
				}

				// 親ノードを持つレコードのみ対象
				if (((Record)r.entity).node != null && ((Record)r.entity).node.getParent() != null) {

					r.startEditing();

					// The parent's row already has an id here, because the loop above gave every
					// new row one before any parentId is set.
					int parentIndex = ((Record)r.entity).node.getParent().getOriginalRowIndex();
					r.entity.parentId = dataTable.getRow(parentIndex).entity.id;
					r.validate();
				}
			} catch(NullPointerException x) {
				x.printStackTrace();
			}
		}

		// The first node whose row has no parentId gets a fresh timestamp, so that row records the
		// tree's latest change.
		if (anyUpdated) {
			// rootノードの更新タイムスタンプを更新
			for(Node node: nodeList) {
				row = dataTable.getRow(node.getOriginalRowIndex());
				if (row.entity.parentId == null) {
					row.startEditing();
					row.entity.updateTimestamp = new Timestamp(System.currentTimeMillis());
					row.validate();
					break;
				}
			}
		}

		// レコードからノードへのマップを生成
		HashMap<Record, TreeModel.Node> nodeMap = createRecordToNodeMap();

		// データエントリの削除予定をアップデートする前に削除
		dataTable.first();
		// The cursor moves on with next() only past rows that are kept, because this loop leaves
		// it in place after deleteRow().
		while(dataTable.inBounds()) {
			row = dataTable.getRow();
			if (row.isDeletionReserved()) {
				dataTable.deleteRow();
			} else {
				dataTable.next();
			}
		}

		try {
			// Any failure while saving is reported as an LSSQLException with the key
			// ERROR_RESOLVING_TREEMODEL_UPDATE.
			dataTable.resolveChanges();
		} catch(Exception x) {
			throw new LSSQLException(null, null, "ERROR_RESOLVING_TREEMODEL_UPDATE", null);
		}

		// データテーブルから対応するノードに反映
		for(Record r: dataTable.visibleEntities()) {
			// Deletions shift row indexes, so each remaining entity's new index is written back to
			// its node through the map built before the deletions.
			nodeMap.get(r).setOriginalRowIndex(((Table)dataTable).indexOf(r));
		}
	}

	public ArrayList<TreeModel.Node> getNodeList() {
		// Returns the list object itself, so changes to it also shift what selectedIndex points
		// at.
		return nodeList;
	}

	/**
	 * IDからノードを検索して取り出します。存在しない場合はnullが返されます。
	 * @param nodeId ノードID
	 */
	public TreeModel.Node getNodeById(long nodeId) {

		for(TreeModel.Node n: nodeList) {
			// Linear scan; the first match wins.
			if (n.getId() == nodeId) {
				return n;
			}
		}
		return null;
	}

	/**
	 * ノード名からノードを検索して取り出します。存在しない場合はnullが返されます。
	 * @param name ノード名
	 */
	public TreeModel.Node getNodeByName(String name) {

		for(TreeModel.Node n: nodeList) {
			// A null name throws NullPointerException; the first node with an equal name is
			// returned.
			if (name.equals(n.getName())) {
				return n;
			}
		}
		return null;
	}


	/**
	 * 選択インデックスを返します。
	 */
	public Integer getSelectedIndex() {
		// -1 means no selection.
		return this.selectedIndex;
	}

	/**
	 * 現在の選択ノードを取得します。選択されていない場合はnull
	 * @return 選択ノード
	 */
	public TreeModel.Node getSelectedNode() {
		// selectedIndex is a position in the node list; it follows added and removed nodes and is
		// cleared when activate() rebuilds the list.
		if (selectedIndex > -1) {
			return getNodeList().get(selectedIndex);
		}
		return null;
	}

	/**
	 * ノードを選択設定します。
	 * @param node 対象ノードオブジェクト
	 */
	public void setSelectedNode(Node node) {
		// A node that is not in the list gives -1, which clears the selection.
		selectedIndex = getNodeList().indexOf(node);
	}

	public Integer getRecordId(TreeModel.Node node) {

		// Returns null if there is no table, the row is missing or the id is null; the Long id is
		// narrowed to int.
		try {
			int index = node.getOriginalRowIndex();
			return this.dataTable.getRow(index).entity.id.intValue();
		} catch(Exception x) {
			return null;
		}
	}

	/**
	 * リーフノードの生成
	 * @param row 対応する行オブジェクト
	 * @return リーフオブジェクト
	 */
	protected Leaf getNewLeaf(Row<E> row) {
		// Subclasses can override this to build their own leaf type from the row.
		return new Leaf();
	}

	/**
	 * 枝ノードの生成
	 * @param row 対応する行オブジェクト
	 * @return 枝オブジェクト
	 */
	protected Node getNewNode(Row<E> row) {
		// Subclasses can override this to build their own branch type from the row.
		return new Node();
	}

}
