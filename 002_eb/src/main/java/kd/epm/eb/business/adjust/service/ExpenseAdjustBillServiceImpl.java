/*
 * Reads, writes and checks budget-cube data for an expense adjustment bill. getRowBudgetData joins
 * each detail row's period, entity, account and custom-dimension members into a "!!"-separated
 * key. It then adds two things to each row: the adjustments of other submitted or auditing bills
 * with the same header, and the money stored in the cube for that key. saveOccupyData2Olap and
 * saveBudgetData2Olap turn detail rows into cells via getBgData and add them to the cube through
 * an incremental batch save; the budget save then runs an aggregation script over the touched
 * members. queryBudgetBalance and getCompareDataList reshape the same detail rows for balance
 * checks.
 */
package kd.epm.eb.business.adjust.service;

import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.olap.dataSources.DimensionFilterItem;
import kd.bos.olap.dataSources.SaveCommandInfo;
import kd.bos.olap.dataSources.SelectCommandInfo;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.eb.business.adjust.AdjustHelper;
import kd.epm.eb.business.expr.business.AggregateExpr;
import kd.epm.eb.business.expr.command.ScriptCommand;
import kd.epm.eb.business.servicehelper.EbBatchSave;
import kd.epm.eb.business.servicehelper.EbOlapServiceHelper;
import kd.epm.eb.common.adjust.AdjustBill;
import kd.epm.eb.common.adjust.AdjustBillDetail;
import kd.epm.eb.common.adjust.BasicData;
import kd.epm.eb.common.adjust.CustomDim;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.dao.adjust.CompareDataPojo;
import kd.epm.eb.common.elasticsearch.OlapDataAuditEventEnum;
import kd.epm.eb.common.enums.AdjustBillStateEnum;
import kd.epm.eb.common.enums.BgControlSettingTypeEnum;
import kd.epm.eb.common.enums.FacTabFieldDefEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.model.BgData;
import kd.epm.eb.common.model.Pair;
import kd.epm.eb.common.olapdao.OlapContext;
import kd.epm.eb.common.olapdao.SaveDataContext;
import kd.epm.eb.common.utils.CollectionUtils;
import kd.epm.eb.common.utils.QFBuilder;
import kd.epm.eb.common.utils.controlParamsSetting.ControlParamsSettingUtil;
import kd.epm.eb.control.BgControlCallerImpl;
import kd.epm.eb.control.face.IBudgetBalance;
import kd.epm.eb.control.utils.BudgetAdjustCheckUtils;
import kd.epm.eb.ebBusiness.serviceHelper.OlapServiceHelper;
import kd.epm.eb.model.utils.ModelUtil;
import kd.epm.epbs.business.log.trace.OlapTraceServiceHelper;

public class ExpenseAdjustBillServiceImpl implements IAdjustBillService {

    private static final Log log = LogFactory.getLog(ExpenseAdjustBillServiceImpl.class);

    /**
     * Shared instance, created on the first getInstance call and returned on every later call.
     */
    private static ExpenseAdjustBillServiceImpl instance = null;

    public static ExpenseAdjustBillServiceImpl getInstance() {
        if (instance == null) {
            instance = new ExpenseAdjustBillServiceImpl();
        }
        return instance;
    }

    /**
     * Returns one entry per distinct dimension key, each holding a (row number, value) pair for
     * every detail row with that key. The order of steps matters: setMemberWithBillDetail creates
     * the keys and seeds the values, and the two later steps only add to keys that already exist.
     * Example: rows 1 and 2 share a key with adjustments 100 and 50, the cube holds 1000, and
     * there are no on-order bills. Row 1 gets 0+1000=1000 and row 2 gets 100+1000=1100, so each
     * row sees the balance left after the earlier rows of this bill.
     */
    @Override
    public Map<String, List<Pair<Integer, BigDecimal>>> getRowBudgetData(AdjustBill adjustBill) {
        Map<String, Set<String>> memberInfo = new HashMap<>(16);
        // 表头的维度也是要查询的维度
        setMemberWithBillHead(adjustBill, memberInfo);

        Map<String, List<Pair<Integer, BigDecimal>>> rowBudgetDataMap = new LinkedHashMap<>(16);

        // 将单据明细的维度成员信息加入到成员map中
        setMemberWithBillDetail(adjustBill, memberInfo, rowBudgetDataMap);

        // 预占的单据中的调整数要加上，包括提交与审批中
        addAdjustDataForOnOrderBills(adjustBill, rowBudgetDataMap);

        // The cube result is looked up by the same "!!" key. A row only picks up a value when the
        // query's dimension order (period, entity, account, then the model's custom dimensions)
        // gives the same string as the row key.
        Map<String, Object> olapData = queryOlapData(adjustBill, memberInfo);
        log.info("ExpenseAdjustBillService#getRowBudgetData billNumber={}, olapData={}",
                adjustBill.getBillNumber(),
                SerializationUtils.toJsonString(olapData));
        setRowBudgetData(olapData, rowBudgetDataMap);

        return rowBudgetDataMap;
    }

