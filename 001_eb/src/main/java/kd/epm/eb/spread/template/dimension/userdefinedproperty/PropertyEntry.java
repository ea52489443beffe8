/*
 * Carries the id, name and number of one user-defined property, and nothing checks the values
 * given. The no-argument constructor leaves all three fields null. PropertyValueEntry points to
 * one of these to name the property its value is for.
 */
package kd.epm.eb.spread.template.dimension.userdefinedproperty;

import java.io.Serializable;

/**
 * A user-defined property of a dimension.
 */
public class PropertyEntry implements Serializable {

	private static final long serialVersionUID = 1L;

	private Long id;

	private String name;

	private String number;

	public PropertyEntry() {
	}

	public PropertyEntry(Long id, String name, String number) {
		this.id = id;
		this.name = name;
		this.number = number;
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
