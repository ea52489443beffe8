package kd.epm.eb.spread.fix;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

import kd.epm.eb.common.dimension.property.PropertyObj;

/**
 * A value pasted into a float area that matched no single member, and what the user decides for
 * it.
 */
public class FloatPasteInfo implements Serializable {

	/**
	 * Serializable with a fixed version, so changing a field's type breaks values serialized with
	 * the old shape.
	 */
	private static final long serialVersionUID = 1L;

	/** the cell, e.g. "C7" */
	private String position;

	/** the text pasted */
	private String pasteValue;

	/** 0 nothing found, 1 found */
	private int checkResult;

	/** the area of the cell */
	private String areaIndex;

	/** whether a member may be added on the spot */
	private boolean quickAddNew;

	/** the floating dimension */
	private String dimNumber;

	/** the properties shown for the dimension */
	private List<PropertyObj> dimPropertys;

	/** the view of the dimension */
	private Long viewId;

	/** the parent a new member goes under */
	private String parentNumber;

	/** 1 add a member, 2 choose among several, 3 not in range */
	private int deal;

	/** property values of the members found */
	private Map<String, Map<String, String>> defaultProp;

	/** the member chosen */
	private Long selectedId;

	/** name of the member chosen */
	private String name;

	/** number of the member chosen */
	private String number;

	/** shown number of the member chosen */
	private String showNumber;

	public String getPosition() {
		return position;
	}

	public void setPosition(String position) {
		this.position = position;
	}

	public String getPasteValue() {
		return pasteValue;
	}

	public void setPasteValue(String pasteValue) {
		this.pasteValue = pasteValue;
	}

	/**
	 * An int, so a new object reads 0, the nothing-found value, until a check sets it.
	 */
	public int getCheckResult() {
		return checkResult;
	}

	public void setCheckResult(int checkResult) {
		this.checkResult = checkResult;
	}

	public String getAreaIndex() {
		return areaIndex;
	}

	public void setAreaIndex(String areaIndex) {
		this.areaIndex = areaIndex;
	}

	public boolean isQuickAddNew() {
		return quickAddNew;
	}

	/**
	 * Only a flag; this class adds no member itself.
	 */
	public void setQuickAddNew(boolean quickAddNew) {
		this.quickAddNew = quickAddNew;
	}

	public String getDimNumber() {
		return dimNumber;
	}

	public void setDimNumber(String dimNumber) {
		this.dimNumber = dimNumber;
	}

	public List<PropertyObj> getDimPropertys() {
		return dimPropertys;
	}

	public void setDimPropertys(List<PropertyObj> dimPropertys) {
		this.dimPropertys = dimPropertys;
	}

	public Long getViewId() {
		return viewId;
	}

	public void setViewId(Long viewId) {
		this.viewId = viewId;
	}

	public String getParentNumber() {
		return parentNumber;
	}

	public void setParentNumber(String parentNumber) {
		this.parentNumber = parentNumber;
	}

	/**
	 * Starts at 0, which is none of 1, 2 or 3, so an unset decision can be told apart.
	 */
	public int getDeal() {
		return deal;
	}

	public void setDeal(int deal) {
		this.deal = deal;
	}

	/**
	 * The map is handed out as stored; changes through it change this object.
	 */
	public Map<String, Map<String, String>> getDefaultProp() {
		return defaultProp;
	}

	public void setDefaultProp(Map<String, Map<String, String>> defaultProp) {
		this.defaultProp = defaultProp;
	}

	/**
	 * Null until a member is chosen; viewId is a Long and may be null as well.
	 */
	public Long getSelectedId() {
		return selectedId;
	}

	public void setSelectedId(Long selectedId) {
		this.selectedId = selectedId;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getNumber() {
		return number;
	}

	public void setNumber(String number) {
		this.number = number;
	}

	public String getShowNumber() {
		return showNumber;
	}

	public void setShowNumber(String showNumber) {
		this.showNumber = showNumber;
	}

}
