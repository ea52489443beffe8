/*
 * A plain bean describing an approval opinion on a bill: bill number, audit type, the entity and
 * its view by id, an operation code and the opinion itself, which is typed as Object so readers
 * cast it to what they expect.
 */
package kd.epm.eb.common.approveBill;

public class ApproveOpinionNew {

    private String approveBillNo;
    private String auditType;
    private Long entityId;
    /**
     * Id of the view in which entityId is read; the two are set separately, so nothing here ties
     * them together.
     */
    private Long entityViewId;
    private String opCode;
    private Object opinion;

    public ApproveOpinionNew() {
    }

    public String getApproveBillNo() {
        return approveBillNo;
    }

    public String getAuditType() {
        return auditType;
    }

    public Long getEntityId() {
        return entityId;
    }

    public Long getEntityViewId() {
        return entityViewId;
    }

    public String getOpCode() {
        return opCode;
    }

    public Object getOpinion() {
        return opinion;
    }

    public void setApproveBillNo(String approveBillNo) {
        this.approveBillNo = approveBillNo;
    }

    public void setAuditType(String auditType) {
        this.auditType = auditType;
    }

    public void setEntityId(Long entityId) {
        this.entityId = entityId;
    }

    public void setEntityViewId(Long entityViewId) {
        this.entityViewId = entityViewId;
    }

    public void setOpCode(String opCode) {
        this.opCode = opCode;
    }
}
