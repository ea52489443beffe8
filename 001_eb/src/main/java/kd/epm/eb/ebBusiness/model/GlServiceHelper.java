package kd.epm.eb.ebBusiness.model;

import java.util.List;
import java.util.Map;

import kd.bos.servicehelper.DispatchServiceHelper;

/**
 * The general ledger application's services that fetch formulas read.
 */
public class GlServiceHelper {

	/**
	 * The cash flow amounts of the ledger for the query, one map of the selected fields per row.
	 */
	public static List<Map<String, Object>> getCashFlowAmount(CashflowQueryParam param) {
		// The service is named by text, so a wrong name fails only when called, never at compile
		// time.
		return DispatchServiceHelper.invokeBizService("fi", "gl", "CashflowService", "getCashFlowAmount", param);
	}
}
