package kd.epm.eb.business.erp.dto;

import java.util.ArrayList;
import java.util.List;

/**
 * One member of an ERP member receive preview: the received (origin) member, the local (target)
 * member it maps to or will become, its children in the preview tree, and the check result.
 */
public class ReceiveMemberTreeNode {

    private Long id;

    private Long pid;

    private String originNumber;

    private String originName;

    private String targetNumber;

    private String targetName;

    /** id of the local member the received member maps to; null for a new member */
    private Long targetbizid;

    private String parentNumber;

    /**
     * False until set.
     */
    private boolean receive;

    /** code of the problem the receive checks found for this member; null when none */
    private String checkTips;

    /** name of the dimension the check tip is about */
    private String dimension;

    /**
     * Null until the first child is added.
     */
    private List<ReceiveMemberTreeNode> children;

    public void addChild(ReceiveMemberTreeNode child) {
        // Created on first add, so a leaf returns null from getChildren, not an empty list.
        if (children == null) {
            children = new ArrayList<>(16);
        }
        // No duplicate or cycle check; adding a node twice lists it twice.
        children.add(child);
    }

    /**
     * The live list, or null for a leaf; changes to it change this node.
     */
    public List<ReceiveMemberTreeNode> getChildren() {
        return children;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Long getPid() {
        return pid;
    }

    public void setPid(Long pid) {
        this.pid = pid;
    }

    public String getOriginNumber() {
        return originNumber;
    }

    public void setOriginNumber(String originNumber) {
        this.originNumber = originNumber;
    }

    public String getOriginName() {
        return originName;
    }

    public void setOriginName(String originName) {
        this.originName = originName;
    }

    public String getTargetNumber() {
        return targetNumber;
    }

    public void setTargetNumber(String targetNumber) {
        this.targetNumber = targetNumber;
    }

    public String getTargetName() {
        return targetName;
    }

    public void setTargetName(String targetName) {
        this.targetName = targetName;
    }

    public Long getTargetbizid() {
        return targetbizid;
    }

    public void setTargetbizid(Long targetbizid) {
        this.targetbizid = targetbizid;
    }

    public String getParentNumber() {
        return parentNumber;
    }

    public void setParentNumber(String parentNumber) {
        this.parentNumber = parentNumber;
    }

    public boolean isReceive() {
        return receive;
    }

    public void setReceive(boolean receive) {
        this.receive = receive;
    }

    public String getCheckTips() {
        return checkTips;
    }

    public void setCheckTips(String checkTips) {
        this.checkTips = checkTips;
    }

    public String getDimension() {
        return dimension;
    }

    public void setDimension(String dimension) {
        this.dimension = dimension;
    }
}
