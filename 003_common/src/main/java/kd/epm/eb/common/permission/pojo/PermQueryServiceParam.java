/*
 * Carries the inputs of a permission query for one target user on top of PermServiceParam: a
 * dimension, a view id, the user id and a DimMembPermType, all stored without checks.
 */
package kd.epm.eb.common.permission.pojo;

import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.permission.enums.DimMembPermType;

public class PermQueryServiceParam extends PermServiceParam{
	
	private Dimension dimension;
	
	/**
	 * Boxed, so null means unset, and no default is applied here, unlike getBizModeId in the
	 * parent.
	 */
	private Long viewId;
	
	private Long targetUserId;
	
	private DimMembPermType permType;

	public Dimension getDimension() {
		return dimension;
	}

	public void setDimension(Dimension dimension) {
		this.dimension = dimension;
	}

	public Long getViewId() {
		return viewId;
	}

	public void setViewId(Long viewId) {
		this.viewId = viewId;
	}

	public Long getTargetUserId() {
		return targetUserId;
	}

	public void setTargetUserId(Long targetUserId) {
		this.targetUserId = targetUserId;
	}

	public DimMembPermType getPermType() {
		return permType;
	}

	public void setPermType(DimMembPermType permType) {
		this.permType = permType;
	}

}
