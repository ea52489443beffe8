/*
 * Carries one dimension member's snapshot: its entity number, dimension, view and referenced view
 * ids, member and view-member texts, and property value ids. There is no constructor that takes
 * values, so every field starts null and is filled only through setters.
 */
package kd.epm.eb.business.erp.dto;

import java.io.Serializable;
import java.util.List;

/**
 * @description 维度成员快照
 *
 */
public class MemberSnapshotDto implements Serializable {

	private String entityNumber;

	private Long dimensionId;

	private Long viewId;

	private Long refViewId;

	private String member;

	private String viewMember;

	/**
	 * The list is stored and returned by reference, so changes made through the getter's result
	 * show up in this snapshot.
	 */
	private List<Long> propertyValueIds;

	public String getEntityNumber() {
		return entityNumber;
	}

	public void setEntityNumber(String entityNumber) {
		this.entityNumber = entityNumber;
	}

	public Long getDimensionId() {
		return dimensionId;
	}

	public void setDimensionId(Long dimensionId) {
		this.dimensionId = dimensionId;
	}

	public Long getViewId() {
		return viewId;
	}

	public void setViewId(Long viewId) {
		this.viewId = viewId;
	}

	public List<Long> getPropertyValueIds() {
		return propertyValueIds;
	}

	public void setPropertyValueIds(List<Long> propertyValueIds) {
		this.propertyValueIds = propertyValueIds;
	}

	public Long getRefViewId() {
		return refViewId;
	}

	public void setRefViewId(Long refViewId) {
		this.refViewId = refViewId;
	}

	public String getMember() {
		return member;
	}

	public void setMember(String member) {
		this.member = member;
	}

	public String getViewMember() {
		return viewMember;
	}

	public void setViewMember(String viewMember) {
		this.viewMember = viewMember;
	}
}
