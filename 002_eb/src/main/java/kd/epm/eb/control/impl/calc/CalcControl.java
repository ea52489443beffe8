/*
 * Calculates and checks balances for a bill's control data, and saves the control records only
 * when every model passes. handler picks the models and builds a CalcBalance per model or for all
 * together. It hands the calculation's control lines to BalanceCheck and collects the records of
 * passing checks. saveRecords then updates or inserts them and adds them to the cube. As a
 * LockHandler, tryLock locks the lines of currCalc, which calc sets before querying, and unlock
 * releases them in reverse order. controlParams, filterControlParams and historyRecords accumulate
 * across the models of one run.
 */
package kd.epm.eb.control.impl.calc;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dlock.DLock;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.common.model.BizModel;
import kd.epm.eb.common.utils.lock.LockHandler;
import kd.epm.eb.control.eums.ControlResultEnum;
import kd.epm.eb.control.face.IControlParam;
import kd.epm.eb.control.face.IControlParameter;
import kd.epm.eb.control.impl.model.BgControlData;
import kd.epm.eb.control.impl.model.BgControlRecord;
import kd.epm.eb.control.utils.BgControlRecordUtils;

/**
 * 计算与控制：按控制数据计算余额（CalcBalance），再校验余额（BalanceCheck），校验通过时写入管控记录。
 * 占用、执行时由 Lock.doLock 运行（run），余额计算在查出参与控制的维度组合后对这些组合加锁（tryLock），
 * 直到管控记录写完后释放（unlock）；查询余额、预扣时直接调用 handler，不加锁。
 */
public class CalcControl implements LockHandler {

	private static final Log log = LogFactory.getLog(CalcControl.class);

	/** 等待其他单据释放同一维度组合的最长时间 */
	private static final long LOCK_WAIT_MILLIS = 30000L;

	/**
	 * Each lock key is this prefix, then the model key, a slash and the budget member key.
	 */
	private static final String LOCK_PREFIX = "eb/control/calc/";

	private final BgControlData controlData;

	private IControlParameter parameter = null;

	private Collection<BizModel> models = null;

	/**
	 * This is false until setNeedLock(true), and while it is false tryLock takes no locks.
	 */
	private boolean needLock = false;

	/** 当前正在计算的余额对象，tryLock 从中取参与控制的维度组合 */
	private CalcBalance currCalc = null;

	/**
	 * Holds the locks this instance has taken, in the order they were acquired.
	 */
	private final List<DLock> locks = new ArrayList<>();

	private final List<IControlParam> controlParams = new ArrayList<>();

	private final List<IControlParam> filterControlParams = new ArrayList<>();

	/**
	 * This stays null until a check returns history records.
	 */
	private List<BgControlRecord> historyRecords = null;

	/**
	 * Instances are made through getInterface.
	 */
	protected CalcControl(BgControlData controlData) {
		this.controlData = controlData;
	}

	public static CalcControl getInterface(BgControlData controlData) {
		return new CalcControl(controlData);
	}

	public void setParameter(IControlParameter parameter) {
		this.parameter = parameter;
	}

	public IControlParameter getParameter() {
		return parameter;
	}

	public void setModels(Collection<BizModel> models) {
		this.models = models;
	}

	public Collection<BizModel> getModels() {
		return models;
	}

	public List<IControlParam> getControlParams() {
		return controlParams;
	}

	public List<IControlParam> getFilterControlParams() {
		return filterControlParams;
	}

	public List<BgControlRecord> getHistoryRecords() {
		return historyRecords;
	}

	@Override
	public void setNeedLock(boolean needLock) {
		this.needLock = needLock;
	}

	@Override
	public boolean isNeedLock() {
		return needLock;
	}

	@Override
	public void run() {
		handler();
	}

	/**
	 * 计算余额并校验；多维控制或只有一个模型时所有模型一起计算，否则逐个模型计算。
	 */
	public void handler() {
		// Without a parameter or data nothing is checked, and the result is left untouched.
		if (getParameter() == null || controlData == null) {
			return;
		}
		Collection<BizModel> bizModels = models;
		if (bizModels == null || bizModels.isEmpty()) {
			// When no models were set, all models of the control data are used.
			bizModels = controlData.getBizModels() == null ? null : controlData.getBizModels().values();
		}
		if (bizModels == null || bizModels.isEmpty()) {
			return;
		}
		List<BgControlRecord> records = new ArrayList<>(16);
		boolean isPass = true;
		if (controlData.isMultiControl() || bizModels.size() <= 1) {
			isPass = calc(controlData.copy(bizModels), records);
		} else {
			for (BizModel bizModel : bizModels) {
				// 一个模型已超出时不再计算其他模型
				if (!calc(controlData.copy(Collections.singletonList(bizModel)), records)) {
					isPass = false;
					break;
				}
			}
		}
		// 所有模型都通过才写入管控记录
		if (isPass) {
			saveRecords(records);
		}
	}

