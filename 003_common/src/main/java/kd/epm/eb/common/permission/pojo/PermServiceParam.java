/*
 * Base for the permission service parameter classes, holding the model cache helper and business
 * model id that subclasses share and deriving model facts from the helper.
 */
package kd.epm.eb.common.permission.pojo;

import kd.epm.eb.common.cache.IModelCacheHelper;

public class PermServiceParam {
	
	private IModelCacheHelper modelCacheHelper;
	// 业务模型ID，未设置时取0
	private Long bizModeId;

	public IModelCacheHelper getModelCacheHelper() {
		return modelCacheHelper;
	}

	public void setModelCacheHelper(IModelCacheHelper modelCacheHelper) {
		this.modelCacheHelper = modelCacheHelper;
	}

	public Long getBizModeId() {
		// Replaces null with 0 and stores it, so every later call and subclass sees 0.
		if (bizModeId == null) {
			bizModeId = 0L;
		}
		return bizModeId;
	}

	public void setBizModeId(Long bizModeId) {
		this.bizModeId = bizModeId;
	}
	
	/**
	 * Returns false when no helper is set rather than failing.
	 */
	public boolean isBgmdModel() {
		return modelCacheHelper != null && modelCacheHelper.getModelobj().isModelByBGMD();
	}
	
	/**
	 * Does no null check, so the helper must be set before this is called.
	 */
	public Long getModelId() {
		return modelCacheHelper.getModelobj().getId();
	}

}
