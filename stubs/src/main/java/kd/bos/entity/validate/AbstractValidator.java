// Part of the host platform stand-in (stubs/, see README): not the platform's own code.
package kd.bos.entity.validate;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.ExtendedDataEntity;

/**
 * Stand-in for the host platform's base of a validator. The operation (see
 * {@link kd.bos.entity.operate.OperationEngine}) hands it the data entities, the context and the
 * keys, then calls {@link #validate()}; the messages it adds land in its {@link ValidateResult},
 * and a data entity with an Error is not saved.
 */
public abstract class AbstractValidator {

	private ExtendedDataEntity[] dataEntities = new ExtendedDataEntity[0];
	private ValidateContext validateContext;
	private ValidateResult validateResult = new ValidateResult();
	protected String entityKey;
	private String operateKey;

	public abstract void validate();

	public ExtendedDataEntity[] getDataEntities() {
		return dataEntities;
	}

	public void setDataEntities(ExtendedDataEntity[] dataEntities) {
		this.dataEntities = dataEntities;
	}

	public ValidateContext getValidateContext() {
		return validateContext;
	}

	public void setValidateContext(ValidateContext validateContext) {
		this.validateContext = validateContext;
	}

	public OperateOption getOption() {
		return validateContext == null ? null : validateContext.getOption();
	}

	public ValidateResult getValidateResult() {
		return validateResult;
	}

	public void setValidateResult(ValidateResult validateResult) {
		this.validateResult = validateResult;
	}

	public String getEntityKey() {
		return entityKey;
	}

	public void setEntityKey(String entityKey) {
		this.entityKey = entityKey;
	}

	public String getOperateKey() {
		return operateKey;
	}

	public void setOperateKey(String operateKey) {
		this.operateKey = operateKey;
	}

	public void addErrorMessage(ExtendedDataEntity dataEntity, String message) {
		addMessage(dataEntity, "", message, ErrorLevel.Error);
	}

	public void addMessage(ExtendedDataEntity dataEntity, String message, ErrorLevel level) {
		addMessage(dataEntity, "", message, level);
	}

	public void addMessage(ExtendedDataEntity dataEntity, String title, String message, ErrorLevel level) {
		validateResult.addValidationErrorInfo(new ValidationErrorInfo("", dataEntity.getBillPkId(),
				dataEntity.getDataEntityIndex(), dataEntity.getRowIndex(), getClass().getName(), title, message, level));
	}
}
