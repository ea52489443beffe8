package kd.bos.entity.plugin.args;

import kd.bos.dataentity.entity.DynamicObject;

/** Stand-in for the host platform's event at the end of an operation's transaction, after the data entities were written. */
public class EndOperationTransactionArgs {

	private final String operationKey;
	private final DynamicObject[] dataEntities;

	public EndOperationTransactionArgs(String operationKey, DynamicObject[] dataEntities) {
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
