// Part of the host platform stand-in (stubs/, see README): not the platform's own code.
package kd.bos.entity.plugin;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.plugin.args.RollbackOperationArgs;

/**
 * Stand-in for the host platform's base of an operation plug-in. The operation (see
 * {@link kd.bos.entity.operate.OperationEngine}) sets the entity type, the key, the option and the
 * result, then raises the events in the platform's order.
 */
public abstract class AbstractOperationServicePlugIn {

	protected MainEntityType billEntityType;
	protected OperationResult operationResult;
	private OperateOption option;
	private String operationKey;

	public void initialize(MainEntityType billEntityType, String operationKey, OperateOption option,
			OperationResult operationResult) {
		this.billEntityType = billEntityType;
		this.operationKey = operationKey;
		this.option = option;
		this.operationResult = operationResult;
	}

	public OperateOption getOption() {
		return option;
	}

	public OperationResult getOperationResult() {
		return operationResult;
	}

	public String getOperationKey() {
		return operationKey;
	}

	public void onPreparePropertys(PreparePropertysEventArgs e) {
	}

	public void onAddValidators(AddValidatorsEventArgs e) {
	}

	public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
	}

	public void beginOperationTransaction(BeginOperationTransactionArgs e) {
	}

	public void endOperationTransaction(EndOperationTransactionArgs e) {
	}

	public void rollbackOperation(RollbackOperationArgs e) {
	}

	public void afterExecuteOperationTransaction(AfterOperationArgs e) {
	}
}
