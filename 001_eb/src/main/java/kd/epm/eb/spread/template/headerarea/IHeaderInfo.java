package kd.epm.eb.spread.template.headerarea;

import java.io.Serializable;

/**
 * One column (or row) header of a report area: a "Dimension" header names a dimension; a
 * "Property" header names a property of the dimension in refDimension.
 */
public interface IHeaderInfo extends Serializable {

	/**
	 * "Dimension" or "Property". The text decides how number and refDimension are read.
	 */
	String getType();

	void setType(String type);

	Long getId();

	void setId(Long id);

	String getNumber();

	void setNumber(String number);

	String getName();

	void setName(String name);

	/**
	 * Only meaningful for "Property" headers.
	 */
	String getRefDimension();

	void setRefDimension(String refDimension);
}
