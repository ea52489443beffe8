// Part of the host platform stand-in (stubs/, see README): not the platform's own code.
package kd.bos.entity.validate;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.MainEntityType;

/**
 * Stand-in for the host platform's context that an operation hands its validators: the entity,
 * the operation, its option and the results of the validators that ran before.
 */
public class ValidateContext {

	private final MainEntityType subEntityType;
	private final String operateKey;
	private final OperateOption option;
	private final ValidateResultCollection validateResults;

	public ValidateContext(MainEntityType subEntityType, String operateKey, OperateOption option,
			ValidateResultCollection validateResults) {
		this.subEntityType = subEntityType;
		this.operateKey = operateKey;
		this.option = option;
		this.validateResults = validateResults;
	}

	public MainEntityType getSubEntityType() {
		return subEntityType;
	}

	public String getOperateKey() {
		return operateKey;
	}

	public OperateOption getOption() {
		return option;
	}

	public ValidateResultCollection getValidateResults() {
		return validateResults;
	}
}
