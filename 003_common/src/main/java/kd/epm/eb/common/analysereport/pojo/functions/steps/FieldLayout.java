package kd.epm.eb.common.analysereport.pojo.functions.steps;

import java.io.Serializable;

/**
 * A field shown by an analysis report function: its type (FieldTypeEnum value) and what it shows.
 */
public class FieldLayout implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * One of the FieldTypeEnum codes "0", "1" or "2", kept as text.
     */
    private String fieldType;

    private String showField;

    public String getFieldType() {
        return fieldType;
    }

    public void setFieldType(String fieldType) {
        this.fieldType = fieldType;
    }

    public String getShowField() {
        return showField;
    }

    public void setShowField(String showField) {
        this.showField = showField;
    }
}
