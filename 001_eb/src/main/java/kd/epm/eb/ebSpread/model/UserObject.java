package kd.epm.eb.ebSpread.model;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * The extra data kept on a cell, by key; the dimension members of the cell are kept in order
 * under their own key.
 */
public class UserObject extends HashMap<String, Object> {

	private static final long serialVersionUID = 1L;

	/**
	 * The key is also reachable through put. Anything there that is not a List makes the casts
	 * below throw ClassCastException.
	 */
	private static final String DIM_MEMBERS = "dimMembers";

	public UserObject() {
		super();
	}

	public UserObject(int initialCapacity) {
		super(initialCapacity);
	}

	public Object getUserObject(String key) {
		return get(key);
	}

	public void setUserObject(String key, Object value) {
		put(key, value);
	}

	@SuppressWarnings("unchecked")
	public void addDim2UserObject(IDimMember member) {
		List<IDimMember> members = (List<IDimMember>) get(DIM_MEMBERS);
		if (members == null) {
			members = new ArrayList<>(4);
			put(DIM_MEMBERS, members);
		}
		members.add(member);
	}

	@SuppressWarnings("unchecked")
	public List<IDimMember> getMemberFromUserObject() {
		List<IDimMember> members = (List<IDimMember>) get(DIM_MEMBERS);
		// The empty list is not stored, so adding to it is lost.
		return members == null ? new ArrayList<>(0) : members;
	}
}
