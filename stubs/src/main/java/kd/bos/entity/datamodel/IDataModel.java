/* Stand-in for the host platform (kd.bos forms): a plain working replacement so the project builds and runs; not the platform's own code. */
package kd.bos.entity.datamodel;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.IDataModelChangeListener;

/** The data of an open form: one data entity with its fields and entry rows. */
public interface IDataModel {
	Object getValue(String key);

	Object getValue(String key, int rowIndex);

	void setValue(String key, Object value);

	void setValue(String key, Object value, int rowIndex);

	DynamicObject getDataEntity();

	DynamicObject getDataEntity(boolean includeEntry);

	MainEntityType getDataEntityType();

	IDataEntityProperty getProperty(String key);

	DynamicObjectCollection getEntryEntity(String entryKey);

	DynamicObject getEntryRowEntity(String entryKey, int rowIndex);

	int createNewEntryRow(String entryKey);

	int createNewEntryRow(String entryKey, DynamicObject row);

	int[] batchCreateNewEntryRow(String entryKey, int rowCount);

	int[] batchInsertEntryRow(String entryKey, int parentRowIndex, int rowCount);

	void deleteEntryData(String entryKey);

	void beginInit();

	void endInit();

	void setDataChanged(boolean changed);

	void addDataModelChangeListener(IDataModelChangeListener listener);
}
