package kd.epm.eb.business.erp.dto;

import java.util.Set;

/**
 * An examine (check) with its member range and the categories (groups) it belongs to.
 */
public class ErpExamineDto {

    private Long id;

    /**
     * Stored as given; this class does not parse it.
     */
    private String rangeDimInfo;

    /**
     * Null until set, unlike the lists of the other snapshots; check before iterating.
     */
    private Set<Long> groupIds;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getRangeDimInfo() {
        return rangeDimInfo;
    }

    public void setRangeDimInfo(String rangeDimInfo) {
        this.rangeDimInfo = rangeDimInfo;
    }

    public Set<Long> getGroupIds() {
        return groupIds;
    }

    public void setGroupIds(Set<Long> groupIds) {
        this.groupIds = groupIds;
    }
}
