/*
 * Data of one adjust and decompose detail: ids of the linked approval bill, decompose task, entity
 * view, report process, source adjust and source model, plus loosely typed values for trials,
 * node, type, operator and time. The class has only the no-argument constructor and getters, no
 * setters, so an instance it creates keeps every field null. An AdjustDecomposeRecord holds a list
 * of these details.
 */
package kd.epm.eb.common.decompose.entity;

import java.util.List;
import java.util.Map;

public class AdjustDecomposeDetail {

    private Object adjustExplain;
    private Object adjustTrial;
    private Long approveBillId;
    private List<Long> attachmentIds;
    private Long decomposeTaskId;
    private Long entityViewId;
    private Object fixTrial;
    private Long id;
    private Object modifyOperator;
    private Object modifytime;
    private Object node;
    private Object pendingTrial;
    private Long reportProcessId;
    private Long sourceAdjustId;
    private Long sourceModelId;
    /**
     * Both status and uploadStatus are lists of Object, so a reader must cast each element to use
     * it.
     */
    private List<Object> status;
    private Object type;
    private List<Object> uploadStatus;
    /**
     * viewMap maps one string to another; the class puts no rule on its keys.
     */
    private Map<String, String> viewMap;

    public AdjustDecomposeDetail() {
    }

    public Object getAdjustExplain() {
        return adjustExplain;
    }

    public Object getAdjustTrial() {
        return adjustTrial;
    }

    public Long getApproveBillId() {
        return approveBillId;
    }

    /**
     * Returns the list itself, not a copy, so a caller's changes show in this detail.
     */
    public List<Long> getAttachmentIds() {
        return attachmentIds;
    }

    public Long getDecomposeTaskId() {
        return decomposeTaskId;
    }

    public Long getEntityViewId() {
        return entityViewId;
    }

    public Object getFixTrial() {
        return fixTrial;
    }

    public Long getId() {
        return id;
    }

    public Object getModifyOperator() {
        return modifyOperator;
    }

    public Object getModifytime() {
        return modifytime;
    }

    public Object getNode() {
        return node;
    }

    public Object getPendingTrial() {
        return pendingTrial;
    }

    public Long getReportProcessId() {
        return reportProcessId;
    }

    public Long getSourceAdjustId() {
        return sourceAdjustId;
    }

    public Long getSourceModelId() {
        return sourceModelId;
    }

    public List<Object> getStatus() {
        return status;
    }

    public Object getType() {
        return type;
    }

    public List<Object> getUploadStatus() {
        return uploadStatus;
    }

    /**
     * Returns the map itself, so a caller's changes show in this detail.
     */
    public Map<String, String> getViewMap() {
        return viewMap;
    }
}
