/*
 * Enumerates whether something applies to leaf (detail) members only, non-leaf members only, or
 * both. Each constant pairs a code with a localized name built by the private factories at the
 * bottom, and ALL acts as a wildcard in isLeaf and isEquals.
 */
package kd.epm.eb.olap.service;

import kd.epm.eb.common.enums.MultiLangEnumBridge;

public enum LeafFeature {
    LEAF("LEAF", getLeaf()),
    NOTLEAF("NOTLEAF", getNotLeaf()),
    ALL("ALL",  getAll());

    private String number;
    private MultiLangEnumBridge name;

    LeafFeature() {
    }

    LeafFeature(String number) {
        this.number = number;
    }

    LeafFeature(String number, MultiLangEnumBridge name) {
        this.number = number;
        this.name = name;
    }

    public String getNumber() {
        return number;
    }

    public String getName() {
        return name.loadKDString();
    }

    /**
     * Enum constants are shared across the JVM, so replacing the name here changes getName for
     * every caller of that constant.
     */
    public void setName(MultiLangEnumBridge name) {
        this.name = name;
    }

    /**
     * 适用于明细（仅明细或都适用）
     */
    public boolean isLeaf(){
        return this == ALL || this == LEAF;
    }

    /**
     * ALL matches any value on either side, e.g. LEAF vs ALL gives true while LEAF vs NOTLEAF
     * gives false.
     */
    public boolean isEquals(LeafFeature o) {
        if(this == ALL || o == ALL){
            return true;
        }

        return this == o;
    }

    /**
     * Codes match ignoring case, so "leaf" gives LEAF; an unknown or null code gives null.
     */
    public static LeafFeature of(String number) {
        for (LeafFeature value : LeafFeature.values()) {
            if (value.getNumber().equalsIgnoreCase(number)) {
                return value;
            }
        }
        return null;
    }

    private static MultiLangEnumBridge getLeaf(){
        return new MultiLangEnumBridge("仅明细", "LeafFeature_0", "epm-eb-common");
    }

    private static MultiLangEnumBridge getNotLeaf(){
        return  new MultiLangEnumBridge("仅非明细", "LeafFeature_1", "epm-eb-common");
    }

    private static MultiLangEnumBridge getAll(){
        return  new MultiLangEnumBridge("都适用", "LeafFeature_2", "epm-eb-common");
    }
}
