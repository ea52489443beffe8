/*
 * Adds the amounts of control records to each model's cube as increments. The public write groups
 * the usable records by model id, in the order the models are first seen. The private write turns
 * each record into a BgData over every dimension of its model. It then saves the group in one
 * batch to the model's cube, on the money measure, in increment mode.
 */
package kd.epm.eb.control.impl.calc;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.olap.dataSources.SaveCommandInfo;
import kd.epm.eb.business.servicehelper.EbBatchSave;
import kd.epm.eb.business.servicehelper.EbOlapServiceHelper;
import kd.epm.eb.common.enums.FacTabFieldDefEnum;
import kd.epm.eb.common.model.BgData;
import kd.epm.eb.common.model.BizModel;
import kd.epm.eb.common.model.Dimension;
import kd.epm.eb.common.model.Member;
import kd.epm.eb.control.impl.model.BgControlRecord;

/**
 * 管控记录的金额计入体系的多维数据（按记录的维度成员，变动类型为占用或执行，增量写入），余额计算从多维数据取已占用、已执行。
 * 只有主数据（EB）体系的占用、执行在多维数据中。
 */
public class ControlRecordOlapWriter {

	private static final Log log = LogFactory.getLog(ControlRecordOlapWriter.class);

	/**
	 * The class has only static methods and is not instantiated.
	 */
	private ControlRecordOlapWriter() {
	}

	/**
	 * 记录的金额增量写入多维数据
	 *
	 * @param negate true 时写入金额的相反数（撤销记录）
	 */
	public static void write(Collection<BgControlRecord> records, boolean negate) {
		if (records == null || records.isEmpty()) {
			return;
		}
		Map<Long, List<BgControlRecord>> modelRecords = new LinkedHashMap<>(2);
		for (BgControlRecord record : records) {
			// Skipped here: null records, records without a model, models whose isEBByModel is
			// false, and null or zero amounts, since adding zero changes nothing.
			if (record == null || record.getBizModel() == null || !record.getBizModel().isEBByModel()
					|| record.getAmount() == null || record.getAmount().signum() == 0) {
				continue;
			}
			modelRecords.computeIfAbsent(record.getBizModel().getId(), k -> new ArrayList<>(16)).add(record);
		}
		for (List<BgControlRecord> list : modelRecords.values()) {
			// The group's first record supplies the model, since every record in the group has
			// that model's id.
			write(list.get(0).getBizModel(), list, negate);
		}
	}

	private static void write(BizModel bizModel, List<BgControlRecord> records, boolean negate) {
		// Dimension numbers follow the model's order. The same list serves the command and every
		// added row.
		List<String> dimNumbers = new ArrayList<>(bizModel.getDimensions().size());
		for (Dimension dimension : bizModel.getDimensions()) {
			dimNumbers.add(dimension.getNumber());
		}
		List<BgData> datas = new ArrayList<>(records.size());
		for (BgControlRecord record : records) {
			BgData data = new BgData(bizModel.getId());
			boolean complete = true;
			for (String dimNumber : dimNumbers) {
				Member member = record.getMember(dimNumber);
				// A record missing a member for any dimension is skipped whole and logged, not
				// written in part.
				if (member == null || member.getNumber() == null) {
					complete = false;
					break;
				}
				data.setMember(dimNumber, member.getNumber());
			}
			if (!complete) {
				log.warn("budget-control-log : record without members of every dimension not written to cube: "
						+ record.getBizId());
				continue;
			}
			BigDecimal amount = record.getAmount();
			// An amount of -60 with negate true adds 60.
			data.setValue(negate ? amount.negate() : amount);
			datas.add(data);
		}
		// When no record was complete, no save is opened.
		if (datas.isEmpty()) {
			return;
		}
		EbBatchSave save = EbOlapServiceHelper.getBatchSave();
		try {
			SaveCommandInfo command = new SaveCommandInfo();
			command.addDimensions(dimNumbers.toArray(new String[0]));
			command.setMeasures(new String[] { FacTabFieldDefEnum.FIELD_MONEY.getField() });
			// Increment mode adds to the stored value instead of replacing it, so writing -60
			// lowers a cell of 100 to 40.
			command.setIncrement(true);
			save.open(bizModel.getCubeNumber(), command);
			for (BgData data : datas) {
				save.add(dimNumbers, data);
			}
			save.flush();
		} finally {
			// The save is closed even when open, add or flush throws.
			save.close();
		}
	}
}
