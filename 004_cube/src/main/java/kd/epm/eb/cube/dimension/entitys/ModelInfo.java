package kd.epm.eb.cube.dimension.entitys;

import java.io.Serializable;

/**
 * The selected model, held by its id.
 */
public class ModelInfo implements Serializable {
    private static final long serialVersionUID = 6211391840537195511L;

    private long id;

    /**
     * No lookup is made; any id, even one without a row, is kept.
     */
    public ModelInfo(long id) {
        this.id = id;
    }

    public long getId() {
        return id;
    }
}
