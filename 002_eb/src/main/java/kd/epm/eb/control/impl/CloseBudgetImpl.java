/*
 * Releases what a bill still occupies when it is closed. It loads the bill's control records
 * through the inherited queryBillRecords and sums the occupation amounts per model, bill, entry
 * and member combination. For each nonzero sum it builds one record holding the negated sum, with
 * occupation type CLSOCC. These records are saved and also added to the cube, so each
 * combination's remaining occupation drops to zero. Existing records are left unchanged.
 */
package kd.epm.eb.control.impl;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.DBServiceHelper;
import kd.epm.eb.control.face.IControlParameter;
import kd.epm.eb.control.impl.calc.ControlRecordOlapWriter;
import kd.epm.eb.control.impl.model.BgControlRecord;
import kd.epm.eb.control.utils.BgControlLogUtils;
import kd.epm.eb.control.utils.BgControlRecordUtils;

/**
 * @desc 关闭释放预算：单据（或指定分录）在各维度组合上剩余的占用，以一条反向的关闭释放记录（CLSOCC）冲掉；
 * 已有的记录保留，反关闭时删除（标记）这些关闭释放记录即恢复占用。
 */
public class CloseBudgetImpl extends AbstractRecordControlImpl {

	private static final Log log = LogFactory.getLog(CloseBudgetImpl.class);

	public CloseBudgetImpl(IControlParameter parameter) {
		super(parameter);
	}

	public void closeBudget() {
		getStats().addInfo("begin closeBudget.");
		try {
			List<BgControlRecord> records = queryBillRecords();

			// 按 模型+单据+分录+维度组合 汇总剩余占用
			Map<String, BigDecimal> occValues = new LinkedHashMap<>(16);
			Map<String, BgControlRecord> firstRecords = new LinkedHashMap<>(16);
			for (BgControlRecord record : records) {
				// Execution records and records without an amount are left out of the sums, so
				// only occupation counts as remaining.
				if (!record.isOcc() || record.getAmount() == null) {
					continue;
				}
				String key = record.getBizModel().getKey() + "#" + record.getBizId() + "#" + record.getEntryId()
						+ "#" + record.getMemberKey();
				// Signed amounts are summed: an initial occupation of 100 and a write-off of -40
				// under one key leave 60 to release.
				occValues.merge(key, record.getAmount(), BigDecimal::add);
				// The first record seen for each key supplies the fields and members copied onto
				// that key's close record.
				firstRecords.putIfAbsent(key, record);
			}
			// One timestamp is shared by every close record made in this call.
			Date createTime = new Date();
			List<BgControlRecord> closeRecords = new ArrayList<>(occValues.size());
			for (Map.Entry<String, BigDecimal> entry : occValues.entrySet()) {
				// A key whose occupation already nets to zero, for example 100 and -100, gets no
				// close record.
				if (entry.getValue().compareTo(BigDecimal.ZERO) == 0) {
					continue;
				}
				BgControlRecord closeRecord = BgControlRecord.createFromControlParam(firstRecords.get(entry.getKey()),
						createTime, getParameter().getOperation());
				closeRecord.setId(DBServiceHelper.genGlobalLongId());
				// Negating the sum of 60 gives -60, so the key nets to zero after closing.
				closeRecord.setAmount(entry.getValue().negate());
				closeRecord.setOccType(BgControlRecord.OccupationType.CLSOCC.getNumber());
				closeRecords.add(closeRecord);
			}
			getStats().addInfo("closeRecords = " + closeRecords.size());
			if (!closeRecords.isEmpty()) {
				BgControlRecordUtils.save(closeRecords);
				// With negate false the negative amount itself is added to the cube, which lowers
				// the occupation held there.
				ControlRecordOlapWriter.write(closeRecords, false);
			}
		} finally {
			// This runs in finally, so the stats are logged even when saving throws.
			getStats().addInfo("end closeBudget.");
			log.info(getStats().toString());
			BgControlLogUtils.finishInfo(getStats(), log);
		}
	}
}
