/*
 * Reads and writes budget data for adjust bills whose detail rows are merged by dimension
 * combination: rows with the same budget period, entity, account, metric and custom-dimension
 * members count as one cell. Reading builds head members, then per-dataset member sets, runs one
 * OLAP query per dataset, and spreads the values back onto rows through a "dim@member!!dim@member"
 * key. Writing groups rows with getSameDimRowDataMap and sums each group. It then either adds
 * occupation under the BudgetOccupation audit trail through an incremental Shrek writer, or saves
 * budget cells through OlapCommService. After writing, it starts the ADJUST rule chain on a thread
 * pool with the caller's trace id. Balance checks and comparison data are built per detail row
 * from the bill head and row members.
 */
package kd.epm.eb.business.adjust.service;

import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.business.adjust.AdjustHelper;
import kd.epm.eb.business.bizrule.RuleExecutionService;
import kd.epm.eb.common.adjust.AdjustBill;
import kd.epm.eb.common.adjust.AdjustBillDetail;
import kd.epm.eb.common.adjust.CustomDim;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dataset;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Model;
import kd.epm.eb.common.dao.adjust.CompareDataPojo;
import kd.epm.eb.common.elasticsearch.OlapDataAuditEventEnum;
import kd.epm.eb.common.enums.BgControlSettingTypeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.model.Pair;
import kd.epm.eb.common.olapdao.BGCell;
import kd.epm.eb.common.olapdao.BGCells;
import kd.epm.eb.common.olapdao.OlapContext;
import kd.epm.eb.common.olapdao.OlapWriteOption;
import kd.epm.eb.common.olapdao.SaveDataContext;
import kd.epm.eb.common.rule.execute.RuleExecuteTypeEnum;
import kd.epm.eb.common.shrek.controller.IShrekSave;
import kd.epm.eb.common.shrek.controller.ShrekOlapServiceHelper;
import kd.epm.eb.common.shrek.util.ShrekIdCodeUtils;
import kd.epm.eb.common.thread.EpmThreadPools;
import kd.epm.eb.common.utils.CollectionUtils;
import kd.epm.eb.common.utils.DatasetServiceHelper;
import kd.epm.eb.common.utils.LogStats;
import kd.epm.eb.common.utils.controlParamsSetting.ControlParamsSettingUtil;
import kd.epm.eb.control.BgControlCallerImpl;
import kd.epm.eb.control.face.IBudgetBalance;
import kd.epm.eb.control.utils.BudgetAdjustCheckUtils;
import kd.epm.eb.model.utils.ModelUtil;
import kd.epm.eb.olap.service.OlapCommService;
import kd.epm.eb.olap.service.request.QueryRequest;
import kd.epm.eb.olap.service.request.SaveRequest;
import kd.epm.epbs.business.log.trace.OlapTraceServiceHelper;

/**
 * 合单调整类型
 */
public class OverallAdjustBillServiceImpl implements IAdjustBillService {

	private static final Log log = LogFactory.getLog(OverallAdjustBillServiceImpl.class);
	/**
	 * Lazily created shared instance handed out by getInstance; the class keeps no other fields,
	 * so all per-bill state lives in method locals.
	 */
	private static OverallAdjustBillServiceImpl instance = null;
	
	
	/**
	 * Creates the instance on the first call and returns the stored one on later calls.
	 */
	public static OverallAdjustBillServiceImpl getInstance() {
		if (instance == null) {
			instance = new OverallAdjustBillServiceImpl();
		}
		return instance;
	}

	/**
	 * Returns, per row dimension key, one (row number, value) pair for each detail row. Each value
	 * is the OLAP amount of that cell plus the adjust data of earlier rows with the same key.
	 * Example: three rows with adjust 10, 20 and 30 and an OLAP value of 100 yield 100, 110 and
	 * 130; with no OLAP cell they keep 0, 10 and 30. Keys keep the order in which each combination
	 * first appears in the detail list.
	 */
	@Override
	public Map<String, List<Pair<Integer, BigDecimal>>> getRowBudgetData(AdjustBill adjustBill) {

		// The phases must run in this order: head members, then per-dataset members and row pairs,
		// then the OLAP query, then adding values onto the pairs. Each phase is timed and the
		// stats are logged once at the end.
		LogStats stats = new LogStats("getRowBudgetData-log:");

		stats.addInfo("getRowBudgetData-start.");
		stats.addInfo("billNumber=" + adjustBill.getBillNumber());

		// 多数据集维度成员信息
		Map<String, Set<String>> memberInfo = new HashMap<>(16);
		// 设置表头维度成员信息
		this.setMemberWithBillHead(adjustBill, memberInfo);

		stats.add("setMemberWithBillHead end.");

		// 行的数值
		Map<String, List<Pair<Integer, BigDecimal>>> rowBudgetDataMap = new LinkedHashMap<>(16);
		// 根据数据集来分组
		Map<Long, Map<String, Set<String>>> datasetDimMemMap = new LinkedHashMap<>(16);

		// 分录按照数据集分组
		this.setMemberWithBillDetail(adjustBill, memberInfo, rowBudgetDataMap, datasetDimMemMap);
		// datasetDimMemMap now holds, per dataset, every member to query for each dimension. The
		// query can return cells for combinations no row holds; setRowBudgetData drops any key
		// that is not in rowBudgetDataMap.
		stats.add("setMemberWithBillDetail end.");

		// 查询OLAP数据
		Map<String, Object> olapData = this.queryOlapData(adjustBill, datasetDimMemMap);
		stats.add("queryOlapData end.");

		// 设置OLAP数据, 并返回
		this.setRowBudgetData(olapData, rowBudgetDataMap);

		stats.add("setRowBudgetData end.");
		stats.addInfo("getRowBudgetData-end.");

		log.info(stats.toString());

		return rowBudgetDataMap;
	}


