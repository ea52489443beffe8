package kd.epm.eb.spread.template.dimension;

import java.util.List;

import kd.epm.eb.spread.template.IBaseEntry;
import kd.epm.eb.spread.template.dimension.userdefinedproperty.PropertyEntry;

/**
 * A dimension used by a template: id, name, number, its order in the model and the user-defined
 * properties shown with it.
 */
public interface IDimension extends IBaseEntry {

	Long getId();

	void setId(Long id);

	String getName();

	void setName(String name);

	String getNumber();

	void setNumber(String number);

	/**
	 * 0 when never set.
	 */
	int getDSeq();

	void setDSeq(int dSeq);

	/**
	 * DefaultDimension never returns null here, and it returns the live list.
	 */
	List<PropertyEntry> getPropertyEntries();

	void setPropertyEntries(List<PropertyEntry> propertyEntries);

	/**
	 * The entity its members are kept in.
	 */
	String getMemberModel();

	void setMemberModel(String memberModel);
}
