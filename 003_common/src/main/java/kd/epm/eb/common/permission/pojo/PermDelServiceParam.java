/*
 * Carries the inputs of a permission deletion call, on top of the model cache helper and business
 * model id inherited from PermServiceParam. These are dimension trees, target users mapped from a
 * string to a user id, a permission group, a new-transaction flag, dimension indexes, members to
 * delete per user, referenced member ids and a checker. The class holds no logic, so each field
 * stays null or false until its setter runs.
 */
package kd.epm.eb.common.permission.pojo;

import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.epm.eb.common.permission.enums.PermGroupEnum;
import kd.epm.eb.common.permission.membPerm.DimMemberPermChecker;

public class PermDelServiceParam extends PermServiceParam {

	private List<MemberTree> dimensionTrees;
	
	/**
	 * Keyed by a string and valued by a user id, which is the reverse of the Long-to-String target
	 * user map in PermRecordQueryServiceParam.
	 */
	private Map<String, Long> targetUserIdNumberMap;
	
	private PermGroupEnum permType;
	
	private boolean openNewTx;
	
	/**
	 * Has the same shape as the dimIndexList that DetailRecordByRowFilterHandler takes, where each
	 * entry is looked up as a member sequence number within one logical row.
	 */
	private List<Integer> dimIndexList;
	
	/**
	 * Has the same shape as the toDelMemberMap that DetailRecordByRowFilterHandler takes: the key
	 * is a user id and each string is member ids joined with trailing commas in dimIndexList
	 * order.
	 */
	private Map<Long, Set<String>> toDelMemberMap;
	
	private Set<Long> refMemberIdSet;
	
	private DimMemberPermChecker givePermChecker;
	
	public List<MemberTree> getDimensionTrees() {
		return dimensionTrees;
	}

	public void setDimensionTrees(List<MemberTree> dimensionTrees) {
		this.dimensionTrees = dimensionTrees;
	}

	public Map<String, Long> getTargetUserIdNumberMap() {
		return targetUserIdNumberMap;
	}

	public void setTargetUserIdNumberMap(Map<String, Long> targetUserIdNumberMap) {
		this.targetUserIdNumberMap = targetUserIdNumberMap;
	}

	public PermGroupEnum getPermType() {
		return permType;
	}

	public void setPermType(PermGroupEnum permType) {
		this.permType = permType;
	}

	public DimMemberPermChecker getGivePermChecker() {
		return givePermChecker;
	}

	public void setGivePermChecker(DimMemberPermChecker givePermChecker) {
		this.givePermChecker = givePermChecker;
	}

	public boolean isOpenNewTx() {
		return openNewTx;
	}

	public void setOpenNewTx(boolean openNewTx) {
		this.openNewTx = openNewTx;
	}

	public List<Integer> getDimIndexList() {
		return dimIndexList;
	}

	public void setDimIndexList(List<Integer> dimIndexList) {
		this.dimIndexList = dimIndexList;
	}

	public Map<Long, Set<String>> getToDelMemberMap() {
		return toDelMemberMap;
	}

	public void setToDelMemberMap(Map<Long, Set<String>> toDelMemberMap) {
		this.toDelMemberMap = toDelMemberMap;
	}

	public Set<Long> getRefMemberIdSet() {
		return refMemberIdSet;
	}

	public void setRefMemberIdSet(Set<Long> refMemberIdSet) {
		this.refMemberIdSet = refMemberIdSet;
	}
}