    /**
     * Writes only decreases, to the BudgetOccupation audit-trail member. On submit, a negative
     * adjustment is written as is. On the other path, the negative submit value is negated, which
     * reverses that occupation. Example: submit with -200 adds -200; the other path with a submit
     * value of -200 adds +200, so the two cancel.
     */
    @Override
    public void saveOccupyData2Olap(AdjustBill adjustBill, boolean isSubmit) {
        List<BgData> bgDataList = Lists.newLinkedList();
        Long modelId = adjustBill.getModel().getId();

        List<AdjustBillDetail> billDetailList = adjustBill.getDetailList();
        for (AdjustBillDetail billDetail : billDetailList) {

            // Submit uses the current adjustment; the reversing path uses the value recorded at
            // submit, so both paths move the same amount.
            BigDecimal adjustValue = isSubmit ? billDetail.getAdjustData()
                    : billDetail.getSubmitValue();
            // Zero and positive values are skipped because only reductions occupy budget.
            if (adjustValue.compareTo(BigDecimal.ZERO) >= 0) {
                continue;
            }

            BgData data = getBgData(adjustBill, billDetail, "BudgetOccupation");
            if (isSubmit) {
                data.setValue(adjustValue);
            } else {
                data.setValue(adjustValue.negate());
            }
            bgDataList.add(data);
        }
        log.info("ExpenseAdjustBillService#saveOccupyData2Olap billNumber={}, bgDataList={}",
                adjustBill.getBillNumber(),
                SerializationUtils.toJsonString(bgDataList));

        IModelCacheHelper cacheHelper = ModelCacheContext.getOrCreate(modelId);
        // This list gives the member order that save.add uses for each cell. It comes from the
        // same model array passed to addDimensions, so the two stay in step.
        List<String> dimNumbers = Arrays.asList(cacheHelper.getModelobj().getDimensionNums());

        EbBatchSave save = EbOlapServiceHelper.getBatchSave();
        try {
            // The trace info and save context are set before opening the batch, so the writes
            // below are recorded under this bill number as an Adjust event.
            OlapTraceServiceHelper.setTraceOpInfo(adjustBill.getBillNumber());
            OlapContext.setSaveDataContext(new SaveDataContext(OlapDataAuditEventEnum.Adjust));
            SaveCommandInfo command = new SaveCommandInfo();
            command.addDimensions(cacheHelper.getModelobj().getDimensionNums());
            command.setMeasures(new String[]{FacTabFieldDefEnum.FIELD_MONEY.getField()});
            // In increment mode the value is added to the existing cell instead of replacing it,
            // which is why reversal works by writing the negated amount.
            command.setIncrement(true);
            save.open(cacheHelper.getModelobj().getCubeNumber(), command);

            for (BgData data : bgDataList) {
                save.add(dimNumbers, data);
            }

            save.flush();
        } finally {
            save.close();
        }
    }

