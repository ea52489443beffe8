/*
 * Bundles the members placed on a row or column dimension with a float flag, a quick-add flag and
 * a default parent member. It is a serializable holder with no logic beyond its accessors.
 */
package kd.epm.eb.spread.template.dimension;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class RowColDimMember implements Serializable {
	
	private static final long serialVersionUID = -637060612581272495L;
	private boolean isFloat;
	private boolean quickAddNew;
	private IDimensionMember defaultParent;
	private List<IDimensionMember> members;
	
	public boolean isFloat() {
		return isFloat;
	}
	public void setFloat(boolean aFloat) {
		isFloat = aFloat;
	}
	public boolean isQuickAddNew() {
		return quickAddNew;
	}
	public void setQuickAddNew(boolean quickAddNew) {
		this.quickAddNew = quickAddNew;
	}
	/**
	 * Creates and keeps an empty list on first call, so callers may add to the result and never
	 * get null.
	 */
	public List<IDimensionMember> getMembers() {
		if (members == null)
			members = new ArrayList<>();
		return members;
	}
	public void setMembers(List<IDimensionMember> members) {
		this.members = members;
	}
	public IDimensionMember getDefaultParent() {
		return defaultParent;
	}
	public void setDefaultParent(IDimensionMember defaultParent) {
		this.defaultParent = defaultParent;
	}

}
