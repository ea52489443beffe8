// Stand-in for the host platform: a property of a dynamic type that holds rows (an entry).
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.ICollectionProperty;

public class DynamicCollectionProperty extends DynamicProperty implements ICollectionProperty {

	private static final long serialVersionUID = 1L;

	private DynamicObjectType itemType;

	public DynamicCollectionProperty() {
	}

	public DynamicCollectionProperty(String name, DynamicObjectType itemType) {
		super(name, DynamicObjectCollection.class, null);
		this.itemType = itemType;
	}

	@Override
	public DynamicObjectType getItemType() {
		return itemType;
	}

	public void setItemType(DynamicObjectType itemType) {
		this.itemType = itemType;
	}
}