    /**
     * Adds each non-zero adjustment to the audit-trail member configured for this model and bill
     * type: as is when isAudit is true, negated otherwise, so the second call undoes the first.
     * Example: an adjustment of 300 adds +300 on audit and -300 on the reverse path. After saving,
     * the members of every written cell are aggregated.
     */
    @Override
    public void saveBudgetData2Olap(AdjustBill adjustBill, boolean isAudit) {
        List<BgData> bgDataList = Lists.newLinkedList();
        Long modelId = adjustBill.getModel().getId();

        String formType = adjustBill.getBillType();
        // The target audit trail depends on the model, the bill type, and whether the model is an
        // EB or BG model.
        String auditTrail = ControlParamsSettingUtil.getAuditTrail(modelId,
                formType, ModelUtil.isEbOrBgModel(modelId));
        List<AdjustBillDetail> billDetailList = adjustBill.getDetailList();
        for (AdjustBillDetail billDetail : billDetailList) {
            BigDecimal adjustValue = billDetail.getAdjustData();
            // Unlike the occupation save, both increases and decreases are written; only zero rows
            // are dropped.
            if (adjustValue.compareTo(BigDecimal.ZERO) == 0) {
                continue;
            }
            BgData data = getBgData(adjustBill, billDetail, auditTrail);
            if (isAudit) {
                data.setValue(adjustValue);
            } else {
                data.setValue(adjustValue.negate());
            }
            bgDataList.add(data);
        }
        log.info("ExpenseAdjustBillService#saveBudgetData2Olap billNumber={}, bgDataList={}",
                adjustBill.getBillNumber(),
                SerializationUtils.toJsonString(bgDataList));

        // Collects every member of every dimension written below, so the aggregation covers
        // exactly the cells this save touched.
        AggregateExpr expr = new AggregateExpr();
        IModelCacheHelper cacheHelper = ModelCacheContext.getOrCreate(modelId);
        List<String> dimNumbers = Arrays.asList(cacheHelper.getModelobj().getDimensionNums());

        EbBatchSave save = EbOlapServiceHelper.getBatchSave();
        try {
            OlapTraceServiceHelper.setTraceOpInfo(adjustBill.getBillNumber());
            OlapContext.setSaveDataContext(new SaveDataContext(OlapDataAuditEventEnum.Adjust));
            SaveCommandInfo command = new SaveCommandInfo();
            command.addDimensions(cacheHelper.getModelobj().getDimensionNums());
            command.setMeasures(new String[]{FacTabFieldDefEnum.FIELD_MONEY.getField()});
            command.setIncrement(true);
            save.open(cacheHelper.getModelobj().getCubeNumber(), command);
            for (BgData data : bgDataList) {
                save.add(dimNumbers, data);
                // Each dimension is fed the single member of this cell, so expr accumulates the
                // members of all rows per dimension.
                for (String dimNum : dimNumbers) {
                    expr.addMembers(dimNum, new HashSet<>(Collections.singletonList(
                            data.getMemberNumber(dimNum))));
                }
            }
            save.flush();
        } finally {
            save.close();
        }

        // ATTotal is added to the audit-trail members gathered from the saved rows, so the
        // aggregation also covers that total member.
        Set<String> members = expr.getMembers().get(SysDimensionEnum.AuditTrail.getNumber());
        members = members == null ? new HashSet<>(16) : members;
        members.add("ATTotal");
        //汇总生成值
        ScriptCommand command = ScriptCommand.getIntance(OlapServiceHelper.getOlapConnection(adjustBill.getModel().getNumber()));
        command.execute(modelId, expr);
    }

    /**
     * Builds one member map per detail row and asks for balances of the MONTH control type only.
     * When the reduce-bill setting is on for this model and bill type, it also passes a map of
     * submit values built from compareDataPojoList.
     */
    @Override
    public Collection<IBudgetBalance> queryBudgetBalance(AdjustBill adjustBill,
            List<CompareDataPojo> compareDataPojoList) {
        Long modelId = adjustBill.getModel().getId();
        String formType = adjustBill.getBillType();
        List<String> types = new ArrayList<>(1);
        types.add(BgControlSettingTypeEnum.MONTH.getNumber());
        List<Map<String, String>> members = getMembers(adjustBill);
        BgControlCallerImpl bgControlCaller = new BgControlCallerImpl();
        Collection<IBudgetBalance> iBudgetBalances;
        if (ControlParamsSettingUtil.isOpenReduceBill(modelId, formType)) {
            Map<String, BigDecimal> submitValueMap = BudgetAdjustCheckUtils.getAdjustValueMap(
                    compareDataPojoList, "submitValue", formType);
            iBudgetBalances = bgControlCaller.queryBalance(
                    modelId,
                    members,
                    types,
                    true,
                    true,
                    submitValueMap);
        } else {
            iBudgetBalances = bgControlCaller.queryBalance(
                    modelId,
                    members,
                    types,
                    true,
                    true);
        }
        return iBudgetBalances;
    }

