/*
 * Serializable value holder for one permission detail entry: a member or property-value number,
 * whether it is a member, the number of the view it belongs to, and an include flag. It is filled
 * either through the four-argument constructor or through the no-argument constructor followed by
 * setters, and it checks none of its values.
 */
package kd.epm.eb.common.permission.pojo;

import java.io.Serializable;

public class MemberPermDetailRecord implements Serializable {

	private static final long serialVersionUID = 1L;
	
	private String memberNumber;
	
	private boolean isMember;
	
	private String viewNumber;
	
	private boolean include;

	public MemberPermDetailRecord(String memberNumber, boolean isMember, String viewNumber, boolean include) {
		this.memberNumber = memberNumber;
		this.isMember = isMember;
		this.viewNumber = viewNumber;
		this.include = include;
	}
	
	public MemberPermDetailRecord() {
		
	}

	public String getMemberNumber() {
		return memberNumber;
	}

	public void setMemberNumber(String memberNumber) {
		this.memberNumber = memberNumber;
	}

	public String getViewNumber() {
		return viewNumber;
	}

	public void setViewNumber(String viewNumber) {
		this.viewNumber = viewNumber;
	}

	public boolean isMember() {
		return isMember;
	}

	/**
	 * Drops the "is" prefix so that it pairs with the isMember() getter, and it writes the
	 * isMember field.
	 */
	public void setMember(boolean member) {
		isMember = member;
	}

	public boolean isInclude() {
		return include;
	}

	public void setInclude(boolean include) {
		this.include = include;
	}
	
}
