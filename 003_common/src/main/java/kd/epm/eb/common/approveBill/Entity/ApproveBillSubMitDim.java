package kd.epm.eb.common.approveBill.Entity;

import java.util.List;

public class ApproveBillSubMitDim {

    private Long dataTypeId;
    private Long modelId;
    private Long orgId;
    private List<Object> tempIds;
    private Long versionId;
    private Long viewId;
    private Long yearPeriodId;

    public ApproveBillSubMitDim() {
    }

    public Long getDataTypeId() {
        return dataTypeId;
    }

    public Long getModelId() {
        return modelId;
    }

    public Long getOrgId() {
        return orgId;
    }

    public List<Object> getTempIds() {
        return tempIds;
    }

    public Long getVersionId() {
        return versionId;
    }

    public Long getViewId() {
        return viewId;
    }

    public Long getYearPeriodId() {
        return yearPeriodId;
    }
}