	/**
	 * @param records the control records the check made, to be written once every model passed
	 * @return false when the balance check refused the request
	 */
	private boolean calc(BgControlData data, List<BgControlRecord> records) {
		CalcBalance calc = new CalcBalance(getParameter(), data, this);
		// currCalc is set before queryBudget, so a tryLock during the query locks this model's
		// lines.
		currCalc = calc;
		Collection<IControlParam> params = calc.queryBudget();
		if (params != null) {
			controlParams.addAll(params);
		}
		// Filter lines are collected even when the model has no controlling lines.
		filterControlParams.addAll(calc.getFilterControlParams());
		if (params == null || params.isEmpty()) {
			// 没有参与控制的维度组合：此模型不限制本单据
			if (controlParams.isEmpty()) {
				// The result is set to pass only if no earlier model produced lines. A later model
				// without lines leaves an earlier result unchanged.
				getParameter().getResult().setCode("success-no-param");
				getParameter().getResult().setResult(ControlResultEnum.PASS);
			}
			return true;
		}

		BalanceCheck check = BalanceCheck.getInterface(data.getStats()).setParameter(getParameter())
				.setControlParams(params);
		// 只查询余额
		if (getParameter().getControlManager().isQueryBalance()) {
			// In query mode the check fills the balances, returns true and adds no records, so
			// handler saves nothing for this model.
			check.check();
			return true;
		}
		// 只校验余额（是否超支、预扣）：不生成管控记录
		Boolean validBalance = getParameter().getControlManager().isValidBalance();
		// A null flag counts as off, the same as false.
		boolean onlyValid = validBalance != null && validBalance;
		if (onlyValid) {
			check.setNeedOccupation(false);
		}
		boolean isPass = check.calc();
		// History records are gathered even when the check fails, but saveRecords runs only after
		// every model passes.
		if (check.getHistoryRecords() != null) {
			if (historyRecords == null) {
				historyRecords = new ArrayList<>(check.getHistoryRecords());
			} else {
				historyRecords.addAll(check.getHistoryRecords());
			}
		}
		// Records of a failed or valid-only check are not collected.
		if (isPass && !onlyValid) {
			records.addAll(check.getBgControlRecords());
		}
		return isPass;
	}

	/**
	 * Splits the records into updates and inserts. Records whose id belongs to a history record go
	 * to the update list, and the rest are new. With history ids {7}, a record with id 7 is
	 * updated and one with no id is inserted under this request's trace id. Records that are only
	 * checked are skipped.
	 */
	private void saveRecords(Collection<BgControlRecord> records) {
		if (records == null || records.isEmpty()) {
			return;
		}
		// 校验中改动的历史记录（如删除标记）按ID更新，其余为新记录
		Set<Long> historyIds = new HashSet<>(16);
		if (historyRecords != null) {
			for (BgControlRecord record : historyRecords) {
				if (record.getId() != null) {
					historyIds.add(record.getId());
				}
			}
		}
		List<BgControlRecord> saveRecords = new ArrayList<>(records.size());
		List<BgControlRecord> updateRecords = new ArrayList<>(16);
		// The trace id ties new records to this request. A record that already has a request id
		// keeps it.
		String requestId = RequestContext.get().getTraceId();
		for (BgControlRecord record : records) {
			// 只校验的行不占用
			if (record.isOnlyCheck()) {
				continue;
			}
			if (record.getId() != null && historyIds.contains(record.getId())) {
				updateRecords.add(record);
				continue;
			}
			if (record.getRequestId() == null) {
				record.setRequestId(requestId);
			}
			saveRecords.add(record);
		}
		// Updates are written before inserts, and then both lists are added to the cube with
		// negate false.
		BgControlRecordUtils.update(updateRecords);
		BgControlRecordUtils.save(saveRecords);
		// 校验中删除的历史记录金额已取反，与新记录一样增量计入多维数据
		ControlRecordOlapWriter.write(updateRecords, false);
		ControlRecordOlapWriter.write(saveRecords, false);
		controlData.getStats().add("end save control records(" + saveRecords.size() + "), update records("
				+ updateRecords.size() + ").");
	}

	/**
	 * 对本次参与控制的各维度组合加锁（按模型+预算维度组合），按固定顺序加锁避免互相等待。
	 */
	@Override
	public void tryLock() {
		if (!isNeedLock() || currCalc == null) {
			return;
		}
		// The TreeSet sorts the keys and drops duplicates. Lines on the same combination share one
		// lock, and every run locks keys in the same order.
		TreeSet<String> keys = new TreeSet<>();
		for (IControlParam param : currCalc.getControlParams()) {
			if (param.getBizModel() == null) {
				continue;
			}
			keys.add(LOCK_PREFIX + param.getBizModel().getKey() + "/" + param.getMemberKeyByBudget());
		}
		for (String key : keys) {
			DLock lock = DLock.create(key);
			// Each lock waits up to LOCK_WAIT_MILLIS, 30 seconds.
			if (!lock.tryLock(LOCK_WAIT_MILLIS)) {
				log.warn("budget-control-log : lock failed " + key);
				// All locks this instance holds, including ones from earlier calls, are released
				// before the exception is thrown.
				unlock();
				throw new KDBizException(ResManager.loadKDString("预算数据正被其他单据占用，请稍后再试。",
						"CalcControl_0", "epm-eb-business", new Object[0]));
			}
			locks.add(lock);
		}
	}

	@Override
	public void unlock() {
		// Locks are released in reverse order of acquisition. A failed unlock is logged, and the
		// remaining locks are still released.
		for (int i = locks.size() - 1; i >= 0; i--) {
			try {
				locks.get(i).unlock();
			} catch (Exception e) {
				log.error("budget-control-log : unlock failed " + locks.get(i).getKey(), e);
			}
		}
		// The list is cleared, so a later tryLock starts empty.
		locks.clear();
	}
}
