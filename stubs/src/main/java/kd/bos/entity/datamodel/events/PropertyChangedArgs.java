/* Stand-in for the host platform (kd.bos forms): a plain working replacement so the project builds and runs; not the platform's own code. */
package kd.bos.entity.datamodel.events;

import java.util.EventObject;

import kd.bos.dataentity.metadata.IDataEntityProperty;

/** A field's value changed: the field and the changes. */
public class PropertyChangedArgs extends EventObject {
	private static final long serialVersionUID = 1L;
	private final transient IDataEntityProperty property;
	private final ChangeData[] changeSet;

	public PropertyChangedArgs(Object source, IDataEntityProperty property, ChangeData[] changeSet) {
		super(source);
		this.property = property;
		this.changeSet = changeSet;
	}

	public IDataEntityProperty getProperty() {
		return property;
	}

	public ChangeData[] getChangeSet() {
		return changeSet;
	}
}
