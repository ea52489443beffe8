package kd.epm.eb.ebBusiness.model;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.epm.eb.common.ebcommon.common.log.BcmLogFactory;
import kd.epm.eb.common.ebcommon.common.log.WatchLogger;

/**
 * A fetch formula written in a report (for example acctcf(...)): its text, the values the report
 * hands it (fiscal year, period, organisation, currency ...), the error found in it (none when
 * empty) and the value it fetched.
 */
public abstract class AbstractFormula implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Transient fields get no initializer on deserialization, so after a round trip log is null.
	 */
	protected transient WatchLogger log = BcmLogFactory.getWatchLogInstance(getClass());

	protected String formulaStr;

	protected String msg;

	protected Map<String, Object> params = new HashMap<>(8);

	protected Double result;

	public AbstractFormula(String formulaStr) {
		this.formulaStr = formulaStr;
	}

	public String getFormulaStr() {
		return formulaStr;
	}

	public String getMsg() {
		return msg;
	}

	public Map<String, Object> getParams() {
		return params;
	}

	public void setParams(Map<String, Object> params) {
		// A null map becomes an empty one, so params is never null.
		this.params = params == null ? new HashMap<>(8) : params;
	}

	/** The value fetched by the last run (null before a run or when it failed). */
	public Double getValue() {
		return result;
	}

	/** Resolves the formula in the model and fetches its value. */
	public abstract void excute(Long modelId);

	/**
	 * Gives the formula back as text.
	 */
	public abstract String unParse();

	/**
	 * Each row is one map of field name to value.
	 */
	public abstract List<Map<String, Object>> query();
}
