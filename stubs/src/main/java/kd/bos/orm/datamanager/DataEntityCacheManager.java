// Stand-in for the host platform's cache of loaded data entities of one type. The stand-in store keeps no
// separate cache (every load reads the store), so removing cached entries has nothing to drop.
package kd.bos.orm.datamanager;

import kd.bos.dataentity.metadata.IDataEntityType;

public class DataEntityCacheManager {

	private final IDataEntityType type;

	public DataEntityCacheManager(IDataEntityType type) {
		this.type = type;
	}

	public IDataEntityType getDataEntityType() {
		return type;
	}

	public void removeByDt() {
	}

	public void removeByFilterDt() {
	}
}
