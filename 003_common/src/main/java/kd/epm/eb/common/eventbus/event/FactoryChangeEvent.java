/*
 * An immutable, serializable event naming which members of a dimension in a model changed. It also
 * carries the view, the user and a trace id. Every field is set once in the constructor and has a
 * getter only.
 */
package kd.epm.eb.common.eventbus.event;

import java.io.Serializable;
import java.util.Set;

/**
 * Members of a dimension (in a view, when given) changed, so what was built from them is rebuilt.
 */
public class FactoryChangeEvent implements Serializable {

    private static final long serialVersionUID = 1L;

    private final Long modelId;
    private final Long dimensionId;
    private final Long viewId;
    /**
     * Stored as passed, not copied, so later changes to the set by the poster show through. The
     * set must be serializable for the event to serialize.
     */
    private final Set<Long> memberIds;
    private final Long userId;
    private final String traceId;

    /**
     * Passes a null viewId, which marks a change that is not tied to any view.
     */
    public FactoryChangeEvent(Long modelId, Long dimensionId, Set<Long> memberIds, Long userId, String traceId) {
        this(modelId, dimensionId, null, memberIds, userId, traceId);
    }

    public FactoryChangeEvent(Long modelId, Long dimensionId, Long viewId, Set<Long> memberIds, Long userId,
                              String traceId) {
        this.modelId = modelId;
        this.dimensionId = dimensionId;
        this.viewId = viewId;
        this.memberIds = memberIds;
        this.userId = userId;
        this.traceId = traceId;
    }

    public Long getModelId() {
        return modelId;
    }

    public Long getDimensionId() {
        return dimensionId;
    }

    public Long getViewId() {
        return viewId;
    }

    public Set<Long> getMemberIds() {
        return memberIds;
    }

    public Long getUserId() {
        return userId;
    }

    public String getTraceId() {
        return traceId;
    }
}
