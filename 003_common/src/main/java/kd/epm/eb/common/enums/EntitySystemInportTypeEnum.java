/*
 * Lists the import sources for entity members. Each pairs a localized label, loaded on demand
 * through its bridge, with a base-data form key and an index string. VIEWMEMBER carries null for
 * both, so callers of getBaseDataKey or getIndex must handle null. ADMIN_ORG and ORGUNIT_ORG share
 * one form key and differ only in index.
 */
package kd.epm.eb.common.enums;

public enum EntitySystemInportTypeEnum {
    VIEWMEMBER(new MultiLangEnumBridge("视图成员", "EntitySystemInportTypeEnum_1", "epm-eb-common"), null, null),
    ADMIN_ORG(new MultiLangEnumBridge("行政组织", "EntitySystemInportTypeEnum_2", "epm-eb-common"), "bos_adminorg_structure", "01"),
    ORGUNIT_ORG(new MultiLangEnumBridge("业务单元", "EntitySystemInportTypeEnum_3", "epm-eb-common"), "bos_adminorg_structure", "15"),
    PURCHASE_ORG(new MultiLangEnumBridge("成本中心", "EntitySystemInportTypeEnum_4", "epm-eb-common"), "bos_costcenter", "02");

    private final MultiLangEnumBridge bridge;
    private final String baseDataKey;
    private final String index;

    EntitySystemInportTypeEnum(MultiLangEnumBridge bridge, String baseDataKey, String  index){
        this.bridge = bridge;
        this.baseDataKey = baseDataKey;
        this.index=index;
    }

    public String getName(){
        return bridge.loadKDString();
    }


    public String getBaseDataKey() {
        return baseDataKey;
    }

    public String getIndex() {
        return index;
    }
}