	/**
	 * Writes occupation only for groups whose summed amount is a reduction. With isSubmit the
	 * group sums adjust data and writes that negative sum. Otherwise it sums submit values and
	 * writes the negation, which reverses the earlier write. Example: rows of -30 and 10 give -20;
	 * submit writes -20, and the other path writes +20. Groups summing to zero or more are
	 * skipped.
	 */
	@Override
	public void saveOccupyData2Olap(AdjustBill adjustBill, boolean isSubmit) {

		log.info("OverallAdjustBillService#saveOccupyData2Olap start billNumber={}",
				adjustBill.getBillNumber());

		long modelId = adjustBill.getModel().getId();
		IModelCacheHelper cacheHelper = ModelCacheContext.getOrCreate(modelId);

		String dataTypeNumber = adjustBill.getDataType().getNumber();
		String changeTypeNumber = adjustBill.getChangeType().getNumber();
		String versionNumber = adjustBill.getVersion().getNumber();
		String currencyNumber = adjustBill.getCurrency().getNumber();
		// 事务流水跟分录存在一对多
		List<AdjustBillDetail> billDetailList = adjustBill.getDetailList();

		// Rows are grouped by dimension key only, not by dataset, so the first row of each group
		// supplies the dataset id and the element members used below.
		Map<String, List<AdjustBillDetail>> sameDimRowDataMap = this.getSameDimRowDataMap(billDetailList);

		for (Map.Entry<String, List<AdjustBillDetail>> entry : sameDimRowDataMap.entrySet()) {

			List<AdjustBillDetail> rowList = entry.getValue();

			BigDecimal adjustValue = BigDecimal.ZERO;
			for (AdjustBillDetail row : rowList) {
				if(isSubmit){
					adjustValue = adjustValue.add(row.getAdjustData());
				}else{
					adjustValue = adjustValue.add(row.getSubmitValue());
				}

			}

			if (adjustValue.compareTo(BigDecimal.ZERO) >= 0) {
				// 只处理减预算
				continue;
			}

			// On the non-submit path the negative sum is flipped to positive, so the added amount
			// offsets the one written on submission.
			BigDecimal value = adjustValue;
			if(!isSubmit){
				value = adjustValue.negate();
			}

			AdjustBillDetail billDetail = rowList.get(0);

			String periodNumber = billDetail.getBudgetPeriod().getNumber();
			String entityNumber = billDetail.getEntity().getNumber();
			String accountNumber = billDetail.getAccount().getNumber();
			String metricNumber = billDetail.getMetric().getNumber();

			Map<String, String> dimMemberMap = new HashMap<>(16);
			dimMemberMap.put(SysDimensionEnum.DataType.getNumber(), dataTypeNumber);
			dimMemberMap.put(SysDimensionEnum.ChangeType.getNumber(), changeTypeNumber);
			dimMemberMap.put(SysDimensionEnum.Version.getNumber(), versionNumber);
			dimMemberMap.put(SysDimensionEnum.Currency.getNumber(), currencyNumber);
			dimMemberMap.put(SysDimensionEnum.BudgetPeriod.getNumber(), periodNumber);
			dimMemberMap.put(SysDimensionEnum.Entity.getNumber(), entityNumber);
			dimMemberMap.put(SysDimensionEnum.Account.getNumber(), accountNumber);
			dimMemberMap.put(SysDimensionEnum.Metric.getNumber(), metricNumber);
			// Occupation is written under the fixed BudgetOccupation audit-trail member, while
			// saveBudgetData2Olap takes its audit trail from control settings.
			dimMemberMap.put(SysDimensionEnum.AuditTrail.getNumber(), "BudgetOccupation");

			Long datasetId = billDetail.getDatasetId();
			if (AdjustHelper.isHasInternalCompany(modelId, datasetId)) {
				// 预置维度“内部公司”成员
				dimMemberMap.put(SysDimensionEnum.InternalCompany.getNumber(), "ICNone");
			}

			// Custom members are put last, so a custom dimension whose number equals a system
			// dimension's number replaces that entry.
			List<CustomDim> customDimList = billDetail.getCustomDimList();
			for (CustomDim customDim : customDimList) {
				dimMemberMap.put(customDim.getDimNumber(), customDim.getMemberNumber());
			}

			// Declared outside the try so finally can close the writer and decide on the rule
			// chain; saveSuccess turns false only when the try block throws.
			IShrekSave shrekSave = null;
			String[] dimensionNums = null;
			String[] metas = null;
			boolean saveSuccess = true;
	
			try {
				Model model = cacheHelper.getModelobj();
				// dataset
				DynamicObject datasetObj = DatasetServiceHelper.loadDatasets(datasetId);
				Dataset dataset = Dataset.of(datasetObj);
				dimensionNums = cacheHelper.getDimensionNums(datasetId);
				// metas is built from the member map and the dataset's dimension numbers; the same
				// pair later addresses the cell handed to the rule chain.
				metas = AdjustHelper.getCellMeta(dimMemberMap, dimensionNums);

				log.info("OverallAdjustBillService#saveOccupyData2Olap billNumber={}, metas={}, value={}",
						adjustBill.getBillNumber(), metas, value);

				// Shrek事务处理
				LogStats stats = new LogStats("budget-shrek-log : ");
				stats.addInfo("begin-saveOccupyData2Olap");
				// The bill number and the adjust audit event are registered as context before the
				// incremental writer is created.
				OlapTraceServiceHelper.setTraceOpInfo(adjustBill.getBillNumber());
				OlapContext.setSaveDataContext(new SaveDataContext(OlapDataAuditEventEnum.Adjust));
				shrekSave = ShrekOlapServiceHelper.saveDataByIncrement(model, dataset, dimensionNums,
						ShrekIdCodeUtils.getDefaultIdCodes(stats));
				// 执行持久化
				shrekSave.add(metas, value);

			} catch (Exception ex) {
				// A failure ends the whole loop: groups handled earlier stay written, later groups
				// are never processed, and only the message is carried into the KDBizException.
				saveSuccess = false;
				log.error("OverallAdjustBillService#saveOccupyData2Olap error:" + ex);
				throw new KDBizException(ex.getMessage());
			} finally {
				// The writer is closed before the rule chain starts. The chain is skipped when the
				// save failed or stopped before dimensionNums and metas were set.
				if (shrekSave != null) {
					shrekSave.close();
				}
				if(saveSuccess && dimensionNums != null && metas != null) {
					this.syncExecuteRuleChain(modelId, value, datasetId, dimensionNums, metas);
				}
			}

		}

	}

