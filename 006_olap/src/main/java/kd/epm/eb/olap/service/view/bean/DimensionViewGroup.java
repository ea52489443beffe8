/*
 * Serializable bean for a dimension view group, with plain getters and setters and no checks.
 */
package kd.epm.eb.olap.service.view.bean;

import java.io.Serializable;

/**
 * 维度视图分组（eb_dimensionview_group）
 */
public class DimensionViewGroup implements Serializable {

    /**
     * A fixed serial version keeps serialized instances readable as long as the fields are
     * unchanged.
     */
    private static final long serialVersionUID = 1L;

    private Long id;

    private String number;

    private String name;

    private Long dimensionId;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Long getDimensionId() {
        return dimensionId;
    }

    public void setDimensionId(Long dimensionId) {
        this.dimensionId = dimensionId;
    }
}
