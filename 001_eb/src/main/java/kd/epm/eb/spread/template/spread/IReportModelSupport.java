package kd.epm.eb.spread.template.spread;

import kd.epm.eb.spread.template.spreadmanager.IEbSpreadManager;

/**
 * A form that lays a template out with a spread manager.
 */
public interface IReportModelSupport {

	/**
	 * The manager that lays the template out. cacheSpreadManager keeps it for the next request.
	 */
	IEbSpreadManager getSpreadManager();

	void setEbSpreadManager(IEbSpreadManager ebSpreadManager);

	/** Keeps the spread manager in the page cache for the next request. */
	void cacheSpreadManager();
}
