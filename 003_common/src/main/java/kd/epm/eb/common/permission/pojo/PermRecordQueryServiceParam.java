/*
 * Carries the inputs of a permission record query on top of PermServiceParam. It holds a
 * dimension, a permission group, target users mapped from id to a string, and a
 * DimMemberPermChecker, all stored as given.
 */
package kd.epm.eb.common.permission.pojo;

import java.util.Map;

import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.permission.enums.PermGroupEnum;
import kd.epm.eb.common.permission.membPerm.DimMemberPermChecker;

public class PermRecordQueryServiceParam extends PermServiceParam {
	
	private Dimension dimension;
	
	private PermGroupEnum permGroup;
	
	/**
	 * Keyed by user id, which is the opposite direction of targetUserIdNumberMap in
	 * PermDelServiceParam.
	 */
	private Map<Long, String> targetUserMap;
	
	/**
	 * May stay null, and SimpleDetailRecordHandler, which takes a checker of this type, skips all
	 * checking when it is given null.
	 */
	private DimMemberPermChecker givePermsChecker;
	
	public Dimension getDimension() {
		return dimension;
	}
	
	public void setDimension(Dimension dimension) {
		this.dimension = dimension;
	}

	public PermGroupEnum getPermGroup() {
		return permGroup;
	}

	public void setPermGroup(PermGroupEnum permGroup) {
		this.permGroup = permGroup;
	}

	public DimMemberPermChecker getGivePermsChecker() {
		return givePermsChecker;
	}

	public void setGivePermsChecker(DimMemberPermChecker givePermsChecker) {
		this.givePermsChecker = givePermsChecker;
	}

	public Map<Long, String> getTargetUserMap() {
		return targetUserMap;
	}

	public void setTargetUserMap(Map<Long, String> targetUserMap) {
		this.targetUserMap = targetUserMap;
	}


}
