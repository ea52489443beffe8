package kd.epm.eb.common.reportprocess.entity.dto;

import java.util.Objects;
import java.util.Set;

import kd.epm.eb.common.ebcommon.common.enums.RangeEnum;

/**
 * A template and an organization (with the range of the organization; the organization only when
 * not given) that report progress is kept for; the organizations taken out of the range are kept
 * beside it.
 */
public class TemplateEntityDto {

    private final Long templateId;
    private final Long entityId;
    private final Integer entityRange;
    /**
     * Not part of equals or hashCode: objects that differ only here are equal.
     */
    private Set<Long> deleteEntity;

    public TemplateEntityDto(Long templateId, Long entityId) {
        // Without a range, RangeEnum.VALUE_10 is used, which stands for the organization alone.
        this(templateId, entityId, RangeEnum.VALUE_10.getValue());
    }

    public TemplateEntityDto(Long templateId, Long entityId, Integer entityRange) {
        this.templateId = templateId;
        this.entityId = entityId;
        this.entityRange = entityRange;
    }

    public Long getTemplateId() {
        return templateId;
    }

    public Long getEntityId() {
        return entityId;
    }

    public Integer getEntityRange() {
        return entityRange;
    }

    public Set<Long> getDeleteEntity() {
        return deleteEntity;
    }

    public void setDeleteEntity(Set<Long> deleteEntity) {
        this.deleteEntity = deleteEntity;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof TemplateEntityDto)) {
            return false;
        }
        TemplateEntityDto that = (TemplateEntityDto) o;
        // Null ids match null. The range is part of the key, so the same template and organization
        // with another range do not match.
        return Objects.equals(templateId, that.templateId) && Objects.equals(entityId, that.entityId)
                && Objects.equals(entityRange, that.entityRange);
    }

    @Override
    public int hashCode() {
        // Hashes the same three fields that equals compares, so the two agree.
        return Objects.hash(templateId, entityId, entityRange);
    }
}
