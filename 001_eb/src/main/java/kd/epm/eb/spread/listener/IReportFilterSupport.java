package kd.epm.eb.spread.listener;

import kd.epm.eb.spread.template.ITemplateModel;

/**
 * A report whose rows can be filtered: it gives its template and takes back the data of the rows
 * loaded in virtual mode.
 */
public interface IReportFilterSupport {

	ITemplateModel getTemplateModel();

	/**
	 * The argument is untyped, so the implementation must cast it to what it expects.
	 */
	void virtualModelCallBack(Object dataInfo);
}
