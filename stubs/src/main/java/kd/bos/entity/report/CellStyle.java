package kd.bos.entity.report;

import java.io.Serializable;

/** Stand-in for the host platform's style of one cell of a grid: field, row and colours. */
public class CellStyle implements Serializable {

	private static final long serialVersionUID = 1L;

	private String fieldKey;
	private int row;
	private String foreColor;

	public String getFieldKey() {
		return fieldKey;
	}

	public void setFieldKey(String fieldKey) {
		this.fieldKey = fieldKey;
	}

	public int getRow() {
		return row;
	}

	public void setRow(int row) {
		this.row = row;
	}

	public String getForeColor() {
		return foreColor;
	}

	public void setForeColor(String foreColor) {
		this.foreColor = foreColor;
	}
}
