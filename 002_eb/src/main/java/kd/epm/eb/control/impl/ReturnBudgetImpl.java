/*
 * Returns a bill. It loads all of the bill's control records and marks them deleted through the
 * inherited markDeleted. It also sets the return flag on the control manager and always finishes
 * the log.
 */
package kd.epm.eb.control.impl;

import java.util.List;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.control.face.IControlParameter;
import kd.epm.eb.control.impl.model.BgControlRecord;
import kd.epm.eb.control.utils.BgControlLogUtils;

/**
 * @desc 退回释放预算：单据（或指定分录）的管控记录标记为删除，单据占用、执行的预算（以及对上游单据的冲销）全部释放
 */
public class ReturnBudgetImpl extends AbstractRecordControlImpl {

	private static final Log log = LogFactory.getLog(ReturnBudgetImpl.class);

	public ReturnBudgetImpl(IControlParameter parameter) {
		super(parameter);
	}

	public void returnBudget() {
		getStats().addInfo("begin returnBudget.");
		try {
			List<BgControlRecord> records = queryBillRecords();
			// The flag is set before the empty check, so it is on even when the bill has no
			// records.
			getParameter().getControlManager().setReturnBudget(true);
			if (records.isEmpty()) {
				return;
			}
			// Every record of the bill is marked, whatever its occupation type.
			markDeleted(records);
		} finally {
			getStats().addInfo("end returnBudget.");
			log.info(getStats().toString());
			BgControlLogUtils.finishInfo(getStats(), log);
		}
	}
}
