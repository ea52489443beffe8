/* Stand-in for the host platform (kd.bos forms): a plain working replacement so the project builds and runs; not the platform's own code. */
package kd.bos.entity.tree;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/** A node of a tree control: id, parent id, text, data and children. */
public class TreeNode implements Serializable {
	private static final long serialVersionUID = 1L;
	private String id;
	private String parentid;
	private String text;
	private String longNumber;
	private String color;
	private Object data;
	private boolean leaf;
	private boolean disabled;
	private boolean checkable = true;
	private boolean isOpened;
	private List<TreeNode> children;

	public TreeNode() {
	}

	public TreeNode(String parentid, String id, String text) {
		this.parentid = parentid;
		this.id = id;
		this.text = text;
	}

	public TreeNode(String parentid, String id, String text, Object data) {
		this(parentid, id, text);
		this.data = data;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getParentid() {
		return parentid;
	}

	public void setParentid(String parentid) {
		this.parentid = parentid;
	}

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}

	public String getLongNumber() {
		return longNumber;
	}

	public void setLongNumber(String longNumber) {
		this.longNumber = longNumber;
	}

	public String getColor() {
		return color;
	}

	public void setColor(String color) {
		this.color = color;
	}

	public Object getData() {
		return data;
	}

	public void setData(Object data) {
		this.data = data;
	}

	public boolean isLeaf() {
		return leaf;
	}

	public void setLeaf(boolean leaf) {
		this.leaf = leaf;
	}

	public boolean isDisabled() {
		return disabled;
	}

	public void setDisabled(boolean disabled) {
		this.disabled = disabled;
	}

	public boolean isCheckable() {
		return checkable;
	}

	public void setCheckable(boolean checkable) {
		this.checkable = checkable;
	}

	public boolean isIsOpened() {
		return isOpened;
	}

	public void setIsOpened(boolean isOpened) {
		this.isOpened = isOpened;
	}

	public List<TreeNode> getChildren() {
		return children;
	}

	public void setChildren(List<TreeNode> children) {
		this.children = children;
	}

	public void addChild(TreeNode child) {
		if (children == null) {
			children = new ArrayList<>();
		}
		children.add(child);
	}

	public void addChild(int index, TreeNode child) {
		if (children == null) {
			children = new ArrayList<>();
		}
		children.add(index, child);
	}

	public void addChildren(List<TreeNode> nodes) {
		if (nodes == null) {
			return;
		}
		if (children == null) {
			children = new ArrayList<>();
		}
		children.addAll(nodes);
	}

	/** The node with this id in this subtree, or null. */
	public TreeNode getTreeNode(String nodeId) {
		if (nodeId == null) {
			return null;
		}
		if (nodeId.equals(id)) {
			return this;
		}
		if (children != null) {
			for (TreeNode child : children) {
				TreeNode found = child.getTreeNode(nodeId);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/** The node with this id, searched no deeper than the given level below this one. */
	public TreeNode getTreeNode(String nodeId, int depth) {
		if (nodeId == null) {
			return null;
		}
		if (nodeId.equals(id)) {
			return this;
		}
		if (children != null && depth > 0) {
			for (TreeNode child : children) {
				TreeNode found = child.getTreeNode(nodeId, depth - 1);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/** A copy of this node without its children. */
	public TreeNode getBaseClone() {
		TreeNode copy = new TreeNode(parentid, id, text, data);
		copy.longNumber = longNumber;
		copy.color = color;
		copy.leaf = leaf;
		copy.disabled = disabled;
		copy.checkable = checkable;
		copy.isOpened = isOpened;
		return copy;
	}

	@Override
	public String toString() {
		return "TreeNode{id=" + id + ", parentid=" + parentid + ", text=" + text
				+ (children == null ? "" : ", children=" + children.size()) + "}";
	}
}
