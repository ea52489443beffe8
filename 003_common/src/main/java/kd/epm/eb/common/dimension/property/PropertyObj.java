package kd.epm.eb.common.dimension.property;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A custom property shown beside a dimension in a report (written for the report code of 001_eb):
 * the property and the values it takes.
 */
public class PropertyObj implements Serializable {

	private static final long serialVersionUID = 1L;

	private Long id;

	private String name;

	private String number;

	/**
	 * Starts empty. The getter returns the list itself, so callers can add values to it.
	 */
	private List<PropertyMemObj> propertyValueEntries = new ArrayList<>();

	public PropertyObj() {
	}

	public PropertyObj(Long id, String name, String number) {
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

	public List<PropertyMemObj> getPropertyValueEntries() {
		return propertyValueEntries;
	}

	public void setPropertyValueEntries(List<PropertyMemObj> propertyValueEntries) {
		this.propertyValueEntries = propertyValueEntries;
	}
}
