/*
 * Implements IPageDimensionEntry with a list of members, one dimension and a list of extra
 * property strings. Both lists start empty, so adding works on a new instance without any setup.
 */
package kd.epm.eb.spread.template.pagedim;

import java.util.ArrayList;
import java.util.List;

import kd.epm.eb.spread.template.dimension.IDimension;
import kd.epm.eb.spread.template.dimension.IDimensionMember;

public class DefaultPageDimensionEntry implements IPageDimensionEntry {

	private List<IDimensionMember> members = new ArrayList<IDimensionMember>(16);

	private IDimension dimension;

	private List<String> exProp = new ArrayList<String>(16);

	@Override
	public List<IDimensionMember> getMembers() {
		return members;
	}

	@Override
	public void setMembers(List<IDimensionMember> members) {
		// Replaces the list outright, so later addOneMember and addMembers calls write into the
		// list passed here. A null list makes them throw NullPointerException.
		this.members = members;
	}

	@Override
	public boolean addOneMember(IDimensionMember member) {
		return members.add(member);
	}

	@Override
	public boolean addMembers(List<IDimensionMember> members) {
		// Returns true only if the list grew; a null argument makes addAll throw
		// NullPointerException.
		return this.members.addAll(members);
	}

	@Override
	public IDimension getDimension() {
		return dimension;
	}

	@Override
	public void setDimension(IDimension dimension) {
		this.dimension = dimension;
	}

	@Override
	public List<String> getExProp() {
		return exProp;
	}

	@Override
	public void setExProp(List<String> exProp) {
		this.exProp = exProp;
	}

}
