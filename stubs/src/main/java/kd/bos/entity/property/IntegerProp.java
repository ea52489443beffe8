package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;

/** Stand-in for the host platform's integer field of an entity, with the default value its metadata gives. */
public class IntegerProp extends DynamicSimpleProperty {

	private static final long serialVersionUID = 1L;

	private Object defValue;

	public IntegerProp() {
		setPropertyType(Integer.class);
	}

	public Object getDefValue() {
		return defValue;
	}

	public void setDefValue(Object defValue) {
		this.defValue = defValue;
	}
}
