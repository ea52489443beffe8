package kd.epm.eb.common.enums;

/**
 * Multi-language text of an enum value: the text, its resource key and the project that owns it.
 */
public class MultiLangEnumBridge extends kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge {

    private static final long serialVersionUID = 1L;

    /**
     * The arguments are the default text, then the resource key, then the owning project, as in
     * "epm-eb-common".
     */
    public MultiLangEnumBridge(String description, String resourceID, String systemType) {
        super(description, resourceID, systemType);
    }
}
