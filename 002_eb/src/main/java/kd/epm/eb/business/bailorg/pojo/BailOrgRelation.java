/*
 * Holds a model id and an organization number, with that organization's bail org ids and the
 * chosen default id. The bail id list is handed out live by its getter, so callers fill it in
 * place.
 */
package kd.epm.eb.business.bailorg.pojo;

import java.util.ArrayList;
import java.util.List;

/**
 * The bail orgs (审批口径) of an organization of a model, and the one used by default.
 */
public class BailOrgRelation {

    private Long modelId;

    private String orgNumber;

    /**
     * Starts empty, and the getter returns this list itself, so adding to the result changes this
     * object.
     */
    private List<Long> bailIds = new ArrayList<>(4);

    /**
     * 0L rather than null marks that no default has been chosen yet, so callers can compare with
     * zero without a null check.
     */
    private Long defaultBailId = 0L;

    public Long getModelId() {
        return modelId;
    }

    public void setModelId(Long modelId) {
        this.modelId = modelId;
    }

    public String getOrgNumber() {
        return orgNumber;
    }

    public void setOrgNumber(String orgNumber) {
        this.orgNumber = orgNumber;
    }

    public List<Long> getBailIds() {
        return bailIds;
    }

    public void setBailIds(List<Long> bailIds) {
        this.bailIds = bailIds;
    }

    public Long getDefaultBailId() {
        return defaultBailId;
    }

    public void setDefaultBailId(Long defaultBailId) {
        this.defaultBailId = defaultBailId;
    }
}
