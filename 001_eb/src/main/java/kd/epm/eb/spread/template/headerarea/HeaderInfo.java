/*
 * A plain IHeaderInfo implementation that keeps the header type, id, number, name and referenced
 * dimension as fields, with no checks on any of them.
 */
package kd.epm.eb.spread.template.headerarea;

public class HeaderInfo implements IHeaderInfo {

	private static final long serialVersionUID = 1L;

	private String type;

	private Long id;

	private String number;

	private String name;

	private String refDimension;

	public HeaderInfo() {
	}

	/**
	 * Leaves id, name and refDimension null.
	 */
	public HeaderInfo(String type, String number) {
		this.type = type;
		this.number = number;
	}

	/**
	 * This form also records the dimension that a property header belongs to; id and name still
	 * stay null.
	 */
	public HeaderInfo(String type, String number, String refDimension) {
		this.type = type;
		this.number = number;
		this.refDimension = refDimension;
	}

	@Override
	public String getType() {
		return type;
	}

	@Override
	public void setType(String type) {
		this.type = type;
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
	public String getNumber() {
		return number;
	}

	@Override
	public void setNumber(String number) {
		this.number = number;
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
	public String getRefDimension() {
		return refDimension;
	}

	@Override
	public void setRefDimension(String refDimension) {
		this.refDimension = refDimension;
	}
}
