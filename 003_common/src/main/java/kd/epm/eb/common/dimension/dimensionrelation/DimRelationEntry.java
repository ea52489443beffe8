/*
 * Holds one dimension's settings within a dimension relation: the dimension id, its number, either
 * a single view or a list of views, and an optional property. The numeric getters return 0 in
 * place of null, so 0 means unset; getViewIds may return null.
 */
package kd.epm.eb.common.dimension.dimensionrelation;

import java.io.Serializable;
import java.util.List;

/**
 * 维度关系单个维度实体
 */
public class DimRelationEntry implements Serializable{

	private static final long serialVersionUID = 1L;

	private Long dimensionId;
	
	/**
	 * 维度编码
	 */
	private String dimNumber;
	
	private Long viewId;
	
	private List<Long> viewIds;
	
	private Long propertyId;

	
	/**
	 * Leaves viewIds null, so property selection in DimRelationCache would find no members for
	 * this entry.
	 */
	public DimRelationEntry(Long dimensionId,String dimNumber, Long viewId, Long propertyId) {
		super();
		this.dimensionId = dimensionId;
		this.dimNumber = dimNumber;
		this.viewId = viewId;
		this.propertyId = propertyId;
	}
	
	/**
	 * Leaves viewId null, so getViewId returns 0.
	 */
	public DimRelationEntry(Long dimensionId,String dimNumber, List<Long> viewIds, Long propertyId) {
		super();
		this.dimensionId = dimensionId;
		this.dimNumber = dimNumber;
		this.viewIds = viewIds;
		this.propertyId = propertyId;
	}

	/**
	 * Leaves dimNumber null, so toMap by dimension number in DimRelationCache would fail on such
	 * an entry.
	 */
	public DimRelationEntry(Long dimensionId, Long viewId, Long propertyId) {
		super();
		this.dimensionId = dimensionId;
		this.viewId = viewId;
		this.propertyId = propertyId;
	}

	public long getDimensionId() {
		return this.dimensionId == null ? 0L : this.dimensionId;
	}

	public void setDimensionId(Long dimensionId) {
		this.dimensionId = dimensionId;
	}

	public long getViewId() {
		return this.viewId == null ? 0L : this.viewId;
	}

	public void setViewId(Long viewId) {
		this.viewId = viewId;
	}
	
	public List<Long> getViewIds() {
		return viewIds;
	}

	public void setViewIds(List<Long> viewIds) {
		this.viewIds = viewIds;
	}

	/**
	 * Returns 0 for null, which DimRelationCache reads as "no property".
	 */
	public Long getPropertyId() {
		return this.propertyId == null ? 0L : this.propertyId;
	}

	public void setPropertyId(Long propertyId) {
		this.propertyId = propertyId;
	}

	public String getDimNumber() {
		return dimNumber;
	}

	public void setDimNumber(String dimNumber) {
		this.dimNumber = dimNumber;
	}

}
