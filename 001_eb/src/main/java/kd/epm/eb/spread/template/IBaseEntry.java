package kd.epm.eb.spread.template;

import java.io.Serializable;

/**
 * Something of a template known by id, number and name (a template, model, dimension or member).
 */
public interface IBaseEntry extends Serializable {

	/**
	 * Serializable, so implementations must keep their fields serializable.
	 */
	Long getId();

	void setId(Long id);

	String getNumber();

	void setNumber(String number);

	String getName();

	void setName(String name);
}
