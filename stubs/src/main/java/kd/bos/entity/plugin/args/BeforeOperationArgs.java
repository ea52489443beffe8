// Part of the host platform stand-in (stubs/, see README): not the platform's own code.
package kd.bos.entity.plugin.args;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;

/**
 * Stand-in for the host platform's event before an operation's transaction: the data entities that
 * passed validation, as a list a plug-in may shrink; a plug-in may cancel the whole operation with
 * a message.
 */
public class BeforeOperationArgs {

	private final String operationKey;
	private final List<ExtendedDataEntity> validExtDataEntities;
	private boolean cancel;
	private String cancelMessage;

	public BeforeOperationArgs(String operationKey, List<ExtendedDataEntity> validExtDataEntities) {
		this.operationKey = operationKey;
		this.validExtDataEntities = new ArrayList<>(validExtDataEntities);
	}

	public String getOperationKey() {
		return operationKey;
	}

	public List<ExtendedDataEntity> getValidExtDataEntities() {
		return validExtDataEntities;
	}

	/** The data entities still in the operation (those of {@link #getValidExtDataEntities()}). */
	public DynamicObject[] getDataEntities() {
		DynamicObject[] objs = new DynamicObject[validExtDataEntities.size()];
		for (int i = 0; i < objs.length; i++) {
			objs[i] = validExtDataEntities.get(i).getDataEntity();
		}
		return objs;
	}

	public boolean isCancel() {
		return cancel;
	}

	public void setCancel(boolean cancel) {
		this.cancel = cancel;
	}

	public String getCancelMessage() {
		return cancelMessage;
	}

	public void setCancelMessage(String cancelMessage) {
		this.cancelMessage = cancelMessage;
	}
}
