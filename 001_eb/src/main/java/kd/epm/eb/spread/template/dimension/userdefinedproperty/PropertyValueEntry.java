/*
 * Pairs one value, given by its own id, name and number, with the PropertyEntry it is a value of.
 * The constructor stores the given property reference as is, so two values built with the same
 * entry share it.
 */
package kd.epm.eb.spread.template.dimension.userdefinedproperty;

import java.io.Serializable;

/**
 * The value of one user-defined property on a member.
 */
public class PropertyValueEntry implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Null on an instance made with the no-argument constructor until setProperty is called.
	 */
	private PropertyEntry property;

	private Long id;

	private String name;

	private String number;

	public PropertyValueEntry() {
	}

	public PropertyValueEntry(PropertyEntry property, Long id, String name, String number) {
		this.property = property;
		this.id = id;
		this.name = name;
		this.number = number;
	}

	public PropertyEntry getProperty() {
		return property;
	}

	public void setProperty(PropertyEntry property) {
		this.property = property;
	}

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getNumber() {
		return number;
	}

	public void setNumber(String number) {
		this.number = number;
	}
}