	/**
	 * Reads the caller's trace id and hands the work to the rule-call pool, so this method returns
	 * without waiting for the rules to finish.
	 */
	private void syncExecuteRuleChain(long modelId, BigDecimal value, Long datasetId, String[] dimensionNums,
			String[] metas) {
		String traceId = RequestContext.getOrCreate().getTraceId();
		EpmThreadPools.RULE_CALL_EXECUTION_POOL.execute(() -> syncExecuteRuleChain(modelId, value, datasetId, dimensionNums, metas, traceId));
	}

	private void syncExecuteRuleChain(long modelId, BigDecimal value, Long datasetId, String[] dimensionNums,
			String[] metas, String traceId) {
		// The caller's trace id is set on the worker's request context so that the rule run
		// carries it.
		RequestContext.getOrCreate().setTraceId(traceId);
		List<BGCell> cells = Lists.newArrayListWithExpectedSize(1);
		// Row layout is the value in slot 0, then the members from metas; with 10 members the
		// array has 11 entries, paired with dimensionNums by BGCells.of.
		Object[] row = new Object[metas.length + 1];
		row[0] = value;
		System.arraycopy(metas, 0, row, 1, metas.length);
		cells.add(BGCells.of(row, Arrays.asList(dimensionNums)));

		// Runs with the ADJUST execute type, the same type saveBudgetData2Olap uses for its
		// changed cells.
		RuleExecutionService.getInstance().executeRuleChain(null, datasetId,
				modelId, cells, RuleExecuteTypeEnum.ADJUST.getType());
	}



