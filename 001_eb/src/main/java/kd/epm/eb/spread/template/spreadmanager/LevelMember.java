package kd.epm.eb.spread.template.spreadmanager;

import kd.epm.eb.common.cache.impl.Member;

/**
 * A copy of a member of the first row dimension that also knows how deep it sits under the
 * members laid out above it (0 for the first of a run), used to indent its row.
 */
public class LevelMember extends Member {

	private static final long serialVersionUID = 1L;

	/**
	 * Starts at 0, the depth of the first member of a run, until the layout sets it.
	 */
	private int real_level = 0;

	/**
	 * Copies the member field by field. A Member field not listed here keeps its default on the
	 * copy, so a field added to Member has to be added here too.
	 */
	public LevelMember(Member member) {
		setId(member.getId());
		setNumber(member.getNumber());
		setName(member.getName());
		setSeq(member.getSeq());
		setParentId(member.getParentId());
		setParent(member.getParent());
		setChildren(member.getChildren());
		setDimension(member.getDimension());
		setShowNumber(member.getShowNumber());
		setSimpleName(member.getSimpleName());
		setLongNumber(member.getLongNumber());
		setAggType(member.getAggType());
		setStorageType(member.getStorageType());
		setLevel(member.getLevel());
		setCreator(member.getCreator());
		setSource(member.getSource());
		setDisable(member.isDisable());
		setEnable(member.isEnable());
		setLeaf(member.isLeaf());
		setDatatype(member.getDatatype());
		setUse(member.getUse());
		setNoLeafStorage(member.isNoLeafStorage());
		setAccountDirection(member.getAccountDirection());
		setDatasetId(member.getDatasetId());
		setAuditTrailUse(member.getAuditTrailUse());
		setRefViewId(member.getRefViewId());
	}

	public int getReal_level() {
		return real_level;
	}

	public void setReal_level(int real_level) {
		this.real_level = real_level;
	}
}
