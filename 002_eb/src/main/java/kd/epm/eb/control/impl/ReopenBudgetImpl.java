/*
 * Undoes a close. It picks the bill's control records of occupation type CLSOCC, written by
 * closeBudget, and marks them deleted through the inherited markDeleted. Nothing is marked when
 * none are found.
 */
package kd.epm.eb.control.impl;

import java.util.ArrayList;
import java.util.List;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.control.face.IControlParameter;
import kd.epm.eb.control.impl.model.BgControlRecord;
import kd.epm.eb.control.utils.BgControlLogUtils;

/**
 * @desc 反关闭（重新开启）扣减预算：单据（或指定分录）的关闭释放记录标记为删除（CLSOCC），关闭时释放的占用恢复
 */
public class ReopenBudgetImpl extends AbstractRecordControlImpl {

	private static final Log log = LogFactory.getLog(ReopenBudgetImpl.class);

	public ReopenBudgetImpl(IControlParameter parameter) {
		super(parameter);
	}

	public void reopenBudget() {
		getStats().addInfo("begin reopenBudget.");
		try {
			List<BgControlRecord> closeRecords = new ArrayList<>(16);
			for (BgControlRecord record : queryBillRecords()) {
				// The constant comes first in the comparison, so a record with a null occ type
				// simply does not match.
				if (BgControlRecord.OccupationType.CLSOCC.getNumber().equals(record.getOccType())) {
					closeRecords.add(record);
				}
			}
			// The count is logged even when it is zero.
			getStats().addInfo("closeRecords = " + closeRecords.size());
			if (!closeRecords.isEmpty()) {
				markDeleted(closeRecords);
			}
		} finally {
			getStats().addInfo("end reopenBudget.");
			log.info(getStats().toString());
			BgControlLogUtils.finishInfo(getStats(), log);
		}
	}
}
