package kd.epm.eb.ebSpread.model;

import java.io.Serializable;

import kd.epm.eb.ebSpread.common.variant.Variant;

/**
 * The value held by a cell; a new cell holds an empty value, never null.
 */
public class CellData implements Serializable {

	private static final long serialVersionUID = 1L;

	private Variant data = new Variant();

	public CellData() {
	}

	public CellData(Variant data) {
		setData(data);
	}

	public Variant getData() {
		return data;
	}

	public void setData(Variant data) {
		// A null value becomes an empty Variant, so getData never returns null.
		this.data = data == null ? new Variant() : data;
	}
}