    /**
     * Produces one CompareDataPojo per detail row, in detail order. Each carries the header year,
     * version, currency and model with the row's own period, entity, account, row number and
     * submit value.
     */
    @Override
    public List<CompareDataPojo> getCompareDataList(AdjustBill adjustBill) {
        Long modelId = adjustBill.getModel().getId();
        String yearNumber = adjustBill.getYear().getNumber();
        String versionNumber = adjustBill.getVersion().getNumber();
        String currencyNumber = adjustBill.getCurrency().getNumber();

        List<CompareDataPojo> compareDataPojoList = new ArrayList<>(16);
        List<AdjustBillDetail> adjustBillDetailList = adjustBill.getDetailList();
        for (int i = 0; i < adjustBillDetailList.size(); i++) {
            AdjustBillDetail billDetail = adjustBillDetailList.get(i);

            String periodNumber = billDetail.getPeriod().getNumber();
            String entryNumber = billDetail.getEntity().getNumber();
            String accountNumber = billDetail.getAccount().getNumber();
            BigDecimal submitValue = billDetail.getSubmitValue();

            CompareDataPojo compareDataPojo = new CompareDataPojo();
            compareDataPojo.setRow(billDetail.getRow());
            compareDataPojo.setPreiod(periodNumber);
            compareDataPojo.setYearNumber(yearNumber);
            compareDataPojo.setVersionNumber(versionNumber);
            compareDataPojo.setCurrencyNumber(currencyNumber);
            compareDataPojo.setOrgnumber(entryNumber);
            compareDataPojo.setAccountNumber(accountNumber);
            compareDataPojo.setSubmitValue(submitValue);
            compareDataPojo.setModel(modelId);

            // The same custom members are stored twice, keyed once by dimension key and once by
            // dimension number. If two custom dimensions share a key, the later one overwrites the
            // earlier.
            Map<String, String> customDimMap = new HashMap<>(16);
            Map<String, String> customDimMemberMap = new HashMap<>(16);
            List<CustomDim> customDimList = billDetail.getCustomDimList();
            for (CustomDim customDim : customDimList) {
                String dimKey = customDim.getDimKey();
                String dimNumber = customDim.getDimNumber();
                String dimMemNumber = customDim.getMemberNumber();
                customDimMap.put(dimKey, dimMemNumber);
                customDimMemberMap.put(dimNumber, dimMemNumber);
            }
            compareDataPojo.setCustomdimMap(customDimMap);
            compareDataPojo.setCustomdimMemberMap(customDimMemberMap);

            compareDataPojoList.add(compareDataPojo);
        }
        return compareDataPojoList;
    }

    /**
     * Fills a one-element filter set for each of the five header dimensions. put replaces any set
     * already stored under those dimension numbers.
     */
    private void setMemberWithBillHead(AdjustBill adjustBill,
            Map<String, Set<String>> memberInfo) {
        String yearNumber = adjustBill.getYear().getNumber();
        Set<String> yearSet = new HashSet<>(1);
        yearSet.add(yearNumber);
        memberInfo.put(SysDimensionEnum.Year.getNumber(), yearSet);

        String dataTypeNumber = adjustBill.getDataType().getNumber();
        Set<String> dataTypeSet = new HashSet<>(1);
        dataTypeSet.add(dataTypeNumber);
        memberInfo.put(SysDimensionEnum.DataType.getNumber(), dataTypeSet);

        String changeTypeNumber = adjustBill.getChangeType().getNumber();
        Set<String> changeTypeSet = new HashSet<>(1);
        changeTypeSet.add(changeTypeNumber);
        memberInfo.put(SysDimensionEnum.ChangeType.getNumber(), changeTypeSet);

        String versionNumber = adjustBill.getVersion().getNumber();
        Set<String> versionSet = new HashSet<>(1);
        versionSet.add(versionNumber);
        memberInfo.put(SysDimensionEnum.Version.getNumber(), versionSet);

        String currencyNumber = adjustBill.getCurrency().getNumber();
        Set<String> currencySet = new HashSet<>(1);
        currencySet.add(currencyNumber);
        memberInfo.put(SysDimensionEnum.Currency.getNumber(), currencySet);
    }