	/**
	 * Saves each group's summed adjust data to the budget cube: as it is on audit, negated
	 * otherwise to reverse it. Example: rows of 50 and -20 give 30, saved as +30 on audit and -30
	 * on the other path; a group summing to 0 is skipped. Cells are collected and saved per
	 * dataset, and only the cells the save reports as changed feed the rule chain.
	 */
	@Override
	public void saveBudgetData2Olap(AdjustBill adjustBill, boolean isAudit) {

		log.info("OverallAdjustBillService#saveBudgetData2Olap start billNumber={}",
				adjustBill.getBillNumber());

		// 查询参数: 审计跟踪, 单数据集, 多数据集
		Long modelId = adjustBill.getModel().getId();
		// 单据类型
		String billType = adjustBill.getBillType();
		// 审计跟踪
		String auditTrail = ControlParamsSettingUtil.getAuditTrail(modelId, billType,
				ModelUtil.isEbOrBgModel(modelId));

		// 事务流水跟分录存在一对多
		List<AdjustBillDetail> billDetailList = adjustBill.getDetailList();

		// Per-dataset cell lists, filled group by group; the dataset comes from the first row of
		// each dimension group.
		Map<Long, List<BGCell>> datasetCellMap = new HashMap<>(billDetailList.size());

		Map<String, List<AdjustBillDetail>> sameDimRowDataMap = this.getSameDimRowDataMap(billDetailList);
		for (Map.Entry<String, List<AdjustBillDetail>> entry : sameDimRowDataMap.entrySet()) {

			List<AdjustBillDetail> rowList = entry.getValue();

			BigDecimal adjustValue = BigDecimal.ZERO;
			for (AdjustBillDetail row : rowList) {
				adjustValue = adjustValue.add(row.getAdjustData());
			}

			if (adjustValue.compareTo(BigDecimal.ZERO) == 0) {
				continue;
			} else if (!isAudit) {
				// 不是审核, 金额取反
				adjustValue = adjustValue.negate();
			}

			AdjustBillDetail billDetail = rowList.get(0);
			Map<String, String> memberMap = new HashMap<>(16);

			Long datasetId = billDetail.getDatasetId();
			// 要素成员
			String periodNumber = billDetail.getBudgetPeriod().getNumber();
			String entityNumber = billDetail.getEntity().getNumber();
			String accountNumber = billDetail.getAccount().getNumber();
			String metricNumber = billDetail.getMetric().getNumber();

			List<BGCell> bgCells = datasetCellMap.computeIfAbsent(datasetId, v -> new LinkedList<>());

			memberMap.put(SysDimensionEnum.DataType.getNumber(), adjustBill.getDataType().getNumber());
			memberMap.put(SysDimensionEnum.ChangeType.getNumber(), adjustBill.getChangeType().getNumber());
			memberMap.put(SysDimensionEnum.Version.getNumber(), adjustBill.getVersion().getNumber());
			memberMap.put(SysDimensionEnum.Currency.getNumber(), adjustBill.getCurrency().getNumber());
			memberMap.put(SysDimensionEnum.AuditTrail.getNumber(), auditTrail);
			memberMap.put(SysDimensionEnum.BudgetPeriod.getNumber(), periodNumber);
			memberMap.put(SysDimensionEnum.Entity.getNumber(), entityNumber);
			memberMap.put(SysDimensionEnum.Account.getNumber(), accountNumber);
			memberMap.put(SysDimensionEnum.Metric.getNumber(), metricNumber);

			if (AdjustHelper.isHasInternalCompany(modelId, datasetId)) {
				// 预置维度“内部公司”成员
				memberMap.put(SysDimensionEnum.InternalCompany.getNumber(), "ICNone");
			}

			List<CustomDim> customDimList = billDetail.getCustomDimList();
			for (CustomDim customDim : customDimList) {
				String dimNumber = customDim.getDimNumber();
				String memberNumber = customDim.getMemberNumber();
				memberMap.put(dimNumber, memberNumber);
			}

			// One cell per group holds the member map and the signed amount; several groups in the
			// same dataset accumulate in that dataset's list.
			BGCell bgCell = new BGCell(memberMap, adjustValue);
			bgCells.add(bgCell);
		}

		// Shrek事务处理
		OlapTraceServiceHelper.setTraceOpInfo(adjustBill.getBillNumber());
		OlapContext.setSaveDataContext(new SaveDataContext(OlapDataAuditEventEnum.Adjust));
		// Permission validation is switched off for this write, data locks are set to raise an
		// error, and the save runs in increment mode.
		OlapWriteOption olapWriteOption = new OlapWriteOption();
		olapWriteOption.setValidPerm(false);
		olapWriteOption.setDataLockThrowErr(true);
		// 增量更新
		olapWriteOption.setIncrement(true);

		// 保存并收集变更的单元格
		Map<Long, List<BGCell>> changedCellMap = new HashMap<>(billDetailList.size());
		// Datasets are saved one after another. An exception from one save leaves earlier datasets
		// saved and runs no rules at all, because the rule loop comes after this one.
		for (Map.Entry<Long, List<BGCell>> entry : datasetCellMap.entrySet()) {
			Long datasetId = entry.getKey();
			List<BGCell> cellValues = entry.getValue();
			List<BGCell> changedCells = OlapCommService.getInstance().save(new SaveRequest(modelId, datasetId,
					cellValues), olapWriteOption);
			List<BGCell> bgCells = changedCellMap.computeIfAbsent(datasetId, v -> Lists.newArrayList());
			bgCells.addAll(changedCells);
			changedCellMap.put(datasetId, bgCells);
		}

		// 回写, 调用规则链
		for (Map.Entry<Long, List<BGCell>> entry : changedCellMap.entrySet()) {
			Long datasetId = entry.getKey();
			List<BGCell> changedCells = entry.getValue();

			// A dataset whose save reports no changed cells starts no rule run.
			if (changedCells != null && !changedCells.isEmpty()) {
				log.info("OverallAdjustBillService#saveBudgetData2Olap==>billNumber={}, datasetId={}, changedCells={}",
						adjustBill.getBillNumber(), datasetId, SerializationUtils.toJsonString(
								changedCells));
				// The trace id is captured on the calling thread and set again inside the task, so
				// the asynchronous rule run carries it; this method returns before the rules
				// finish.
				String traceId = RequestContext.getOrCreate().getTraceId();
				EpmThreadPools.RULE_CALL_EXECUTION_POOL.execute(() -> {
					RequestContext.getOrCreate().setTraceId(traceId);
					RuleExecutionService.getInstance().executeRuleChain(null, datasetId,
							modelId, changedCells, RuleExecuteTypeEnum.ADJUST.getType());
				});
			}
		}
	}


	/**
	 * Queries monthly balances for one member combination per detail row. When the reduce-bill
	 * setting is on for this model and bill type, submit values taken from the comparison list are
	 * also passed to the balance query.
	 */
	@Override
	public Collection<IBudgetBalance> queryBudgetBalance(AdjustBill adjustBill,
			List<CompareDataPojo> compareDataPojoList) {
		Long modelId = adjustBill.getModel().getId();
		Long bizModelId = adjustBill.getBizModel().getId();
		String formType = adjustBill.getBillType();

		List<String> types = new ArrayList<>(1);
		types.add(BgControlSettingTypeEnum.MONTH.getNumber());

		List<Map<String, String>> members = this.getMembers(adjustBill);

		BgControlCallerImpl bgControlCaller = new BgControlCallerImpl();
		Collection<IBudgetBalance> iBudgetBalances;

		if (ControlParamsSettingUtil.isOpenReduceBill(modelId, formType)) {
			Map<String, BigDecimal> submitValueMap = BudgetAdjustCheckUtils.getAdjustValueMap(compareDataPojoList,
					"submitValue", formType);
			iBudgetBalances = bgControlCaller.queryBalance(modelId, members, types, true, true,
					bizModelId, submitValueMap);
		} else {
			iBudgetBalances = bgControlCaller.queryBalance(modelId, members, types, true, true,
					bizModelId);
		}

		return iBudgetBalances;
	}


