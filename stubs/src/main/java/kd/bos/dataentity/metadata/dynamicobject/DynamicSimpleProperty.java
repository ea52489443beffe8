// Stand-in for the host platform: a property of a dynamic type that holds a plain value.
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.metadata.ISimpleProperty;

public class DynamicSimpleProperty extends DynamicProperty implements ISimpleProperty {

	private static final long serialVersionUID = 1L;

	public DynamicSimpleProperty() {
	}

	public DynamicSimpleProperty(String name, Class<?> propertyType, Object defaultValue) {
		super(name, propertyType, defaultValue);
	}
}
