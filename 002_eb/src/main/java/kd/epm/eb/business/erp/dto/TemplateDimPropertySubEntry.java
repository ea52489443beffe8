/*
 * Holds one property setting under a dimension entry: the custom property id, the must-input flag
 * and the dseq value. The DynamicObject constructor reads them from a sub-entry row, or they can
 * be set one by one after the no-argument constructor.
 */
package kd.epm.eb.business.erp.dto;

import java.io.Serializable;

import kd.bos.dataentity.entity.DynamicObject;

public class TemplateDimPropertySubEntry implements Serializable {
    private static final long serialVersionUID = 1L;

    private Long customPropertyId;

    /**
     * Primitive, so it is false until set, unlike the Long fields, which start as null.
     */
    private boolean addMustInput;

    private Long dseq;

    public TemplateDimPropertySubEntry() {

    }

    public TemplateDimPropertySubEntry(DynamicObject obj) {
        this.customPropertyId = obj.getLong("customproperty.id");
        this.addMustInput = obj.getBoolean("addmustinput");
        this.dseq = obj.getLong("dseq");
    }

    public Long getCustomPropertyId() {
        return customPropertyId;
    }

    public void setCustomPropertyId(Long customPropertyId) {
        this.customPropertyId = customPropertyId;
    }

    public boolean isAddMustInput() {
        return addMustInput;
    }

    public void setAddMustInput(boolean addMustInput) {
        this.addMustInput = addMustInput;
    }

    public Long getDseq() {
        return dseq;
    }

    public void setDseq(Long dseq) {
        this.dseq = dseq;
    }
}