    /**
     * Adds each row's period, entity, account and custom members to the query filters, and seeds
     * rowBudgetDataMap with the values described in getRowBudgetData. An empty detail list leaves
     * both maps untouched, so the result is an empty map.
     */
    private void setMemberWithBillDetail(AdjustBill adjustBill, Map<String, Set<String>> memberInfo,
            Map<String, List<Pair<Integer, BigDecimal>>> rowBudgetDataMap) {
        List<AdjustBillDetail> billDetailList = adjustBill.getDetailList();
        if (CollectionUtils.isEmpty(billDetailList)) {
            return;
        }

        // 保存维度组合成员的调整数
        Map<String, BigDecimal> rowAdjustDataMap = new HashMap<>(billDetailList.size());
        // 维度组合成员字符串
        StringBuilder rowDimMembers = new StringBuilder();
        for (AdjustBillDetail billDetail : billDetailList) {
            String periodNumber = billDetail.getPeriod().getNumber();
            String entityNumber = billDetail.getEntity().getNumber();
            String accountNumber = billDetail.getAccount().getNumber();

            memberInfo.computeIfAbsent(SysDimensionEnum.Entity.getNumber(),
                    value -> new HashSet<>(16)).add(entityNumber);
            memberInfo.computeIfAbsent(SysDimensionEnum.Period.getNumber(),
                    value -> new HashSet<>(16)).add(periodNumber);
            memberInfo.computeIfAbsent(SysDimensionEnum.Account.getNumber(),
                    value -> new HashSet<>(16)).add(accountNumber);
            // Key example: period M01, entity E1, account A1 and one custom member C1 give
            // "M01!!E1!!A1!!C1". Custom members follow the order of the row's custom dimension
            // list.
            rowDimMembers.append(periodNumber).append("!!").append(entityNumber).append("!!").append(accountNumber);

            List<CustomDim> customDimList = billDetail.getCustomDimList();
            for (CustomDim customDim : customDimList) {
                String dimMemberNum = customDim.getMemberNumber();
                rowDimMembers.append("!!").append(dimMemberNum);
                memberInfo.computeIfAbsent(customDim.getDimNumber(),
                        value -> new HashSet<>(16)).add(dimMemberNum);
            }

            // Repeated key: the new row starts from the sum of the earlier rows' adjustments, then
            // its own adjustment is added to the total for the rows after it.
            if (rowAdjustDataMap.containsKey(rowDimMembers.toString())) {
                BigDecimal adjustData = rowAdjustDataMap.get(rowDimMembers.toString());
                List<Pair<Integer, BigDecimal>> rowValueList = rowBudgetDataMap.get(rowDimMembers.toString());
                rowValueList.add(new Pair<>(billDetail.getRow(), adjustData));
                rowAdjustDataMap.put(rowDimMembers.toString(), adjustData.add(billDetail.getAdjustData()));
            } else {
                // First row of a key starts at zero and becomes the first pair in a new list,
                // keeping insertion order through the LinkedHashMap.
                rowAdjustDataMap.put(rowDimMembers.toString(), billDetail.getAdjustData());
                List<Pair<Integer, BigDecimal>> rowValueList = rowBudgetDataMap.computeIfAbsent(rowDimMembers.toString(),
                        v -> new ArrayList<>(16));
                rowValueList.add(new Pair<>(billDetail.getRow(), new BigDecimal(0)));
            }

            // The builder is cleared so the next row's key does not include this one.
            rowDimMembers.setLength(0);
        }
    }

