/*
 * Builds an in-memory tree of Node objects under a Root that belongs to a TreeModel. Nodes keep
 * parent links, lazily created child lists, a depth level recomputed on attachment, and expand,
 * visibility and selection flags. addChild and removeChild walk up to the Root, which forwards the
 * change to the model's addNodeList and removeNodeList hooks. These hooks do nothing in this
 * class, so subclasses can override them to track nodes. Node ids come from a static counter
 * shared by all trees.
 */
package jp.mitenia.data;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;

import jp.mitenia.soja.IJsonSerializable;
import jp.mitenia.soja.LSJson;

import org.json.JSONException;

public class TreeModel implements IJsonSerializable {
	/**
	 * Each Node constructor, Root included, takes the current value as its id and increments it.
	 */
	static long nodeSequence = 0;

	public static class Node implements Serializable{
		// 共通情報
		private long id;
		private int originalRowIndex = -1; // データ行リストから展開した時のインデックス
		private Node parent = null;
		private ArrayList<Node> children = null;
		private boolean expanded = false;
		/**
		 * Stays at -1 until the node is attached; the root gets 0 and each child its parent's
		 * level plus one.
		 */
		protected int level = -1;
		private String name = null;
		private String link = null;
		public HashMap<String, Serializable> attribute;
		public int tag;
		private Object object;
		private boolean visible = true;
		private boolean selectable = true;

		public Object getObject() {
			return this.object;
		}
		public void setObject(Object object) {
			this.object = object;
		}
		public Node() {
			this.id = nodeSequence++;
		}
		public Node(String name) {
			this();
			this.name = name;
		}
		/**
		 * Prepends each ancestor's name with the separator, so node "b" under "a" under the root
		 * gives "RootNode/a/b" with "/".
		 */
		public String getPath(String nodeSeparator) {
			String temp = getName();
			Node parent = getParent();
			while (parent != null) {
				temp = parent.getName() + nodeSeparator + temp;
				parent = parent.getParent();
			}
			return temp;
		}
		
		public ArrayList<Node> getChildren() {
			if (children == null) {
				children = new ArrayList<TreeModel.Node>();
			}
			return children;
		}

		/**
		 * Returns this node if it is a Root, else the nearest Root ancestor; a node not attached
		 * under a Root yields null.
		 */
		protected Root getRoot() {
			Node node = this;
			do {
				if (node instanceof Root) return (Root) node;
				node = node.parent;
			} while (node != null);
			return null;
		}
		
		/**
		 * Stops when the level is unchanged; otherwise pushes level + 1 down the subtree
		 * recursively.
		 */
		protected void setLevel(int level) {
			if (this.level == level) return;
			this.level = level;
			for (Node child : getChildren()) child.setLevel(this.level + 1);
		}
		
		/**
		 * An index of -1 appends. Parent link and levels are set here, but there is no duplicate
		 * check and the root is not notified.
		 */
		private void internalAdd(int index, Node newChild) {
			if (index > -1) {
				getChildren().add(index, newChild);
			} else {
				getChildren().add(newChild);
			}
			newChild.parent = this;
			newChild.setLevel(this.level + 1);
		}
		
		public boolean existsChildName(String name) {
			for (Node child : getChildren()) {
				if (name.equals(child.getName()))return true;
			}
			return false;
		}
		
		public void addChild(Node newChild, boolean initialize) {
			internalAdd(-1, newChild);
		}

		/**
		 * Ignores a node already in this list. The root hook receives the node the new child is
		 * placed after: this node when it has no children, otherwise its current last child. The
		 * node must be under a Root, since a null getRoot() makes the call throw.
		 */
		public void addChild(Node newChild) {
			if (getChildren().contains(newChild)) return;
			Node position;
			if (getChildren().size() == 0) {
				position = this;
			} else {
				position = getChildren().get(getChildren().size()-1);
			}
			getRoot().addNode(position, newChild);
			internalAdd(-1, newChild);
		}

		/**
		 * The root hook receives the child currently at index, clamped to the last child: with
		 * three children, index 1 passes child 1.
		 */
		public void addChild(int index, Node newChild) {
			if (getChildren().contains(newChild)) return;
			
			Node position;
			if (getChildren().size() == 0) {
				position = this;
			} else {
				// Appending at index == size follows the last child, as addChild(Node) does.
				position = getChildren().get(Math.min(index, getChildren().size() - 1));
			}
			getRoot().addNode(position, newChild);
			internalAdd(index, newChild);
		}

		/**
		 * Descendants are removed first, bottom-up, so the root hook sees every node of the
		 * subtree before the child itself; a node not in this list is ignored.
		 */
		public void removeChild(Node child) {
			if (getChildren().contains(child)) {
				child.clearChildren();
				getChildren().remove(child);
				getRoot().removeNode(child);
			}
		}
		
		public void clearChildren() {
			// Iterates over an array copy because removeChild shrinks the list being walked.
			Node[] nodes = new Node[getChildren().size()];
			getChildren().toArray(nodes);
			for (Node node : nodes) removeChild(node);
		}

