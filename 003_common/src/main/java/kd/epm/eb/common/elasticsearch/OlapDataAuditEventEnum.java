/*
 * Lists the business events a write-audit record can name; each number is what gets stored on the
 * command and in the audit document.
 */
package kd.epm.eb.common.elasticsearch;

import kd.bos.dataentity.resource.ResManager;

/**
 * 写数审计的业务事件
 */
public enum OlapDataAuditEventEnum {
    /** 报表录入 */
    Report("report", "报表录入"),
    /** 预算调整 */
    Adjust("adjust", "预算调整"),
    /** 业务规则 */
    BizRule("bizrule", "业务规则"),
    /** 数据采集 */
    DataGather("datagather", "数据采集"),
    /** 未标明事件的写入 */
    Other("other", "其他");

    private final String number;
    private final String name;

    OlapDataAuditEventEnum(String number, String name) {
        this.number = number;
        this.name = name;
    }

    public String getNumber() {
        return number;
    }

    public String getName() {
        // The language key is "OlapDataAuditEventEnum_" followed by the number, e.g.
        // OlapDataAuditEventEnum_bizrule, with the built-in text as its default.
        return ResManager.loadKDString(name, "OlapDataAuditEventEnum_" + number, "epm-eb-common");
    }
}
