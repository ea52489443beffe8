/* Stand-in for the host platform (kd.bos forms): a plain working replacement so the project builds and runs; not the platform's own code. */
package kd.bos.form.events;

import java.util.EventObject;

import kd.bos.entity.operate.result.OperationResult;

/** An operation ran from a form: its key and result. Its source is the FormOperate. */
public class AfterDoOperationEventArgs extends EventObject {
	private static final long serialVersionUID = 1L;
	private final String operateKey;
	private final transient OperationResult operationResult;

	public AfterDoOperationEventArgs(Object source, String operateKey, OperationResult operationResult) {
		super(source);
		this.operateKey = operateKey;
		this.operationResult = operationResult;
	}

	public String getOperateKey() {
		return operateKey;
	}

	public OperationResult getOperationResult() {
		return operationResult;
	}
}
