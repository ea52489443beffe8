/*
 * Holds the description of a data cube to be iterated: its dimensions, fixed members and member
 * iterator. It also holds the fixed-member and dimension-relation maps used to filter
 * combinations, plus a Cartesian flag and a check range. The only logic is in getDimensionMap,
 * which builds a number-to-dimension map from dimensionList on its first call.
 */
package kd.epm.eb.business.expr;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.epm.eb.common.examine.request.CheckRange;
import kd.epm.eb.common.olapdao.FixMember;

public class Cube {

	private List<Dimension> dimensionList;

	private List<FixMember> fixMemberList;

	private ICubeIterator iterator;

	private Map<String, Dimension> dimensionMap;

	//固定维度与成员的映射 用于过滤
	private Map<String, String> fixMemberMap;

	//key为维度列表，value为成员编码以:拼接的组合
	private Map<List<String>, Set<String>> relationMap;

	//默认是有关联关系的
	private Boolean isCartesian = false;

	public Boolean getCartesian() {
		return isCartesian;
	}

	public void setCartesian(Boolean cartesian) {
		isCartesian = cartesian;
	}

	public List<Dimension> getDimensionList() {
		return dimensionList;
	}

	public void setDimensionList(List<Dimension> dimensionList) {
		this.dimensionList = dimensionList;
	}

	public void setFixMemberList(List<FixMember> fixMemberList) {
		this.fixMemberList = fixMemberList;
	}

	public List<FixMember> getFixMemberList() {
		return fixMemberList;
	}

	public void setIterator(ICubeIterator iterator) {
		this.iterator = iterator;
	}

	public ICubeIterator getIterator() {
		return iterator;
	}

	public void setDimensionMap(Map<String, Dimension> dimensionMap) {
		this.dimensionMap = dimensionMap;
	}

	public Map<List<String>, Set<String>> getRelationMap() {
		return relationMap;
	}

	public void setRelationMap(Map<List<String>, Set<String>> relationMap) {
		this.relationMap = relationMap;
	}

	public Map<String, String> getFixMemberMap() {
		return fixMemberMap;
	}

	public void setFixMemberMap(Map<String, String> fixMemberMap) {
		this.fixMemberMap = fixMemberMap;
	}

	/**
	 * The map is built once and cached, so a later setDimensionList does not refresh it.
	 * dimensionList must be set beforehand. Two dimensions with the same number make
	 * Collectors.toMap throw IllegalStateException.
	 */
	public Map<String, Dimension> getDimensionMap() {
		if (dimensionMap == null) {
			dimensionMap = dimensionList.stream().collect(Collectors.toMap(Dimension::getNumber, v -> v));
		}
		return dimensionMap;
	}

	private CheckRange checkRange = null;

	public void setCheckRange(CheckRange checkRange) {
		this.checkRange = checkRange;
	}

	public CheckRange getCheckRange() {
		return checkRange;
	}

	@Override
	public String toString() {
		return "Cube{" +
				"dimensionList=" + dimensionList +
				", fixMemberList=" + fixMemberList +
				'}';
	}
}
