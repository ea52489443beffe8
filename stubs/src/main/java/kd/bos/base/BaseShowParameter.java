/* Stand-in for the host platform (kd.bos forms): a plain working replacement so the project builds and runs; not the platform's own code. */
package kd.bos.base;

import kd.bos.bill.BillShowParameter;

/** What a base data form is opened with. */
public class BaseShowParameter extends BillShowParameter {
	private static final long serialVersionUID = 1L;
}