    /**
     * Queries the money measure with Period, Entity, Account and then every custom dimension of
     * the model as result dimensions. Filters come from the collected member sets plus the
     * displayed audit trail and the NoScenario scenario.
     */
    private Map<String, Object> queryOlapData(AdjustBill adjustBill, Map<String, Set<String>> memberInfo) {
        SelectCommandInfo commandInfo = new SelectCommandInfo();
        commandInfo.addDims(new String[]{SysDimensionEnum.Period.getNumber()});
        commandInfo.addDims(new String[]{SysDimensionEnum.Entity.getNumber()});
        commandInfo.addDims(new String[]{SysDimensionEnum.Account.getNumber()});

        BasicData model = adjustBill.getModel();
        Long modelId = model.getId();
        Map<String, Dimension> customDimMap = AdjustHelper.getCustomDimsByModel(modelId);
        for (Map.Entry<String, Dimension> dimEntry : customDimMap.entrySet()) {
            Dimension customDim = dimEntry.getValue();
            String dimNum = customDim.getNumber();
            commandInfo.addDims(new String[]{dimNum});
        }

        // Each dimension filter gets every member collected from the header and the rows.
        memberInfo.forEach((dimName, memberNums) -> commandInfo.addFilter(dimName,
                memberNums.toArray(new String[1])));
        String billType = adjustBill.getBillType();
        // The displayed audit trail is chosen from the model, the bill type, and whether the model
        // is an EB or BG model.
        String auditTrail = ControlParamsSettingUtil.getAuditTrailShow(modelId, billType,
                ModelUtil.isEbOrBgModel(modelId));
        commandInfo.addFilter(SysDimensionEnum.AuditTrail.getNumber(), new String[]{auditTrail});
        commandInfo.addFilter(SysDimensionEnum.Scenario.getNumber(), new String[]{"NoScenario"});
        commandInfo.addMeasures(new String[]{FacTabFieldDefEnum.FIELD_MONEY.getField()});

        // When the displayed audit trail is the ATTotal member, an aggregation is run over the
        // same filters before reading, so the total is rebuilt from its parts first.
        if ("ATTotal".equals(auditTrail)) {
            aggregate(adjustBill.getModel().getId(), adjustBill.getModel().getNumber(), commandInfo);
        }

        return EbOlapServiceHelper.queryData(commandInfo, adjustBill.getModel().getNumber());
    }

    /**
     * Adds the cube value of each key to every pair under that key. Keys with no cube value keep
     * the sums built so far. Long values are converted, and values of any other type are ignored.
     */
    private void setRowBudgetData(Map<String, Object> olapData,
            Map<String, List<Pair<Integer, BigDecimal>>> rowBudgetDataMap) {
        for (Map.Entry<String, List<Pair<Integer, BigDecimal>>> rowEntry : rowBudgetDataMap.entrySet()) {
            String rowDims = rowEntry.getKey();
            Object olapValue = olapData.get(rowDims);
            if (olapValue == null) {
                continue;
            }
            List<Pair<Integer, BigDecimal>> rowValueList = rowEntry.getValue();
            for (Pair<Integer, BigDecimal> rowValue : rowValueList) {
                if (olapValue instanceof Long) {
                    rowValue.setValue(rowValue.getValue().add(
                            new BigDecimal((Long) olapValue)));
                } else if (olapValue instanceof BigDecimal) {
                    rowValue.setValue(rowValue.getValue().add((BigDecimal) olapValue));
                }
            }
        }
    }

    /**
     * Builds an aggregation over the filter values of the select command. It adds the fixed ICNone
     * and IRpt members that getBgData writes, so the script works on the same cells that hold the
     * saved data.
     */
    private void aggregate(Long modelId, String modelNumber, SelectCommandInfo commandInfo) {
        List<DimensionFilterItem> filterList = commandInfo.getFilter();
        AggregateExpr expr = new AggregateExpr();

        for (DimensionFilterItem filter : filterList) {
            // Each filter's values are copied into a new set before being handed to expr.
            Set dimSet = new HashSet<>(16);
            dimSet.addAll(filter.getValues());
            expr.addMembers(filter.getName(), dimSet);
        }

        Set internalCompanySet = new HashSet<>(1);
        internalCompanySet.add("ICNone");
        expr.addMembers(SysDimensionEnum.InternalCompany.getNumber(), internalCompanySet);

        Set processSet = new HashSet<>(1);
        processSet.add("IRpt");
        expr.addMembers(SysDimensionEnum.Process.getNumber(), processSet);
        ScriptCommand command = ScriptCommand.getIntance(ScriptCommand.getOlapConnection(modelNumber));
        command.execute(modelId, expr);
    }

