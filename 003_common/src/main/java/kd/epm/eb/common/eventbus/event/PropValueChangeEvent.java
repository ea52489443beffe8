/*
 * A serializable event that holds only the model whose property values changed; the id never
 * changes after construction.
 */
package kd.epm.eb.common.eventbus.event;

import java.io.Serializable;

/**
 * Property values of the model changed.
 */
public class PropValueChangeEvent implements Serializable {

    private static final long serialVersionUID = 1L;

    private final Long modelId;

    public PropValueChangeEvent(Long modelId) {
        this.modelId = modelId;
    }

    public Long getModelId() {
        return modelId;
    }
}
