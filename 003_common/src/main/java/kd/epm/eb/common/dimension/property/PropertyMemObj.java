package kd.epm.eb.common.dimension.property;

import java.io.Serializable;

/**
 * One value of a custom property (written for the report code of 001_eb), with its range and
 * order.
 */
public class PropertyMemObj implements Serializable {

	private static final long serialVersionUID = 1L;

	private Long id;

	private String name;

	private String number;

	/**
	 * Defaults to 10, the RangeEnum value for the member only, when the no-argument constructor is
	 * used.
	 */
	private int scope = 10;

	/**
	 * Neither constructor sets the order, so it stays 0 until setDseq.
	 */
	private int dseq;

	public PropertyMemObj() {
	}

	public PropertyMemObj(Long id, String name, String number, int scope) {
		this.id = id;
		this.name = name;
		this.number = number;
		this.scope = scope;
	}

	public Long getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getNumber() {
		return number;
	}

	public int getScope() {
		return scope;
	}

	public int getDseq() {
		return dseq;
	}

	public void setDseq(int dseq) {
		this.dseq = dseq;
	}
}
