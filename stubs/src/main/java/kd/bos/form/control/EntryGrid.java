/* Stand-in for the host platform (kd.bos forms): a plain working replacement so the project builds and runs; not the platform's own code. */
package kd.bos.form.control;

import java.util.List;

import kd.bos.entity.report.CellStyle;

/** The grid that shows an entry's rows; cell styles set on it are recorded. */
public class EntryGrid extends AbstractGrid {
	public void setCellStyle(List<CellStyle> styles) {
		setState("cellStyle", styles);
	}
}
