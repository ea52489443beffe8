/*
 * Describes one member in a linkage rule's value range, as either a dimension member or a
 * property, and renders it as a display label through toString.
 */
package kd.epm.eb.business.erp.dto;

import java.io.Serializable;

import kd.bos.dataentity.resource.ResManager;
import kd.epm.eb.common.enums.PropRangeEnum;
import kd.epm.eb.common.enums.RangeEnum;

/**
 * @description 联动规则维度成员(取值范围)
 *
 */
public class RelationMemRangeDto implements Serializable {

	/**
	 * Fixed version id keeps serialized instances readable across compatible field changes.
	 */
	private static final long serialVersionUID = 1L;
	/**
	 * 维度成员ID
	 */
	private long memId;

	/**
	 * 维度成员编码
	 */
	private String memNum;

	/**
	 * 维度成员名称
	 */
	private String memName;

	/**
	 * 是否属性
	 */
	private boolean isProp;

	/**
	 * 取值范围
	 */
	private int range;

	/**
	 * 视图ID
	 */
	private long viewId;

	public long getMemId() {
		return memId;
	}

	public void setMemId(long memId) {
		this.memId = memId;
	}

	public String getMemNum() {
		return memNum;
	}

	public void setMemNum(String memNum) {
		this.memNum = memNum;
	}

	public String getMemName() {
		return memName;
	}

	public void setMemName(String memName) {
		this.memName = memName;
	}

	public boolean isProp() {
		return isProp;
	}

	public void setProp(boolean prop) {
		isProp = prop;
	}

	public int getRange() {
		return range;
	}

	public void setRange(int range) {
		this.range = range;
	}

	public long getViewId() {
		return viewId;
	}

	public void setViewId(long viewId) {
		this.viewId = viewId;
	}

	@Override
	public String toString() {
		// Falls back to the member number when there is no name. Properties use the localized
		// "[属性]" template with the PropRangeEnum lookup result. Other members join the name and
		// the RangeEnum name with "_", so a range value with no RangeEnum entry makes getName
		// fail.
		String memName = this.getMemName() == null ? this.getMemNum() : this.getMemName();
		if (this.isProp()) {
			return String.format(ResManager.loadKDString("[属性]%1$s_%2$s", "MemRangeDto_1", "epm-eb-business"), memName,
					PropRangeEnum.getRangeByVal(this.getRange()));
		} else {
			return String.format("%s_%s", memName, RangeEnum.getRangeByVal(this.getRange()).getName());
		}
	}

}
