// Part of the host platform stand-in (stubs/, see README): not the platform's own code.
package kd.bos.entity;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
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

	/** This type under its name and the row type of each entry (and sub-entry) under the entry's key. */
	public Map<String, DynamicObjectType> getAllEntities() {
		Map<String, DynamicObjectType> entities = new LinkedHashMap<>();
		entities.put(getName(), this);
		addEntries(this, entities);
		return entities;
	}

	private static void addEntries(DynamicObjectType type, Map<String, DynamicObjectType> entities) {
		for (IDataEntityProperty p : type.getProperties()) {
			if (p instanceof DynamicCollectionProperty && ((DynamicCollectionProperty) p).getItemType() != null) {
				DynamicObjectType rowType = ((DynamicCollectionProperty) p).getItemType();
				entities.put(p.getName(), rowType);
				addEntries(rowType, entities);
			}
		}
	}
}
