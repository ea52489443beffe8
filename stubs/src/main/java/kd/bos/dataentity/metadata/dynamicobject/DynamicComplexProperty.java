// Stand-in for the host platform: a property of a dynamic type that refers to another data entity
// (the referred entity's name is the complex type's name).
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IComplexProperty;

public class DynamicComplexProperty extends DynamicProperty implements IComplexProperty {

	private static final long serialVersionUID = 1L;

	private DynamicObjectType complexType;

	public DynamicComplexProperty() {
	}

	public DynamicComplexProperty(String name, DynamicObjectType complexType) {
		super(name, DynamicObject.class, null);
		this.complexType = complexType;
	}

	@Override
	public DynamicObjectType getComplexType() {
		return complexType;
	}
}
