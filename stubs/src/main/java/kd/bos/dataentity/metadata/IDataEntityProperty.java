// Stand-in for the host platform's data-entity property contract (kd.bos), written for this project's callers.
package kd.bos.dataentity.metadata;

import kd.bos.dataentity.entity.LocaleString;

public interface IDataEntityProperty {

	String getName();

	Class<?> getPropertyType();

	Object getValue(Object dataEntity);

	void setValue(Object dataEntity, Object value);

	IDataEntityType getParent();

	LocaleString getDisplayName();

	String getAlias();

	boolean isDbIgnore();
}
