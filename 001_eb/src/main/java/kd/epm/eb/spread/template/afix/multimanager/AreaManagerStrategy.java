package kd.epm.eb.spread.template.afix.multimanager;

import java.util.Map;

import kd.epm.eb.spread.template.spreadmanager.IEbSpreadManager;
import kd.epm.eb.spread.utils.ReportVar.ReportVarUtil;

/**
 * What the areas of one fixed template share while they are built: the variable values of the
 * report's process, read once for all areas and only for a template that uses variables.
 */
public class AreaManagerStrategy {

	private boolean loadVarValue;

	private Map<String, Map<String, String>> varValues;

	public void setLoadVarValue(boolean loadVarValue) {
		this.loadVarValue = loadVarValue;
	}

	public Map<String, Map<String, String>> getVarValues(IEbSpreadManager spreadManager) {
		// Without variables nothing is read and null is returned.
		if (!loadVarValue)
			return null;
		// Read once and kept for all areas; a null result is read again on the next call.
		if (varValues == null)
			varValues = ReportVarUtil.getVarValues(spreadManager.getProcessType(), spreadManager.getModelobj().getId(),
					spreadManager.getProcessId(), "1");
		return varValues;
	}
}
