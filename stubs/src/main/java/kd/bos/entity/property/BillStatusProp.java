package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;

/** Stand-in for the host platform's bill status field of an entity (one letter: A saved, B submitted, C audited). */
public class BillStatusProp extends DynamicSimpleProperty {

	private static final long serialVersionUID = 1L;

	public BillStatusProp() {
		setPropertyType(String.class);
	}
}
