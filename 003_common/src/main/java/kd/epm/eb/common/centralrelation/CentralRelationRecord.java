/*
 * Adds to CentralRelation the saved state of a relation as plain bean fields. status starts false
 * and the other fields start null until their setters run. The accessors only read and write the
 * fields, so they leave the dates and the status as set, with no check between them.
 */
package kd.epm.eb.common.centralrelation;

import java.util.Date;

/**
 * A saved central relation: the relation with its status, the dates it is valid between and who
 * changed it last.
 */
public class CentralRelationRecord extends CentralRelation {

    private static final long serialVersionUID = 1L;

    private boolean status;
    private Date enableDate;
    private Date disableDate;
    /**
     * Holds the modifying user's id, not a user object.
     */
    private Long modifier;
    private Date modifyDate;

    public boolean isStatus() {
        return status;
    }

    public void setStatus(boolean status) {
        this.status = status;
    }

    public Date getEnableDate() {
        return enableDate;
    }

    public void setEnableDate(Date enableDate) {
        this.enableDate = enableDate;
    }

    public Date getDisableDate() {
        return disableDate;
    }

    public void setDisableDate(Date disableDate) {
        this.disableDate = disableDate;
    }

    public Long getModifier() {
        return modifier;
    }

    public void setModifier(Long modifier) {
        this.modifier = modifier;
    }

    public Date getModifyDate() {
        return modifyDate;
    }

    public void setModifyDate(Date modifyDate) {
        this.modifyDate = modifyDate;
    }
}
