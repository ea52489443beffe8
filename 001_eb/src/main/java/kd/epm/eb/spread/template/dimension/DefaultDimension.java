/*
 * Stores a dimension's id, name, number, order, user-defined properties and member model as plain
 * fields behind the IDimension accessors. The constructors fill the identity fields and, in one
 * form, the order; every other field is set afterwards.
 */
package kd.epm.eb.spread.template.dimension;

import java.util.ArrayList;
import java.util.List;

import kd.epm.eb.spread.template.dimension.userdefinedproperty.PropertyEntry;

/**
 * Plain serializable template dimension.
 */
public class DefaultDimension implements IDimension {

	private static final long serialVersionUID = 1L;

	private Long id;

	private String name;

	private String number;

	/**
	 * Stays 0 when either of the first two constructors is used.
	 */
	private int dSeq;

	private List<PropertyEntry> propertyEntries;

	public DefaultDimension() {
	}

	public DefaultDimension(Long id, String name, String number) {
		this.id = id;
		this.name = name;
		this.number = number;
	}

	public DefaultDimension(Long id, String name, String number, int dSeq) {
		this(id, name, number);
		this.dSeq = dSeq;
	}

	@Override
	public Long getId() {
		return id;
	}

	@Override
	public void setId(Long id) {
		this.id = id;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public void setName(String name) {
		this.name = name;
	}

	@Override
	public String getNumber() {
		return number;
	}

	@Override
	public void setNumber(String number) {
		this.number = number;
	}

	@Override
	public int getDSeq() {
		return dSeq;
	}

	@Override
	public void setDSeq(int dSeq) {
		this.dSeq = dSeq;
	}

	/**
	 * Creates and stores an empty list when none is held, so callers always get a list they can
	 * add to, even after setPropertyEntries(null).
	 */
	@Override
	public List<PropertyEntry> getPropertyEntries() {
		if (propertyEntries == null)
			propertyEntries = new ArrayList<>();
		return propertyEntries;
	}

	@Override
	public void setPropertyEntries(List<PropertyEntry> propertyEntries) {
		this.propertyEntries = propertyEntries;
	}

	/**
	 * No constructor sets it, so it stays null until setMemberModel is called.
	 */
	private String memberModel;

	@Override
	public String getMemberModel() {
		return memberModel;
	}

	@Override
	public void setMemberModel(String memberModel) {
		this.memberModel = memberModel;
	}
}
