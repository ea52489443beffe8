package kd.epm.eb.spread.template.dimension;

import java.util.List;

import kd.epm.eb.spread.template.IBaseEntry;
import kd.epm.eb.spread.template.dimension.userdefinedproperty.PropertyValueEntry;

/**
 * A member chosen in a template, with its range (scope) and the values of its user-defined
 * properties.
 */
public interface IDimensionMember extends IBaseEntry {

	/**
	 * The setter parameter is named scopeType, but the getter is plain getScope. This interface
	 * gives the int no fixed range.
	 */
	void setScope(int scopeType);

	int getScope();

	void setId(Long id);

	Long getId();

	String getName();

	void setName(String name);

	String getNumber();

	void setNumber(String number);

	String getShowNumber();

	void setShowNumber(String showNumber);

	List<PropertyValueEntry> getPropertyValueEntries();

	void setPropertyValueEntries(List<PropertyValueEntry> propertyValueEntries);

	/**
	 * The pair is setLeaf/getIsLeaf, which differ in name from each other.
	 */
	void setLeaf(boolean isLeaf);

	boolean getIsLeaf();

	String getType();

	/**
	 * No setter for type is declared here.
	 */
	void setLongNumber(String longNumber);

	String getLongNumber();
}
