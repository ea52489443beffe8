// Part of the host platform stand-in (stubs/, see README): not the platform's own code.
package kd.bos.entity;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

/**
 * Stand-in for the host platform's type of a main entity (a bill or base data): a dynamic type
 * with the application it belongs to. Given by {@link EntityMetadataCache}; its properties grow as
 * callers set them.
 */
public class MainEntityType extends DynamicObjectType {

	private static final long serialVersionUID = 1L;

	private String appId;

	public MainEntityType() {
	}

	public MainEntityType(String name) {
		super(name);
	}

	public String getAppId() {
		return appId;
	}

	public void setAppId(String appId) {
		this.appId = appId;
	}

	@Override
	public DynamicProperty getProperty(String name) {
		IDataEntityProperty p = super.getProperty(name);
		return p instanceof DynamicProperty ? (DynamicProperty) p : null;
	}
}
