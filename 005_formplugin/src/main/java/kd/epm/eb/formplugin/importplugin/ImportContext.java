package kd.epm.eb.formplugin.importplugin;

import kd.bos.form.IPageCache;
import kd.epm.eb.common.cache.IModelCacheHelper;

/**
 * What a member import template is built for: the model, the dimension (number and name) and the
 * member entity of its members ("metric_enum" for the value range of an enumerated metric). The
 * layout does not depend on the page it is asked from, so the page cache is not kept.
 */
public class ImportContext {

	private final IModelCacheHelper modelCache;

	private final String dimensionNumber;

	private final String dimensionName;

	/**
	 * "metric_enum" makes the template two enum value columns instead of the member columns.
	 */
	private final String memberKey;

	/**
	 * The page cache is not stored and no getter returns it.
	 */
	public ImportContext(IPageCache pageCache, IModelCacheHelper modelCache, String dimensionNumber, String dimensionName, String memberKey) {
		this.modelCache = modelCache;
		this.dimensionNumber = dimensionNumber;
		this.dimensionName = dimensionName;
		this.memberKey = memberKey;
	}

	public IModelCacheHelper getModelCache() {
		return modelCache;
	}

	public String getDimensionNumber() {
		return dimensionNumber;
	}

	public String getDimensionName() {
		return dimensionName;
	}

	public String getMemberKey() {
		return memberKey;
	}
}
