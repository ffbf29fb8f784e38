/*
 * Renders an SQL-backed tree as nested HTML lists plus a hidden field holding the selected node
 * id, emits the browser script that highlights selections and forwards selection, expand and
 * collapse through ls.ajax, and reads those posted values back into the model. getHTML drives
 * writeRoot, writeUList and writeListItem recursively, and getScript must agree with that markup
 * on element ids: the name-based hidden field and the "label" plus node id spans. setName should
 * be called before rendering, since name is the div id and the prefix of every script name. The
 * inherited selectedIndex carries the selection from checkRequest into the next render.
 */
package jp.mitenia.web;

import javax.servlet.http.HttpServletRequest;

import jp.mitenia.data.TreeModel;
import jp.mitenia.sql.SQLTreeModel;

public class WebTreeModel<E extends SQLTreeModel.Record>
		extends SQLTreeModel<E>
		implements ICheckableRequest {
	private static final long serialVersionUID = -586624234019609058L;

	private String cssClassNameTreeView = "lsTreeView";
	private String cssClassNameNodeExpanded = "lsTreeViewToggleOpen";
	private String cssClassNameNodeCollapsed = "lsTreeViewToggleClose";
	private String cssClassNameLabel = "lsTreeViewToggleLabel";
	private String cssClassNameLeaf = "lsTreeViewItem";

	private String name;
	/**
	 * Server-side ajax method that the generated selection function calls.
	 */
	private String onSelectionMethodName = "doDefault";
	/**
	 * When null, getScript emits its own completion handler that fills the default information
	 * element.
	 */
	private String onSelectionCompleteAjaxHandlerName = null;
	/**
	 * Colour the script gives the selected label; the label's previous colour is kept so it can be
	 * restored.
	 */
	private String selectedItemColor = "#6495ED";

	private boolean useExpandAction = false;

	public boolean isUseExpandAction() {
		return useExpandAction;
	}

	public void setUseExpandAction(boolean useExpandAction) {
		this.useExpandAction = useExpandAction;
	}

	public boolean isUseCollapseAction() {
		return useCollapseAction;
	}

	public void setUseCollapseAction(boolean useCollapseAction) {
		this.useCollapseAction = useCollapseAction;
	}

	/**
	 * False means getScript emits no collapse hook.
	 */
	private boolean useCollapseAction = false;
	/**
	 * Prefix of the expand and collapse parameter names; because it ends in an underscore, a
	 * prefix "abc_" yields "abc__expand".
	 */
	private String id = HTML.getRandomValue(this) + "_";
	/**
	 * checkRequest only resets this to empty, so getErrorMessages returns null before the first
	 * check and empty afterwards.
	 */
	private String errorMessage;

	public WebTreeModel(E... records) {
		super(records);
	}

	private String getToggle(boolean expanded) {
		return expanded ? cssClassNameNodeExpanded
				: cssClassNameNodeCollapsed;
	}

	/**
	 * Uses name as the div id, so an unset name renders id="null".
	 */
	public String toString() {
		return getHTML(name);
	}

	private String onSelectionName() {
		return name + "_onSelection";
	}

	/**
	 * With name "tree" and node id 7 this gives tree_onSelection('7'), without the ls. prefix that
	 * onClickScript adds.
	 */
	public String getSelectionScript(TreeModel.Node node) {
		return onSelectionName() + "('" + node.getId() + "')";
	}

	private String onExpandName() {
		return name + "_onExpand";
	}

	private String onCollapseName() {
		return name + "_onCollapse";
	}

	private String selected() {
		return name + "_selected";
	}

	private String defaultInformationName() {
		return name + "_defaultInformation";
	}

	/**
	 * The ls. prefix matches the function getScript assigns to ls.<name>_onSelection.
	 */
	private String onClickScript(TreeModel.Node node) {
		return "onclick=\"ls." + onSelectionName() + "('" + node.getId()
				+ "')\"";
	}

	/**
	 * The root maps to the tree name because that is the id of the wrapping div.
	 */
	public String getNodeId(TreeModel.Node node) {
		if (node == getRoot())
			return name;
		return Long.toString(node.getId());
	}

	/**
	 * Node id 7 with prefix "label" gives id="label7", the id the script builds as 'label' + node;
	 * an empty prefix gives the li id "7".
	 */
	private String toId(TreeModel.Node node, String prefix) {
		return " id=\"" + prefix + node.getId() + "\" ";
	}

	private String toLabelId(TreeModel.Node node) {
		return toId(node, "label");
	}

	private String toNodeId(TreeModel.Node node) {
		return toId(node, "");
	}

	/**
	 * Subclass hook; the result is appended after a space inside the node's class attribute.
	 */
	protected String toCssCustomClassName(TreeModel.Node node) {
		return "";
	}

	public String getHTML(String domElementId) {
		StringBuffer buff = new StringBuffer();

		buff.append("<div id=\"");
		buff.append(domElementId);
		buff.append("\" class=\"");
		buff.append(cssClassNameTreeView + "\" >");
		writeRoot(buff);
		writeUList(buff, root);
		buff.append("</div>\n");

		// -1 means no selection and leaves the hidden field empty; otherwise the node at that
		// position in getNodeList supplies its id.
		String selectionNodeId = selectedIndex == -1 ? ""
				: "" + getNodeList().get(selectedIndex).getId() + "";

		buff.append("<input type=\"hidden\" id=\"" + selected() + "\" name=\""
				+ selected() + "\" value=\"" + selectionNodeId + "\">\n");

		return buff.toString() + "\n";
	}

	/**
	 * The root yields the whole tree body without the div and hidden field; any other node yields
	 * only the contents of its li.
	 */
	public String getNodeHTML(TreeModel.Node node) {
		StringBuffer buff = new StringBuffer();
		if (node == getRoot()) {
			writeRoot(buff);
			writeUList(buff, root);
		} else {
			writeListItem(buff, node);
		}
		return buff.toString();
	}

	void writeRoot(StringBuffer buff) {
		// The root label is written only when shown and visible, but writeUList still writes its
		// children either way.
		if (isShowRoot() && root.isVisible()) {
			buff.append("<span class=\"");
			buff.append(getToggle(root.isExpanded()));
			buff.append("\"><span class=\"");
			buff.append(cssClassNameLabel + "\" ");
			buff.append(toLabelId(root));
			buff.append(onClickScript(root));
			buff.append(" >");
			buff.append(root.getName());
			buff.append("</span></span>");
		}
	}

	void writeUList(StringBuffer buff, TreeModel.Node parentNode) {
		// A node without children emits no empty ul.
		if (parentNode.getChildren().size() == 0)
			return;
		buff.append("<ul>");
		for (TreeModel.Node child : parentNode.getChildren()) {
			// An invisible child is skipped together with its whole subtree.
			if (child.isVisible()) {
				buff.append("<li ");
				buff.append(toNodeId(child));
				buff.append(">");
				writeListItem(buff, child);
				buff.append("</li>");
			}
		}
		buff.append("</ul>");
	}

	/**
	 * Returns nothing here; whatever it returns is placed among the label span's attributes.
	 */
	String getItemColor(TreeModel.Node node) {
		return "";
	}

	void writeListItem(StringBuffer buff, TreeModel.Node node) {
		buff.append("<span class=\"");
		// A leaf gets one span with the leaf class, while a branch gets an outer toggle span
		// wrapping a label span.
		if (node instanceof TreeModel.Leaf) {
			buff.append(cssClassNameLeaf);
			buff.append(" " + toCssCustomClassName(node));
			// A linked leaf gets an anchor instead of a label id and onclick, so the script cannot
			// highlight it.
			if (node.hasLink()) {
				buff.append("\">");
				buff.append("<a href=\"");
				buff.append(node.getLink());
				buff.append("\">");
			} else {
				buff.append("\" ");
				buff.append(getItemColor(node));
				buff.append(toLabelId(node));
				buff.append(onClickScript(node));
				buff.append(">");
			}
			buff.append(HTML.escape(node.getName()));
			if (node.hasLink())
				buff.append("</a>");
		} else {
			buff.append(getToggle(node.isExpanded()));
			buff.append("\">");

			buff.append("<span class=\"");
			buff.append(cssClassNameLabel);
			buff.append(" " + toCssCustomClassName(node));

			// A linked branch keeps its label id but gets no onclick handler.
			if (node.hasLink()) {
				buff.append("\"" + toLabelId(node));
				buff.append(">");
				buff.append("<a href=\"");
				buff.append(node.getLink());
				buff.append("\">");
			} else {
				buff.append("\" ");
				buff.append(getItemColor(node));
				buff.append(toLabelId(node));
				buff.append(onClickScript(node));
				buff.append(">");
			}
			buff.append(HTML.escape(node.getName()));
			if (node.hasLink())
				buff.append("</a>");
			buff.append("</span>");
		}
		buff.append("</span>");
		// Children are written after the node's spans, inside the same li.
		writeUList(buff, node);
	}

	/**
	 * Handles one parameter per request, checked in order: selection, then expand, then collapse.
	 * It always returns true; any exception, such as a non-numeric value, is swallowed.
	 */
	public boolean checkRequest(HttpServletRequest request) {
		errorMessage = "";

		try {
			String value = request.getParameter(selected());
			if (value != null && !"".equals(value)) {
				long selectedId = Long.parseLong(value);

				TreeModel.Node node = getNodeById(selectedId);
				if (node != null) {
					// A known id sets selectedIndex to its position in the list; an unknown id
					// clears it to -1.
					selectedIndex = getNodeList().indexOf(node);

					return true;
				}
				selectedIndex = -1;
				return true;
			}

			// Only reached when no selection value was posted.
			value = request.getParameter(id + "_expand");
			if (value != null && !"".equals(value)) {
				long selectedId = Long.parseLong(value);

				TreeModel.Node node = getNodeById(selectedId);
				node.expand();

				return true;
			}

			value = request.getParameter(id + "_collapse");
			if ((value == null) || ("".equals(value)))
				return true;

			long selectedId = Long.parseLong(value);

			TreeModel.Node node = getNodeById(selectedId);
			node.collapse();

			return true;
		} catch (Exception e) {
		}
		return true;
	}

	public String getErrorMessages() {
		return errorMessage;
	}

	/**
	 * Returns the escaped path of the selected node, or empty when nothing is selected.
	 */
	public String getDefaultInformation() {
		if (selectedIndex == -1)
			return "";
		return HTML.escape(getPathString(getNodeList().get(
				selectedIndex)));
	}

	public String getCssClassNameTreeView() {
		return cssClassNameTreeView;
	}

	public void setCssClassNameTreeView(String cssClassNameTreeView) {
		this.cssClassNameTreeView = cssClassNameTreeView;
	}

	public String getCssClassNameNodeExpanded() {
		return cssClassNameNodeExpanded;
	}

	public void setCssClassNameNodeExpanded(String cssClassNameNodeExpanded) {
		this.cssClassNameNodeExpanded = cssClassNameNodeExpanded;
	}

	public String getCssClassNameNodeCollapsed() {
		return cssClassNameNodeCollapsed;
	}

	public void setCssClassNameNodeCollapsed(String cssClassNameNodeCollapsed) {
		this.cssClassNameNodeCollapsed = cssClassNameNodeCollapsed;
	}

	public String getCssClassNameLabel() {
		return cssClassNameLabel;
	}

	public void setCssClassNameLabel(String cssClassNameLabel) {
		this.cssClassNameLabel = cssClassNameLabel;
	}

	public String getCssClassNameLeaf() {
		return cssClassNameLeaf;
	}

	public void setCssClassNameLeaf(String cssClassNameLeaf) {
		this.cssClassNameLeaf = cssClassNameLeaf;
	}

	public String getOnSelectionMethodName() {
		return onSelectionMethodName;
	}

	public void setOnSelectionMethodName(String onSelectionMethodName) {
		this.onSelectionMethodName = onSelectionMethodName;
	}

	public String getOnSelectionCompleteAjaxHandlerName() {
		return onSelectionCompleteAjaxHandlerName;
	}

	public void setOnSelectionCompleteAjaxHandlerName(
			String onSelectionCompleteAjaxHandlerName) {
		this.onSelectionCompleteAjaxHandlerName = onSelectionCompleteAjaxHandlerName;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	/**
	 * The generated function first restores the colour of the previously selected label, read from
	 * the hidden field, inside a try block because there may be none. It then stores the new id,
	 * saves and replaces the label colour, and calls ls.ajax unless exit is true.
	 */
	public String getScript() {
		StringBuffer buff = new StringBuffer();

		buff.append("ls." + onSelectionName() + " = function (node, exit) {\n");
		buff.append("  var labelId = 'label' + node;\n");

		buff.append("  try {\n");
		buff.append("    var oldId = 'label' + $('" + selected()
				+ "').value;\n");
		buff.append("    $(oldId).style.color = $(oldId)._oldColor;\n");
		buff.append("  } catch (e) {};\n");
		buff.append("  $('" + selected() + "').value = node;\n");
		buff.append("  $(labelId)._oldColor = $(labelId).style.color;\n");
		buff.append("  $(labelId).style.color = '" + selectedItemColor
				+ "';\n");
		buff.append("  if (exit) return;\n");
		buff.append("  ls.ajax('" + onSelectionMethodName + "',");
		// A supplied handler name is passed straight to ls.ajax; otherwise an on_ options object
		// is defined that copies response.<name>_defaultInformation into the default information
		// element.
		if (onSelectionCompleteAjaxHandlerName != null) {
			buff.append(" " + onSelectionCompleteAjaxHandlerName
					+ ");");
			buff.append("}\n");
		} else {
			buff.append(" on_" + onSelectionName() + ");");
			buff.append("}\n");

			buff.append("var on_" + onSelectionName() + " = {");
			buff.append(" asynchronous: 'true',");
			buff.append(" onComplete: function(response){");
			buff.append("   Element.Methods.update($('"
					+ defaultInformationName() + "'), response." + name
					+ "_defaultInformation);");
			buff.append(" }\n");
			buff.append("}\n");
		}

		// Addresses the options of the widget attached to the element whose id is the tree name.
		String jsTreeOptions = "$('" + getName() + "')._lsUIWidget.options.";

		// Saves the widget's onExpand as _onExpand, then replaces it with a call that posts
		// <id>_expand=node id, the value checkRequest reads, and runs the saved handler on
		// completion.
		if (isUseExpandAction()) {
			buff.append(jsTreeOptions + "_onExpand = " + jsTreeOptions
					+ "onExpand;\n");

			buff.append(jsTreeOptions + "onExpand = function(node){\n");
			buff.append("  ls.ajax('" + onExpandName() + "',");
			buff.append(" {asynchronous: 'true', parameters: '" + id
					+ "_expand=' + node.id,");
			buff.append("  onComplete: this._onExpand},{nodeId:node.id});\n");
			buff.append("}\n");
		}
		// Same wrapping as for expand, posting <id>_collapse instead.
		if (isUseCollapseAction()) {
			buff.append(jsTreeOptions + "_onCollapse = " + jsTreeOptions
					+ "onCollapse;\n");

			buff.append(jsTreeOptions + "onCollapse = function(node){\n");
			buff.append("  ls.ajax('" + onCollapseName() + "',");
			buff.append(" {asynchronous: 'true', parameters: '" + id
					+ "_collapse=' + node.id,");
			buff.append("  onComplete: this._onCollapse},{nodeId:node.id});\n");
			buff.append("}\n");
		}

		return buff.toString();
	}

	/**
	 * Returns empty, so no script runs at page load.
	 */
	public String getLoadscript() {
		return "";
	}

	public String getSelectedItemColor() {
		return selectedItemColor;
	}

	public void setSelectedItemColor(String selectedItemColor) {
		this.selectedItemColor = selectedItemColor;
	}
}
