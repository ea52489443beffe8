/*
 * Finishes a budget request over a set of bills. queryRequestRecords takes the parameter's
 * CalcBizIdSetParameter, loads the bills' live records through the base class and keeps only those
 * whose request id matches. rollBack marks those records deleted and takes their amounts out of
 * the OLAP data, while requestSuccess only sets their status to STATUS_SUCCESS and saves them.
 * Both methods log their stats in a finally block, so the log is written even when the query
 * fails.
 */
package kd.epm.eb.control.impl;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.common.model.BizModel;
import kd.epm.eb.common.resource.ControlException;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.control.face.IControlParameter;
import kd.epm.eb.control.impl.model.BgControlRecord;
import kd.epm.eb.control.utils.BgControlLogUtils;
import kd.epm.eb.control.utils.BgControlRecordUtils;

/**
 * @desc 预算事务：一次预算请求（请求id）写下的管控记录，请求成功时标记为成功，回滚时标记为删除
 */
public class BudgetTransactionImpl extends AbstractRecordControlImpl {

	private static final Log log = LogFactory.getLog(BudgetTransactionImpl.class);

	/** 请求成功的管控记录的处理状态 */
	public static final String STATUS_SUCCESS = "1";

	public BudgetTransactionImpl(IControlParameter parameter) {
		super(parameter);
	}

	/**
	 * 回滚：这些单据在本次请求中写下的管控记录标记为删除
	 */
	public void rollBack() {
		getStats().addInfo("begin budgetRollBack.");
		try {
			List<BgControlRecord> records = queryRequestRecords();
			// When no record matches, nothing is saved or written.
			if (!records.isEmpty()) {
				markDeleted(records);
			}
		} finally {
			getStats().addInfo("end budgetRollBack.");
			log.info(getStats().toString());
			BgControlLogUtils.finishInfo(getStats(), log);
		}
	}

	/**
	 * 请求成功：这些单据在本次请求中写下的管控记录标记为成功
	 */
	public void requestSuccess() {
		getStats().addInfo("begin requestSuccess.");
		try {
			List<BgControlRecord> records = queryRequestRecords();
			if (!records.isEmpty()) {
				// Only the status changes; the amounts stay in the data.
				for (BgControlRecord record : records) {
					record.setStatus(STATUS_SUCCESS);
				}
				BgControlRecordUtils.update(records);
			}
		} finally {
			getStats().addInfo("end requestSuccess.");
			log.info(getStats().toString());
			BgControlLogUtils.finishInfo(getStats(), log);
		}
	}

	private List<BgControlRecord> queryRequestRecords() {
		List<BgControlRecord> result = new ArrayList<>(16);
		// Any other calc parameter type is refused, because the request id and the bill set come
		// only from CalcBizIdSetParameter.
		if (!(getParameter().getCalcParameter() instanceof CalcBizIdSetParameter)
				|| !getParameter().getCalcParameter().check()) {
			ControlException.errorControlParameter();
			return result;
		}
		CalcBizIdSetParameter calcParameter = (CalcBizIdSetParameter) getParameter().getCalcParameter();
		String requestId = calcParameter.getRequestId();
		Set<String> bizIds = calcParameter.getBizIds();
		Map<Long, BizModel> models = queryModels();
		for (BgControlRecord record : queryRecords(bizIds, models)) {
			// Records that the same bills wrote under other requests are left untouched.
			if (StringUtils.equals(requestId, record.getRequestId())) {
				result.add(record);
			}
		}
		getStats().addInfo("bizIds = " + bizIds + ", requestId = " + requestId + ", records = " + result.size());
		return result;
	}
}