	/**
	 * Builds one CompareDataPojo per detail row and gives each row the total submit value of its
	 * dimension group, capped at zero. Example: rows of -30 and 10 total -20, so both rows get
	 * -20; rows of 30 and 20 total 50, so both end at 0. Output is ordered by group in HashMap
	 * order, with rows in bill order inside each group.
	 */
	@Override
	public List<CompareDataPojo> getCompareDataList(AdjustBill adjustBill) {
		Long modelId = adjustBill.getModel().getId();
		Long bizModelId = adjustBill.getBizModel().getId();
		String dataTypeNumber = adjustBill.getDataType().getNumber();
		String changeTypeNumber = adjustBill.getChangeType().getNumber();
		String versionNumber = adjustBill.getVersion().getNumber();
		String currencyNumber = adjustBill.getCurrency().getNumber();

		List<CompareDataPojo> compareDataPojoList = new ArrayList<>(16);

		// 行的维度组合
		StringBuilder rowDimMembers = new StringBuilder();
		// 计算行的发生额数据
		Map<String, CompareDataPojo> rowDataMap = new HashMap<>(16);
		Map<String, List<CompareDataPojo>> rowListMap = new HashMap<>(16);

		List<AdjustBillDetail> adjustBillDetailList = adjustBill.getDetailList();
		for (int i = 0; i < adjustBillDetailList.size(); i++) {
			AdjustBillDetail billDetail = adjustBillDetailList.get(i);

			String periodNumber = billDetail.getBudgetPeriod().getNumber();
			String entryNumber = billDetail.getEntity().getNumber();
			String accountNumber = billDetail.getAccount().getNumber();
			String metricNumber = billDetail.getMetric().getNumber();
			BigDecimal submitValue = billDetail.getSubmitValue();

			rowDimMembers.append(SysDimensionEnum.BudgetPeriod.getNumber()).append("@").append(periodNumber).append("!!");
			rowDimMembers.append(SysDimensionEnum.Entity.getNumber()).append("@").append(entryNumber).append("!!");
			rowDimMembers.append(SysDimensionEnum.Account.getNumber()).append("@").append(accountNumber).append("!!");
			rowDimMembers.append(SysDimensionEnum.Metric.getNumber()).append("@").append(metricNumber);
			CompareDataPojo compareDataPojo = new CompareDataPojo();

			compareDataPojo.setRow(billDetail.getRow());
			compareDataPojo.setPreiod(periodNumber);
			compareDataPojo.setDatatypeNumber(dataTypeNumber);
			compareDataPojo.setChangetypeNumber(changeTypeNumber);
			compareDataPojo.setVersionNumber(versionNumber);
			compareDataPojo.setCurrencyNumber(currencyNumber);
			compareDataPojo.setOrgnumber(entryNumber);
			compareDataPojo.setAccountNumber(accountNumber);
			compareDataPojo.setMetricNumber(metricNumber);

			compareDataPojo.setSubmitValue(submitValue);

			compareDataPojo.setModel(modelId);
			compareDataPojo.setBizmodel(bizModelId);

			Map<String, String> customDimMap = new HashMap<>(16);
			Map<String, String> customDimMemberMap = new HashMap<>(16);
			List<CustomDim> customDimList = billDetail.getCustomDimList();
			for (CustomDim customDim : customDimList) {
				String dimKey = customDim.getDimKey();
				String dimNumber = customDim.getDimNumber();
				String dimMemNumber = customDim.getMemberNumber();

				// customDimMap is keyed by dimension key and customDimMemberMap by dimension
				// number; both map to the member number.
				customDimMap.put(dimKey, dimMemNumber);
				customDimMemberMap.put(dimNumber, dimMemNumber);
				rowDimMembers.append("!!").append(dimNumber).append("@").append(dimMemNumber).append("!!");
			}
			compareDataPojo.setCustomdimMap(customDimMap);
			compareDataPojo.setCustomdimMemberMap(customDimMemberMap);

			// The first pojo seen for a key accumulates the group total, so its own submit value
			// is overwritten. rowListMap still holds every pojo, that first one included.
			if (rowDataMap.containsKey(rowDimMembers.toString())) {
				CompareDataPojo dataPojo = rowDataMap.get(rowDimMembers.toString());
				BigDecimal newSubmitValue = dataPojo.getSubmitValue().add(submitValue);
				dataPojo.setSubmitValue(newSubmitValue);
			} else {
				rowDataMap.put(rowDimMembers.toString(), compareDataPojo);
			}

			List<CompareDataPojo> dataList = rowListMap.computeIfAbsent(rowDimMembers.toString(),
					v -> new ArrayList<>(16));
			dataList.add(compareDataPojo);

			// Clears the builder so the next row starts a fresh key.
			rowDimMembers.setLength(0);
		}

		for (Map.Entry<String, List<CompareDataPojo>> entry : rowListMap.entrySet()) {
			CompareDataPojo dataPojo = rowDataMap.get(entry.getKey());
			List<CompareDataPojo> dataList = entry.getValue();

			// dataPojo is the first row's pojo and holds the total. A positive total is zeroed on
			// the first pass, so later rows read 0 and copy it. A total of zero or less is copied
			// into every row, the first row setting it on itself.
			for (CompareDataPojo data : dataList) {
				BigDecimal submitValue = dataPojo.getSubmitValue();
				if (submitValue.compareTo(BigDecimal.ZERO) > 0) {
					dataPojo.setSubmitValue(BigDecimal.ZERO);
				} else {
					// 把数据分配到每一行
					data.setSubmitValue(submitValue);
				}

				compareDataPojoList.add(data);
			}
		}

		return compareDataPojoList;
	}

