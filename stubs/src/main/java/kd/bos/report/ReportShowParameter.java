/* Stand-in for the host platform (kd.bos forms): a plain working replacement so the project builds and runs; not the platform's own code. */
package kd.bos.report;

import kd.bos.form.FormShowParameter;

/** What a report form is opened with. */
public class ReportShowParameter extends FormShowParameter {
	private static final long serialVersionUID = 1L;
}
