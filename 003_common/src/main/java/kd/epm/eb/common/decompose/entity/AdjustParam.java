/*
 * Boolean switches of the adjust feature for one model, plus a set of dims. adjust and modelId
 * have setters but no getters, so the class can be written but not read back through them. The
 * other switches and dims have both setters and getters.
 */
package kd.epm.eb.common.decompose.entity;

import java.util.Set;

public class AdjustParam {

    /**
     * Has no getter; isAdjustleaf reads a different field.
     */
    private boolean adjust;
    private boolean adjustleaf;
    private boolean approveedit;
    private boolean approveeditnoleafcell;
    private boolean canunsubmit;
    private Set<String> dims;
    private Long modelId;

    public AdjustParam() {
    }

    public Set<String> getDims() {
        return dims;
    }

    public boolean isAdjustleaf() {
        return adjustleaf;
    }

    public boolean isApproveedit() {
        return approveedit;
    }

    public boolean isApproveeditnoleafcell() {
        return approveeditnoleafcell;
    }

    public boolean isCanunsubmit() {
        return canunsubmit;
    }

    public void setAdjust(boolean adjust) {
        this.adjust = adjust;
    }

    public void setAdjustleaf(boolean adjustleaf) {
        this.adjustleaf = adjustleaf;
    }

    public void setApproveedit(boolean approveedit) {
        this.approveedit = approveedit;
    }

    public void setApproveeditnoleafcell(boolean approveeditnoleafcell) {
        this.approveeditnoleafcell = approveeditnoleafcell;
    }

    public void setCanunsubmit(boolean canunsubmit) {
        this.canunsubmit = canunsubmit;
    }

    /**
     * Keeps the set as passed, so later changes by the caller show here.
     */
    public void setDims(Set<String> dims) {
        this.dims = dims;
    }

    public void setModelId(Long modelId) {
        this.modelId = modelId;
    }
}
