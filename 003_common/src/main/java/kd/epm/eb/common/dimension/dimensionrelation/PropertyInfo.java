package kd.epm.eb.common.dimension.dimensionrelation;

import java.io.Serializable;

/**
 * 自定义属性值：ID、编码、名称
 */
public class PropertyInfo implements Serializable {
    private static final long serialVersionUID = 1L;

    private final Long id;
    private final String number;
    private final String name;

    public PropertyInfo(Long id, String number, String name) {
        this.id = id;
        this.number = number;
        this.name = name;
    }

    public Long getId() {
        return id;
    }

    public String getNumber() {
        return number;
    }

    public String getName() {
        return name;
    }
}
