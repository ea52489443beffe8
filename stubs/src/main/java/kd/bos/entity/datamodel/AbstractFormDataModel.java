/* Stand-in for the host platform (kd.bos forms): a plain working replacement so the project builds and runs; not the platform's own code. */
package kd.bos.entity.datamodel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.ICollectionProperty;
import kd.bos.dataentity.metadata.IComplexProperty;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.IDataModelChangeListener;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;

/**
 * A form model over one DynamicObject. Head fields are its properties; an entry is one of its row
 * collections, and an entry field is found by the entry whose row type names it (or the only entry
 * there is). A reference field set by id holds the referenced object. Changes outside
 * beginInit/endInit are told to the change listeners (the form's plug-ins) and mark the data changed.
 */
public abstract class AbstractFormDataModel implements IDataModel {
	private DynamicObject dataEntity;
	private final List<IDataModelChangeListener> listeners = new ArrayList<>();
	private final Map<String, Integer> currentRows = new HashMap<>();
	private final Map<String, String> fieldEntries = new HashMap<>();
	private int initLevel;
	private boolean dataChanged;

	protected AbstractFormDataModel(DynamicObject dataEntity) {
		this.dataEntity = dataEntity;
	}

	protected AbstractFormDataModel(String entityName) {
		this(new DynamicObject(new MainEntityType(entityName)));
	}

	/** Says which entry a field belongs to, for entries whose row type does not declare it yet. */
	public void declareEntryField(String entryKey, String fieldKey) {
		fieldEntries.put(fieldKey, entryKey);
	}

	@Override
	public DynamicObject getDataEntity() {
		return dataEntity;
	}

	/**
	 * This stub ignores includeEntry, unlike the platform: the same entity, entries included,
	 * comes back either way.
	 */
	@Override
	public DynamicObject getDataEntity(boolean includeEntry) {
		return dataEntity;
	}

	@Override
	public MainEntityType getDataEntityType() {
		IDataEntityType type = dataEntity.getDataEntityType();
		return type instanceof MainEntityType ? (MainEntityType) type : EntityMetadataCache.getDataEntityType(type.getName());
	}

	@Override
	public IDataEntityProperty getProperty(String key) {
		IDataEntityProperty p = dataEntity.getDataEntityType().getProperties().get(key);
		if (p != null) {
			return p;
		}
		String entryKey = findEntry(key);
		if (entryKey != null) {
			DynamicObjectType itemType = getEntryEntity(entryKey).getDynamicObjectType();
			return itemType.getOrAddProperty(key, null);
		}
		return null;
	}

	@Override
	public Object getValue(String key) {
		if (!isHeadField(key)) {
			String entryKey = findEntry(key);
			if (entryKey != null) {
				return getValue(key, getEntryCurrentRowIndex(entryKey));
			}
		}
		return readValue(dataEntity, key);
	}

	@Override
	public Object getValue(String key, int rowIndex) {
		String entryKey = findEntry(key);
		if (entryKey == null || isHeadField(key) && rowIndex < 0) {
			return readValue(dataEntity, key);
		}
		DynamicObjectCollection rows = getEntryEntity(entryKey);
		if (rowIndex < 0 || rowIndex >= rows.size()) {
			return null;
		}
		return readValue(rows.get(rowIndex), key);
	}

	@Override
	public void setValue(String key, Object value) {
		if (!isHeadField(key)) {
			String entryKey = findEntry(key);
			if (entryKey != null) {
				setValue(key, value, getEntryCurrentRowIndex(entryKey));
				return;
			}
		}
		writeValue(dataEntity, key, value, 0);
	}

	@Override
	public void setValue(String key, Object value, int rowIndex) {
		String entryKey = findEntry(key);
		if (entryKey == null) {
			writeValue(dataEntity, key, value, rowIndex);
			return;
		}
		DynamicObjectCollection rows = getEntryEntity(entryKey);
		if (rowIndex < 0 || rowIndex >= rows.size()) {
			throw new IndexOutOfBoundsException("entry " + entryKey + " has no row " + rowIndex);
		}
		writeValue(rows.get(rowIndex), key, value, rowIndex);
	}

	@Override
	public DynamicObjectCollection getEntryEntity(String entryKey) {
		return dataEntity.getDynamicObjectCollection(entryKey);
	}

	@Override
	public DynamicObject getEntryRowEntity(String entryKey, int rowIndex) {
		DynamicObjectCollection rows = getEntryEntity(entryKey);
		return rowIndex >= 0 && rowIndex < rows.size() ? rows.get(rowIndex) : null;
	}

	@Override
	public int createNewEntryRow(String entryKey) {
		DynamicObjectCollection rows = getEntryEntity(entryKey);
		rows.addNew();
		int index = rows.size() - 1;
		currentRows.put(entryKey, index);
		changed();
		return index;
	}

	@Override
	public int createNewEntryRow(String entryKey, DynamicObject row) {
		DynamicObjectCollection rows = getEntryEntity(entryKey);
		rows.add(row);
		int index = rows.size() - 1;
		currentRows.put(entryKey, index);
		changed();
		return index;
	}

