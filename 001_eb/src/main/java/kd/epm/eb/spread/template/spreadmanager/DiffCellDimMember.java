package kd.epm.eb.spread.template.spreadmanager;

/**
 * A row or column member of a difference analysis: its dimension, level, the group member above
 * it and whether a refresh brought data to it. Data on a member also counts for every group above
 * it, so a group row stays visible when any of its rows has data.
 */
public class DiffCellDimMember extends CellDimMember {

	private static final long serialVersionUID = 1L;

	private String dimNumber;

	private int level;

	/**
	 * Null for a top-level member. Parent links are fixed at construction.
	 */
	private DiffCellDimMember parent;

	/**
	 * 0 until set.
	 */
	private int groupNodeType;

	private boolean refreshed;

	public DiffCellDimMember(String dimNumber, String dimMemberNumber, int level, boolean isleaf, DiffCellDimMember parent) {
		super(isleaf, dimMemberNumber);
		this.dimNumber = dimNumber;
		this.level = level;
		this.parent = parent;
	}

	public String getDimNumber() {
		return dimNumber;
	}

	public int getLevel() {
		return level;
	}

	public DiffCellDimMember getParent() {
		return parent;
	}

	public int getGroupNodeType() {
		return groupNodeType;
	}

	public void setGroupNodeType(int groupNodeType) {
		this.groupNodeType = groupNodeType;
	}

	public boolean isRefreshed() {
		return refreshed;
	}

	public void setRefreshed(boolean refreshed) {
		this.refreshed = refreshed;
		// Marks each ancestor once. For example, refreshing a level-3 row marks its level-2 and
		// level-1 groups. The walk stops at the first ancestor already marked, whose own ancestors
		// were marked at that time. Setting false clears only this member, never its parents.
		if (refreshed && parent != null && !parent.isRefreshed())
			parent.setRefreshed(true);
	}
}
