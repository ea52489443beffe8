/*
 * Declares the serializable contract for a page-dimension entry: one dimension, the members chosen
 * for it, and a list of extra property strings, with methods to replace or append to the member
 * list.
 */
package kd.epm.eb.spread.template.pagedim;

import java.io.Serializable;
import java.util.List;

import kd.epm.eb.spread.template.dimension.IDimension;
import kd.epm.eb.spread.template.dimension.IDimensionMember;

public interface IPageDimensionEntry extends Serializable {
	
	/**
	 * 获取维度成员
	 */
	public List<IDimensionMember> getMembers();
	
	public void setMembers(List<IDimensionMember> members);
	
	/**
	 * In DefaultPageDimensionEntry the boolean results come from List.add and addAll, and report
	 * whether the member list changed.
	 */
	public boolean addOneMember(IDimensionMember member);
	
	public boolean addMembers(List<IDimensionMember> members);
	
	public IDimension getDimension();
	
	public void setDimension(IDimension dimension);

	public List<String> getExProp();
	
	public void setExProp(List<String> exProp);

}
