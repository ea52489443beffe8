/*
 * Serializable holder for where one OLAP member sits: its dimension, the member, its parent, how
 * it aggregates and how it is stored, each a plain string set and read back through accessors. No
 * value is checked or defaulted, so any field stays null until its setter is called.
 */
package kd.epm.eb.common.shrek.service.bean;

import java.io.Serializable;

/**
 * OLAP 成员的要素：所属维度、上级、汇总方式、存储方式（stored / dynamicCalc）
 */
public class FactorBean implements Serializable {
    /**
     * Fixed serial version; changing it stops earlier serialized instances from being read back.
     */
    private static final long serialVersionUID = 1L;

    private String dimension;
    private String member;
    private String parent;
    /**
     * Kept as a raw string; this class accepts any value, including null.
     */
    private String aggType;
    private String storageType;

    public String getDimension() {
        return dimension;
    }
    public void setDimension(String dimension) {
        this.dimension = dimension;
    }

    public String getMember() {
        return member;
    }
    public void setMember(String member) {
        this.member = member;
    }

    public String getParent() {
        return parent;
    }
    public void setParent(String parent) {
        this.parent = parent;
    }

    public String getAggType() {
        return aggType;
    }
    public void setAggType(String aggType) {
        this.aggType = aggType;
    }

    public String getStorageType() {
        return storageType;
    }
    public void setStorageType(String storageType) {
        this.storageType = storageType;
    }
}
