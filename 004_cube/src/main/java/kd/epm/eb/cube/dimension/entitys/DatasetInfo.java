package kd.epm.eb.cube.dimension.entitys;

import java.io.Serializable;

/**
 * The selected dataset, held by its id.
 */
public class DatasetInfo implements Serializable {
    private static final long serialVersionUID = 1968205787416523405L;

    private long id;

    /**
     * No lookup is made; any id, even one without a row, is kept.
     */
    public DatasetInfo(long id) {
        this.id = id;
    }

    public long getId() {
        return id;
    }
}
