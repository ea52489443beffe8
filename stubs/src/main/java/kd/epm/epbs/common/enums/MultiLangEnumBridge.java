package kd.epm.epbs.common.enums;

/**
 * Stand-in for the other application (epbs, which can't be had): the text of an enum value
 * in the current language, as the platform's bridge gives it.
 */
public class MultiLangEnumBridge extends kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge {

	private static final long serialVersionUID = 1L;

	public MultiLangEnumBridge(String description, String resourceID, String systemType) {
		super(description, resourceID, systemType);
	}
}
