package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;

/** Stand-in for the host platform's check-box (boolean) field of an entity. */
public class BooleanProp extends DynamicSimpleProperty {

	private static final long serialVersionUID = 1L;

	public BooleanProp() {
		setPropertyType(Boolean.class);
	}
}