		public void moveNode(Node to) {
			moveNode(this, to);
		}
		
		/**
		 * A move to the current parent, compared by id, does nothing. Otherwise the node is first
		 * added under the target, which notifies the root and resets levels, then removed from the
		 * old parent's list directly, so removeNodeList is not called for a move.
		 */
		public void moveNode(Node node, Node to) {
			Node parent = node.getParent();
			if (parent == null) {
				if (node instanceof Root) return;
				// A node without a parent is only attached to the target.
				to.addChild(node);
				return;
			}
			if (parent.getId() == to.getId()) return;
			to.addChild(node);
			if (parent.getChildren().contains(node)) parent.getChildren().remove(node);
		}

		public boolean isExpanded() {
			return expanded;
		}

		public void expand() {
			expanded = true;
		}
		
		public void collapse() {
			expanded = false;
		}
		
		public void expandAllDescendants() {
			expand();
			for (Node child : getChildren()) {
				child.expandAllDescendants();
			}
		}
		public void collapseAllDescendants() {
			collapse();
			for (Node child : getChildren()) {
				child.collapseAllDescendants();
			}
		}

		public String getName() {
			return name;
		}

		public void setName(String name) {
			this.name = name;
		}

		public Node getParent() {
			return parent;
		}

		public void setLink(String link) {
			this.link = link;
		}

		public boolean hasLink(){
			if(link != null) return true;
			else return false;
		}

		public String getLink() {
			return link;
		}

		public HashMap<String, Serializable> getAttribute() {
			return attribute;
		}

		public void setAttribute(HashMap<String, Serializable> attribute) {
			this.attribute = attribute;
		}
		/**
		 * Copies by serializing the map with LSJson and deserializing the result; null gives null
		 * and a JSONException becomes a RuntimeException.
		 */
		public static HashMap<String, Serializable> cloneAttribute(HashMap<String, Serializable> attr) {
			if (attr == null) return null;
			try {
				return (HashMap<String, Serializable>) LSJson.deserialize(LSJson.serialize(attr));
			} catch (JSONException e) {
				throw new RuntimeException(e);
			}
		}
		
		public int getOriginalRowIndex() {
			return originalRowIndex;
		}

		public void setOriginalRowIndex(int originalRowIndex) {
			this.originalRowIndex = originalRowIndex;
		}
		public long getId() {
			return id;
		}
		public boolean isVisible() {
			return visible;
		}
		public void setVisible(boolean visible) {
			this.visible = visible;
		}
		public boolean isSelectable() {
			return selectable;
		}
		public void setSelectable(boolean selectable) {
			this.selectable = selectable;
		}
		
	}

	public static class Root extends Node {
		TreeModel tree;
		/**
		 * Named "RootNode" until renamed; the implicit Node constructor also gives it an id from
		 * the shared counter.
		 */
		public Root(TreeModel tree) {
			setName("RootNode");
			this.tree = tree;
		}
		public void setLevel() {
			super.setLevel(0);
		}
		public void addNode(Node position, Node newNode) {
			tree.addNodeList(position, newNode);
		}
		public void removeNode(Node node) {
			tree.removeNodeList(node);
		}
	}
	
	public static class Leaf<T extends Serializable> extends Node {
		public Leaf() {}
		public Leaf(String name) {
			super(name);
		}
	}
	
	protected String key;
	private boolean showRoot = true;
		
	/**
	 * Created with this model so the root's addNode and removeNode reach addNodeList and
	 * removeNodeList below.
	 */
	protected Root root = new Root(this);

	public TreeModel() {
		// The key defaults to the concrete class name.
		key = getClass().getName();
		// The root's level starts at -1; setting 0 here gives children added later level 1.
		this.root.setLevel(0);
	}
	
	/**
	 * Called through Root.addNode on each addChild, with the node the new one is placed after; the
	 * body is empty here.
	 */
	public void addNodeList(Node position, Node newNode) {
	}
	
	public void removeNodeList(Node node) {
	}
	
	@Override
	public void fromJSONString(String json) {
	}

	@Override
	public String toJSONString() {
		return null;
	}

	public String getKey() {
		return this.key;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public String getRootName() {
		return getRoot().getName();
	}

	public void setRootName(String name) {
		getRoot().setName(name);
	}

	public Root getRoot() {
		return root;
	}

	public boolean isShowRoot() {
		return showRoot;
	}

	public void setShowRoot(boolean showRoot) {
		this.showRoot = showRoot;
	}

	/**
	 * Expands each ancestor of to, starting at its parent and walking up until from or the top is
	 * reached, then expands from; to itself is not expanded. If from is not an ancestor, every
	 * ancestor up to the root is expanded.
	 */
	public void expandPath(Node from, Node to) {
		Node p = to.parent;
		for ( ; ; ) {
			if (p == null)break;
			if (p == from)break;
			p.expand();
			p = p.parent;
		}
		from.expand();
	}
}