	/**
	 * 设置表头维度成员信息
	 *
	 * @param adjustBill 单据
	 * @param memberInfo 各维度
	 */
	private void setMemberWithBillHead(AdjustBill adjustBill, Map<String, Set<String>> memberInfo) {
		// 设置维度及成员
		Set<String> dataTypeSet = new HashSet<>(1);
		Set<String> changeTypeSet = new HashSet<>(1);
		Set<String> versionSet = new HashSet<>(1);

		// 实际数
		if (adjustBill.isActual()) {
			// Actual bills query fixed actual members for data type, change type and version
			// instead of the bill's own.
			dataTypeSet.add("Actual");
			changeTypeSet.add("ActualChanges");
			versionSet.add("ACTUAL");
		} else {
			String dataTypeNumber = adjustBill.getDataType().getNumber();
			dataTypeSet.add(dataTypeNumber);

			String changeTypeNumber = adjustBill.getChangeType().getNumber();
			changeTypeSet.add(changeTypeNumber);

			String versionNumber = adjustBill.getVersion().getNumber();
			versionSet.add(versionNumber);
		}

		// 币种
		String currencyNumber = adjustBill.getCurrency().getNumber();
		Set<String> currencySet = new HashSet<>(1);
		currencySet.add(currencyNumber);

		// 事务流水
		long modelId = adjustBill.getModel().getId();
		String formType = adjustBill.getBillType();

		// Each head dimension gets a single-member set. setMemberWithBillDetail copies these sets
		// into every dataset's map by reference, so all datasets share the same set objects.
		String auditTrail = ControlParamsSettingUtil.getAuditTrailShow(modelId, formType,
				ModelUtil.isEbOrBgModel(modelId));
		Set<String> auditTrailSet = new HashSet<>(1);
		auditTrailSet.add(auditTrail);

		memberInfo.put(SysDimensionEnum.DataType.getNumber(), dataTypeSet);
		memberInfo.put(SysDimensionEnum.ChangeType.getNumber(), changeTypeSet);
		memberInfo.put(SysDimensionEnum.Version.getNumber(), versionSet);
		memberInfo.put(SysDimensionEnum.Currency.getNumber(), currencySet);
		memberInfo.put(SysDimensionEnum.AuditTrail.getNumber(), auditTrailSet);
	}

	/**
	 * 分录按照数据集分组
	 *
	 * @param adjustBill        单据
	 * @param memberInfo        各维度
	 * @param rowBudgetDataMap  行的数值
	 * @param datasetDimMemMap, 根据数据集来分组
	 */
	private void setMemberWithBillDetail(AdjustBill adjustBill, Map<String, Set<String>> memberInfo,
										 Map<String, List<Pair<Integer, BigDecimal>>> rowBudgetDataMap, Map<Long, Map<String, Set<String>>> datasetDimMemMap) {
		// With no detail rows both output maps stay empty, so queryOlapData runs no query and
		// getRowBudgetData returns an empty map.
		List<AdjustBillDetail> billDetailList = adjustBill.getDetailList();
		if (CollectionUtils.isEmpty(billDetailList)) {
			return;
		}

		Long modelId = adjustBill.getModel().getId();
		// 行调整数
		Map<String, BigDecimal> rowAdjustDataMap = new HashMap<>(billDetailList.size());

		// 行的维度组合
		StringBuilder rowDimMembers = new StringBuilder();
		for (AdjustBillDetail billDetail : billDetailList) {

			String periodNumber = billDetail.getBudgetPeriod().getNumber();
			String entityNumber = billDetail.getEntity().getNumber();
			String accountNumber = billDetail.getAccount().getNumber();
			String metricNumber = billDetail.getMetric().getNumber();

			// The key is period, entity, account and metric as "dim@member" joined by "!!", then
			// "!!dim@member" for each custom dimension in list order. It must stay identical to
			// the keys of getSameDimRowDataMap and to those queryOlapData builds from OLAP cells.
			rowDimMembers.append(SysDimensionEnum.BudgetPeriod.getNumber()).append("@").append(periodNumber)
					.append("!!")
					.append(SysDimensionEnum.Entity.getNumber()).append("@").append(entityNumber).append("!!")
					.append(SysDimensionEnum.Account.getNumber()).append("@").append(accountNumber).append("!!")
					.append(SysDimensionEnum.Metric.getNumber()).append("@").append(metricNumber);

			List<CustomDim> customDimList = billDetail.getCustomDimList();
			for (CustomDim customDim : customDimList) {
				rowDimMembers.append("!!").append(customDim.getDimNumber()).append("@").append(customDim.getMemberNumber());
			}

			// The first row of a key starts at 0, and each later row starts at the sum of the
			// earlier rows' adjust data. Example: adjust 10, 20 and 30 give starting values 0, 10
			// and 30.
			if (rowAdjustDataMap.containsKey(rowDimMembers.toString())) {
				BigDecimal adjustData = rowAdjustDataMap.get(rowDimMembers.toString());

				List<Pair<Integer, BigDecimal>> rowValueList = rowBudgetDataMap.get(rowDimMembers.toString());
				rowValueList.add(new Pair<>(billDetail.getRow(), adjustData));

				rowAdjustDataMap.put(rowDimMembers.toString(), adjustData.add(billDetail.getAdjustData()));
			} else {
				rowAdjustDataMap.put(rowDimMembers.toString(), billDetail.getAdjustData());

				List<Pair<Integer, BigDecimal>> rowValueList = rowBudgetDataMap.computeIfAbsent(rowDimMembers.toString(),
						v -> new ArrayList<>(16));
				rowValueList.add(new Pair<>(billDetail.getRow(), new BigDecimal(0)));
			}

			rowDimMembers.setLength(0);

			Long datasetId = billDetail.getDatasetId();
			Map<String, Set<String>> existedMemberInfo;

			// Later rows of a known dataset add their members to the existing sets. Head
			// dimensions and the internal-company set fall into the else branch and change only if
			// a custom dimension carries the same number.
			if (datasetDimMemMap.containsKey(datasetId)) {
				existedMemberInfo = datasetDimMemMap.get(datasetId);

				for (Map.Entry<String, Set<String>> entry : existedMemberInfo.entrySet()) {
					String dimKey = entry.getKey();
					Set<String> dimMemberSet = entry.getValue();

					if (SysDimensionEnum.BudgetPeriod.getNumber().equals(dimKey)) {
						dimMemberSet.add(periodNumber);
					} else if (SysDimensionEnum.Entity.getNumber().equals(dimKey)) {
						dimMemberSet.add(entityNumber);
					} else if (SysDimensionEnum.Account.getNumber().equals(dimKey)) {
						dimMemberSet.add(accountNumber);
					} else if (SysDimensionEnum.Metric.getNumber().equals(dimKey)) {
						dimMemberSet.add(metricNumber);
					} else {
						for (CustomDim customDim : customDimList) {
							String dimNumber = customDim.getDimNumber();
							if (dimNumber.equals(dimKey)) {
								dimMemberSet.add(customDim.getMemberNumber());
							}
						}
					}
				}
			} else {
				// First row of a dataset: the head entries are copied as references, then
				// setRowMemberInfo adds this row's single-member sets.
				Map<String, Set<String>> datasetMemberInfo = new HashMap<>(16);
				datasetMemberInfo.putAll(memberInfo);

				this.setRowMemberInfo(billDetail, datasetMemberInfo, modelId, datasetId);

				datasetDimMemMap.put(datasetId, datasetMemberInfo);
			}

		}

	}

