/* Stand-in for the host platform (kd.bos forms): a plain working replacement so the project builds and runs; not the platform's own code. */
package kd.bos.bill;

import kd.bos.form.FormShowParameter;

/** What a bill form is opened with: the primary key of the bill shown (none for a new one). */
public class BillShowParameter extends FormShowParameter {
	private static final long serialVersionUID = 1L;
	private Object pkId;

	public Object getPkId() {
		return pkId;
	}

	public void setPkId(Object pkId) {
		this.pkId = pkId;
	}
}
