// Part of the host platform stand-in (stubs/, see README): not the platform's own code.
package kd.bos.entity.validate;

import java.util.ArrayList;
import java.util.List;

/** Stand-in for the host platform's messages of one validator. */
public class ValidateResult {

	private final List<ValidationErrorInfo> allErrorInfo = new ArrayList<>();

	public List<ValidationErrorInfo> getAllErrorInfo() {
		return allErrorInfo;
	}

	public void addValidationErrorInfo(ValidationErrorInfo info) {
		allErrorInfo.add(info);
	}

	/** True while no message of level Error was added. */
	public boolean isSuccess() {
		for (ValidationErrorInfo info : allErrorInfo) {
			if (info.getLevel() == ErrorLevel.Error) {
				return false;
			}
		}
		return true;
	}
}
