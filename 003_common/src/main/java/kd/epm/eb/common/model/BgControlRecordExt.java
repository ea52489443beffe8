package kd.epm.eb.common.model;

import java.io.Serializable;

/**
 * The extension values of a budget control record kept together as one JSON text in the record
 * (serialtextjson): the applier, the requesting unit and account, and the base data each of them
 * came from.
 */
public class BgControlRecordExt implements Serializable {

    /**
     * These values travel together as one record, so a field added here becomes part of every
     * record's stored text.
     */
    private static final long serialVersionUID = 1L;

    /** 申请人 */
    private Long applierId;
    /** 申请单位ID */
    private Long reqOrgId;
    /** 申请科目ID */
    private Long reqaccountId;
    /** 申请单位的基础数据 */
    private String orgBaseData;
    /** 申请科目的基础数据 */
    private String accountBaseData;

    public Long getApplierId() {
        return applierId;
    }

    public void setApplierId(Long applierId) {
        this.applierId = applierId;
    }

    public Long getReqOrgId() {
        return reqOrgId;
    }

    public void setReqOrgId(Long reqOrgId) {
        this.reqOrgId = reqOrgId;
    }

    public Long getReqaccountId() {
        return reqaccountId;
    }

    public void setReqaccountId(Long reqaccountId) {
        this.reqaccountId = reqaccountId;
    }

    public String getOrgBaseData() {
        return orgBaseData;
    }

    public void setOrgBaseData(String orgBaseData) {
        this.orgBaseData = orgBaseData;
    }

    public String getAccountBaseData() {
        return accountBaseData;
    }

    public void setAccountBaseData(String accountBaseData) {
        this.accountBaseData = accountBaseData;
    }

}
