package kd.epm.eb.common.approveBill.Entity;

import kd.epm.eb.common.enums.LocalRecordTypeEnum;

public class LocalApproveRecord {

    private Object approveTime;
    private Object approveUser;
    private Object billNo;
    private String entityName;
    private Object mainJob;
    private Object opinion;
    private String submitEntityName;
    private LocalRecordTypeEnum type;
    private String userName;
    private String viewName;

    public LocalApproveRecord() {
    }

    public Object getApproveTime() {
        return approveTime;
    }

    public Object getApproveUser() {
        return approveUser;
    }

    public Object getBillNo() {
        return billNo;
    }

    public String getEntityName() {
        return entityName;
    }

    public Object getMainJob() {
        return mainJob;
    }

    public Object getOpinion() {
        return opinion;
    }

    public String getSubmitEntityName() {
        return submitEntityName;
    }

    public LocalRecordTypeEnum getType() {
        return type;
    }

    public String getUserName() {
        return userName;
    }

    public String getViewName() {
        return viewName;
    }
}
