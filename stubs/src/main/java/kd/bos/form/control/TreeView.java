/* Stand-in for the host platform (kd.bos forms): a plain working replacement so the project builds and runs; not the platform's own code. */
package kd.bos.form.control;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.events.TreeNodeCheckEvent;
import kd.bos.form.control.events.TreeNodeCheckListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.control.events.TreeNodeQueryListener;

/**
 * A tree control: the nodes the plug-in put in, the checked, focused and expanded nodes, and its
 * listeners, told when the user clicks, checks or expands a node.
 */
public class TreeView extends Control {
	private final List<TreeNode> roots = new ArrayList<>();
	private final TreeState treeState = new TreeState();
	private final List<TreeNodeClickListener> clickListeners = new ArrayList<>();
	private final List<TreeNodeCheckListener> checkListeners = new ArrayList<>();
	private final List<TreeNodeQueryListener> queryListeners = new ArrayList<>();

	public void addTreeNodeClickListener(TreeNodeClickListener listener) {
		clickListeners.add(listener);
	}

	public void addTreeNodeCheckListener(TreeNodeCheckListener listener) {
		checkListeners.add(listener);
	}

	public void addTreeNodeQueryListener(TreeNodeQueryListener listener) {
		queryListeners.add(listener);
	}

	/** Puts a root node (with its children) into the tree. */
	public void addNode(TreeNode node) {
		roots.add(node);
		setState("nodes", roots);
	}

	/** Puts child nodes under their parents (by parent id), or as roots when the parent isn't there. */
	public void addNodes(List<TreeNode> nodes) {
		for (TreeNode node : nodes) {
			TreeNode parent = findNode(node.getParentid());
			if (parent != null) {
				if (parent.getChildren() == null || parent.getChildren().stream().noneMatch(c -> c.getId().equals(node.getId()))) {
					parent.addChild(node);
				}
			} else {
				roots.add(node);
			}
		}
		setState("nodes", roots);
	}

	/** Replaces the node of the same id (text, data, children). */
	public void updateNode(TreeNode node) {
		for (int i = 0; i < roots.size(); i++) {
			if (roots.get(i).getId().equals(node.getId())) {
				roots.set(i, node);
				return;
			}
		}
		TreeNode parent = findNode(node.getParentid());
		if (parent != null && parent.getChildren() != null) {
			List<TreeNode> children = parent.getChildren();
			for (int i = 0; i < children.size(); i++) {
				if (children.get(i).getId().equals(node.getId())) {
					children.set(i, node);
					return;
				}
			}
		}
	}

	public void deleteAllNodes() {
		roots.clear();
		treeState.checkedNodes.clear();
		treeState.focusNode = null;
		setState("nodes", roots);
	}

	public void setRootVisible(boolean rootVisible) {
		setState("rootVisible", rootVisible);
	}

	public void expand(String nodeId) {
		if (!treeState.expandedNodeIds.contains(nodeId)) {
			treeState.expandedNodeIds.add(nodeId);
		}
		setState("expanded", treeState.expandedNodeIds);
	}

	public void focusNode(TreeNode node) {
		treeState.focusNode = node == null ? null : nodeMap(node);
		setState("focus", node == null ? null : node.getId());
	}

	/** Checks these nodes and their children. */
	public void checkNodes(List<TreeNode> nodes) {
		for (TreeNode node : nodes) {
			check(node);
			if (node.getChildren() != null) {
				checkNodes(node.getChildren());
			}
		}
		setState("checked", treeState.getCheckedNodeIds());
	}

	/** Checks these nodes only. */
	public void checkNodesWithoutChild(List<TreeNode> nodes) {
		for (TreeNode node : nodes) {
			check(node);
		}
		setState("checked", treeState.getCheckedNodeIds());
	}

	public TreeState getTreeState() {
		return treeState;
	}

	public List<TreeNode> getRoots() {
		return roots;
	}

	/** The node of this id among the nodes put into the tree, or null. */
	public TreeNode findNode(String id) {
		for (TreeNode root : roots) {
			TreeNode found = root.getTreeNode(id);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	/** The user clicks a node. */
	public void clickNode(String parentId, String nodeId) {
		TreeNode node = findNode(nodeId);
		if (node != null) {
			treeState.focusNode = nodeMap(node);
		}
		TreeNodeEvent e = new TreeNodeEvent(this, parentId, nodeId);
		for (TreeNodeClickListener l : new ArrayList<>(clickListeners)) {
			l.treeNodeClick(e);
		}
	}

	/** The user checks or unchecks a node. */
	public void checkNode(String parentId, String nodeId, boolean checked) {
		if (checked) {
			TreeNode node = findNode(nodeId);
			check(node != null ? node : new TreeNode(parentId, nodeId, null));
		} else {
			treeState.checkedNodes.remove(nodeId);
		}
		TreeNodeCheckEvent e = new TreeNodeCheckEvent(this, parentId, nodeId, checked);
		for (TreeNodeCheckListener l : new ArrayList<>(checkListeners)) {
			l.treeNodeCheck(e);
		}
	}

	/** The user expands a node whose children are not loaded yet. */
	public void queryNode(String parentId, String nodeId) {
		TreeNodeEvent e = new TreeNodeEvent(this, parentId, nodeId);
		for (TreeNodeQueryListener l : new ArrayList<>(queryListeners)) {
			l.queryTreeNodeChildren(e);
		}
	}

	private void check(TreeNode node) {
		treeState.checkedNodes.put(node.getId(), nodeMap(node));
	}

	private static Map<String, Object> nodeMap(TreeNode node) {
		Map<String, Object> m = new LinkedHashMap<>();
		m.put("id", node.getId());
		m.put("parentid", node.getParentid());
		m.put("text", node.getText());
		return m;
	}

	/** What the user has checked, focused and expanded. */
	public static class TreeState implements Serializable {
		private static final long serialVersionUID = 1L;
		private final Map<String, Map<String, Object>> checkedNodes = new LinkedHashMap<>();
		private final List<String> expandedNodeIds = new ArrayList<>();
		private Map<String, Object> focusNode;

		public List<String> getCheckedNodeIds() {
			return new ArrayList<>(checkedNodes.keySet());
		}

		public List<Map<String, Object>> getCheckedNodes() {
			return new ArrayList<>(checkedNodes.values());
		}

		public List<String> getExpandedNodeIds() {
			return expandedNodeIds;
		}

		public Map<String, Object> getFocusNode() {
			return focusNode;
		}

		public String getFocusNodeId() {
			return focusNode == null ? null : (String) focusNode.get("id");
		}
	}
}
