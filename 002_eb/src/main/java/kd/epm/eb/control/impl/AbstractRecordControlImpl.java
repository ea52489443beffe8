/*
 * Shared steps for releasing or restoring budget from the control records a bill has already
 * written. queryBillRecords checks the calc parameter, collects the bill ids with getBizIds, loads
 * the control models with queryModels (which also registers them in the data manager) and then
 * filters the records with queryRecords. Subclasses act on the resulting list; for example,
 * markDeleted flags the records, saves them and writes them to the OLAP data to take their amounts
 * out.
 */
package kd.epm.eb.control.impl;

import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.epm.eb.common.model.BizModel;
import kd.epm.eb.common.model.Dimension;
import kd.epm.eb.common.resource.ControlException;
import kd.epm.eb.common.utils.BgDimensionServiceHelper;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.control.face.IControlParameter;
import kd.epm.eb.control.impl.calc.ControlRecordOlapWriter;
import kd.epm.eb.control.impl.model.BgControlRecord;
import kd.epm.eb.control.utils.BgControlRecordUtils;
import kd.epm.eb.control.utils.BgControlUtils;

/**
 * 按单据已有的管控记录释放、恢复预算（退回、关闭、反关闭、预算事务）的公共部分：
 * 单据可能写过记录的控制模型，以及这些模型里单据（或指定分录）的有效管控记录。
 */
public abstract class AbstractRecordControlImpl extends AbstractControlImpl {

	public AbstractRecordControlImpl(IControlParameter parameter) {
		super(parameter);
	}

	/**
	 * 校验参数后，单据（或指定分录）在可能写过记录的控制模型里的有效管控记录
	 */
	protected List<BgControlRecord> queryBillRecords() {
		IControlParameter parameter = getParameter();
		// This check runs before any query; when the calc parameter is null, the second test is
		// skipped.
		if (parameter.getCalcParameter() == null || !parameter.getCalcParameter().check()) {
			ControlException.errorControlParameter();
		}
		Set<String> bizIds = getBizIds();
		List<BgControlRecord> records = queryRecords(bizIds, queryModels());
		getStats().addInfo("bizIds = " + bizIds + ", records = " + records.size());
		return records;
	}

	/**
	 * 所有配置了起始版本的控制模型，带出控制维度；以 BizModel.getKey 为键，同时登记到数据管理器。
	 */
	protected Map<Long, BizModel> queryModels() {
		Collection<BizModel> models = getParameter().getBizUtils().queryModel(null, true);
		Map<Long, BizModel> modelMap = new LinkedHashMap<>(16);
		if (models == null || models.isEmpty()) {
			return modelMap;
		}
		// Control dimensions are filled for all models in one call; a model that still has no
		// dimensions afterwards falls back to its own dimensions, filtered down to the control
		// ones.
		BgControlUtils.queryControlDimension(models);
		for (BizModel bizModel : models) {
			if (bizModel.getDimensions() == null || bizModel.getDimensions().isEmpty()) {
				List<Dimension> dimensions = BgDimensionServiceHelper.getDimensionByModel(bizModel, false);
				bizModel.setDimension(bizModel.filterControlDims(dimensions));
			}
			modelMap.put(bizModel.getKey(), bizModel);
			// The model is also put into the shared data manager under the same key, so later
			// steps of the same call can find it there.
			getParameter().getDataManager().getModel().put(bizModel.getKey(), bizModel);
		}
		return modelMap;
	}

	/**
	 * 本次处理的单据id：多单据参数取每张单据的 id，否则取参数的单据id。
	 */
	protected Set<String> getBizIds() {
		// The set keeps insertion order and drops duplicates, so two rows of the same bill give
		// one id.
		Set<String> bizIds = new LinkedHashSet<>(16);
		List<Map<String, Object>> bizObjMaps = getParameter().getBizObjMaps();
		// Ids from the bill maps take precedence, and the parameter's single bill id is used only
		// when no map gave a non-empty id. Example: maps with ids 1 and 2 give {1, 2}, and
		// getBizId is not consulted.
		if (bizObjMaps != null && !bizObjMaps.isEmpty()) {
			for (Map<String, Object> bizObjMap : bizObjMaps) {
				Object id = bizObjMap.get("id");
				if (id != null && StringUtils.isNotEmpty(id.toString())) {
					bizIds.add(id.toString());
				}
			}
		}
		if (bizIds.isEmpty() && StringUtils.isNotEmpty(getParameter().getBizId())) {
			bizIds.add(getParameter().getBizId());
		}
		return bizIds;
	}

	/**
	 * 这些单据本身的有效管控记录（未删除）；参数指定了分录时只取这些分录的记录。
	 */
	protected List<BgControlRecord> queryRecords(Set<String> bizIds, Map<Long, BizModel> models) {
		List<BgControlRecord> records = BgControlRecordUtils.query(bizIds, models, true);
		// An empty entry list keeps all records of the bills; otherwise records whose entry id is
		// not listed are dropped. Example: entries [a] keep the record of entry a and drop the
		// record of entry b.
		Set<String> entryIds = new HashSet<>(getParameter().getEntryIdArr());
		if (!entryIds.isEmpty()) {
			records.removeIf(record -> !entryIds.contains(record.getEntryId()));
		}
		return records;
	}

	/**
	 * 记录标记为删除（不再计入占用、执行），保留在记录表中；其金额从多维数据中减去
	 */
	protected void markDeleted(List<BgControlRecord> records) {
		for (BgControlRecord record : records) {
			record.setIsDel(true);
		}
		// The deleted flag is saved first; the records are then written to the OLAP data with
		// true, which takes their amounts out.
		BgControlRecordUtils.update(records);
		ControlRecordOlapWriter.write(records, true);
	}
}
