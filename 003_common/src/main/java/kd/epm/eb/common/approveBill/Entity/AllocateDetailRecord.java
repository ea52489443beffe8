/*
 * A mutable bean for one allocation entry, filled through setters: the entity and its dimension
 * view, a range, a single template and a list of template entries, a record id, name and version,
 * and a member's name and number. AllocateRecord groups these by kind.
 */
package kd.epm.eb.common.approveBill.Entity;

import java.util.List;
import java.util.Map;
import kd.epm.eb.common.pojo.TemplateEntryPojo;

public class AllocateDetailRecord {

    private Long dimViewId;
    private Long entity;
    /**
     * Range value per entity id; it lives beside the single range field below and nothing here
     * keeps the two consistent.
     */
    private Map<Long, Integer> entityRangeMap;
    /**
     * Boxed Integer, so an unset range reads as null, not 0.
     */
    private Integer range;
    private Long recordId;
    private String recordName;
    private Long recordVersion;
    private Long template;
    /**
     * A list of template entries beside the single template id above; setTemplates stores the
     * caller's list itself, so caller and record share it.
     */
    private List<TemplateEntryPojo> templates;
    private String memberName;
    private String memberNumber;

    public AllocateDetailRecord() {
    }

    public Long getDimViewId() {
        return dimViewId;
    }

    public Long getEntity() {
        return entity;
    }

    public Map<Long, Integer> getEntityRangeMap() {
        return entityRangeMap;
    }

    public String getMemberName() {
        return memberName;
    }

    public String getMemberNumber() {
        return memberNumber;
    }

    public Integer getRange() {
        return range;
    }

    public Long getTemplate() {
        return template;
    }

    public List<TemplateEntryPojo> getTemplates() {
        return templates;
    }

    public void setDimViewId(Long dimViewId) {
        this.dimViewId = dimViewId;
    }

    public void setEntity(Long entity) {
        this.entity = entity;
    }

    public void setEntityRangeMap(Map<Long, Integer> entityRangeMap) {
        this.entityRangeMap = entityRangeMap;
    }

    public void setRange(Integer range) {
        this.range = range;
    }

    public void setRecordId(Long recordId) {
        this.recordId = recordId;
    }

    public void setRecordName(String recordName) {
        this.recordName = recordName;
    }

    public void setRecordVersion(Long recordVersion) {
        this.recordVersion = recordVersion;
    }

    public void setTemplate(Long template) {
        this.template = template;
    }

    public void setTemplates(List<TemplateEntryPojo> templates) {
        this.templates = templates;
    }

    public void setMemberName(String memberName) {
        this.memberName = memberName;
    }

    public void setMemberNumber(String memberNumber) {
        this.memberNumber = memberNumber;
    }
}
