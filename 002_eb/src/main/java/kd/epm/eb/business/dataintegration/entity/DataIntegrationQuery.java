/*
 * Serializable range for one dimension, filled by setters and collected in ExecuteCondition's
 * filter list.
 */
package kd.epm.eb.business.dataintegration.entity;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * 一个维度的集成执行范围：维度编码、取成员的视图及选中的成员（含范围）
 */
public class DataIntegrationQuery implements Serializable {
    private static final long serialVersionUID = 1L;

    private String dimNumber;
    private Long viewId;
    /**
     * Starts empty, not null, so members can be added directly. The setter stores the caller's
     * list reference as given, null included.
     */
    private List<DataIntegrationMemberPojo> dataIntegrationMemberPojoList = new ArrayList<>(16);

    public String getDimNumber() {
        return dimNumber;
    }

    public void setDimNumber(String dimNumber) {
        this.dimNumber = dimNumber;
    }

    public Long getViewId() {
        return viewId;
    }

    public void setViewId(Long viewId) {
        this.viewId = viewId;
    }

    public List<DataIntegrationMemberPojo> getDataIntegrationMemberPojoList() {
        return dataIntegrationMemberPojoList;
    }

    public void setDataIntegrationMemberPojoList(List<DataIntegrationMemberPojo> dataIntegrationMemberPojoList) {
        this.dataIntegrationMemberPojoList = dataIntegrationMemberPojoList;
    }
}
