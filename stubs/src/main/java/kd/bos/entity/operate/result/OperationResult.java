// Part of the host platform stand-in (stubs/, see README): not the platform's own code.
package kd.bos.entity.operate.result;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.validate.ErrorLevel;
import kd.bos.entity.validate.ValidateResultCollection;
import kd.bos.entity.validate.ValidationErrorInfo;

/**
 * Stand-in for the host platform's result of an operation: whether it succeeded, the keys of the
 * data entities it carried out, the validators' results, further messages that plug-ins added, and
 * a message for the user.
 */
public class OperationResult implements Serializable {

	private static final long serialVersionUID = 1L;

	private boolean success = true;
	private String message;
	private int messageType;
	private boolean showMessage = true;
	private int billCount;
	private final List<Object> successPkIds = new ArrayList<>();
	private ValidateResultCollection validateResult = new ValidateResultCollection();
	private final List<ValidationErrorInfo> errorInfos = new ArrayList<>();

	/** False once the operation was cancelled or failed, or a message of level Error stands. */
	public boolean isSuccess() {
		if (!success || !validateResult.isSuccess()) {
			return false;
		}
		for (ValidationErrorInfo info : errorInfos) {
			if (info.getLevel() == ErrorLevel.Error) {
				return false;
			}
		}
		return true;
	}

	public void setSuccess(boolean success) {
		this.success = success;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public int getMessageType() {
		return messageType;
	}

	public void setMessageType(int messageType) {
		this.messageType = messageType;
	}

	public boolean isShowMessage() {
		return showMessage;
	}

	public void setShowMessage(boolean showMessage) {
		this.showMessage = showMessage;
	}

	/** How many data entities the operation was asked to carry out. */
	public int getBillCount() {
		return billCount;
	}

	public void setBillCount(int billCount) {
		this.billCount = billCount;
	}

	public List<Object> getSuccessPkIds() {
		return successPkIds;
	}

	public ValidateResultCollection getValidateResult() {
		return validateResult;
	}

	public void setValidateResult(ValidateResultCollection validateResult) {
		this.validateResult = validateResult;
	}

	public void addErrorInfo(ValidationErrorInfo info) {
		errorInfos.add(info);
	}

	/** The validators' messages, then those added to the result itself. */
	public List<ValidationErrorInfo> getAllErrorInfo() {
		List<ValidationErrorInfo> all = new ArrayList<>(validateResult.getAllErrorInfo());
		all.addAll(errorInfos);
		return all;
	}
}
