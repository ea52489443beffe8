// Part of the host platform stand-in (stubs/, see README): not the platform's own code.
package kd.bos.entity.validate;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/** Stand-in for the host platform's results of all validators of one operation. */
public class ValidateResultCollection {

	private final List<ValidateResult> validateErrors = new ArrayList<>();

	public void addValidateError(ValidateResult result) {
		validateErrors.add(result);
	}

	public List<ValidationErrorInfo> getAllErrorInfo() {
		List<ValidationErrorInfo> all = new ArrayList<>();
		for (ValidateResult r : validateErrors) {
			all.addAll(r.getAllErrorInfo());
		}
		return all;
	}

	/** The primary keys of the data entities that have a message of level Error. */
	public Set<Object> getErrorPkIds() {
		Set<Object> ids = new LinkedHashSet<>();
		for (ValidationErrorInfo info : getAllErrorInfo()) {
			if (info.getLevel() == ErrorLevel.Error && info.getPkValue() != null) {
				ids.add(info.getPkValue());
			}
		}
		return ids;
	}

	/** The indexes of the data entities that have a message of level Error. */
	public Set<Integer> getErrorDataIndexs() {
		Set<Integer> idx = new LinkedHashSet<>();
		for (ValidationErrorInfo info : getAllErrorInfo()) {
			if (info.getLevel() == ErrorLevel.Error) {
				idx.add(info.getDataEntityIndex());
			}
		}
		return idx;
	}

	public boolean isSuccess() {
		for (ValidateResult r : validateErrors) {
			if (!r.isSuccess()) {
				return false;
			}
		}
		return true;
	}
}
