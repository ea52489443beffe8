/* Stand-in for the host platform (kd.bos forms): a plain working replacement so the project builds and runs; not the platform's own code. */
package kd.bos.form.spread;

import java.io.Serializable;

/** A look-up typed into a spreadsheet cell: the cell (r, c) and the typed value. */
public class LookUpDataArgs implements Serializable {
	private static final long serialVersionUID = 1L;
	private int r;
	private int c;
	private Object value;
	private String entityId;

	public int getR() {
		return r;
	}

	public void setR(int r) {
		this.r = r;
	}

	public int getC() {
		return c;
	}

	public void setC(int c) {
		this.c = c;
	}

	public Object getValue() {
		return value;
	}

	public void setValue(Object value) {
		this.value = value;
	}

	public String getEntityId() {
		return entityId;
	}

	public void setEntityId(String entityId) {
		this.entityId = entityId;
	}
}
