/*
 * Captures one dimension's property row: the dimension id plus its sub-entries, each turned into a
 * TemplateDimPropertySubEntry. The no-argument constructor leaves both fields null for
 * setter-based filling. The DynamicObject constructor copies everything out of the loaded row, so
 * the result can be serialized without the source object.
 */
package kd.epm.eb.business.erp.dto;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

public class TemplateDimPropertyEntry implements Serializable {
    private static final long serialVersionUID = 1L;

    private Long dimensionId;

    private List<TemplateDimPropertySubEntry> templateDimPropertySubEntryList;

    public TemplateDimPropertyEntry() {

    }

    public TemplateDimPropertyEntry(DynamicObject obj) {
        this.dimensionId = obj.getLong("dimension.id");
        DynamicObjectCollection entryEntity = obj.getDynamicObjectCollection("subentryentity");
        // Sized to the sub-entry count so the list does not grow while rows are appended in their
        // collection order.
        this.templateDimPropertySubEntryList = new ArrayList<>(entryEntity.size());
        for(DynamicObject entry : entryEntity) {
            TemplateDimPropertySubEntry subEntry = new TemplateDimPropertySubEntry(entry);
            this.templateDimPropertySubEntryList.add(subEntry);
        }
    }

    public Long getDimensionId() {
        return dimensionId;
    }

    public void setDimensionId(Long dimensionId) {
        this.dimensionId = dimensionId;
    }

    public List<TemplateDimPropertySubEntry> getTemplateDimPropertySubEntryList() {
        return templateDimPropertySubEntryList;
    }

    public void setTemplateDimPropertySubEntryList(List<TemplateDimPropertySubEntry> templateDimPropertySubEntryList) {
        this.templateDimPropertySubEntryList = templateDimPropertySubEntryList;
    }
}
