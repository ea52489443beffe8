// Stand-in for the host platform: the text of an enum value in the current language (the text it is handed).
package kd.bos.dataentity.resource.promptenum;

import java.io.Serializable;

import kd.bos.dataentity.resource.ResManager;

public class MultiLangEnumBridge implements Serializable {

	private static final long serialVersionUID = 1L;

	private final String description;
	private final String resourceID;
	private final String systemType;

	public MultiLangEnumBridge(String description, String resourceID, String systemType) {
		this.description = description;
		this.resourceID = resourceID;
		this.systemType = systemType;
	}

	public String getDescription() {
		return ResManager.loadKDString(description, resourceID, systemType);
	}

	public String loadKDString() {
		return getDescription();
	}

	public String getResourceID() {
		return resourceID;
	}

	public String getSystemType() {
		return systemType;
	}

	@Override
	public String toString() {
		return getDescription();
	}
}
