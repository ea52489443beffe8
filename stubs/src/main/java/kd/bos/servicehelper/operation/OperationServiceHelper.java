// Part of the host platform stand-in (stubs/, see README): not the platform's own code.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.operate.OperationEngine;
import kd.bos.entity.operate.result.OperationResult;

/**
 * Stand-in for the host platform's service that runs an entity's operation from code, through the
 * operation's plug-ins and validators (see {@link OperationEngine}).
 */
public class OperationServiceHelper {

	/** Runs the operation on the stored data entities of these primary keys. */
	public static OperationResult executeOperate(String operationKey, String entityNumber, Object[] pkIds,
			OperateOption option) {
		return OperationEngine.executeCatching(operationKey, entityNumber, OperationEngine.load(entityNumber, pkIds), option);
	}
}