	@Override
	public int[] batchCreateNewEntryRow(String entryKey, int rowCount) {
		int[] indexes = new int[rowCount];
		for (int i = 0; i < rowCount; i++) {
			indexes[i] = createNewEntryRow(entryKey);
		}
		return indexes;
	}

	/** New child rows of a tree entry's parent row, inserted right after it; their indexes. */
	@Override
	public int[] batchInsertEntryRow(String entryKey, int parentRowIndex, int rowCount) {
		DynamicObjectCollection rows = getEntryEntity(entryKey);
		int start = parentRowIndex < 0 || parentRowIndex >= rows.size() ? rows.size() : parentRowIndex + 1;
		int[] indexes = new int[rowCount];
		for (int i = 0; i < rowCount; i++) {
			rows.add(start + i, new DynamicObject(rows.getDynamicObjectType()));
			indexes[i] = start + i;
		}
		if (rowCount > 0) {
			currentRows.put(entryKey, start + rowCount - 1);
			changed();
		}
		return indexes;
	}

	/** New rows with the setter's values, one per row of the setter. */
	public int[] batchCreateNewEntryRow(String entryKey, TableValueSetter setter) {
		int[] indexes = new int[setter.getCount()];
		for (String field : setter.getFields()) {
			if (!fieldEntries.containsKey(field)) {
				fieldEntries.put(field, entryKey);
			}
		}
		for (int i = 0; i < setter.getCount(); i++) {
			indexes[i] = createNewEntryRow(entryKey);
			DynamicObject row = getEntryEntity(entryKey).get(indexes[i]);
			for (Map.Entry<String, Object> e : setter.getRow(i).entrySet()) {
				writeValue(row, e.getKey(), e.getValue(), indexes[i]);
			}
		}
		return indexes;
	}

	@Override
	public void deleteEntryData(String entryKey) {
		DynamicObjectCollection rows = getEntryEntity(entryKey);
		if (!rows.isEmpty()) {
			rows.clear();
			changed();
		}
		currentRows.put(entryKey, -1);
	}

	/** The entry's current row: the last one created, else the first (-1 when it has none). */
	public int getEntryCurrentRowIndex(String entryKey) {
		Integer index = currentRows.get(entryKey);
		if (index == null) {
			return getEntryEntity(entryKey).isEmpty() ? -1 : 0;
		}
		return index;
	}

	@Override
	public void beginInit() {
		initLevel++;
	}

	@Override
	public void endInit() {
		if (initLevel > 0) {
			initLevel--;
		}
	}

	public boolean isIniting() {
		return initLevel > 0;
	}

	public boolean isDataChanged() {
		return dataChanged;
	}

	@Override
	public void setDataChanged(boolean changed) {
		this.dataChanged = changed;
	}

	@Override
	public void addDataModelChangeListener(IDataModelChangeListener listener) {
		if (!listeners.contains(listener)) {
			listeners.add(listener);
		}
	}

	private boolean isHeadField(String key) {
		IDataEntityProperty p = dataEntity.getDataEntityType().getProperties().get(key);
		return p != null && !(p instanceof ICollectionProperty) || dataEntity.containsProperty(key) && !fieldEntries.containsKey(key);
	}

	/** The entry holding this field, or null when it is a head field. */
	private String findEntry(String key) {
		String declared = fieldEntries.get(key);
		if (declared != null) {
			return declared;
		}
		if (isHeadField(key)) {
			return null;
		}
		List<ICollectionProperty> entries = dataEntity.getDataEntityType().getProperties().getCollectionProperties();
		for (ICollectionProperty entry : entries) {
			if (entry.getItemType() != null && entry.getItemType().getProperties().containsKey(key)) {
				return entry.getName();
			}
		}
		return entries.size() == 1 ? entries.get(0).getName() : null;
	}

	private static Object readValue(DynamicObject row, String key) {
		IDataEntityProperty p = row.getDataEntityType().getProperties().get(key);
		if (p instanceof IComplexProperty) {
			return row.getDynamicObject(key);
		}
		return row.get(key);
	}

	private void writeValue(DynamicObject row, String key, Object value, int rowIndex) {
		Object old = readValue(row, key);
		IDataEntityProperty p = row.getDataEntityType().getProperties().get(key);
		if (p instanceof IComplexProperty && value != null && !(value instanceof DynamicObject)) {
			row.set(key + "_id", value);
		} else {
			row.set(key, value);
		}
		if (initLevel > 0) {
			return;
		}
		Object now = readValue(row, key);
		if (old == null ? now == null : old.equals(now)) {
			return;
		}
		changed();
		IDataEntityProperty prop = row.getDataEntityType().getProperties().get(key);
		PropertyChangedArgs args = new PropertyChangedArgs(this, prop,
				new ChangeData[] { new ChangeData(row, rowIndex, old, now) });
		for (IDataModelChangeListener l : new ArrayList<>(listeners)) {
			l.propertyChanged(args);
		}
	}

	private void changed() {
		if (initLevel == 0) {
			dataChanged = true;
		}
	}
}
