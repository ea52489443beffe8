/*
 * A serializable tree node holding an id, name and number, a list of permission numbers, detail
 * data and a sort sequence. Children are kept in a list and each one links back to its parent.
 * Trees are walked with a depth-limited pre-order visit or searched depth-first by id, and sibling
 * nodes order by dseq through compareTo.
 */
package kd.epm.eb.common.tree.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import kd.sdk.annotation.SdkDeprecated;

@SdkDeprecated
@Deprecated
public class DataPermTreeNode implements Comparable, Serializable {

    /**
     * Created lazily by getPermNums, so that getter never returns null, even after
     * setPermNums(null).
     */
    private List<Integer> permNums;
    private String oldPermNumsStr;
    private String number;
    private Long id;
    private String name;
    /**
     * Returned directly by both getChilds and getChildren, so callers editing that list change
     * this node.
     */
    private List<DataPermTreeNode> children = new LinkedList<>();
    
    private Map<String , Object> detailData;
    // 分录排序号
    private int dseq = 0;
    
    private DataPermTreeNode parent;
    private boolean enable = true;

    private boolean isShareNode = false;

    public DataPermTreeNode(Long id, String name){
    	this.id = id;
    	this.name = name;
    }
    
    public DataPermTreeNode(Long id, String name,String number){
    	this.id = id;
    	this.name = name;
    	this.number = number;
    }

    public List<Integer> getPermNums() {
        if (permNums == null){
            permNums = new ArrayList<>();
        }
        return permNums;
    }

    public void setPermNums(List<Integer> permNums) {
        this.permNums = permNums;
    }

    public boolean isEnable() {
        return enable;
    }

    public void setEnable(boolean enable) {
        this.enable = enable;
    }

    public String getOldPermNumsStr() {
        return oldPermNumsStr;
    }

    public void setOldPermNumsStr(String oldPermNumsStr) {
        this.oldPermNumsStr = oldPermNumsStr;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public List<DataPermTreeNode> getChilds() {
        return children;
    }

    public boolean isShareNode() {
        return isShareNode;
    }

    public void setShareNode(boolean shareNode) {
        isShareNode = shareNode;
    }

    public int getDseq() {
        return dseq;
    }

    public void setDseq(int dseq) {
        this.dseq = dseq;
    }

    public Long getId(){
    	return this.id;
    }
    
    public String getName(){
    	return this.name;
    }
    
    public Object getData(){
    	return detailData;
    }

    public DataPermTreeNode getParent() {
        return parent;
    }

    public void setParent(DataPermTreeNode parent) {
        this.parent = parent;
    }

    public List<DataPermTreeNode> getChildren() {
        return children;
    }

    public void addChild(DataPermTreeNode child) {
        children.add(child);
        // Sets the back link but does not detach the child from any previous parent's list.
        child.setParent(this);
    }

    public boolean removeChild(DataPermTreeNode child) {
        // Matches by id equality rather than identity, so every child sharing the id is removed;
        // returns true if any was removed.
        return children.removeIf(p->child.getId().equals(p.getId()));
    }

    public boolean isLeaf() {
        // A node whose children are all null also counts as a leaf.
        if (this.getChildren() == null || this.getChildren().size() == 0) {
            return true;
        }
        for (DataPermTreeNode node : this.getChildren()) {
            if (node != null) {
                return false;
            }
        }
        return true;
    }
    
    /**
     * 节点迭代器
     * @param maxLevel 最大迭代级次
     * @param callback 执行回调
     */
    public void iterate(int maxLevel, Consumer<DataPermTreeNode> callback) {
    	// Pre-order visit. Example: maxLevel 0 visits only this node, and 1 visits this node and
    	// its direct children.
    	callback.accept(this);
    	if (maxLevel > 0) {
    		if (this.getChildren() != null) {
    			for (DataPermTreeNode child : this.getChildren()) {
    				child.iterate(maxLevel - 1, callback);
    			}
    		}
    	}
    }

	public void setName(String name) {
		this.name = name;
	}

	public Map<String, Object> getDetailData() {
		return detailData;
	}

	public void setDetailData(Map<String, Object> detailData) {
		this.detailData = detailData;
	}
	
	/**
	 * 用于排序比较，按排序号比较
	 */
	@Override
	public int compareTo(Object o) {
		// Orders ascending by dseq, so a node with dseq 1 sorts before one with dseq 3.
		return this.getDseq() - ((DataPermTreeNode)o).getDseq();
	}
	
	/**
	 * Depth-first pre-order search that returns the first node with this id, or null; nodeId must
	 * not be null because equals is called on it.
	 */
	public DataPermTreeNode getChildNodeByNodeId(Long nodeId){
		DataPermTreeNode node = null;
		if(nodeId.equals(getId())){
			node =  this;
		}else if(getChildren() != null){
			for(DataPermTreeNode childNode : getChildren()){
				node = childNode.getChildNodeByNodeId(nodeId);
				if(node != null) break;
			}
		}
		return node;
	}
}