	/**
	 * 设置明细行维度成员信息
	 *
	 * @param billDetail 单据分录
	 * @param memberInfo 各维度
	 * @param modelId    模型ID
	 * @param datasetId  数据集ID
	 */
	private void setRowMemberInfo(AdjustBillDetail billDetail, Map<String, Set<String>> memberInfo, Long modelId,
								  Long datasetId) {

		// 要素成员
		Set<String> budgetPeriodSet = new HashSet<>(16);
		// Puts fresh sets for the four element dimensions and for each custom dimension, replacing
		// any entry with the same number. Later rows of the dataset grow these sets in
		// setMemberWithBillDetail.
		budgetPeriodSet.add(billDetail.getBudgetPeriod().getNumber());
		memberInfo.put(SysDimensionEnum.BudgetPeriod.getNumber(), budgetPeriodSet);

		Set<String> entitySet = new HashSet<>(16);
		entitySet.add(billDetail.getEntity().getNumber());
		memberInfo.put(SysDimensionEnum.Entity.getNumber(), entitySet);

		Set<String> accountSet = new HashSet<>(16);
		accountSet.add(billDetail.getAccount().getNumber());
		memberInfo.put(SysDimensionEnum.Account.getNumber(), accountSet);

		Set<String> metricSet = new HashSet<>(16);
		metricSet.add(billDetail.getMetric().getNumber());
		memberInfo.put(SysDimensionEnum.Metric.getNumber(), metricSet);

		if (AdjustHelper.isHasInternalCompany(modelId, datasetId)) {
			// 预置维度“内部公司”成员
			Set<String> companySet = new HashSet<>(1);
			companySet.add("ICNone");
			memberInfo.put(SysDimensionEnum.InternalCompany.getNumber(), companySet);
		}

		// 自定义维度
		List<CustomDim> customDimList = billDetail.getCustomDimList();
		for (CustomDim customDim : customDimList) {
			String dimNumber = customDim.getDimNumber();
			Set<String> customDimSet = new HashSet<>(16);
			customDimSet.add(customDim.getMemberNumber());
			memberInfo.put(dimNumber, customDimSet);
		}

	}

	/**
	 * 查询OLAP数据
	 *
	 * @param adjustBill      单据
	 * @param datasetDimMemMap 数据集为key的维度成员信息
	 * @return key为行的维度组合, value为对应的OLAP数值
	 */
	public Map<String, Object> queryOlapData(AdjustBill adjustBill,
			Map<Long, Map<String, Set<String>>> datasetDimMemMap) {
		IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(adjustBill.getModel().getId());

		// The builder is reused for every cell and cleared after each key.
		StringBuilder dims = new StringBuilder();
		Map<String, Object> olapData = new HashMap<>(datasetDimMemMap.size());
		for (Map.Entry<Long, Map<String, Set<String>>> entry : datasetDimMemMap.entrySet()) {
			long datasetId = entry.getKey();
			List<Dimension> dimensionList = modelCacheHelper.getDimensionList(datasetId);

			// 拼接行维度组合所用的维度
			List<String> dimNumbers = new LinkedList<>();
			// Key order is the four element dimensions, then the dataset's non-preset dimensions
			// in getDimensionList order. A row key matches only when the row's custom dimensions
			// are listed in that same order.
			dimNumbers.add(SysDimensionEnum.BudgetPeriod.getNumber());
			dimNumbers.add(SysDimensionEnum.Entity.getNumber());
			dimNumbers.add(SysDimensionEnum.Account.getNumber());
			dimNumbers.add(SysDimensionEnum.Metric.getNumber());

			for (Dimension dimension : dimensionList) {
				if (dimension.isPreset()) {
					continue;
				}

				dimNumbers.add(dimension.getNumber());
			}

			Map<String, Set<String>> dimMemberMap = entry.getValue();

			QueryRequest queryRequest =
					new QueryRequest(adjustBill.getModel()
							.getId(), datasetId, dimMemberMap);
			// One query per dataset with all members collected for that dataset.
			List<BGCell> bgCells = OlapCommService.getInstance().queryList(queryRequest);

			for (BGCell bgCell : bgCells) {
				Map<String, String> memberMap = bgCell.getMemberMap();

				for (String dimNumber : dimNumbers) {
					// A dimension missing from the cell's member map is appended as the text null.
					dims.append(dimNumber).append("@").append(memberMap.get(dimNumber)).append("!!");
				}

				// Drops the trailing "!!" so the key has the same shape as the row keys.
				String dimStr = dims.substring(0, dims.length() - 2);
				// olapData is shared by all datasets, so an identical key from a later dataset
				// replaces the earlier value.
				olapData.put(dimStr, bgCell.getValue());
				dims.setLength(0);
			}
		}

		return olapData;
	}

