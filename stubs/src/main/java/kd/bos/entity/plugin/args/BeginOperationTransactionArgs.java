package kd.bos.entity.plugin.args;

import kd.bos.dataentity.entity.DynamicObject;

/** Stand-in for the host platform's event at the start of an operation's transaction, before the data entities are written. */
public class BeginOperationTransactionArgs {

	private final String operationKey;
	private final DynamicObject[] dataEntities;

	public BeginOperationTransactionArgs(String operationKey, DynamicObject[] dataEntities) {
		this.operationKey = operationKey;
		this.dataEntities = dataEntities;
	}

	public String getOperationKey() {
		return operationKey;
	}

	public DynamicObject[] getDataEntities() {
		return dataEntities;
	}
}
