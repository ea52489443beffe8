// Stand-in for the host platform: the ordered properties of a data-entity type, found by name (case-insensitive).
package kd.bos.dataentity.metadata.clr;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.metadata.ICollectionProperty;
import kd.bos.dataentity.metadata.IComplexProperty;
import kd.bos.dataentity.metadata.IDataEntityProperty;

public class DataEntityPropertyCollection extends ArrayList<IDataEntityProperty> {

	private static final long serialVersionUID = 1L;

	private transient Map<String, Integer> index;
	private transient int indexedMod = -1;

	/** The position of the property of that name (case-insensitive), or -1. */
	public synchronized int indexOf(String name) {
		if (name == null) {
			return -1;
		}
		if (index == null || indexedMod != modCount) {
			Map<String, Integer> map = new HashMap<>();
			for (int i = 0; i < size(); i++) {
				map.putIfAbsent(get(i).getName().toLowerCase(), i);
			}
			index = map;
			indexedMod = modCount;
		}
		Integer i = index.get(name.toLowerCase());
		return i == null ? -1 : i;
	}

	public IDataEntityProperty get(String name) {
		int i = indexOf(name);
		return i < 0 ? null : get(i);
	}

	public boolean containsKey(String name) {
		return get(name) != null;
	}

	public List<ICollectionProperty> getCollectionProperties() {
		List<ICollectionProperty> list = new ArrayList<>();
		for (IDataEntityProperty p : this) {
			if (p instanceof ICollectionProperty) {
				list.add((ICollectionProperty) p);
			}
		}
		return list;
	}
}
