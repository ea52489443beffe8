// Stand-in for the host platform: tells DcJsonSerializer the type data entities are read back as, and whether
// only stored properties are written (the stand-in writes every property holding a value either way).
package kd.bos.dataentity.serialization;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class DynamicObjectSerializationBinder {

	private final DynamicObjectType type;
	private boolean onlyDbProperty = true;

	public DynamicObjectSerializationBinder(DynamicObjectType type) {
		this.type = type;
	}

	public DynamicObjectType getDynamicObjectType() {
		return type;
	}

	public void setOnlyDbProperty(boolean onlyDbProperty) {
		this.onlyDbProperty = onlyDbProperty;
	}
}
