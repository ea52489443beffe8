package kd.epm.eb.common.eventbus.event;

import java.io.Serializable;
import java.util.Map;

/**
 * Virtual members were added to or removed from the model: dimension number to member number to
 * what changed.
 */
public class VirtualMemberAddEvent implements Serializable {

    private static final long serialVersionUID = 1L;

    private final Long modelId;

    /**
     * The map is kept as given, not copied; changes the sender makes after posting show up in what
     * listeners read.
     */
    private final Map<String, Map<String, String>> virtualMemberMap;

    /**
     * Either argument may be null; nothing here checks them.
     */
    public VirtualMemberAddEvent(Long modelId, Map<String, Map<String, String>> virtualMemberMap) {
        this.modelId = modelId;
        this.virtualMemberMap = virtualMemberMap;
    }

    public Long getModelId() {
        return modelId;
    }

    public Map<String, Map<String, String>> getVirtualMemberMap() {
        return virtualMemberMap;
    }
}
