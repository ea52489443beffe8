// Part of the host platform stand-in (stubs/, see README): not the platform's own code.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

/** Stand-in for the host platform's entry (rows) of an entity; its row type is open to callers that add fields. */
public class EntryProp extends DynamicCollectionProperty {

	private static final long serialVersionUID = 1L;

	public DynamicObjectType _collectionItemPropertyType;

	public EntryProp() {
	}

	public EntryProp(String name, DynamicObjectType itemType) {
		super(name, itemType);
		this._collectionItemPropertyType = itemType;
	}

	@Override
	public void setItemType(DynamicObjectType itemType) {
		super.setItemType(itemType);
		this._collectionItemPropertyType = itemType;
	}
}
