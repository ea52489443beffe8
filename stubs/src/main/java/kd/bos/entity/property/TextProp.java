package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;

/** Stand-in for the host platform's text field of an entity, with its maximum length. */
public class TextProp extends DynamicSimpleProperty {

	private static final long serialVersionUID = 1L;

	private int maxLenth = 255;

	public TextProp() {
		setPropertyType(String.class);
	}

	public int getMaxLenth() {
		return maxLenth;
	}

	public void setMaxLenth(int maxLenth) {
		this.maxLenth = maxLenth;
	}
}