    /**
     * Adds the adjustments of other bills that are still being submitted or approved. Nothing
     * happens for actual bills, or when the on-order setting is off for this model and bill type.
     */
    private void addAdjustDataForOnOrderBills(AdjustBill adjustBill,
            Map<String, List<Pair<Integer, BigDecimal>>> rowBudgetDataMap) {
        if (adjustBill.isActual()) {
            return;
        }
        Long billId = adjustBill.getBillId();
        Long modelId = adjustBill.getModel().getId();
        String billType = adjustBill.getBillType();
        if (!ControlParamsSettingUtil.isOnOrder(modelId, billType)) {
            return;
        }

        // Only bills with the same model, year, data type, version, change type and currency and
        // in submit or auditing state are loaded.
        QFBuilder qFilter = new QFBuilder("model", "=", modelId);
        qFilter.add("year", "=", adjustBill.getYear().getId());
        qFilter.add("datatype", "=", adjustBill.getDataType().getId());
        qFilter.add("version", "=", adjustBill.getVersion().getId());
        qFilter.add("changetype", "=", adjustBill.getChangeType().getId());
        qFilter.add("currency", "=", adjustBill.getCurrency().getId());
        qFilter.add("billstatus", "in",
                new String[]{AdjustBillStateEnum.SUBMIT.getShortNumber(), AdjustBillStateEnum.AUDITING.getShortNumber()});
        Map<Object, DynamicObject> onOrderBillMap = BusinessDataServiceHelper.loadFromCache(
                "eb_adjustbill",
                qFilter.toArray());
        if (CollectionUtils.isEmpty(onOrderBillMap)) {
            return;
        }

        Map<String, Dimension> customDimMap = AdjustHelper.getCustomDimsByModel(modelId);
        for (Iterator<DynamicObject> iterator = onOrderBillMap.values().iterator(); iterator.hasNext(); ) {
            DynamicObject billObj = iterator.next();
            // The current bill is skipped so its own adjustments are not counted twice. With a
            // null billId, no loaded bill is skipped.
            if (billId != null && billId.equals(billObj.getLong("id"))) {
                continue;
            }
            StringBuilder rowDimMembers = new StringBuilder();
            DynamicObjectCollection billDetails = billObj.getDynamicObjectCollection("adjdetailentity");
            for (DynamicObject rowObj : billDetails) {
                DynamicObject periodObj = rowObj.getDynamicObject("period");
                String periodNumber = periodObj.getString("number");
                DynamicObject entityObj = rowObj.getDynamicObject("entity");
                String entityNumber = entityObj.getString("number");
                DynamicObject accountObj = rowObj.getDynamicObject("account");
                String accountNumber = accountObj.getString("number");
                rowDimMembers.append(periodNumber).append("!!").append(entityNumber).append("!!").append(accountNumber);

                // Custom members here follow the model's custom-dimension order, not the row's
                // list. A matching key therefore relies on the two orders agreeing.
                for (Map.Entry<String, Dimension> entry : customDimMap.entrySet()) {
                    String dimKey = entry.getKey();
                    Dimension dimension = entry.getValue();
                    DynamicObject customDimObj = rowObj.getDynamicObject(dimKey);
                    String customDimNumber = "";
                    if (customDimObj != null) {
                        customDimNumber = customDimObj.getString("number");
                    } else {
                        // An empty custom field is treated as the dimension's none member, so rows
                        // without that dimension can still match.
                        customDimNumber = dimension.getNoneNumber();
                    }
                    rowDimMembers.append("!!").append(customDimNumber);
                }
                BigDecimal adjustData = rowObj.getBigDecimal("adjustdata");
                List<Pair<Integer, BigDecimal>> rowValueList = rowBudgetDataMap.get(rowDimMembers.toString());
                // Keys that do not occur in this bill are ignored; a match adds the other bill's
                // adjustment to every pair under that key.
                if (CollectionUtils.isNotEmpty(rowValueList)) {
                    for (Pair<Integer, BigDecimal> rowValue : rowValueList) {
                        rowValue.setValue(rowValue.getValue().add(adjustData));
                    }
                }

                rowDimMembers.setLength(0);
            }
        }
    }

