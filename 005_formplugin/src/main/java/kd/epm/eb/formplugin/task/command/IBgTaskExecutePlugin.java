package kd.epm.eb.formplugin.task.command;

import kd.epm.eb.spread.baseplugin.AbstractReportPlugin;

/**
 * A plug-in of a budget-task page that hosts a report: it hands out the report plug-in that
 * processes the report shown on its page.
 */
public interface IBgTaskExecutePlugin {

	/**
	 * Hands out the report plug-in that processes the report shown on this page.
	 */
	AbstractReportPlugin getReportProcessPlugin();
}
