package kd.epm.eb.spread.control.proxy;

import java.util.List;

/**
 * Collects commands for the spreadsheet control and sends them together: "L" lock cells, "U"
 * unlock cells, "S" set cell styles. The list holds cell areas, cells or area styles.
 */
public interface ISpreadProxy {

	/**
	 * Calls only collect; nothing reaches the control until executeCommand.
	 */
	void proxyCommand(String command, List<?> paras);

	/** Sends what was collected and starts over. */
	void executeCommand();
}