    /**
     * Builds the full member set of one cube cell. It takes the header members, the fixed
     * NoScenario, IRpt and ICNone members, the given audit trail, the row's period, entity and
     * account, and the row's custom members.
     */
    private BgData getBgData(AdjustBill adjustBill, AdjustBillDetail billDetail, String auditTrail) {
        BgData data = new BgData(adjustBill.getModel().getId());
        data.setMember(SysDimensionEnum.Year.getNumber(), adjustBill.getYear().getNumber());
        data.setMember(SysDimensionEnum.Version.getNumber(), adjustBill.getVersion().getNumber());
        data.setMember(SysDimensionEnum.Currency.getNumber(), adjustBill.getCurrency().getNumber());
        data.setMember(SysDimensionEnum.DataType.getNumber(), adjustBill.getDataType().getNumber());
        data.setMember(SysDimensionEnum.ChangeType.getNumber(), adjustBill.getChangeType().getNumber());
        data.setMember(SysDimensionEnum.Scenario.getNumber(), "NoScenario");
        data.setMember(SysDimensionEnum.Process.getNumber(), "IRpt");
        data.setMember(SysDimensionEnum.InternalCompany.getNumber(), "ICNone");
        data.setMember(SysDimensionEnum.AuditTrail.getNumber(), auditTrail);
        String periodNumber = billDetail.getPeriod().getNumber();
        String entityNumber = billDetail.getEntity().getNumber();
        String accountNumber = billDetail.getAccount().getNumber();
        data.setMember(SysDimensionEnum.Period.getNumber(), periodNumber);
        data.setMember(SysDimensionEnum.Entity.getNumber(), entityNumber);
        data.setMember(SysDimensionEnum.Account.getNumber(), accountNumber);
        List<CustomDim> customDimList = billDetail.getCustomDimList();
        for (CustomDim customDim : customDimList) {
            data.setMember(customDim.getDimNumber(), customDim.getMemberNumber());
        }
        return data;
    }

    /**
     * Builds one member map per detail row for the balance query. It covers the header and row
     * members and the displayed audit trail, fetched with the EB/BG flag passed as false.
     * Scenario, process and internal company are left out of these maps.
     */
    private List<Map<String, String>> getMembers(AdjustBill adjustBill) {
        Long modelId = adjustBill.getModel().getId();
        String billType = adjustBill.getBillType();
        String auditTrail = ControlParamsSettingUtil.getAuditTrailShow(modelId, billType, false);
        String yearNumber = adjustBill.getYear().getNumber();
        String dataTypeNumber = adjustBill.getDataType().getNumber();
        String changeTypeNumber = adjustBill.getChangeType().getNumber();
        String versionNumber = adjustBill.getVersion().getNumber();
        String currencyNumber = adjustBill.getCurrency().getNumber();

        List<Map<String, String>> dimList = new ArrayList<>(16);
        List<AdjustBillDetail> adjustBillDetailList = adjustBill.getDetailList();
        for (AdjustBillDetail billDetail : adjustBillDetailList) {
            String periodNumber = billDetail.getPeriod().getNumber();
            String entryNumber = billDetail.getEntity().getNumber();
            String accountNumber = billDetail.getAccount().getNumber();
            Map<String, String> dimMap = new HashMap<>(16);
            dimMap.put(SysDimensionEnum.Year.getNumber(), yearNumber);
            dimMap.put(SysDimensionEnum.DataType.getNumber(), dataTypeNumber);
            dimMap.put(SysDimensionEnum.ChangeType.getNumber(), changeTypeNumber);
            dimMap.put(SysDimensionEnum.Version.getNumber(), versionNumber);
            dimMap.put(SysDimensionEnum.Currency.getNumber(), currencyNumber);
            dimMap.put(SysDimensionEnum.Period.getNumber(), periodNumber);
            dimMap.put(SysDimensionEnum.Entity.getNumber(), entryNumber);
            dimMap.put(SysDimensionEnum.Account.getNumber(), accountNumber);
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
