package kd.epm.eb.common.model;

import java.io.Serializable;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * The organisation a business document is controlled under: a row of the organisation entity it
 * came from (an Entity dimension member, or a bos_org_structure row whose "org" is the
 * organisation).
 */
public class BizOrgUnit implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String entityType;
    private final DynamicObject orgUnit;

    public BizOrgUnit(String entityType, DynamicObject orgUnit) {
        this.entityType = entityType;
        this.orgUnit = orgUnit;
    }

    public String getEntityType() {
        return entityType;
    }

    public DynamicObject getOrgUnit() {
        return orgUnit;
    }

    /** Id of the row; null without a row. */
    public Long getId() {
        return orgUnit == null ? null : orgUnit.getLong("id");
    }

    public String getNumber() {
        return orgUnit == null ? null : orgUnit.getString("number");
    }

    public String getName() {
        return orgUnit == null ? null : orgUnit.getString("name");
    }

    /** The organisation's id: the row's "org" where it has one (structure rows), else the row's id. */
    public Long getOrgId() {
        if (orgUnit == null) {
            return null;
        }
        // Checks for the property first, so a row type without "org" never has it read.
        if (orgUnit.getDataEntityType().getProperties().containsKey("org")) {
            Object org = orgUnit.get("org");
            if (org instanceof DynamicObject) {
                // A referenced organisation gives its own id.
                return ((DynamicObject) org).getLong("id");
            }
            // A bare id of 0 counts as unset and falls back to the row's id.
            if (org instanceof Number && ((Number) org).longValue() != 0L) {
                return ((Number) org).longValue();
            }
        }
        return getId();
    }

    @Override
    public String toString() {
        // Entity type and number joined by ":"; a missing row prints "null" for the number.
        return entityType + ":" + getNumber();
    }
}