	/**
	 * 设置行的OLAP数据
	 *
	 * @param olapData         OLAP返回的数据
	 * @param rowBudgetDataMap 合并相同维度组合的行数据
	 */
	private void setRowBudgetData(Map<String, Object> olapData,
			Map<String, List<Pair<Integer, BigDecimal>>> rowBudgetDataMap) {

		// Adds each OLAP value to every pair of the matching row key; keys with no rows and null
		// values are ignored.
		for (Map.Entry<String, Object> entry : olapData.entrySet()) {
			String rowDims = entry.getKey();
			Object olapValue = entry.getValue();

			if (rowBudgetDataMap.containsKey(rowDims) && olapValue != null) {
				List<Pair<Integer, BigDecimal>> rowValueList = rowBudgetDataMap.get(rowDims);

				for (Pair<Integer, BigDecimal> rowValue : rowValueList) {
					// 处理数值类型转换
					if (olapValue instanceof  Long){
							rowValue.setValue(
									rowValue.getValue().add(new BigDecimal((Long)olapValue))
							);
					}else if(olapValue instanceof BigDecimal){
						rowValue.setValue(
								rowValue.getValue().add(( BigDecimal)olapValue)
						);
					}

				}
			}
		}
	}

	/**
	 * 相同维度组合行的数据分组
	 *
	 * @param billDetailList 分录
	 * @return 根据行的维度组合分组
	 */
	private Map<String, List<AdjustBillDetail>> getSameDimRowDataMap(List<AdjustBillDetail> billDetailList) {
		// LinkedHashMap keeps groups in order of first appearance, so both save methods handle
		// groups in bill row order. The key format is the same as in setMemberWithBillDetail.
		Map<String, List<AdjustBillDetail>> sameDimRowDataMap = new LinkedHashMap<>(billDetailList.size());

		// 行的维度组合
		StringBuilder rowDimMembers = new StringBuilder();
		for (AdjustBillDetail billDetail : billDetailList) {
			String periodNumber = billDetail.getBudgetPeriod().getNumber();
			String entityNumber = billDetail.getEntity().getNumber();
			String accountNumber = billDetail.getAccount().getNumber();
			String metricNumber = billDetail.getMetric().getNumber();

			rowDimMembers.append(SysDimensionEnum.BudgetPeriod.getNumber()).append("@").append(periodNumber)
					.append("!!")
					.append(SysDimensionEnum.Entity.getNumber()).append("@").append(entityNumber).append("!!")
					.append(SysDimensionEnum.Account.getNumber()).append("@").append(accountNumber).append("!!")
					.append(SysDimensionEnum.Metric.getNumber()).append("@").append(metricNumber);

			List<CustomDim> customDimList = billDetail.getCustomDimList();
			for (CustomDim customDim : customDimList) {
				rowDimMembers.append("!!").append(customDim.getDimNumber()).append("@").append(customDim.getMemberNumber());
			}

			List<AdjustBillDetail> rowDataList = sameDimRowDataMap.computeIfAbsent(rowDimMembers.toString(),
					v -> new ArrayList<>(16));
			rowDataList.add(billDetail);

			rowDimMembers.setLength(0);
		}
		return sameDimRowDataMap;
	}

	/**
	 * Builds one full member map per detail row without merging repeated combinations. The audit
	 * trail comes from getAuditTrailShow with false as the third argument, while
	 * setMemberWithBillHead passes isEbOrBgModel.
	 */
	private List<Map<String, String>> getMembers(AdjustBill adjustBill) {
		Long modelId = adjustBill.getModel().getId();
		String billType = adjustBill.getBillType();
		String auditTrail = ControlParamsSettingUtil.getAuditTrailShow(modelId, billType, false);
		String dataTypeNumber = adjustBill.getDataType().getNumber();
		String changeTypeNumber = adjustBill.getChangeType().getNumber();
		String versionNumber = adjustBill.getVersion().getNumber();
		String currencyNumber = adjustBill.getCurrency().getNumber();
		List<Map<String, String>> dimList = new ArrayList<>(16);

		List<AdjustBillDetail> adjustBillDetailList = adjustBill.getDetailList();
		for (AdjustBillDetail billDetail : adjustBillDetailList) {
			String periodNumber = billDetail.getBudgetPeriod().getNumber();
			String entryNumber = billDetail.getEntity().getNumber();
			String accountNumber = billDetail.getAccount().getNumber();
			String metricNumber = billDetail.getMetric().getNumber();

			Map<String, String> dimMap = new HashMap<>(16);
			dimMap.put(SysDimensionEnum.DataType.getNumber(), dataTypeNumber);
			dimMap.put(SysDimensionEnum.ChangeType.getNumber(), changeTypeNumber);
			dimMap.put(SysDimensionEnum.Version.getNumber(), versionNumber);
			dimMap.put(SysDimensionEnum.Currency.getNumber(), currencyNumber);
			dimMap.put(SysDimensionEnum.BudgetPeriod.getNumber(), periodNumber);
			dimMap.put(SysDimensionEnum.Entity.getNumber(), entryNumber);
			dimMap.put(SysDimensionEnum.Account.getNumber(), accountNumber);
			dimMap.put(SysDimensionEnum.Metric.getNumber(), metricNumber);
			dimMap.put(SysDimensionEnum.AuditTrail.getNumber(), auditTrail);

			List<CustomDim> customDimList = billDetail.getCustomDimList();
			for (CustomDim customDim : customDimList) {
				dimMap.put(customDim.getDimNumber(), customDim.getMemberNumber());
			}

			dimList.add(dimMap);
		}
		return dimList;
	}


}
