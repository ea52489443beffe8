package kd.epm.eb.spread.analyze;

import kd.epm.eb.spread.template.ITemplateModel;

/**
 * A report that can be analysed from its cells: it gives its template and handles a double click
 * on a locked cell (where the analysis of that cell starts).
 */
public interface IQuickAnalyzeSupport {

	ITemplateModel getTemplateModel();

	void doubleClickLockedCell(int row, int col);
}
