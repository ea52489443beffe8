/*
 * Validates budget adjustment and transfer bills on submit or on an explicit adjust check. Entry
 * rows become CompareDataPojo rows per period, negative or over-limit final amounts are rejected,
 * and balances are queried through BgControlCallerImpl with the proposed adjustments applied.
 * IsAdjustment and bgmIsAdjustment work on an open form and then throw, notify or open the
 * adjust-check page; the two batch methods write one message per bill into errorInfo. All public
 * methods are static synchronized and pass state to the query helpers through static fields, so
 * adjustCheckFlag and adjustValueMap must be set before any balance query.
 */
package kd.epm.eb.business.adjust;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.dao.adjust.CompareDataPojo;
import kd.epm.eb.common.enums.BgControlSettingTypeEnum;
import kd.epm.eb.common.enums.EbAdjBillTypeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.model.DynamicInfoCollection;
import kd.epm.eb.common.utils.CacheServiceHelper;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.controlParamsSetting.ControlParamsSettingUtil;
import kd.epm.eb.common.utils.convert.Convert;
import kd.epm.eb.control.BgControlCallerImpl;
import kd.epm.eb.control.face.IBudgetBalance;
import kd.epm.eb.control.utils.BgControlLogUtils;
import kd.epm.eb.control.utils.BudgetAdjustCheckUtils;
import kd.epm.eb.model.utils.ModelUtil;

import org.apache.commons.collections4.CollectionUtils;

/**
 * 判断选择的行为调增、调减
 *
 */
public class CheckAdjustment {
    private static final Log log = LogFactory.getLog(CheckAdjustment.class);
    /**
     * Key of the entry grid read by the two form-model entry points and their dimension builders;
     * fields on each entry carry 1-based period suffixes such as adjadjustdata1.
     */
    private static final String ENTRYENTITY = "entryentity";

    // 存放调整项调整后的值，供调整检查查询余额使用
    private static Map<String, BigDecimal> adjustValueMap = new HashMap(16);

    // 存放提交后的值，供调整检查查询余额使用
    private static Map<String, BigDecimal> submitValueMap = new HashMap(16);

    // key:单据编号，value:该单据的调整值
    private static Map<String, Map<String, BigDecimal>> adjustValueMapByBillNumber = new HashMap(16);

    /**
     * Switch read by queryBalance, bgmqueryBalance and queryBalanceBytype. When it is true,
     * dimension lists hold only periods with a nonzero adjustment plus a billNumber key, and the
     * balance call also receives adjustValueMap and submitValueMap. Each entry point assigns it
     * before querying. Because it is static, its last value stays in place until the next entry
     * point runs.
     */
    private static Boolean adjustCheckFlag = false;

    /**
     * 校验调整后的预算数，并在需要时进行调整检查
     *
     * @param itemClickBar 触发的操作
     * @param formType
     * @param dataModelFormType 单据里面的业务表单类型
     * @return 打开了调整检查界面时返回true
     */
    public static synchronized boolean IsAdjustment(IDataModel dataModel, DynamicInfoCollection customDimsInfoCache,
                                       IFormView view, String itemClickBar, String formType, String dataModelFormType) {
        // Flow: build one row per entry period with a nonzero adjustment, throw on negative or
        // over-limit final values, and return early on an explicit check when nothing decreases.
        // Then query balances once without the adjustments and once with them applied. Returns
        // true only when the adjust-check page is opened; on a submit without failures, matching
        // decreasing rows get their final data recomputed from the balance budget.
        boolean isNeedLog = BgControlLogUtils.isNeedLog();
        // 根据单据、分录获取每个分录预算期间的最终值
        List<CompareDataPojo> finalDataByPeriodAndOrg = getFinalDataByPeriodAndOrg(dataModel, customDimsInfoCache);
        // Both flags below are resolved from this model id together with dataModelFormType, not
        // formType, so the same rows can pass under one business form type and fail under another.
        Long modelId = ((DynamicObject) dataModel.getValue("model")).getLong("id");
        // 是否允许负预算
        boolean allowNegative = AdjustHelper.isAllowNegative(modelId,dataModelFormType);
        // 是否校验最终预算数超限
        boolean isLimitBalance = ControlParamsSettingUtil.isShowLimitBalance(modelId,dataModelFormType, ModelUtil.isEbOrBgModel(modelId));

        // 不允许负预算
        if (!allowNegative) {
            // Only periods with a nonzero adjustment reach this list, so an untouched period with
            // a negative final value does not block. The first offending row throws. The row holds
            // the zero-based entry index, so the third entry (index 2) is reported as row 3.
            for (CompareDataPojo com : finalDataByPeriodAndOrg) {
                if (com.getFinaldata().compareTo(BigDecimal.ZERO) < 0) {
                    String itemClickType = BudgetAdjustCheckUtils.getItemClickType(itemClickBar);
                    String Message = ResManager.loadResFormat("“%1”失败，第%2行的“%3”调整后的预算数小于0。", "CheckAdjustment_3", "epm-eb-formplugin", itemClickType, com.getRow() + 1, com.getPreiodName());
                    throw new KDBizException(Message);
                }
            }
        }
        // 调整检查超出预算总金额
        if (isLimitBalance) {
            // Runs after the negative check, so a row that is both negative and over limit is
            // reported through the negative loop first. Each row's own isBeyondLimitBalance
            // decides, and the first row returning true throws, leaving later rows unchecked.
            for (CompareDataPojo com : finalDataByPeriodAndOrg) {
                if (com.isBeyondLimitBalance()) {
                    String itemClickType = BudgetAdjustCheckUtils.getItemClickType(itemClickBar);
                    String Message = ResManager.loadResFormat("“%1”失败，第%2行的“%3”调整后的预算数小于0。", "CheckAdjustment_3", "epm-eb-formplugin", itemClickType, com.getRow() + 1, com.getPreiodName());
                    throw new KDBizException(Message);
                }
            }
        }

        // 调整数不为0的行参与调整检查
        List<CompareDataPojo> checkByPeriodAndOrg = new ArrayList<>(finalDataByPeriodAndOrg.size());
        // compareTo ignores scale, so an adjustment of 0.00 counts as zero and is kept out. This
        // filtered list, not the full one, feeds getAdjustValueMap and decides whether the check
        // query runs at all.
        for (CompareDataPojo com : finalDataByPeriodAndOrg) {
            if (com.getAdjustdata().compareTo(BigDecimal.ZERO) != 0) {
                checkByPeriodAndOrg.add(com);
            }
        }

        // 所有行均为调增时，无需进行调整检查
        boolean adjustCheckFlagByEntry = false;
        // A single negative adjustment is enough to need the check, so the scan stops at the first
        // one. Example: adjustments +100 and -20 set the flag; +100 and +50 leave it false.
        for (CompareDataPojo compareDataPojo : finalDataByPeriodAndOrg) {
            if (compareDataPojo.getAdjustdata().compareTo(BigDecimal.ZERO) < 0) {
                adjustCheckFlagByEntry = true;
                break;
            }
        }
        // Only the explicit adjust-check action stops here. A submit with only increases
        // continues, so the plain balance query and the final-data recalculation still run.
        // formType "1" and "2" choose the adjustment or transfer wording; any other value returns
        // false without a message.
        if (!adjustCheckFlagByEntry && "adjustcheck".equals(itemClickBar)) {
            if ("1".equals(formType)) {
                view.showTipNotification(ResManager.loadKDString("调整单调增预算，无需进行检查。", "AdjustCheckPlugin_3", "epm-eb-formplugin", new Object[0]));
            } else if ("2".equals(formType)) {
                view.showTipNotification(ResManager.loadKDString("调剂单调增预算，无需进行调整检查。", "AdjustCheckPlugin_4", "epm-eb-formplugin", new Object[0]));
            }
            return false;
        }
        // Built before any query because queryBalanceBytype hands this static map to the balance
        // call whenever adjustCheckFlag is true. Resetting the flag to false right after makes the
        // next queryBalance build plain dimensions for every period and call the overload without
        // adjusted values.
        adjustValueMap = BudgetAdjustCheckUtils.getAdjustValueMap(checkByPeriodAndOrg, "adjustValue",formType);
        adjustCheckFlag = false;
        // 先按非检查方式查询余额
        Collection<IBudgetBalance> iBudgetBalances = queryBalance(dataModel, customDimsInfoCache);
        if (iBudgetBalances == null || iBudgetBalances.isEmpty()) {
            return false;
        }
        // 控制要素信息
        List<DynamicInfoCollection.InfoObject> values = customDimsInfoCache.getValues();
        // checkAuditTrailParamRelation(model, formType) must return true, and at least one row
        // must have changed, for the check query to run; otherwise no balance is checked and the
        // method falls through to the submit or success branch.
        long model = ((DynamicObject) dataModel.getValue("model")).getLong("id");
        if (CollectionUtils.isNotEmpty(checkByPeriodAndOrg) && BudgetAdjustCheckUtils.checkAuditTrailParamRelation(model,formType)) {
            // The flag is set before the second queryBalance. That call then builds check-mode
            // dimensions (nonzero periods, a billNumber key, plus total-member combinations when
            // custom dimensions exist), and queryBalanceBytype passes adjustValueMap with them.
            adjustCheckFlag = true;
            Collection<IBudgetBalance> checkIBudgetBalances = queryBalance(dataModel, customDimsInfoCache);
            // 存放没通过的余额结果对象
            Collection<IBudgetBalance> resultIBudgetBalances = new ArrayList<>(checkIBudgetBalances.size());
            for (IBudgetBalance ibe : checkIBudgetBalances) {
                if (isNeedLog) {
                    log.info("adjust check balance by eb " + "getAccount() = " + ibe.getAccount(true).getNumber() + " getPeriod() = " + ibe.getPeriod(true) + " controltype = " + ibe.getSetting().getSettingType() + " getBalance() = " + ibe.getBalance() + " getAdjustCheckBalance() = " + ibe.getAdjustCheckBalance() + " getAdjustCheckBeyond() = " + ibe.getAdjustCheckBeyond() + " getBudget() = " + ibe.getBudget() + " getAdjustCheckBudget() = " + ibe.getAdjustCheckBudget());
                }
                // On submit, balances whose control setting allows exceeding (isBeyond) are
                // ignored; on every other action, any balance whose getAdjustCheckBeyond is true
                // fails. Example: a balance with isBeyond true that still exceeds is skipped on
                // submit but recorded on adjustcheck.
                if (!"submit".equals(itemClickBar) || !ibe.getSetting().isBeyond()) {
                    if (ibe.getAdjustCheckBeyond()) {
                        resultIBudgetBalances.add(ibe);
                    }
                }
            }
            // 存在未通过的余额，打开调整检查界面
            if (CollectionUtils.isNotEmpty(resultIBudgetBalances)) {
                // Distinct org numbers in first-appearance order map to their position. For
                // example, rows for orgs A, B, A, C give A→0, B→1, C→2. The check page receives
                // this map together with the failed balances.
                List<String> orgNumberList = finalDataByPeriodAndOrg.stream().map(CompareDataPojo::getOrgnumber).collect(Collectors.toList());// 分录组织
                orgNumberList = orgNumberList.stream().distinct().collect(Collectors.toList());
                Map<String, Integer> orgNumberSortMap = new HashMap(orgNumberList.size());
                for (int i = 0; i < orgNumberList.size(); i++) {
                    orgNumberSortMap.put(orgNumberList.get(i), i);
                }
                BudgetAdjustCheckUtils.openAdjustCheckPage(view, resultIBudgetBalances, orgNumberSortMap);
                return true;
            }
        }
        // Each plain balance is compared with each row, so the work grows with balances times
        // rows. A decreasing row whose final value is non-negative takes budget plus adjustment
        // from a matching balance; when several balances match, the last one processed wins.
        if ("submit".equals(itemClickBar)) {
            for (IBudgetBalance ibe : iBudgetBalances) {
                for (CompareDataPojo com : finalDataByPeriodAndOrg) {
                    // 调减且最终数不小于0
                    if (com.getAdjustdata().compareTo(BigDecimal.ZERO) < 0 && com.getFinaldata().compareTo(BigDecimal.ZERO) >= 0) {
                        // 维度一致时以余额中的预算数重算最终数
                        if (compareAllMember(ibe, com, values)) {
                            setFinaladata(ibe, com);
                        }
                    }
                }
            }
        } else if ("adjustcheck".equals(itemClickBar)) {
            // Reached only when no checked balance failed, including when the check query was
            // skipped because checkAuditTrailParamRelation returned false.
            view.showSuccessNotification(ResManager.loadKDString("调整检查通过。", "AdjustCheckPlugin_2", "epm-eb-formplugin", new Object[0]));
        }
        return false;
    }

    /**
     * 校验调整后的预算数，并在需要时进行调整检查
     *
     * @param dataModel
     * @return 打开了调整检查界面时返回true
     */
    public static synchronized boolean bgmIsAdjustment(IDataModel dataModel, DynamicInfoCollection customDimsInfoCache, IFormView view, String itemClickBar, String formType, String dataModelFormType) {
        // Budget-period variant of IsAdjustment for rows that carry a metric and a budget period.
        // Rows are merged per dimension combination, no plain balance query runs, and every action
        // returns false early when no row decreases. Final data is never recomputed here; only the
        // check query decides, and it runs only when checkAuditTrailParamRelation allows it.
        boolean isNeedLog = BgControlLogUtils.isNeedLog();

        // 根据单据、分录获取每个分录预算期间的最终值
        List<CompareDataPojo> finalDataByPeriodAndOrg = bgmgetFinalDataByPeriodAndOrg(dataModel, customDimsInfoCache);
        // allowNegative and isLimitBalance come from this model and dataModelFormType, exactly as
        // in IsAdjustment.
        Long modelId = ((DynamicObject) dataModel.getValue("model")).getLong("id");
        // 是否允许负预算
        boolean allowNegative = AdjustHelper.isAllowNegative(modelId,dataModelFormType);
        // 是否校验最终预算数超限
        boolean isLimitBalance = ControlParamsSettingUtil.isShowLimitBalance(modelId,dataModelFormType, ModelUtil.isEbOrBgModel(modelId));

        // 不允许负预算
        if (!allowNegative) {
            // Rows here are merged: entries sharing period, org, account, metric and custom
            // members have their adjustments summed. A merged row keeps the index of its last
            // entry, so the reported row number points at that entry.
            for (CompareDataPojo com : finalDataByPeriodAndOrg) {
                if (com.getFinaldata().compareTo(BigDecimal.ZERO) < 0) {
                    String itemClickType = BudgetAdjustCheckUtils.getItemClickType(itemClickBar);
                    String Message = ResManager.loadResFormat("“%1”失败，第%2行的“%3”调整后的预算数小于0。", "CheckAdjustment_3", "epm-eb-formplugin", itemClickType, com.getRow() + 1, com.getPreiodName());
                    throw new KDBizException(Message);
                }
            }
        }
        // 调整检查超出预算总金额
        if (isLimitBalance) {
            // Same over-limit rule as IsAdjustment. The limit balance and beyond flag of a merged
            // row come from the first entry of its group, because merging only updates the
            // adjustment, the final data and the row.
            for (CompareDataPojo com : finalDataByPeriodAndOrg) {
                if (com.isBeyondLimitBalance()) {
                    String itemClickType = BudgetAdjustCheckUtils.getItemClickType(itemClickBar);
                    String Message = ResManager.loadResFormat("“%1”失败，第%2行的“%3”调整后的预算数小于0。", "CheckAdjustment_3", "epm-eb-formplugin", itemClickType, com.getRow() + 1, com.getPreiodName());
                    throw new KDBizException(Message);
                }
            }
        }

        // 调整数不为0的行参与调整检查
        List<CompareDataPojo> checkByPeriodAndOrg = new ArrayList<>(finalDataByPeriodAndOrg.size());
        // Merged rows whose adjustments cancel out, for example +30 and -30, drop out here even
        // though each entry changed.
        for (CompareDataPojo com : finalDataByPeriodAndOrg) {
            if (com.getAdjustdata().compareTo(BigDecimal.ZERO) != 0) {
                checkByPeriodAndOrg.add(com);
            }
        }

        // 所有行均为调增时，无需进行调整检查
        boolean adjustCheckFlagByEntry = false;
        // Scans every row without stopping; the outcome is the same as the early-break scan in
        // IsAdjustment.
        for (CompareDataPojo com : finalDataByPeriodAndOrg) {
            if (com.getAdjustdata().compareTo(BigDecimal.ZERO) < 0) {
                adjustCheckFlagByEntry = true;
            }
        }

        // Both branches return false. With no decrease, even a submit skips the balance query,
        // unlike IsAdjustment, which still queries balances on submit.
        if (!adjustCheckFlagByEntry) {
            if("adjustcheck".equals(itemClickBar)) {
                if ("1".equals(formType)) {
                    view.showTipNotification(ResManager.loadKDString("调整单调增预算，无需进行检查。", "AdjustCheckPlugin_3", "epm-eb-formplugin", new Object[0]));
                } else if ("2".equals(formType)) {
                    view.showTipNotification(ResManager.loadKDString("调剂单调增预算，无需进行调整检查。", "AdjustCheckPlugin_4", "epm-eb-formplugin", new Object[0]));
                }
                return false;
            }else {
                return false;
            }
        }

        // The adjusted values and the flag are set before bgmqueryBalance, because that method
        // builds dimensions only when adjustCheckFlag is true and queryBalanceBytype then passes
        // adjustValueMap.
        adjustValueMap = BudgetAdjustCheckUtils.getAdjustValueMap(checkByPeriodAndOrg, "adjustValue",formType);
        adjustCheckFlag = true;
        long model = ((DynamicObject) dataModel.getValue("model")).getLong("id");
        // Starts as an empty list, so when the audit-trail relation check fails the loop below
        // runs zero times and an explicit check ends with the success notification.
        Collection<IBudgetBalance> checkIBudgetBalances = new ArrayList<>(16);
        if (BudgetAdjustCheckUtils.checkAuditTrailParamRelation(model,formType)) {
            checkIBudgetBalances = bgmqueryBalance(dataModel, customDimsInfoCache);
        }
        // 存放没通过的余额结果对象
        Collection<IBudgetBalance> resultIBudgetBalances = new ArrayList<>(checkIBudgetBalances.size());
        if (checkIBudgetBalances == null) {
            return false;
        }
        // Logging covers every checked balance before filtering, so both failed and passing
        // balances appear when isNeedLog is on.
        for (IBudgetBalance ibe : checkIBudgetBalances) {
            if (isNeedLog) {
                log.info("adjust check balance by bgmd " + "getAccount() = " + ibe.getAccount(true).getNumber() + " getPeriod() = " + ibe.getPeriod(true) + " controltype = " + ibe.getSetting().getSettingType() + " getBalance() = " + ibe.getBalance() + " getAdjustCheckBalance() = " + ibe.getAdjustCheckBalance() + " getAdjustCheckBeyond() = " + ibe.getAdjustCheckBeyond() + " getBudget() = " + ibe.getBudget() + " getAdjustCheckBudget() = " + ibe.getAdjustCheckBudget());
            }
            // Same filter as IsAdjustment: on submit a balance allowed to exceed is skipped;
            // otherwise only balances that still exceed after the adjustment are collected.
            if (!"submit".equals(itemClickBar) || !ibe.getSetting().isBeyond()) {
                // 检查后仍超额的，不允许通过
                if (!ibe.getAdjustCheckBeyond()) {
                    continue;
                }
                resultIBudgetBalances.add(ibe);
            }
        }
        // 存在未通过的余额，打开调整检查界面
        if (CollectionUtils.isNotEmpty(resultIBudgetBalances)) {
            // Org order follows first appearance in the merged rows; for example, A, B, A gives
            // A→0, B→1.
            List<String> orgNumberList = finalDataByPeriodAndOrg.stream().map(CompareDataPojo::getOrgnumber).collect(Collectors.toList());// 分录组织
            orgNumberList = orgNumberList.stream().distinct().collect(Collectors.toList());
            Map<String, Integer> orgNumberSortMap = new HashMap(orgNumberList.size());// 组织排序
            for (int i = 0; i < orgNumberList.size(); i++) {
                orgNumberSortMap.put(orgNumberList.get(i), i);
            }
            BudgetAdjustCheckUtils.openAdjustCheckPage(view, resultIBudgetBalances, orgNumberSortMap);
            return true;
        }

        if ("adjustcheck".equals(itemClickBar)) {
            view.showSuccessNotification(ResManager.loadKDString("调整检查通过。", "AdjustCheckPlugin_2", "epm-eb-formplugin", new Object[0]));
        }
        return false;
    }


    /**
     * Recomputes the final amount from the queried balance instead of the form value, treating a
     * null budget or adjustment as zero. Example: budget 500 and adjustment -120 give 380; a null
     * budget with adjustment -120 gives -120. The row object is changed in place, so callers see
     * the new value through their existing list.
     */
    private static void setFinaladata(IBudgetBalance ibe, CompareDataPojo com) {
        BigDecimal budget = ibe.getBudget();
        if (budget == null) {
            budget = BigDecimal.ZERO;
        }
        BigDecimal adjustdata = com.getAdjustdata();
        if (adjustdata == null) {
            adjustdata = BigDecimal.ZERO;
        }
        BigDecimal finalData = budget.add(adjustdata);
        // 最终额度 = 预算数 + 调整数
        com.setFinaldata(finalData);
    }

    /**
     * 返回行、期间、组织、当前期间最终结果
     * 每一个预算期间一行，而不是每一行分录
     */
    private static List<CompareDataPojo> bgmgetFinalDataByPeriodAndOrg(IDataModel dataModel, DynamicInfoCollection customDimsInfoCache) {
        // Returns one row per distinct combination of budget period, org, account, metric and
        // custom members across all entries, rather than one per entry. The merge key has the form
        // periodDim@period!!entityDim@org!!accountDim@account!!metricDim@metric followed by
        // !!dim@member for each custom dimension. Periods with a zero adjustment are kept, unlike
        // in getFinalDataByPeriodAndOrg.
        Long modelId = ((DynamicObject) dataModel.getValue("model")).getLong("id");
        DynamicObjectCollection entryEntity = dataModel.getEntryEntity(ENTRYENTITY);
        // Only the count of the selected budget periods is used here: entry fields
        // adjbudgetperiod1..N are read for j from 1 to that count.
        DynamicObjectCollection budgetperiods = (DynamicObjectCollection) dataModel.getValue("budgetperiods");
        String versionNumber = ((DynamicObject) dataModel.getValue("version")).getString("number");
        String currencyNumber = ((DynamicObject) dataModel.getValue("currency")).getString("number");
        String changeTypeNumber = ((DynamicObject) dataModel.getValue("changetype")).getString("number");
        String dataTypeNumber = ((DynamicObject) dataModel.getValue("datatype")).getString("number");
        long model = ((DynamicObject) dataModel.getValue("model")).getLong("id");
        long bizmodel = ((DynamicObject) dataModel.getValue("bizmodel")).getLong("id");
        // Stored on every row so that each row records which bill it came from.
        String billNumber = (String) dataModel.getValue("billno");
        // 业务模型下所有自定义维度
        Map<String, Dimension> customDimMap = AdjustHelper.getCustomDimsByBizModel(modelId, bizmodel);
        // 行成员进行合并，行成员相同的进行合并
        StringBuilder rowDimMembers = new StringBuilder();
        // 行成员-行数据
        Map<String, CompareDataPojo> rowAdjustDataMap = new HashMap(16);
        List<CompareDataPojo> rowData = new ArrayList<>(16);
        // 遍历单据分录 -> entry
        for (int i = 0; i < entryEntity.size(); i++) {
            DynamicObject entry = entryEntity.get(i);
            String orgNumber = ((DynamicObject) entry.get("adjentity")).getString("number");
            String accountNumber = ((DynamicObject) entry.get("adjaccount")).getString("number");
            String metricNumber = ((DynamicObject) entry.get("adjmetric")).getString("number");
            // 取科目获取所属数据集，获取所属数据集下控制要素
            Long accountId = entry.getLong("adjaccount.id");
            // 科目所属数据集
            Long datasetId = AdjustHelper.getDatasetId(accountId);
            // 当前行数据集下的自定义维度
            Map<String, Dimension> rowCustomDimMap = AdjustHelper.getCustomDimsByDataset(modelId, datasetId, customDimMap);
            // Zero-based entry index; on a merged row it is overwritten by the latest matching
            // entry.
            int row = i;
            // 遍历预算期间
            for (int j = 1; j < budgetperiods.size() + 1; j++) {
                // Period columns use 1-based suffixes, so j runs from 1 to the size of
                // budgetperiods inclusive; a period column left empty contributes no row.
                DynamicObject object = (DynamicObject) entry.get("adjbudgetperiod" + j);
                if (object != null) {
                    String periodName = object.getString("name");
                    String period = object.getString("number");
                    BigDecimal adjadjustdata = (BigDecimal) entry.get("adjadjustdata" + j);//调增调减值
                    BigDecimal finaldata = (BigDecimal) entry.get("adjfinaldata" + j);//最终额度
                    BigDecimal limitBalance = (BigDecimal) entry.get("adjlimitbalance" + j);//最大可调整额度
                    // A missing beyond value defaults to true through Convert.toBool.
                    boolean isBeyond = Convert.toBool(entry.get("adjbeyond" + j), true);
                    Map<String, String> customdimMap = new HashMap(16);//调整维的值
                    Map<String, String> customDimMemberMap = new HashMap(16);//维度成员用于获取控制要素

                    // 行成员-期间,组织,科目,指标
                    rowDimMembers.append(SysDimensionEnum.BudgetPeriod.getNumber()).append("@").append(period).append("!!").append(SysDimensionEnum.Entity.getNumber()).append("@").append(orgNumber).append("!!").append(SysDimensionEnum.Account.getNumber()).append("@").append(accountNumber).append("!!").append(SysDimensionEnum.Metric.getNumber()).append("@").append(metricNumber);
                    // 行成员-自定义维度，未录入时取不适用成员
                    for (Map.Entry<String, Dimension> customEntry : rowCustomDimMap.entrySet()) {
                        // Entry fields for custom dimensions are named "adj" plus the dimension
                        // key. An empty field falls back to the dimension's none-member number, so
                        // the merge key and both maps get a value for every dimension of the row's
                        // dataset.
                        String dimKey = "adj" + customEntry.getKey();
                        Dimension customDim = customEntry.getValue();
                        DynamicObject customDimObj = entry.getDynamicObject(dimKey);
                        String customDimMem;
                        if (customDimObj != null) {
                            customDimMem = customDimObj.getString("number");
                        } else {
                            customDimMem = customDim.getNoneNumber();
                        }
                        // customdimMap is keyed by entry field name and customDimMemberMap by
                        // dimension number; customDimsSame later looks members up by control key.
                        customdimMap.put(dimKey, customDimMem);
                        customDimMemberMap.put(customDim.getNumber(), customDimMem);
                        rowDimMembers.append("!!").append(customDim.getNumber()).append("@").append(customDimMem);
                    }
                    // Merge rule: adjustments add up, while the final data and row come from the
                    // latest entry. Example: two entries with the same key and adjustments -30 and
                    // -20 become one row with -50, the second entry's final data and its row
                    // index.
                    if (rowAdjustDataMap.containsKey(rowDimMembers.toString())) {
                        CompareDataPojo com = rowAdjustDataMap.get(rowDimMembers.toString());
                        com.setAdjustdata(com.getAdjustdata().add(adjadjustdata));
                        com.setFinaldata(finaldata);
                        com.setRow(row);
                    } else {
                        CompareDataPojo com = new CompareDataPojo(periodName, finaldata, adjadjustdata, limitBalance, isBeyond, orgNumber, accountNumber, row);
                        com.setPreiod(period);
                        com.setCurrencyNumber(currencyNumber);
                        com.setVersionNumber(versionNumber);
                        com.setChangetypeNumber(changeTypeNumber);
                        com.setCustomdimMap(customdimMap);
                        com.setCustomdimMemberMap(customDimMemberMap);
                        com.setMetricNumber(metricNumber);
                        com.setDatatypeNumber(dataTypeNumber);
                        com.setModel(model);
                        com.setBizmodel(bizmodel);
                        com.setBillNumber(billNumber);
                        rowData.add(com);
                        rowAdjustDataMap.put(rowDimMembers.toString(), com);
                    }
                    // Clears the key builder before the next period; without this, keys would
                    // accumulate across periods and never match.
                    rowDimMembers.setLength(0);
                }
            }
        }
        return rowData;
    }

    /**
     * 返回行、期间、组织、当前期间最终结果
     * 每一个预算期间一行，而不是每一行分录
     */
    private static List<CompareDataPojo> getFinalDataByPeriodAndOrg(IDataModel dataModel, DynamicInfoCollection customDimsInfoCache) {
        // Returns one row per entry and period with a nonzero adjustment, with no merging, for the
        // year-plus-period layout. Custom members are read from each control key listed in
        // customDimsInfoCache.
        DynamicObjectCollection entryEntity = dataModel.getEntryEntity(ENTRYENTITY);
        // multperiod holds the selected periods; the entry columns adjperiod1..N follow the same
        // 1-based numbering.
        DynamicObjectCollection multperiod = (DynamicObjectCollection) dataModel.getValue("multperiod");
        String versionNumber = ((DynamicObject) dataModel.getValue("version")).getString("number");
        String yearNumber = ((DynamicObject) dataModel.getValue("year")).getString("number");
        String currencyNumber = ((DynamicObject) dataModel.getValue("currency")).getString("number");
        String dataTypeNumber = ((DynamicObject) dataModel.getValue("datatype")).getString("number");
        long model = ((DynamicObject) dataModel.getValue("model")).getLong("id");
        String billNumber = (String) dataModel.getValue("billno");
        List<CompareDataPojo> rowData = new ArrayList<>(16);
        // 遍历单据分录 -> entry
        for (int i = 0; i < entryEntity.size(); i++) {
            DynamicObject entry = entryEntity.get(i);
            String orgNumber = ((DynamicObject) entry.get("adjentity")).getString("number");
            String accountNumber = ((DynamicObject) entry.get("adjaccount")).getString("number");
            int row = i;
            // 遍历期间
            for (int j = 1; j < multperiod.size() + 1; j++) {
                DynamicObject object = (DynamicObject) entry.get("adjperiod" + j);
                if (object != null) {
                    String periodName = object.getString("name");
                    String period = object.getString("number");
                    // 只取调整数不为0的期间
                    if (entry.getBigDecimal("adjadjustdata" + j).compareTo(BigDecimal.ZERO) != 0) {
                        BigDecimal adjadjustdata = (BigDecimal) entry.get("adjadjustdata" + j);
                        BigDecimal finaldata = (BigDecimal) entry.get("adjfinaldata" + j);
                        BigDecimal limitbalance = (BigDecimal) entry.get("adjlimitbalance" + j);//剩余可调整额度
                        boolean isBeyond = Convert.toBool(entry.get("adjbeyond" + j), true);
                        CompareDataPojo com = new CompareDataPojo(periodName, finaldata, adjadjustdata, limitbalance, isBeyond, orgNumber, accountNumber, row);
                        com.setPreiod(period);
                        com.setCurrencyNumber(currencyNumber);
                        com.setYearNumber(yearNumber);
                        com.setVersionNumber(versionNumber);
                        Map<String, String> CustomdimMap = new HashMap(16);//调整维的值
                        Map<String, String> customDimMemberMap = new HashMap(16);//维度成员用于获取控制要素
                        for (DynamicInfoCollection.InfoObject in : customDimsInfoCache.getValues()) {
                            // CustomdimMap uses the control key, which is an entry field name, as
                            // its key, while the member map uses the dimension number. Every
                            // control key must have a member on the entry, because its number is
                            // read directly.
                            CustomdimMap.put((String) in.getValueByPropName("controlkey"), ((DynamicObject) entry.get((String) in.getValueByPropName("controlkey"))).getString("number"));
                            customDimMemberMap.put((String) in.getValueByPropName("number"), ((DynamicObject) entry.get((String) in.getValueByPropName("controlkey"))).getString("number"));
                        }
                        com.setCustomdimMap(CustomdimMap);
                        com.setCustomdimMemberMap(customDimMemberMap);
                        com.setModel(model);
                        com.setDatatypeNumber(dataTypeNumber);
                        com.setBillNumber(billNumber);
                        rowData.add(com);
                    }
                }
            }
        }
        return rowData;
    }

    /**
     * 按预算期间查询余额
     *
     * @param dataModel
     * @param customDimsInfoCache
     * @return
     */
    private static Collection<IBudgetBalance> bgmqueryBalance(IDataModel dataModel, DynamicInfoCollection customDimsInfoCache) {
        // Builds dimensions only when adjustCheckFlag is true. With the flag false the list stays
        // empty; IsExitMixturePeriod then returns false, and getAllIbCollection returns an empty
        // collection without calling the balance service.
        Collection<String> type = new ArrayList<>(16);
        List<Map<String, String>> dimlist = new ArrayList<>(16);
        /*查询余额的维度组合列表按每个分录&每个期间创建*/
        if(adjustCheckFlag) {
            long model = ((DynamicObject) dataModel.getValue("model")).getLong("id");
            long bizModel = ((DynamicObject) dataModel.getValue("bizmodel")).getLong("id");
            //分录的维度信息
            dimlist.addAll(bgmgetDimQueryList(dataModel, customDimsInfoCache, false));
            //存在控制要素时，再按自定义维度汇总成员查询
            if (BudgetAdjustCheckUtils.checkCustomDimExist(model,bizModel)) {
                // The total-member pass is appended after the entry pass; both passes carry the
                // same billNumber key.
                dimlist.addAll(bgmgetDimQueryList(dataModel, customDimsInfoCache, true));
            }
        }
        // distinct compares whole maps, so a total-member map equal to an entry map, or two
        // entries with identical dimensions, is queried only once.
        dimlist = dimlist.stream().distinct().collect(Collectors.toList());
        // 存在混合
        if (!IsExitMixturePeriod(dimlist, type)) {
            return getAllIbCollection(dimlist, dataModel, type, null, null);
        }else {
            return queryBalanceBytype(dataModel, dimlist, type, null, null);
        }
    }

    /**
     * 按期间查询余额
     *
     * @param dataModel
     * @param customDimsInfoCache
     * @return
     */
    private static Collection<IBudgetBalance> queryBalance(IDataModel dataModel, DynamicInfoCollection customDimsInfoCache) {
        // Check mode queries only nonzero periods with a billNumber key, and adds a second pass
        // with dimension numbers as custom members when checkCustomDimExist(model, 0L) is true.
        // Plain mode queries every period of every entry with the entry's own custom members. No
        // distinct is applied, so repeated combinations go to the service as they are.
        Collection<String> type = new ArrayList<>(16);
        List<Map<String, String>> dimlist = new ArrayList<>(16);
        long model = ((DynamicObject) dataModel.getValue("model")).getLong("id");
        /*查询余额的维度组合列表按每个分录&每个期间创建*/
        if(adjustCheckFlag) {
            getDimQueryList(dimlist, dataModel, customDimsInfoCache, true, false);
            if (BudgetAdjustCheckUtils.checkCustomDimExist(model,0L)) {
                getDimQueryList(dimlist, dataModel, customDimsInfoCache, true, true);
            }
        }else {//不进行检查
            getDimQueryList(dimlist, dataModel, customDimsInfoCache, false, false);
        }
        // 存在混合
        if (!IsExitMixturePeriod(dimlist, type)) {
            return getAllIbCollection(dimlist, dataModel, type, null, null);
        } else {
            return queryBalanceBytype(dataModel, dimlist, type, null, null);
        }
    }

    /**
     * 混合期间进行分组单独获取余额
     *
     * @param dimlist
     * @param dataModel
     * @param type
     * @return
     */
    private static Collection<IBudgetBalance> getAllIbCollection(List<Map<String, String>> dimlist, IDataModel dataModel, Collection<String> type, Long modelid, Long bussModelid) {
        // Splits the maps by period: Period values starting with Q_, HF_ or M_, or BudgetPeriod
        // values containing .Q, .HF or .M. A map matching none of these is not queried. Example:
        // periods Q_1, M_3 and M_4 give one quarter query with one map and one month query with
        // two maps.
        Collection<IBudgetBalance> cl = new ArrayList<>(16);
        List<Map<String, String>> qlist = new ArrayList<>(16);
        List<Map<String, String>> hlist = new ArrayList<>(16);
        List<Map<String, String>> mlist = new ArrayList<>(16);
        for (int k = 0; k < dimlist.size(); k++) {
            for (String key : dimlist.get(k).keySet()) {
                if ((key.equals("Period") && dimlist.get(k).get(key).startsWith("Q_")) || (key.equals("BudgetPeriod") && dimlist.get(k).get(key).contains(".Q"))) {
                    qlist.add(dimlist.get(k));
                } else if ((key.equals("Period") && dimlist.get(k).get(key).startsWith("HF_")) || (key.equals("BudgetPeriod") && dimlist.get(k).get(key).contains(".HF"))) {
                    hlist.add(dimlist.get(k));
                } else if ((key.equals("Period") && dimlist.get(k).get(key).startsWith("M_")) || (key.equals("BudgetPeriod") && dimlist.get(k).get(key).contains(".M"))) {
                    mlist.add(dimlist.get(k));
                }
            }
        }
        if (qlist.size() != 0) {
            // Queries run in quarter, half-year, month order and their results are concatenated.
            // type holds a single granularity per call and is cleared afterwards so the next group
            // starts empty.
            type.add(BgControlSettingTypeEnum.QUARTER.getNumber());
            Collection<IBudgetBalance> budgetBalances = queryBalanceBytype(dataModel, qlist, type,modelid,bussModelid);
            cl.addAll(budgetBalances);
            type.clear();
        }
        if (hlist.size() != 0) {
            type.add(BgControlSettingTypeEnum.HALFYEAR.getNumber());
            Collection<IBudgetBalance> budgetBalances = queryBalanceBytype(dataModel, hlist, type,modelid,bussModelid);
            cl.addAll(budgetBalances);
            type.clear();
        }
        if (mlist.size() != 0) {
            type.add(BgControlSettingTypeEnum.MONTH.getNumber());
            Collection<IBudgetBalance> budgetBalances = queryBalanceBytype(dataModel, mlist, type,modelid,bussModelid);
            cl.addAll(budgetBalances);
            type.clear();
        }
        return cl;
    }

    private static Collection<IBudgetBalance> queryBalanceBytype(IDataModel dataModel, List<Map<String, String>> dimlist, Collection<String> type, Long modelid, Long bussModelid) {
        // The model id comes from dataModel when one is given, otherwise from the parameter. The
        // business model is a bussModelid that IDUtils reports as not empty if one is passed,
        // otherwise the form's bizmodel, otherwise 0.
        BgControlCallerImpl bgControlCaller = new BgControlCallerImpl();
        Collection<IBudgetBalance> iBudgetBalances = null;
        modelid = dataModel == null ? modelid : ((DynamicObject) dataModel.getValue("model")).getLong("id");
        // 传入的业务模型优先
        Long bussinessModelId = dataModel!=null && dataModel.getValue("bizmodel")!=null ? ((DynamicObject) dataModel.getValue("bizmodel")).getLong("id") : 0L;
        if(IDUtils.isNotEmptyLong(bussModelid)) {
            bussinessModelId = bussModelid;
        }
        // adjustCheckFlag picks the overload: when it is set, the call also receives the static
        // adjustValueMap and submitValueMap so that balances reflect the proposed adjustments.
        if(adjustCheckFlag) {
            iBudgetBalances = bgControlCaller.queryBalance(modelid, dimlist, type, true,bussinessModelId, adjustValueMap,  submitValueMap);
        }else {
            iBudgetBalances = bgControlCaller.queryBalance(modelid, dimlist, type, true,bussinessModelId);
        }
        return iBudgetBalances;
    }

    private static boolean IsExitMixturePeriod(List<Map<String, String>> dimlist, Collection<String> type) {
        // Counts maps per granularity: i for quarter (Q_ or .Q), j for half year (H_, HF_ or .H),
        // z for month (M_ or .M). It returns true and adds that type only when exactly one counter
        // is nonzero. Example: Q_1 and Q_2 give i=2 and QUARTER; Q_1 and M_1 return false and
        // leave type empty, as does an empty list.
        int i = 0;
        int j = 0;
        int z = 0;
        for (Map<String, String> map : dimlist) {
            for (Map.Entry<String, String> entry : map.entrySet()) {
                if("Period".equals(entry.getKey())) {
                    String value = entry.getValue();
                    if (value.startsWith("Q_")) {
                        i++;
                    } else if (value.startsWith("H_") || value.startsWith("HF_")) {
                        j++;
                    } else if (value.startsWith("M_")) {
                        z++;
                    }
                }
                if("BudgetPeriod".equals(entry.getKey())) {
                    String value = entry.getValue();
                    // For budget periods .Q is tested first, so a value containing both .Q and .M
                    // counts as a quarter.
                    if (value.indexOf(".Q") >= 0) {
                        i++;
                    } else if (value.indexOf(".H") >= 0) {
                        j++;
                    } else if (value.indexOf(".M") >= 0) {
                        z++;
                    }
                }
            }
        }
        if (i != 0 && j == 0 && z == 0) {
            type.add(BgControlSettingTypeEnum.QUARTER.getNumber());
        } else if (i == 0 && j != 0 && z == 0) {
            type.add(BgControlSettingTypeEnum.HALFYEAR.getNumber());
        } else if (i == 0 && j == 0 && z != 0) {
            type.add(BgControlSettingTypeEnum.MONTH.getNumber());
        } else {
            return false;
        }
        return true;
    }



    private static List<Map<String, String>> bgmgetDimQueryList(IDataModel dataModel, DynamicInfoCollection customDimsInfoCache, boolean customTotalFlag) {
        // Builds one map per entry and selected budget period with a nonzero adjustment. With
        // customTotalFlag, custom dimensions use the root member of the dataset's view or a mapped
        // parent; on non-EB models with mapping enabled, org and account are also replaced by
        // their mapped members. Otherwise the entry's own members are used.
        List<Map<String, String>> dimlist = new ArrayList<>(16);
        DynamicObjectCollection budgetperiods = (DynamicObjectCollection) dataModel.getValue("budgetperiods");
        DynamicObjectCollection entryEntity = dataModel.getEntryEntity(ENTRYENTITY);
        Long modelId = ((DynamicObject) dataModel.getValue("model")).getLong("id");
        String formType = (String) dataModel.getValue("billtype");
        String billNumber = (String) dataModel.getValue("billno");
        // A bill without a billtype is treated as an adjustment bill when the audit-trail member
        // is resolved.
        if (formType == null) {
            formType = EbAdjBillTypeEnum.adjust.getNumber();
        }

        IModelCacheHelper modelcache = ModelCacheContext.getOrCreate(modelId);

        Boolean isAdjustMapping = false;
        Map<String, Map<Long, Long>> memberMapping = null;
        // bgm根据最上级成员查询余额，因此获取这部份
        if (customTotalFlag && !modelcache.getModelobj().isModelByEB()) {
            // 按映射调整时，用映射得到的上级成员查询该维度的余额
            Long businessModelId = 0L;
            // The business model id stays 0 when the form has none, and isAdjustByMapping and the
            // mapping query then both receive 0.
            if(dataModel.getValue("bizmodel") != null) {
                businessModelId = ((DynamicObject) dataModel.getValue("bizmodel")).getLong("id");
            }
            // 是否按照映射调整
            isAdjustMapping = ControlParamsSettingUtil.isAdjustByMapping(modelId, businessModelId);
            // memberMapping maps a dimension number to pairs of a member id and its mapped member
            // id. It stays null unless this is a total pass on a non-EB model with mapping
            // enabled.
            if (isAdjustMapping) {
                memberMapping = CacheServiceHelper.queryCacheNotLeafMemberMapping(modelId, businessModelId);
            }
        }
        //自定义审计轨迹
        String auditTrail = ControlParamsSettingUtil.getAuditTrailShow(modelId, formType, ModelUtil.isEbOrBgModel(modelId));
        // 遍历行
        for (DynamicObject entryDynamicObject : entryEntity) {
            // 取科目获取所属数据集，获取所属数据集下控制要素
            Long accountId = entryDynamicObject.getLong("adjaccount.id");
            Long datasetId = AdjustHelper.getDatasetId(accountId);
            // Control dimensions are narrowed to those of the account's dataset, so entries in
            // different datasets can query different custom dimensions.
            DynamicInfoCollection rowCustomDimsInfoCache = AdjustHelper.getRowCustomDimInfo(customDimsInfoCache, modelId, datasetId);
            //所属实体
            DynamicObject entryDyna = (DynamicObject) entryDynamicObject.get("adjentity");
            //科目
            String accountNumber = ((DynamicObject) entryDynamicObject.get("adjaccount")).getString("number");
            //指标
            String metricNumber = ((DynamicObject) entryDynamicObject.get("adjmetric")).getString("number");
            // 遍历列
            for (int i = 0; i < budgetperiods.size(); i++) {
                // Entry fields are 1-based while budgetperiods is zero-based: i = 0 reads
                // adjadjustdata1 and budgetperiods.get(0).
                int adjustValueIndex = i + 1;
                 /*调整数为0的分录不查询余额*/
                if (entryDynamicObject.getBigDecimal("adjadjustdata" + adjustValueIndex).compareTo(BigDecimal.ZERO) != 0) {
                    Map<String, String> dimMap = new HashMap(16);//单个的维度组合列表
                    //往期间中增加期间信息
                    dimMap.put(SysDimensionEnum.BudgetPeriod.getNumber(), budgetperiods.get(i).getString("fbasedataid.number"));
                    // Header members are read again for every map, so all maps of one call carry
                    // the same data type, version, currency and change type.
                    String datatypeNumber = ((DynamicObject) dataModel.getValue("datatype")).getString("number");
                    dimMap.put(SysDimensionEnum.DataType.getNumber(), datatypeNumber);
                    String versionNumber = ((DynamicObject) dataModel.getValue("version")).getString("number");
                    dimMap.put(SysDimensionEnum.Version.getNumber(), versionNumber);
                    String currencyNumber = ((DynamicObject) dataModel.getValue("currency")).getString("number");
                    dimMap.put(SysDimensionEnum.Currency.getNumber(), currencyNumber);
                    String changetypeNumber = ((DynamicObject) dataModel.getValue("changetype")).getString("number");
                    dimMap.put(SysDimensionEnum.ChangeType.getNumber(), changetypeNumber);
                    //往期间中增加组织信息
                    dimMap.put(SysDimensionEnum.Entity.getNumber(), entryDyna.getString("number"));
                    //往期间中增加科目信息
                    dimMap.put(SysDimensionEnum.Account.getNumber(), accountNumber);
                    // bgm如果是查询本模型余额，则用最上级维度成员查询余额，而不是用分录的维度成员
                    if (customTotalFlag && isAdjustMapping && memberMapping != null) {
                        // 存在维度映射，且该维度映射的不是最上级成员，则需要用录入的成员所对应的最上级成员查余额
                        if (memberMapping.containsKey(SysDimensionEnum.Entity.getNumber())
                                && memberMapping.get(SysDimensionEnum.Entity.getNumber()) != null
                                && memberMapping.get(SysDimensionEnum.Entity.getNumber()).containsKey(entryDyna.getLong("id"))) {
                            // Only entries whose org id appears in the mapping are replaced. The
                            // view comes from the account's dataset, and when the mapped member
                            // cannot be resolved the entry's own org number stays.
                            Long entryId = memberMapping.get(SysDimensionEnum.Entity.getNumber()).get(entryDyna.getLong("id"));
                            Long viewId = modelcache.getViewByDataSetAndDimNumber(datasetId, SysDimensionEnum.Entity.getNumber());
                            Member entryMember = modelcache.getMember(SysDimensionEnum.Entity.getNumber(), viewId, entryId);
                            if (entryMember != null) {
                                dimMap.put(SysDimensionEnum.Entity.getNumber(), entryMember.getNumber());
                            }
                        }
                        // 科目不区分视图
                        if (memberMapping.containsKey(SysDimensionEnum.Account.getNumber())
                                && memberMapping.get(SysDimensionEnum.Account.getNumber()) != null
                                && memberMapping.get(SysDimensionEnum.Account.getNumber()).containsKey(accountId)) {
                            // Accounts are looked up without a view; an unresolved mapped account
                            // keeps the entry's account number.
                            Long accountMappingId = memberMapping.get(SysDimensionEnum.Account.getNumber()).get(accountId);
                            Member accountMember = modelcache.getMember(SysDimensionEnum.Account.getNumber(), null, accountMappingId);
                            if (accountMember != null) {
                                dimMap.put(SysDimensionEnum.Account.getNumber(), accountMember.getNumber());
                            }
                        }

                    }
                    // The metric is set after the mapping block, so it is never replaced by a
                    // mapped member.
                    dimMap.put(SysDimensionEnum.Metric.getNumber(), metricNumber);

                    // Every map carries the same audit-trail member, resolved once per call.
                    dimMap.put(SysDimensionEnum.AuditTrail.getNumber(), auditTrail);
                    // 自定义维度维度成员：余额查询维度
                    if (!rowCustomDimsInfoCache.isEmpty()) {
                        //最后自定义维度
                        for (DynamicInfoCollection.InfoObject in : rowCustomDimsInfoCache.getValues()) {
                            DynamicObject leafMemberDyna = (DynamicObject) entryDynamicObject.get((String) in.getValueByPropName("controlkey"));
                            String dimNumber = (String) in.getValueByPropName("number");
                            // Total pass: the root member of the dimension's view in this dataset
                            // is used. It falls back to the dimension number when no view exists
                            // or the root is missing. A mapped member then overrides it when the
                            // mapping contains the entry's member.
                            if (customTotalFlag) {
                                Long viewId = modelcache.getViewByDataSetAndDimNumber(datasetId, dimNumber);
                                if (IDUtils.isNotNull(viewId)) {
                                    Member m = modelcache.getRootMember(dimNumber, viewId);
                                    dimMap.put((String) in.getValueByPropName("number"), m == null ? dimNumber : m.getNumber());
                                } else {
                                    dimMap.put((String) in.getValueByPropName("number"), (String) in.getValueByPropName("number"));
                                }
                                // 存在维度映射时，用录入的成员所对应的映射成员查余额
                                if (isAdjustMapping && memberMapping != null
                                        && memberMapping.containsKey(dimNumber)
                                        && memberMapping.get(dimNumber) != null
                                        && memberMapping.get(dimNumber).containsKey(leafMemberDyna.getLong("id"))) {

                                    Long notLeafMem = memberMapping.get(dimNumber).get(leafMemberDyna.getLong("id"));
                                    Member member = modelcache.getMember(dimNumber, viewId, notLeafMem);
                                    if (member != null) {
                                        dimMap.put(dimNumber, member.getNumber());
                                    }
                                }
                            }else {
                                // Entry pass: the member chosen on the entry, read through its
                                // control key field.
                                dimMap.put((String) in.getValueByPropName("number"), leafMemberDyna.getString("number"));
                            }

                        }
                    }
                    // billNumber is added in both passes, so balances can be attributed to the
                    // bill and maps from different bills stay distinct after deduplication.
                    dimMap.put("billNumber", billNumber);
                    dimlist.add(dimMap);
                }
            }
        }
        return dimlist;
    }


    /**
     * 获取每一行数据-要查询预算余额的每一个DIM_INFO
     *
     * @param dataModel
     * @param customDimsInfoCache
     * @param checkFlag             调整检查时跳过调整数为0的期间，并记录单据编号
     * @param customTotalFlag       调整检查时自定义维度使用维度编码
     */
    private static void getDimQueryList(List<Map<String, String>> dimlist, IDataModel dataModel, DynamicInfoCollection customDimsInfoCache, boolean checkFlag, boolean customTotalFlag) {
        // Appends to the caller's list, so check mode can run two passes into one list. checkFlag
        // skips zero adjustments and adds billNumber. customTotalFlag, honoured only together with
        // checkFlag, puts each custom dimension's own number as its member: a dimension numbered X
        // is queried with member X.
        DynamicObjectCollection priod = (DynamicObjectCollection) dataModel.getValue("multperiod");
        DynamicObjectCollection entryEntity = dataModel.getEntryEntity(ENTRYENTITY);
        Long modelId = ((DynamicObject) dataModel.getValue("model")).getLong("id");

        String formType = (String) dataModel.getValue("billtype");
        String billNumber = (String) dataModel.getValue("billno");
        if (formType == null) {
            formType = EbAdjBillTypeEnum.adjust.getNumber();
        }

        String auditTrail =  ControlParamsSettingUtil.getAuditTrailShow(modelId, formType, ModelUtil.isEbOrBgModel(modelId));

        // 遍历行
        for (DynamicObject entryDynamicObject : entryEntity) {
            String entryNumber = ((DynamicObject) entryDynamicObject.get("adjentity")).getString("number");
            String accountNumber = ((DynamicObject) entryDynamicObject.get("adjaccount")).getString("number");
            // 遍历列
            for (int i = 0; i < priod.size(); i++) {
                /*调整检查时，不需要查询调整金额为0时分录的余额*/
                if (checkFlag) {
                    int adjustValueIndex = i + 1;
                    if (entryDynamicObject.getBigDecimal("adjadjustdata" + adjustValueIndex).compareTo(BigDecimal.ZERO) == 0) {
                        continue;
                    }
                }
                // The period comes from multperiod by zero-based index, while the adjustment field
                // above uses index i+1.
                Map<String, String> dimMap = new HashMap(16);//单个的维度组合列表
                //往期间中增加期间信息
                dimMap.put(SysDimensionEnum.Period.getNumber(), priod.get(i).getString("fbasedataid.number"));
                String datatypeNumber = ((DynamicObject) dataModel.getValue("datatype")).getString("number");
                dimMap.put(SysDimensionEnum.DataType.getNumber(), datatypeNumber);
                String versionNumber = ((DynamicObject) dataModel.getValue("version")).getString("number");
                dimMap.put(SysDimensionEnum.Version.getNumber(), versionNumber);
                // Unlike the budget-period builder, this layout adds a Year member and no metric.
                String yearNumber = ((DynamicObject) dataModel.getValue("year")).getString("number");
                dimMap.put(SysDimensionEnum.Year.getNumber(), yearNumber);
                String currencyNumber = ((DynamicObject) dataModel.getValue("currency")).getString("number");
                dimMap.put(SysDimensionEnum.Currency.getNumber(), currencyNumber);
                String changetypeNumber = ((DynamicObject) dataModel.getValue("changetype")).getString("number");
                dimMap.put(SysDimensionEnum.ChangeType.getNumber(), changetypeNumber);
                //往期间中增加组织信息
                dimMap.put(SysDimensionEnum.Entity.getNumber(), entryNumber);
                //往期间中增加科目信息
                dimMap.put(SysDimensionEnum.Account.getNumber(), accountNumber);
                dimMap.put(SysDimensionEnum.AuditTrail.getNumber(), auditTrail);
                // 自定义维度维度成员：余额查询维度
                if (!customDimsInfoCache.isEmpty()) {
                    // customTotalFlag alone has no effect; without checkFlag the entry members are
                    // used.
                    if (checkFlag && customTotalFlag) {

                        for (DynamicInfoCollection.InfoObject in : customDimsInfoCache.getValues()) {
                            dimMap.put((String) in.getValueByPropName("number"), (String) in.getValueByPropName("number"));
                        }

                    }else {
                        //最后自定义维度
                        for (DynamicInfoCollection.InfoObject in : customDimsInfoCache.getValues()) {
                            // Every control key must hold a member on the entry, because its
                            // number is read directly.
                            dimMap.put((String) in.getValueByPropName("number"), ((DynamicObject) entryDynamicObject.get((String) in.getValueByPropName("controlkey"))).getString("number"));
                        }
                    }
                }
                if (checkFlag) {
                    dimMap.put("billNumber", billNumber);
                }
                dimlist.add(dimMap);
            }
        }
    }

    /**
     * 比较余额与行数据的自定义维度及其它维度成员是否一致
     *
     * @param ibe
     * @param com
     * @param values
     * @return
     */
    private static boolean compareAllMember(IBudgetBalance ibe, CompareDataPojo com, List<DynamicInfoCollection.InfoObject> values) {
        // A balance matches a row only when both the custom and the system members agree; the
        // custom check runs first and short-circuits.
        return customDimsSame(ibe, com, values) && compareMember(ibe, com);
    }

    private static boolean customDimsSame(IBudgetBalance ibe, CompareDataPojo com, List<DynamicInfoCollection.InfoObject> values) {
        // A dimension counts as a mismatch only when both the balance member and the row member
        // are present and differ. A missing member on either side counts as agreement, and a null
        // customdimMap matches everything. Row members are looked up by control key, which is how
        // getFinalDataByPeriodAndOrg keys them.
        int size = values.size();
        Map<String, String> customdimMap = com.getCustomdimMap();
        // 不适用自定义维度
        if (customdimMap == null) {
            return true;
        }
        kd.epm.eb.common.model.Member member;
        String customMember;
        for (int i = 0; i < size; i++) {
            member = ibe.getMember(true, (String) values.get(i).getValueByPropName("number"));
            customMember = customdimMap.get(values.get(i).getValueByPropName("controlkey"));
            if (member != null && member.getNumber() != null && StringUtils.isNotEmpty(customMember) && !member.getNumber().equals(customMember)) {
                return false;
            }
        }
        return true;
    }

    private static boolean compareMember(IBudgetBalance ibe, CompareDataPojo com) {
        // For EB business models the comparison uses account, org, Period, version, year and
        // currency; otherwise it uses account, org, metric, BudgetPeriod, version and currency.
        // Data type and change type are never compared, and a null argument returns false.
        if (ibe == null || com == null) {
            return false;
        }
        String account = ibe.getAccount(true).getNumber();
        String orgUnit = ibe.getOrgUnit(true).getNumber();

        String version = ibe.getVersion(true).getNumber();
        String currency = ibe.getCurrency(true).getNumber();
        if(ibe.getBizModel().isEBByModel()) {
            String year = ibe.getYear(true).getNumber();
            String period = ibe.getPeriod(true).getNumber();
            return account.equals(com.getAccountNumber()) && orgUnit.equals(com.getOrgnumber()) && period.equals(com.getPreiod()) && version.equals(com.getVersionNumber()) && year.equals(com.getYearNumber()) && currency.equals(com.getCurrencyNumber());
        }else {
            String metric = ibe.getMember(true, SysDimensionEnum.Metric.getNumber()).getNumber();
            String period = ibe.getMember(true, SysDimensionEnum.BudgetPeriod.getNumber()).getNumber();
            return account.equals(com.getAccountNumber()) && orgUnit.equals(com.getOrgnumber()) && metric.equals(com.getMetricNumber()) && period.equals(com.getPreiod()) && version.equals(com.getVersionNumber()) && currency.equals(com.getCurrencyNumber());
        }
    }


    /**
     * ----------------------批量调整检查代码开始---------------------------------
     */

    /**
     * @param bills 单据（一批）
     * @param billInfos 单据Info，用于接受错误信息
     * @Description 一批单据的提交调整检查
     */
    public static synchronized void bgmbatchIsSubmitAdjustment(DynamicObject[] bills, Map<Long, List<DynamicObject>> definedDimMap, DynamicInfoCollection billInfos) {
        // Batch submit check for bills with an adjdetailentity collection. It first appends
        // negative or over-limit errors per bill, then runs the adjusted balance query per bill
        // and adds a failure line, and finally writes each bill's text to the errorInfo of every
        // info with that bill number. Form type and model come from the first bill and apply to
        // the whole batch.
        boolean isNeedLog = BgControlLogUtils.isNeedLog();
        List<DynamicInfoCollection.InfoObject> values = billInfos.getValues();
        // 将一批次中的所有单据的错误信息存放到集合中，然后在最后回写到infocollection中
        Map<String, StringBuilder> billErrMessageMap = new HashMap<>(16);
        // 初始化字符串
        for (DynamicInfoCollection.InfoObject in : values) {
            // One builder per bill number, so infos that share a bill number share the builder.
            if (!billErrMessageMap.containsKey(in.getValueByPropName("billno"))) {
                StringBuilder sb = new StringBuilder();
                billErrMessageMap.put((String) in.getValueByPropName("billno"), sb);
            }
        }
        // 根据单据、分录获取每个分录预算期间的最终值
        Map<Long, List<CompareDataPojo>> finalDataByPeriodAndOrg = bgmgetFinalDataByPeriodAndOrgByBatch(bills, definedDimMap);
        // 根据业务单据、分录获取用于检查的调整值，其中key为billno
        Map<String, List<CompareDataPojo>> checkDataByPeriodAndOrg = bgmGetCheckDataByPeriodAndOrgByBatch(bills, definedDimMap);
        // When the batch is empty or its first element is null, formType stays null and modelId
        // stays 0.
        String formType = null;
        Long modelId = 0L;
        if (bills.length > 0 && bills[0] != null) {
            formType = bills[0].getString("billtype");
            modelId = bills[0].getDynamicObject("model").getLong("id");
        }
        // Merging has to happen before getAdjustValueMapByBill, so that each bill's adjust map is
        // built from the merged rows.
        BudgetAdjustCheckUtils.mergeBatchBillSameCheckData(checkDataByPeriodAndOrg);

        // 按单据分别存放调整值
        adjustValueMapByBillNumber = getAdjustValueMapByBill(checkDataByPeriodAndOrg,formType);
        // The flag is set before bgmqueryBalanceByBatch, which swaps in each bill's adjustValueMap
        // before querying that bill.
        adjustCheckFlag = true;
        // Stays empty when checkAuditTrailParamRelation fails, so the second loop skips every
        // bill.
        Map<String, Collection<IBudgetBalance>> checkIBudgetBalances =  new HashMap(bills.length);

        if (BudgetAdjustCheckUtils.checkAuditTrailParamRelation(modelId,formType)) {
            checkIBudgetBalances = bgmqueryBalanceByBatch(bills, definedDimMap);
        }
        // Model caches and view maps are memoised by model and business model across all bills of
        // the batch.
        Map<Long, IModelCacheHelper> modelCacheHelperMap = Maps.newHashMapWithExpectedSize(16);
        Map<Long, Map<String, Long>> modelViewIdsMap = Maps.newHashMapWithExpectedSize(16);

        // 每张单据的错误序号
        Map<String, Integer> errorCount = new HashMap<>(16);
        for (DynamicObject tempBill : bills) {

            // Both flags depend only on modelId and formType taken from the first bill, so they
            // are the same for every bill.
            boolean allowNegative = AdjustHelper.isAllowNegative(modelId,formType);//允许负预算
            boolean isShowlimitBalance = ControlParamsSettingUtil.isShowLimitBalance(modelId,formType, ModelUtil.isEbOrBgModel(modelId));//是否校验预算超限
            // Rows are looked up by bill id; bgmgetFinalDataByPeriodAndOrgByBatch creates a list,
            // possibly empty, for each bill.
            List<CompareDataPojo> compareDataPojos = finalDataByPeriodAndOrg.get(tempBill.getLong("id"));
            if (!allowNegative || isShowlimitBalance) {
                for (CompareDataPojo com1 : compareDataPojos) {

                    // The cache lookups run for every row while either flag is active, including
                    // rows that pass.
                    IModelCacheHelper orCreate = modelCacheHelperMap.computeIfAbsent(com1.getModel(), f -> ModelCacheContext.getOrCreate(com1.getModel()));
                    Map<String, Long> viewIds = modelViewIdsMap.computeIfAbsent(com1.getBizmodel(), f -> {
                        return orCreate.getViewsByBusModel(com1.getBizmodel());
                    });

                    // Here a negative final value fails whatever the sign of the adjustment,
                    // whereas batchIsSubmitAdjustment also requires a negative adjustment. Both
                    // kinds of failure are written under the same "less than 0" heading.
                    if ((!allowNegative && com1.getFinaldata().compareTo(BigDecimal.ZERO) < 0) || (isShowlimitBalance && com1.isBeyondLimitBalance())) {
                        // Each info with the row's bill number appends once, so if two infos share
                        // a bill number, the error is appended twice and counted twice.
                        for (DynamicInfoCollection.InfoObject in : values) {
                            // 判断单据编号是否相同
                            if (in.getValueByPropName("billno").equals(com1.getBillNumber())) {
                                Integer index = errorCount.get(com1.getBillNumber());
                                if (index == null) {
                                    index = 0;
                                }
                                errorCount.put(com1.getBillNumber(), ++index);

                                // Org names are resolved in the business model's Entity view;
                                // account and budget period names are resolved without a view.
                                String message = ResManager.loadResFormat("　　(%1)预算组织“%2”、预算科目为“%3”、预算期间“%4”", "CheckAdjustment_17", "epm-eb-formplugin", index, BudgetAdjustCheckUtils.getMemberName(orCreate, SysDimensionEnum.Entity.getNumber(), viewIds.get(SysDimensionEnum.Entity.getNumber()), com1.getOrgnumber()), BudgetAdjustCheckUtils.getMemberName(orCreate, SysDimensionEnum.Account.getNumber(), null, com1.getAccountNumber()), BudgetAdjustCheckUtils.getMemberName(orCreate, SysDimensionEnum.BudgetPeriod.getNumber(), null, com1.getPreiod()));
                                if (index <= 1) {
                                    billErrMessageMap.get(com1.getBillNumber()).append(ResManager.loadKDString("调整后预算数小于0，不允许提交。", "CheckAdjustment_16", "epm-eb-formplugin", new Object[0])).append("\r\n").append(ResManager.loadResFormat("　　以下数据存在问题：%1", "CheckAdjustment_18", "epm-eb-formplugin", "")).append("\r\n").append(message).append("\r\n");
                                } else {
                                    billErrMessageMap.get(com1.getBillNumber()).append(message).append("\r\n");
                                }
                            }
                        }
                    }
                }
            }
        }

        // Second pass: bills without a balance entry are skipped, which covers every bill when the
        // check query did not run.
        for (DynamicObject tempBill : bills) {
            String billNo = tempBill.getString("billno");
            Collection<IBudgetBalance> checkBudgetBalances = checkIBudgetBalances.get(billNo);
            if (checkBudgetBalances == null) {
                continue;
            }
            // 存放没通过的余额结果对象
            Collection<IBudgetBalance> resultBudgetBalances = new ArrayList<>(checkBudgetBalances.size());
            for (IBudgetBalance ibe : checkBudgetBalances) {
                if (isNeedLog) {

                    log.info("adjust check balance by batch bamd " + "getAccount() = " + ibe.getAccount(true).getNumber() + " getPeriod() = " + ibe.getPeriod(true) + " controltype = " + ibe.getSetting().getSettingType() + " getBalance() = " + ibe.getBalance() + " getAdjustCheckBalance() = " + ibe.getAdjustCheckBalance() + " getAdjustCheckBeyond() = " + ibe.getAdjustCheckBeyond() + " getBudget() = " + ibe.getBudget() + " getAdjustCheckBudget() = " + ibe.getAdjustCheckBudget());
                }
                // 检查后仍超额的，不允许通过
                if (ibe.getAdjustCheckBeyond() && !ibe.getSetting().isBeyond()) {
                    resultBudgetBalances.add(ibe);
                }
            }

            for (DynamicInfoCollection.InfoObject in : values) {
                // 判断单据编号是否相同
                if (in.getValueByPropName("billno").equals(billNo)) {
                    StringBuilder stringBuilder = billErrMessageMap.get(billNo);
                    // When earlier errors exist, the failure line is indented to sit under them;
                    // otherwise it starts the message.
                    if (resultBudgetBalances.size() > 0) {
                        if (stringBuilder.length() > 0) {
                            stringBuilder.append(ResManager.loadKDString("　　调整检查未通过，无法提交。", "CheckAdjustment_19", "epm-eb-formplugin", new Object[0])).append("\r\n");
                        } else {
                            stringBuilder.append(ResManager.loadKDString("调整检查未通过，无法提交。", "CheckAdjustment_15", "epm-eb-formplugin", new Object[0])).append("\r\n");
                        }
                    }
                }
            }
        }

        // 一批次所有的错误信息一起回置到info中
        for (DynamicInfoCollection.InfoObject in : values) {
            // Every info receives its bill's complete text, or an empty string when the bill had
            // no problem.
            StringBuilder stringBuilder = billErrMessageMap.get(in.getValueByPropName("billno"));
            in.setValueByPropName("errorInfo", stringBuilder.toString());
        }
    }

    /**
     * @param billInfos 单据集合
     * @param headDimKeys 表头维度
     * @param CustomDimInfo key:modelCube，value:控制要素信息
     * @Description 一批单据的提交调整检查，错误信息回写到billInfos的errorInfo
     */
    public static synchronized void batchIsSubmitAdjustment(DynamicInfoCollection billInfos, List<String> headDimKeys, Map<String, DynamicInfoCollection> CustomDimInfo) {
        // Batch submit check for entries serialised as strings. Infos are grouped by modelCube for
        // row parsing and plain balances, and by billno for the check query. Negative and
        // over-limit rows are reported first, final data of decreasing rows is recomputed from
        // plain balances, and adjusted balances then add a failure line per bill before all text
        // is written to errorInfo.
        boolean isNeedLog = BgControlLogUtils.isNeedLog();
        List<DynamicInfoCollection.InfoObject> values = billInfos.getValues();
        List<String> props = billInfos.getProps();
        // key->modelCube,value->list(infoObject)
        Map<String, List<DynamicInfoCollection.InfoObject>> map = new HashMap(16);
        // Every list in map starts with the info that created it, so list.get(0) in the cube
        // helpers always exists.
        for (DynamicInfoCollection.InfoObject in : values) {
            if (!map.containsKey(in.getValueByPropName("modelCube"))) {
                List<DynamicInfoCollection.InfoObject> list = new ArrayList<>(16);
                list.add(in);
                map.put((String) in.getValueByPropName("modelCube"), list);
            } else {
                List<DynamicInfoCollection.InfoObject> list = map.get(in.getValueByPropName("modelCube"));
                list.add(in);
            }
        }
        Map<String, List<DynamicInfoCollection.InfoObject>> billNoMap = new HashMap(16);
        for (DynamicInfoCollection.InfoObject in : values) {
            if (!billNoMap.containsKey(in.getValueByPropName("billno"))) {
                List<DynamicInfoCollection.InfoObject> list = new ArrayList<>(16);
                list.add(in);
                billNoMap.put((String) in.getValueByPropName("billno"), list);
            } else {
                List<DynamicInfoCollection.InfoObject> list = billNoMap.get(in.getValueByPropName("billno"));
                list.add(in);
            }
        }
        // 将一批次中的所有单据的错误信息存放到集合中，然后在最后回写到infocollection中
        Map<String, StringBuilder> billErrMessageMap = new HashMap<>(16);
        for (DynamicInfoCollection.InfoObject in : values) {
            if (!billErrMessageMap.containsKey(in.getValueByPropName("billno"))) {
                StringBuilder sb = new StringBuilder();
                billErrMessageMap.put((String) in.getValueByPropName("billno"), sb);
            }
        }
        // 按cube存储每个分录预算期间的最终值 Map<cube,list<CompareDataPojo>>
        Map<String, List<CompareDataPojo>> finalDataByPeriodAndOrg = getFinalDataByPeriodAndOrgByBatch(map, props, CustomDimInfo);
        // 按单据存储调整数不为0的数据 Map<billno,list<CompareDataPojo>>
        Map<String, List<CompareDataPojo>> billNumberCheckDataMap = getBillNumberCheckDataMap(finalDataByPeriodAndOrg);

        // formType and modelId come from the first info and govern every cube and bill; modelId is
        // parsed as a long wherever it is used.
        String formType = null;
        String modelId = "0L";

        if (CollectionUtils.isNotEmpty(values)) {
            formType = (String) values.get(0).getValueByPropName("billtype");
            modelId = (String) values.get(0).getValueByPropName("modelId");
        }

        // Runs before the adjust values are built; getBillNumberCheckDataMap has already dropped
        // rows with a zero adjustment.
        BudgetAdjustCheckUtils.mergeBatchBillSameCheckData(billNumberCheckDataMap);

        // 按单据分别存放调整值
        adjustValueMapByBillNumber = getAdjustValueMapByBillNumber(billNumberCheckDataMap, "adjustValue",formType);


        // Set to false for the plain per-cube query below, then switched to true just before the
        // check query.
        adjustCheckFlag = false;
        // 批量预算余额
        Map<String, Collection<IBudgetBalance>> iBudgetBalances = queryBalanceByBatch(map, props, CustomDimInfo);
        // 调整检查的余额结果
        Map<String, Collection<IBudgetBalance>> checkIBudgetBalances = new HashMap(iBudgetBalances.size());

        // The check query needs at least one bill with a nonzero adjustment and a passing
        // audit-trail relation check.
        if (billNumberCheckDataMap != null && billNumberCheckDataMap.size() > 0 && BudgetAdjustCheckUtils.checkAuditTrailParamRelation(Long.parseLong(modelId),formType)) {
            adjustCheckFlag = true;
            // 取最后一个cube的控制要素信息
            DynamicInfoCollection dynamicInfoCollection = null;
            // Keeps the collection of whichever cube HashMap iteration visits last; with a single
            // cube this is simply that cube's collection.
            for (Map.Entry<String, List<DynamicInfoCollection.InfoObject>> entry : map.entrySet()) {
                String cube = entry.getKey();
                dynamicInfoCollection = CustomDimInfo.get(cube);
            }
            checkIBudgetBalances = checkBalanceByEbBatch(billNoMap, props, dynamicInfoCollection);
        }
        // With no plain balances the method returns before writing anything, leaving errorInfo
        // unchanged on every info even if check balances exist.
        if (iBudgetBalances == null || iBudgetBalances.isEmpty()) {
            return;
        }

        Map<Long, IModelCacheHelper> modelCacheHelperMap = Maps.newHashMapWithExpectedSize(16);
        Map<Long, Map<String, Long>> modelViewIdsMap = Maps.newHashMapWithExpectedSize(16);
        // 每张单据的错误序号
        Map<String, Integer> errorCount = new HashMap<>(16);
        for (String Cube : map.keySet()) {
            List<CompareDataPojo> compareDataPojos = finalDataByPeriodAndOrg.get(Cube);
            DynamicInfoCollection dynamicInfoCollection = CustomDimInfo.get(Cube);
            List<DynamicInfoCollection.InfoObject> dimvalues = null;
            if (dynamicInfoCollection != null) {
                dimvalues = dynamicInfoCollection.getValues();
            } else {
                dimvalues = new ArrayList<>(16);
            }

            // The flags are resolved per cube but always from the first info's model and form
            // type.
            boolean isEb = ModelUtil.isEbOrBgModel(Long.parseLong(modelId));
            boolean allowNegative = AdjustHelper.isAllowNegative(Long.parseLong(modelId),formType);//允许负预算
            boolean isShowlimitBalance = ControlParamsSettingUtil.isShowLimitBalance(Long.parseLong(modelId),formType, isEb);//是否校验预算超限
            if (!allowNegative || isShowlimitBalance) {
                for (CompareDataPojo com1 : compareDataPojos) {

                    IModelCacheHelper orCreate = modelCacheHelperMap.computeIfAbsent(com1.getModel(), f -> ModelCacheContext.getOrCreate(com1.getModel()));
                    Map<String, Long> viewIds = modelViewIdsMap.computeIfAbsent(com1.getBizmodel(), f -> orCreate.getViewsByBusModel(com1.getBizmodel()));
                    // The negative case requires both a negative adjustment and a negative final
                    // value, so an increase that leaves the final value negative passes. The
                    // over-limit case depends only on isBeyondLimitBalance.
                    if ((!allowNegative && com1.getAdjustdata().compareTo(BigDecimal.ZERO) < 0 && com1.getFinaldata().compareTo(BigDecimal.ZERO) < 0) || (isShowlimitBalance && com1.isBeyondLimitBalance())) {
                        for (DynamicInfoCollection.InfoObject in : values) {
                            // 判断单据编号是否相同
                            if (in.getValueByPropName("billno").equals(com1.getBillNumber())) {
                                // The period label is the year name followed directly by the
                                // period name.
                                String preiod = BudgetAdjustCheckUtils.getMemberName(orCreate, SysDimensionEnum.Year.getNumber(), null, com1.getYearNumber()) + BudgetAdjustCheckUtils.getMemberName(orCreate, SysDimensionEnum.Period.getNumber(), null, com1.getPreiod());

                                Integer index = errorCount.get(com1.getBillNumber());
                                if (index == null) {
                                    index = 0;
                                }
                                errorCount.put(com1.getBillNumber(), ++index);

                                String message = ResManager.loadResFormat("　　(%1)预算组织“%2”、预算科目为“%3”、预算期间“%4”", "CheckAdjustment_17", "epm-eb-formplugin", index, BudgetAdjustCheckUtils.getMemberName(orCreate, SysDimensionEnum.Entity.getNumber(), viewIds.get(SysDimensionEnum.Entity.getNumber()), com1.getOrgnumber()), BudgetAdjustCheckUtils.getMemberName(orCreate, SysDimensionEnum.Account.getNumber(), null, com1.getAccountNumber()), preiod);
                                if (index <= 1) {
                                    billErrMessageMap.get(com1.getBillNumber()).append(ResManager.loadKDString("调整后预算数小于0，不允许提交。", "CheckAdjustment_16", "epm-eb-formplugin", new Object[0])).append("\r\n").append(ResManager.loadResFormat("　　以下数据存在问题：%1", "CheckAdjustment_18", "epm-eb-formplugin", "")).append("\r\n").append(message).append("\r\n");
                                } else {
                                    billErrMessageMap.get(com1.getBillNumber()).append(message).append("\r\n");
                                }
                            }
                        }
                    }
                }
            }
            // Runs after this cube's error checks, so the messages use final values parsed from
            // the entry strings; matching decreasing rows then get budget plus adjustment.
            Collection<IBudgetBalance> budgetBalances = iBudgetBalances.get(Cube);
            for (IBudgetBalance ibe : budgetBalances) {
                for (CompareDataPojo com1 : compareDataPojos) {
                    // 调减且最终数不小于0
                    if (com1.getAdjustdata().compareTo(BigDecimal.ZERO) < 0 && com1.getFinaldata().compareTo(BigDecimal.ZERO) >= 0) {
                        // 维度一致时以余额中的预算数重算最终数
                        if (compareAllMember(ibe, com1, dimvalues)) {
                            setFinaladata(ibe, com1);
                        }
                    }
                }
            }
        }

        // 其次再处理检查数据
        for (String billNo : billNoMap.keySet()) {
            // Bills with a missing or empty check result are skipped, which covers every bill when
            // the check query did not run.
            Collection<IBudgetBalance> checkBudgetBalances = checkIBudgetBalances.get(billNo);
            if (CollectionUtils.isEmpty(checkBudgetBalances)) {
                continue;
            }
            // 存放没通过的余额结果对象
            Collection<IBudgetBalance> resultBudgetBalances = new ArrayList<>(checkBudgetBalances.size());
            for (IBudgetBalance ibe : checkBudgetBalances) {
                if (isNeedLog) {
                    log.info("adjust check balance by batch eb " + "getAccount() = " + ibe.getAccount(true).getNumber() + " getPeriod() = " + ibe.getPeriod(true) + " controltype = " + ibe.getSetting().getSettingType() + " getBalance() = " + ibe.getBalance() + " getAdjustCheckBalance() = " + ibe.getAdjustCheckBalance() + " getAdjustCheckBeyond() = " + ibe.getAdjustCheckBeyond() + " getBudget() = " + ibe.getBudget() + " getAdjustCheckBudget() = " + ibe.getAdjustCheckBudget());
                }
                // 检查后仍超额的，不允许通过
                if (ibe.getAdjustCheckBeyond() && !ibe.getSetting().isBeyond()) {
                    resultBudgetBalances.add(ibe);
                }
            }


            for (DynamicInfoCollection.InfoObject in : values) {
                if (in.getValueByPropName("billno").equals(billNo)) {
                    StringBuilder stringBuilder = billErrMessageMap.get(billNo);
                    if (resultBudgetBalances.size() > 0) {
                        // Unlike bgmbatchIsSubmitAdjustment, the failure line is never indented,
                        // even after earlier errors.
                        stringBuilder.append(ResManager.loadKDString("调整检查未通过，无法提交。", "CheckAdjustment_15", "epm-eb-formplugin", new Object[0])).append("\r\n");
                    }
                }
            }
        }

        // 一批次所有的错误信息一起回置到info中
        for (DynamicInfoCollection.InfoObject in : values) {
            // A builder exists for every bill number here, because the builders were created from
            // the same values list.
            StringBuilder stringBuilder = billErrMessageMap.get(in.getValueByPropName("billno"));
            in.setValueByPropName("errorInfo", stringBuilder.toString());
        }
    }


    /**
     * 按单据分组调整数不为0的数据
     *
     * @param finalDataByPeriodAndOrg
     * @return
     */
    private static Map<String, List<CompareDataPojo>> getBillNumberCheckDataMap(Map<String, List<CompareDataPojo>> finalDataByPeriodAndOrg) {
        //存储分组后的本批次数据
        Map<String, List<CompareDataPojo>> billNumberDataMap = new HashMap<>(finalDataByPeriodAndOrg.size());
        // Flattens the rows of every cube, drops zero adjustments and groups the rest by bill
        // number in encounter order. A bill whose rows all have a zero adjustment gets no entry.
        List<CompareDataPojo> allDatas = new ArrayList<>(16);
        for (Map.Entry<String, List<CompareDataPojo>> entry : finalDataByPeriodAndOrg.entrySet()) {
            allDatas.addAll(entry.getValue());
        }
        // 过滤调整数为0的数据
        for (CompareDataPojo dataPojo : allDatas) {
            if (dataPojo.getAdjustdata().compareTo(BigDecimal.ZERO) == 0) {
                continue;
            }
            String billNumber = dataPojo.getBillNumber();
            // 属于这张单据的数据
            List<CompareDataPojo> billNumberDatas = billNumberDataMap.get(billNumber);
            if (billNumberDatas == null) {
                billNumberDatas = Lists.newLinkedList();
                billNumberDatas.add(dataPojo);
                billNumberDataMap.put(billNumber, billNumberDatas);
            } else {
                billNumberDatas.add(dataPojo);
            }
        }
        return billNumberDataMap;
    }

    /**
     * @param checkDataByPeriodAndOrg key:单据编号
     * @return 按单据编号存放的调整值
     * @Description 获取调整项的调整后预算值
     */
    private static Map<String, Map<String, BigDecimal>> getAdjustValueMapByBillNumber(Map<String, List<CompareDataPojo>> checkDataByPeriodAndOrg, String valueType,String formtype) {
        // A null or empty input yields an empty map, so later lookups give a null adjustValueMap
        // for every bill. The map stored for each bill is the one getAdjustValueMap returns for
        // that bill's rows.
        Map<String, Map<String, BigDecimal>> adjustValueMapByBillNumber = new HashMap(16);
        if (checkDataByPeriodAndOrg == null || checkDataByPeriodAndOrg.size() == 0) {
            return adjustValueMapByBillNumber;
        }
        for (Map.Entry<String, List<CompareDataPojo>> entry : checkDataByPeriodAndOrg.entrySet()) {
            String billNumber = entry.getKey();
            List<CompareDataPojo> compareDataPojoList = entry.getValue();
            Map<String, BigDecimal> adjustMap;
            adjustMap = adjustValueMapByBillNumber.computeIfAbsent(billNumber, f -> Maps.newLinkedHashMap());
            adjustMap = BudgetAdjustCheckUtils.getAdjustValueMap(compareDataPojoList, valueType,formtype);
            adjustValueMapByBillNumber.put(billNumber, adjustMap);
        }
        return adjustValueMapByBillNumber;
    }

    /**
     * Same as getAdjustValueMapByBillNumber, with the value type fixed to adjustValue.
     */
    private static Map<String, Map<String, BigDecimal>> getAdjustValueMapByBill(Map<String, List<CompareDataPojo>> checkDataByPeriodAndOrg,String formtype) {
        Map<String, Map<String, BigDecimal>> adjustValueMapByBill = new HashMap(16);
        if (checkDataByPeriodAndOrg == null || checkDataByPeriodAndOrg.size() == 0) {
            return adjustValueMapByBill;
        }
        for (Map.Entry<String, List<CompareDataPojo>> entry : checkDataByPeriodAndOrg.entrySet()) {
            String bill = entry.getKey();
            List<CompareDataPojo> compareDataPojoList = entry.getValue();
            Map<String, BigDecimal> adjustMap;
            adjustMap = adjustValueMapByBill.computeIfAbsent(bill, f -> Maps.newLinkedHashMap());
            adjustMap = BudgetAdjustCheckUtils.getAdjustValueMap(compareDataPojoList, "adjustValue",formtype);
            adjustValueMapByBill.put(bill, adjustMap);
        }
        return adjustValueMapByBill;
    }

    /**
     * One balance query per bill number. A repeated bill number is not queried again unless its
     * earlier query returned null.
     */
    private static Map<String, Collection<IBudgetBalance>> bgmqueryBalanceByBatch(DynamicObject[] bills, Map<Long, List<DynamicObject>> definedDimMap) {
        Map<String, Collection<IBudgetBalance>> balanceMap = new HashMap<>(16);
        for (DynamicObject tempBill : bills) {
            String bill = tempBill.getString("billno");
            if (balanceMap.get(bill) == null) {
                balanceMap.put(bill, bgmQueryBalanceByBill(bills, bill, definedDimMap));
            }
        }
        return balanceMap;
    }



    /**
     * @param bills 一批单据
     * @param bill 单据编号
     * @return 该单据的余额，无维度数据时返回null
     * @Description 查询一张单据的调整检查余额
     */
    private static Collection<IBudgetBalance> bgmQueryBalanceByBill(DynamicObject[] bills, String bill, Map<Long, List<DynamicObject>> definedDimMap) {
        // Rebuilds the dimension lists for the whole batch and keeps only this bill's, so n
        // distinct bills trigger n full builds. Returns null when the bill has no nonzero rows.
        // The bill's adjust values are placed in adjustValueMap before querying, because
        // queryBalanceBytype reads that static field.
        Collection<IBudgetBalance> iBudgetBalances = null;
        Map<String, List<Map<String, String>>> dimlistMap = bgmgetDimQueryListByBatch(bills, definedDimMap);//每一行数据生成一个维度组合
        List<Map<String, String>> dimList = dimlistMap.get(bill);
        if (dimList == null) {
            // 如果传过来的单据没有有效的维度数据信息列表，则不进行余额查询
            return iBudgetBalances;
        }
        Collection<String> type = new ArrayList<>(16);
        Long bussModelId = 0L;
        // Model and business model come from the first bill of the batch for every bill's query.
        if (bills[0].getDynamicObject("bizmodel") != null && IDUtils.isNotEmptyLong(bills[0].getDynamicObject("bizmodel").getLong("id"))) {
            bussModelId = bills[0].getDynamicObject("bizmodel").getLong("id");
        }

        // 使用该单据的调整值
        adjustValueMap = adjustValueMapByBillNumber.get(bill);
        // 存在混合
        dimList = dimList.stream().distinct().collect(Collectors.toList());
        if (!IsExitMixturePeriod(dimList, type)) {
            iBudgetBalances = getAllIbCollection(dimList, null, type, bills[0].getDynamicObject("model").getLong("id"), bussModelId);
        } else {
            iBudgetBalances = queryBalanceBytype(null, dimList, type, bills[0].getDynamicObject("model").getLong("id"), bussModelId);
        }
        return iBudgetBalances;
    }

    /**
     * One plain query per cube; map keys are unique, so the containsKey guard never skips an
     * entry.
     */
    private static Map<String, Collection<IBudgetBalance>> queryBalanceByBatch(Map<String, List<DynamicInfoCollection.InfoObject>> map, List<String> props, Map<String, DynamicInfoCollection> CustomDimInfo) {
        Map<String, Collection<IBudgetBalance>> balanceMap = new HashMap<>(16);
        for (Map.Entry<String, List<DynamicInfoCollection.InfoObject>> entry : map.entrySet()) {
            String cube = entry.getKey();
            if (!balanceMap.containsKey(cube)) {
                DynamicInfoCollection dynamicInfoCollection = CustomDimInfo.get(cube);
                Collection<IBudgetBalance> budgetBalances = queryBalanceByCube(entry.getValue(), dynamicInfoCollection, props);
                balanceMap.put(cube, budgetBalances);
            }
        }

        return balanceMap;
    }

    /**
     * @param billNoMap : <billno,需要处理的entryinfo集合>
     * @param props :分录主键信息
     * @param dynamicInfoCollection :维度信息
     * @return 按单据编号存放的检查余额
     * @Description 按单据查询调整检查余额
     */
    private static Map<String, Collection<IBudgetBalance>> checkBalanceByEbBatch(Map<String, List<DynamicInfoCollection.InfoObject>> billNoMap, List<String> props, DynamicInfoCollection dynamicInfoCollection) {
        // adjustValueMap is replaced with each bill's values right before that bill's query; the
        // same dynamicInfoCollection serves every bill.
        Map<String, Collection<IBudgetBalance>> checkBalanceMap = new HashMap<>(16);
        for (Map.Entry<String, List<DynamicInfoCollection.InfoObject>> entry : billNoMap.entrySet()) {
            String billNo = entry.getKey();
            if (!checkBalanceMap.containsKey(billNo)) {
                // 使用该单据的调整值
                adjustValueMap = adjustValueMapByBillNumber.get(billNo);
                Collection<IBudgetBalance> budgetBalances = checkBalanceByBillNumber(entry.getValue(), dynamicInfoCollection, props);
                checkBalanceMap.put(billNo, budgetBalances);
            }
        }

        return checkBalanceMap;
    }

    /**
     * Plain query for one cube that includes every entry string of every info. Model and business
     * model come from the first info of the cube.
     */
    private static Collection<IBudgetBalance> queryBalanceByCube(List<DynamicInfoCollection.InfoObject> list, DynamicInfoCollection customDimsInfoCache, List<String> props) {
        Collection<String> type = new ArrayList<>(16);
        List<Map<String, String>> dimlist = new ArrayList<>(16);
        getDimQueryListByBatch(dimlist, list, customDimsInfoCache, props, false, false);
        // 存在混合
        if (!IsExitMixturePeriod(dimlist, type)) {
            return getAllIbCollection(dimlist, null, type, Long.parseLong(list.get(0).getValueByPropName("modelId").toString()), IDUtils.toLong(list.get(0).getValueByPropName("fbizmodelid")));
        } else {
            return queryBalanceBytype(null, dimlist, type, Long.parseLong(list.get(0).getValueByPropName("modelId").toString()), IDUtils.toLong(list.get(0).getValueByPropName("fbizmodelid")));
        }
    }

    /**
     * @param list : 一个单据中的每一行分录数据
     * @param customDimsInfoCache :控制要素信息
     * @return 余额
     * @Description 查询一张单据的调整检查余额
     */
    private static Collection<IBudgetBalance> checkBalanceByBillNumber(List<DynamicInfoCollection.InfoObject> list, DynamicInfoCollection customDimsInfoCache, List<String> props) {
        // Check query for one bill: nonzero entries with billNumber, plus a pass with dimension
        // numbers as custom members when checkCustomDimExist(modelId, 0L) is true. The two passes
        // are not deduplicated.
        Collection<String> type = new ArrayList<>(16);
        List<Map<String, String>> dimlist = new ArrayList<>(16);
        long modelId = Long.parseLong(list.get(0).getValueByPropName("modelId").toString());
        getDimQueryListByBatch(dimlist, list, customDimsInfoCache, props, true, false);
        if (BudgetAdjustCheckUtils.checkCustomDimExist(modelId,0L)) {
            getDimQueryListByBatch(dimlist, list, customDimsInfoCache, props, true, true);
        }
        // 存在混合
        if (!IsExitMixturePeriod(dimlist, type)) {
            return getAllIbCollection(dimlist, null, type, Long.parseLong(list.get(0).getValueByPropName("modelId").toString()), IDUtils.toLong(list.get(0).getValueByPropName("fbizmodelid")));
        } else {
            return queryBalanceBytype(null, dimlist, type, Long.parseLong(list.get(0).getValueByPropName("modelId").toString()), IDUtils.toLong(list.get(0).getValueByPropName("fbizmodelid")));
        }
    }

    /**
     * @param bills 一批单据
     * @return <billno,dimlist(多行数据)>
     * @Description 获取一批单据用于调整检查查询余额的维度组合
     */
    private static Map<String, List<Map<String, String>>> bgmgetDimQueryListByBatch(DynamicObject[] bills, Map<Long, List<DynamicObject>> definedDimMap) {
        // Per bill, the total-member pass runs only when the bill has defined custom dimensions,
        // followed by the entry pass. Both append to the same list under the bill number, and the
        // LinkedHashMap keeps the bills in order.
        Map<String, List<Map<String, String>>> adjustCheckDimListMap = Maps.newLinkedHashMap();
        for (DynamicObject tempBill : bills) {
            long billId = tempBill.getLong("id");
            List<DynamicObject> defineds = definedDimMap.get(billId);
            if (CollectionUtils.isNotEmpty(defineds)) {
                //自定义维度取汇总成员
                getCheckBgmBillDimList(adjustCheckDimListMap, tempBill, defineds, true);
            }
            //自定义维度取分录成员
            getCheckBgmBillDimList(adjustCheckDimListMap, tempBill, defineds, false);
        }
        return adjustCheckDimListMap;
    }

    /**
     * @param adjustCheckDimListMap
     * @param tempBill
     * @param defineds
     * @param customTotalFlag       是否采用自定义顶层维度
     */
    private static void getCheckBgmBillDimList(Map<String, List<Map<String, String>>> adjustCheckDimListMap, DynamicObject tempBill, List<DynamicObject> defineds, boolean customTotalFlag) {
        // Adds one map per detail row of the bill under its bill number. The total pass uses root
        // or mapped members for custom dimensions and, on non-EB models with mapping enabled,
        // mapped org and account members.
        String billNo = tempBill.getString("billno");
        //预算调整明细
        DynamicObjectCollection detailEntrys = tempBill.getDynamicObjectCollection("adjdetailentity");
        DynamicObject version = tempBill.getDynamicObject("version");//版本
        DynamicObject changeType = tempBill.getDynamicObject("changeType");//变动类型
        DynamicObject currency = tempBill.getDynamicObject("currency");//币种
        // 数据类型
        DynamicObject datatype = tempBill.getDynamicObject("datatype");
        Long modelId = tempBill.getDynamicObject("model").getLong("id");
        String formType = tempBill.getString("billtype");
        String billNumber = tempBill.getString("billno");
        if (formType == null) {
            formType = EbAdjBillTypeEnum.adjust.getNumber();
        }

        IModelCacheHelper modelcache = ModelCacheContext.getOrCreate(modelId);

        Boolean isAdjustMapping = false;
        Map<String, Map<Long, Long>> memberMapping = null;
        Long businessModelId = 0L;
        Map<String, Long> viewsByBusModelIncludeBase = new HashMap<>();
        // Views come from the bill's business model, including base views; with no business model
        // they stay empty and businessModelId stays 0.
        if (customTotalFlag && !modelcache.getModelobj().isModelByEB()) {
            DynamicObject bussmodel = tempBill.getDynamicObject("bizmodel");
            if (bussmodel != null && bussmodel.getLong("id") != 0L) {
                businessModelId = bussmodel.getLong("id");
                viewsByBusModelIncludeBase = modelcache.getViewsByBusModelIncludeBase(businessModelId);
            }
            // 是否按照映射调整
            isAdjustMapping = ControlParamsSettingUtil.isAdjustByMapping(modelId, businessModelId);
            if (isAdjustMapping) {
                memberMapping = CacheServiceHelper.queryCacheNotLeafMemberMapping(modelId, businessModelId);
            }
        }
        String auditTrail = ControlParamsSettingUtil.getAuditTrailShow(modelId, formType, ModelUtil.isEbOrBgModel(modelId));
        //遍历明细数据
        for (DynamicObject detailEntry : detailEntrys) {
            // A zero adjustment is skipped, while a null adjustment is kept and queried.
            BigDecimal adjustValue = detailEntry.getBigDecimal("adjustdata");
            // 排除调整金额为0的分录
            if (adjustValue != null && (adjustValue.compareTo(BigDecimal.ZERO) == 0)) {
                continue;
            }

            Map<String, String> dimMap = new HashMap(16);

            DynamicObject entryDyna = detailEntry.getDynamicObject("entity");
            // 科目
            DynamicObject accountDyna = detailEntry.getDynamicObject("account");

            dimMap.put(SysDimensionEnum.BudgetPeriod.getNumber(), detailEntry.getDynamicObject("budgetperiod").getString("number"));//预算期间
            dimMap.put(SysDimensionEnum.Entity.getNumber(), entryDyna.getString("number"));
            dimMap.put(SysDimensionEnum.Account.getNumber(), accountDyna.getString("number"));
            dimMap.put(SysDimensionEnum.DataType.getNumber(), datatype.getString("number"));
            dimMap.put(SysDimensionEnum.Version.getNumber(), version.getString("number"));
            dimMap.put(SysDimensionEnum.Currency.getNumber(), currency.getString("number"));
            dimMap.put(SysDimensionEnum.ChangeType.getNumber(), changeType.getString("number"));


            // 自定义审计轨迹
            dimMap.put(SysDimensionEnum.AuditTrail.getNumber(), auditTrail);
            dimMap.put(SysDimensionEnum.Metric.getNumber(), detailEntry.getDynamicObject("metric").getString("number"));

            // bgm如果是查询本模型余额，则用最上级维度成员查询余额，而不是用分录的维度成员
            if (customTotalFlag && isAdjustMapping && memberMapping != null) {
                // 存在维度映射，且该维度映射的不是最上级成员，则需要用录入的成员所对应的最上级成员查余额
                if (memberMapping.containsKey(SysDimensionEnum.Entity.getNumber())
                        && memberMapping.get(SysDimensionEnum.Entity.getNumber()) != null
                        && memberMapping.get(SysDimensionEnum.Entity.getNumber()).containsKey(entryDyna.getLong("id"))) {
                    Long entryId = memberMapping.get(SysDimensionEnum.Entity.getNumber()).get(entryDyna.getLong("id"));
                    // Unlike the form builder, the org view is taken from the business model
                    // rather than from a dataset.
                    Long viewId = modelcache.getViewByBusModelAndDimNumber(businessModelId, SysDimensionEnum.Entity.getNumber());
                    Member entryMember = modelcache.getMember(SysDimensionEnum.Entity.getNumber(), viewId, entryId);
                    if (entryMember != null) {
                        dimMap.put(SysDimensionEnum.Entity.getNumber(), entryMember.getNumber());
                    }
                }
                // 科目不区分视图
                if (memberMapping.containsKey(SysDimensionEnum.Account.getNumber())
                        && memberMapping.get(SysDimensionEnum.Account.getNumber()) != null
                        && memberMapping.get(SysDimensionEnum.Account.getNumber()).containsKey(accountDyna.getLong("id"))) {
                    Long accountMappingId = memberMapping.get(SysDimensionEnum.Account.getNumber()).get(accountDyna.getLong("id"));
                    Member accountMember = modelcache.getMember(SysDimensionEnum.Account.getNumber(), null, accountMappingId);
                    if (accountMember != null) {
                        dimMap.put(SysDimensionEnum.Account.getNumber(), accountMember.getNumber());
                    }
                }

            }
            //遍历自定义维度
            for (int j = 0; j < defineds.size(); j++) {
                String number = defineds.get(j).getString("number");
                DynamicObject customDimObj = detailEntry.getDynamicObject("customdim" + (j + 1));
                if (customDimObj != null) {
                    // Total pass: the root member of the business model's view is written first,
                    // then replaced by the mapped member when memberMapping contains the row's
                    // member. memberMapping is non-null only when mapping is enabled, so this
                    // matches the isAdjustMapping test used elsewhere.
                    if (customTotalFlag) {
                        // 取根成员
                        dimMap.put(number, modelcache.getRootMember(number, viewsByBusModelIncludeBase.get(number)).getNumber());

                        // 存在维度映射时，用录入的成员所对应的映射成员查余额
                        if (memberMapping != null && memberMapping.containsKey(number) && memberMapping.get(number) != null
                                && memberMapping.get(number).containsKey(customDimObj.getLong("id"))) {
                            Long notLeafMemberId = memberMapping.get(number).get(customDimObj.getLong("id"));
                            Member notLeafMember = modelcache.getMember(number, viewsByBusModelIncludeBase.get(number), notLeafMemberId);
                            if (notLeafMember != null) {
                                dimMap.put(number, notLeafMember.getNumber());
                            }
                        }
                    } else {
                        dimMap.put(number, customDimObj.getString("number"));
                    }
                }
            }
            // billNumber is always added here, and each bill's list is created on first use.
            dimMap.put("billNumber", billNumber);
            List<Map<String, String>> dimList = adjustCheckDimListMap.computeIfAbsent(billNo, f -> Lists.newLinkedList());
            dimList.add(dimMap);
        }
    }

    /**
     * @param dimlist 返回结果:存放维度数据列表
     * @param list : 一个单据中的每一行分录数据
     * @param customDimsInfoCache :控制要素信息
     * @param checkFlag 调整检查时跳过调整数为0的行，并记录单据编号
     * @param customTotalFlag 调整检查时自定义维度使用维度编码
     * @Description 解析分录字符串，生成查询余额的维度组合
     */
    private static void getDimQueryListByBatch(List<Map<String, String>> dimlist, List<DynamicInfoCollection.InfoObject> list, DynamicInfoCollection customDimsInfoCache, List<String> props, boolean checkFlag, boolean customTotalFlag) {
        // Parses each info's header and entry strings into query maps. headDimStr holds data
        // type|version|year|change type|currency; entityDimStr holds period|org|account followed
        // by custom members, with amounts in parentheses separated by '@'.
        for (DynamicInfoCollection.InfoObject entryDynamicObject : list) {
            // headDimStr以|分隔：数据类型|版本|年度|变动类型|币种
            String headDimStr = (String) entryDynamicObject.getValueByPropName("headDimStr");
            String billNumber = (String) entryDynamicObject.getValueByPropName("billno");
            String formType = (String) entryDynamicObject.getValueByPropName("billtype");
            Long modelId = Long.parseLong(entryDynamicObject.getValueByPropName("modelId").toString());
            if (formType == null) {
                formType = EbAdjBillTypeEnum.adjust.getNumber();
            }
            //表头字符串中分隔符的位置
            Map<Integer, Integer> headDimMap = new HashMap(16);
            // Records the position of each '|' by its 1-based ordinal. Example: "DT|V1|FY|CT|CNY"
            // gives positions 2, 5, 8 and 11, so the fields read DT, V1, FY, CT and CNY. With
            // fewer than four separators a lookup returns null and the substring call fails.
            int m = 1;
            for (int i = 0; i < headDimStr.length(); i++) {
                char c = headDimStr.charAt(i);
                if (c == '|') {
                    headDimMap.put(m, i);
                    m++;
                }
            }

            String DatatypeNumber = headDimStr.substring(0, headDimMap.get(1));
            String VersionNumber = headDimStr.substring(headDimMap.get(1) + 1, headDimMap.get(2));
            String YearNumber = headDimStr.substring(headDimMap.get(2) + 1, headDimMap.get(3));
            String ChangetypeNumber = headDimStr.substring(headDimMap.get(3) + 1, headDimMap.get(4));
            String CurrencyNumber = headDimStr.substring(headDimMap.get(4) + 1, headDimStr.length());
            //自定义审计轨迹
            String auditTrail = ControlParamsSettingUtil.getAuditTrailShow(modelId, formType, ModelUtil.isEbOrBgModel(modelId));
            List<String> entityDimStrs = (List<String>) entryDynamicObject.getValueByPropName("entityDimStrs");
            for (String entityDimStr : entityDimStrs) {
                // entityDimStr以|分隔：期间|组织|科目|自定义维度...，括号内为以@分隔的金额
                if (checkFlag) {
                    // In check mode the adjustment sits between the second and third '@' inside
                    // the parentheses. Example: "1@2@-50@450" has '@' at 1, 3 and 7, so the
                    // adjustment is "-50"; a zero value skips the entry.
                    String money = entityDimStr.substring(entityDimStr.indexOf("(") + 1, entityDimStr.indexOf(")"));
                    Map<Integer, Integer> moneyMap = new HashMap(16);
                    int p = 1;
                    for (int i = 0; i < money.length(); i++) {
                        char c = money.charAt(i);
                        if (c == '@') {
                            moneyMap.put(p, i);
                            p++;
                        }
                    }
                    BigDecimal adjustData = new BigDecimal(money.substring((moneyMap.get(2) + 1), moneyMap.get(3)));
                    if (adjustData.compareTo(BigDecimal.ZERO) == 0) {
                        continue;
                    }
                }
                Map<String, String> dimMap = new HashMap(16);
                Map<Integer, Integer> charMap = new HashMap(16);
                int j = 1;
                for (int i = 0; i < entityDimStr.length(); i++) {
                    char c = entityDimStr.charAt(i);
                    if (c == '|') {
                        charMap.put(j, i);
                        j++;
                    }
                }
                // Separators in the entry string are counted the same way. Custom dimension z lies
                // between separators 3+z and 4+z, so the string needs a '|' after the last custom
                // member. Example: "M_1|ORG|ACC|PRJ|(...)" gives period M_1, org ORG, account ACC
                // and first custom member PRJ.
                dimMap.put(SysDimensionEnum.Period.getNumber(), entityDimStr.substring(0, charMap.get(1)));//期间
                dimMap.put(SysDimensionEnum.Entity.getNumber(), entityDimStr.substring(charMap.get(1) + 1, charMap.get(2)));//组织
                dimMap.put(SysDimensionEnum.Account.getNumber(), entityDimStr.substring(charMap.get(2) + 1, charMap.get(3)));//科目

                dimMap.put(SysDimensionEnum.DataType.getNumber(), DatatypeNumber);
                dimMap.put(SysDimensionEnum.Version.getNumber(), VersionNumber);
                dimMap.put(SysDimensionEnum.Year.getNumber(), YearNumber);
                dimMap.put(SysDimensionEnum.Currency.getNumber(), CurrencyNumber);
                dimMap.put(SysDimensionEnum.ChangeType.getNumber(), ChangetypeNumber);

                // 自定义审计轨迹
                dimMap.put(SysDimensionEnum.AuditTrail.getNumber(), auditTrail);

                // The order of the customDimsInfoCache values must match the order of custom
                // members in the string; with a null cache no custom dimension is queried.
                if (customDimsInfoCache != null) {
                    int z = 0;
                    for (DynamicInfoCollection.InfoObject info : customDimsInfoCache.getValues()) {
                        // As in getDimQueryList, the total pass uses the dimension number itself
                        // as the member.
                        if (checkFlag && customTotalFlag) {
                            dimMap.put((String) info.getValueByPropName("number"), (String) info.getValueByPropName("number"));
                        } else {
                            dimMap.put((String) info.getValueByPropName("number"), entityDimStr.substring(charMap.get(3 + z) + 1, charMap.get(4 + z)));//自定义维度
                        }
                        z++;
                    }
                }
                // 检查时记录单据编号
                if (checkFlag) {
                    dimMap.put("billNumber", billNumber);
                }

                dimlist.add(dimMap);
            }
        }
    }

    /**
     * @param bills 一批单据
     * @return key:单据id，value:单据下所有的最终数据
     * @Description 获取最终的一组数据
     */
    private static Map<Long, List<CompareDataPojo>> bgmgetFinalDataByPeriodAndOrgByBatch(DynamicObject[] bills, Map<Long, List<DynamicObject>> definedDimMap) {
        //返回的结果集合
        Map<Long, List<CompareDataPojo>> comMap = new HashMap<>(16);

        // 遍历单据
        for (int i = 0; i < bills.length; i++) {
            // Returns, per bill id, one row per distinct combination of budget period, org,
            // account, metric and custom members. Later detail rows with the same combination add
            // their adjustment and replace the final value, while the other fields stay as set by
            // the first row.
            DynamicObject tempBill = bills[i];
            // The entity name decides whether submitvalue is read: only eb_adjustbill and
            // eb_adjpstbill rows have it copied.
            String entityNumber = tempBill.getDataEntityType().getName();
            long billId = tempBill.getLong("id");
            // 单据下的行数据
            List<CompareDataPojo> pojos = comMap.computeIfAbsent(billId, v -> new ArrayList<>(16));
            //预算调整明细
            DynamicObjectCollection detailEntrys = tempBill.getDynamicObjectCollection("adjdetailentity");
            DynamicObject version = tempBill.getDynamicObject("version");//版本
            DynamicObject changeType = tempBill.getDynamicObject("changeType");//变动类型
            DynamicObject currency = tempBill.getDynamicObject("currency");//币种
            DynamicObject datatype = tempBill.getDynamicObject("datatype");//数据类型
            DynamicObject model = tempBill.getDynamicObject("model");//模型
            DynamicObject bizModel = tempBill.getDynamicObject("bizmodel");//业务模型
            // Custom dimension definitions for this bill; their order maps to the fields
            // customdim1, customdim2 and so on.
            List<DynamicObject> defineds = definedDimMap.get(billId);
            //行成员的字符串拼接
            StringBuilder rowDimMembers = new StringBuilder();
            Map<String, CompareDataPojo> rowDataMap = new HashMap<>(16);
            //遍历明细数据
            for (DynamicObject detailEntry : detailEntrys) {
                CompareDataPojo pojo = new CompareDataPojo();
                //预算期间信息
                DynamicObject tempObj = detailEntry.getDynamicObject("budgetperiod");
                pojo.setPreiod(tempObj.getString("number"));
                pojo.setPreiodName(tempObj.getString("name"));
                rowDimMembers.append(SysDimensionEnum.BudgetPeriod.getNumber()).append("@").append(tempObj.getString("number")).append("!!");
                //组织信息
                tempObj = detailEntry.getDynamicObject("entity");
                rowDimMembers.append(SysDimensionEnum.Entity.getNumber()).append("@").append(tempObj.getString("number")).append("!!");
                pojo.setOrgnumber(tempObj.getString("number"));
                rowDimMembers.append(tempObj.getString("number")).append("!!");
                //科目信息
                tempObj = detailEntry.getDynamicObject("account");
                pojo.setAccountNumber(tempObj.getString("number"));
                rowDimMembers.append(SysDimensionEnum.Account.getNumber()).append("@").append(tempObj.getString("number")).append("!!");
                //指标信息
                tempObj = detailEntry.getDynamicObject("metric");
                pojo.setMetricNumber(tempObj.getString("number"));
                rowDimMembers.append(SysDimensionEnum.Metric.getNumber()).append("@").append(tempObj.getString("number"));

                //数据类型
                pojo.setDatatypeNumber(datatype.getString("number"));
                //版本信息
                pojo.setVersionNumber(version.getString("number"));
                //变动类型
                pojo.setChangetypeNumber(changeType.getString("number"));
                // 币种信息
                pojo.setCurrencyNumber(currency.getString("number"));
                //调整金额和最终预算
                BigDecimal adjustData = detailEntry.getBigDecimal("adjustdata");
                BigDecimal finalData = detailEntry.getBigDecimal("finaldata");
                pojo.setBillNumber(tempBill.getString("billno"));
                pojo.setAdjustdata(adjustData);
                pojo.setFinaldata(finalData);
                if ("eb_adjustbill".equals(entityNumber) || "eb_adjpstbill".equals(entityNumber)) {
                    pojo.setSubmitValue(detailEntry.getBigDecimal("submitvalue"));
                }
                pojo.setLimitBalance(detailEntry.getBigDecimal("limitbalance"));
                // beyond defaults to true when the field is empty.
                pojo.setBeyond(Convert.toBool(detailEntry.get("beyond"), true));

                //遍历自定义维度
                Map<String, String> dimNumbersMap = new HashMap<>(16);
                // Only dimensions that have a member on the row enter the map and the key, so a
                // row without a member and a row with one produce different keys.
                for (int j = 0; j < defineds.size(); j++) {
                    String number = defineds.get(j).getString("number");
                    DynamicObject customDimObj = detailEntry.getDynamicObject("customdim" + (j + 1));
                    if (customDimObj != null) {
                        dimNumbersMap.put(number, customDimObj.getString("number"));
                        rowDimMembers.append("!!").append(number).append("@").append(customDimObj.getString("number"));
                    }
                }
                // The same map instance serves as both the custom map and the member map.
                pojo.setCustomdimMap(dimNumbersMap);
                pojo.setCustomdimMemberMap(dimNumbersMap);
                pojo.setModel(model.getLong("id"));
                pojo.setBizmodel(bizModel.getLong("id"));

                // 行成员相同的分录合并调整数
                if (rowDataMap.containsKey(rowDimMembers.toString())) {
                    CompareDataPojo dataPojo = rowDataMap.get(rowDimMembers.toString());
                    BigDecimal newAdjustData = dataPojo.getAdjustdata().add(adjustData);
                    dataPojo.setAdjustdata(newAdjustData);
                    dataPojo.setFinaldata(finalData);
                } else {
                    rowDataMap.put(rowDimMembers.toString(), pojo);
                    pojos.add(pojo);
                }
                //重置新的一行的数据
                rowDimMembers.setLength(0);
            }
        }
        return comMap;
    }

    private static Map<String, List<CompareDataPojo>> bgmGetCheckDataByPeriodAndOrgByBatch(DynamicObject[] bills, Map<Long, List<DynamicObject>> definedDimMap) {
        //返回的结果集合
        Map<String, List<CompareDataPojo>> comMap = new HashMap<>(16);
        // 遍历单据
        for (int i = 0; i < bills.length; i++) {
            // Keyed by bill number, with one row per detail row that has a nonzero adjustment and
            // no merging here. bgmbatchIsSubmitAdjustment passes the result to
            // mergeBatchBillSameCheckData afterwards.
            DynamicObject tempBill = bills[i];
            String entityNumber = tempBill.getDataEntityType().getName();
            long billId = tempBill.getLong("id");
            String billNo = tempBill.getString("billno");
            // Every bill number gets a list even when all its rows are skipped, so the map has an
            // entry, possibly empty, for each bill.
            List<CompareDataPojo> pojos = comMap.computeIfAbsent(billNo, v -> new ArrayList<>(16));
            //预算调整明细
            DynamicObjectCollection detailEntrys = tempBill.getDynamicObjectCollection("adjdetailentity");
            DynamicObject version = tempBill.getDynamicObject("version");//版本
            DynamicObject changeType = tempBill.getDynamicObject("changeType");//变动类型
            DynamicObject currency = tempBill.getDynamicObject("currency");//币种
            DynamicObject datatype = tempBill.getDynamicObject("datatype");//数据类型
            DynamicObject model = tempBill.getDynamicObject("model");//模型
            DynamicObject bizModel = tempBill.getDynamicObject("bizmodel");//业务模型
            List<DynamicObject> defineds = definedDimMap.get(billId);
            //遍历明细数据
            for (DynamicObject detailEntry : detailEntrys) {
                // 跳过调整数为0的分录
                if (detailEntry.getBigDecimal("adjustdata").compareTo(BigDecimal.ZERO) == 0) {
                    continue;
                }
                CompareDataPojo pojo = new CompareDataPojo();
                //预算期间信息
                DynamicObject tempObj = detailEntry.getDynamicObject("budgetperiod");
                pojo.setPreiod(tempObj.getString("number"));
                pojo.setPreiodName(tempObj.getString("name"));
                //组织信息
                tempObj = detailEntry.getDynamicObject("entity");
                pojo.setOrgnumber(tempObj.getString("number"));
                //科目信息
                tempObj = detailEntry.getDynamicObject("account");
                pojo.setAccountNumber(tempObj.getString("number"));
                //指标信息
                tempObj = detailEntry.getDynamicObject("metric");
                pojo.setMetricNumber(tempObj.getString("number"));

                //数据类型
                pojo.setDatatypeNumber(datatype.getString("number"));
                //版本信息
                pojo.setVersionNumber(version.getString("number"));
                //变动类型
                pojo.setChangetypeNumber(changeType.getString("number"));
                // 币种信息
                pojo.setCurrencyNumber(currency.getString("number"));
                pojo.setBillNumber(tempBill.getString("billno"));
                //调整金额和最终预算
                pojo.setAdjustdata(detailEntry.getBigDecimal("adjustdata"));
                pojo.setFinaldata(detailEntry.getBigDecimal("finaldata"));

                if ("eb_adjustbill".equals(entityNumber) || "eb_adjpstbill".equals(entityNumber)) {
                    pojo.setSubmitValue(detailEntry.getBigDecimal("submitvalue"));
                }
                pojo.setLimitBalance(detailEntry.getBigDecimal("limitbalance"));
                pojo.setBeyond(Convert.toBool(detailEntry.get("beyond"), true));

                //遍历自定义维度
                Map<String, String> dimNumbersMap = new HashMap<>(16);
                for (int j = 0; j < defineds.size(); j++) {
                    String number = defineds.get(j).getString("number");
                    DynamicObject customDimObj = detailEntry.getDynamicObject("customdim" + (j + 1));
                    if (customDimObj != null) {
                        dimNumbersMap.put(number, customDimObj.getString("number"));
                    }
                }
                pojo.setCustomdimMap(dimNumbersMap);
                pojo.setCustomdimMemberMap(dimNumbersMap);
                pojo.setModel(model.getLong("id"));
                pojo.setBizmodel(bizModel.getLong("id"));
                pojos.add(pojo);
            }
        }
        return comMap;
    }

    /**
     * @param map : Map<modelCube, list(分录信息)>
     * @param props
     * @param CustomDimInfo
     * @return key:modelCube，value:行数据
     * @Description 处理批量的分录组织返回
     */
    private static Map<String, List<CompareDataPojo>> getFinalDataByPeriodAndOrgByBatch(Map<String, List<DynamicInfoCollection.InfoObject>> map, List<String> props, Map<String, DynamicInfoCollection> CustomDimInfo) {
        //返回的结果集合
        Map<String, List<CompareDataPojo>> comMap = new HashMap<>(16);
        // Returns, per cube, one row per entry string of every info, with no merging. All values
        // are parsed from the strings; bizmodel, row index, limit balance and beyond flag are not
        // set here.
        for (Map.Entry<String, List<DynamicInfoCollection.InfoObject>> entry : map.entrySet()) {
            String cube = entry.getKey();
            if (!comMap.containsKey(cube)) {
                List<CompareDataPojo> com = new ArrayList<>(16);
                for (DynamicInfoCollection.InfoObject in : entry.getValue()) {
                    List<String> entityDimStrs = (List<String>) in.getValueByPropName("entityDimStrs");
                    for (int k = 0; k < entityDimStrs.size(); k++) {
                        //遍历实体维度集合
                        CompareDataPojo cdp = new CompareDataPojo();
                        String entityDimStr = entityDimStrs.get(k);
                        Map<Integer, Integer> charMap = new HashMap<>(16);
                        int j = 1;
                        for (int i = 0; i < entityDimStr.length(); i++) {
                            char c = entityDimStr.charAt(i);
                            if (c == '|') {
                                charMap.put(j, i);
                                j++;
                            }
                        }
                        cdp.setPreiod(entityDimStr.substring(0, charMap.get(1)));//期间
                        cdp.setOrgnumber(entityDimStr.substring(charMap.get(1) + 1, charMap.get(2)));//组织
                        cdp.setAccountNumber(entityDimStr.substring(charMap.get(2) + 1, charMap.get(3)));//科目
                        DynamicInfoCollection dynamicInfoCollection = CustomDimInfo.get(cube);
                        if (dynamicInfoCollection != null) {
                            int z = 0;
                            Map<String, String> CustomdimMap = new HashMap<>(16);//调整维的值
                            Map<String, String> customDimMemberMap = new HashMap<>(16);//维度成员用于获取控制要素
                            for (DynamicInfoCollection.InfoObject info : dynamicInfoCollection.getValues()) {
                                // Both custom maps are keyed by dimension number and take member z
                                // from between separators 3+z and 4+z.
                                CustomdimMap.put((String) info.getValueByPropName("number"), entityDimStr.substring(charMap.get(3 + z) + 1, charMap.get(4 + z)));
                                customDimMemberMap.put((String) info.getValueByPropName("number"), entityDimStr.substring(charMap.get(3 + z) + 1, charMap.get(4 + z)));
                                z++;
                            }
                            cdp.setCustomdimMap(CustomdimMap);
                            cdp.setCustomdimMemberMap(customDimMemberMap);
                        }
                        cdp.setBillNumber((String) in.getValueByPropName("billno"));
                        // 括号内以@分隔，第2、3个@之间为调整数，第3个@之后为最终数
                        String money = entityDimStr.substring(entityDimStr.indexOf("(") + 1, entityDimStr.indexOf(")"));

                        Map<Integer, Integer> moneyMap = new HashMap<>(16);
                        int p = 1;
                        for (int i = 0; i < money.length(); i++) {
                            char c = money.charAt(i);
                            if (c == '@') {
                                moneyMap.put(p, i);
                                p++;
                            }
                        }
                        // The adjustment lies between the second and third '@' and the final value
                        // after the third. Example: "1@2@-50@450" gives adjustment -50 and final
                        // value 450.
                        cdp.setAdjustdata(new BigDecimal(money.substring((moneyMap.get(2) + 1), moneyMap.get(3))));
                        cdp.setFinaldata(new BigDecimal(money.substring((moneyMap.get(3) + 1), money.length())));
                        // The header string is parsed again for every entry string of the info, so
                        // all rows of one info share its data type, version, year, change type and
                        // currency.
                        String headDimStr = (String) in.getValueByPropName("headDimStr");
                        Map<Integer, Integer> headDimMap = new HashMap<>(16);
                        int m = 1;
                        for (int i = 0; i < headDimStr.length(); i++) {
                            char c = headDimStr.charAt(i);
                            if (c == '|') {
                                headDimMap.put(m, i);
                                m++;
                            }
                        }
                        // 表头：数据类型|版本|年度|变动类型|币种
                        cdp.setDatatypeNumber(headDimStr.substring(0, headDimMap.get(1)));
                        cdp.setVersionNumber(headDimStr.substring(headDimMap.get(1) + 1, headDimMap.get(2)));
                        cdp.setYearNumber(headDimStr.substring(headDimMap.get(2) + 1, headDimMap.get(3)));
                        cdp.setChangetypeNumber(headDimStr.substring(headDimMap.get(3) + 1, headDimMap.get(4)));
                        cdp.setCurrencyNumber(headDimStr.substring(headDimMap.get(4) + 1, headDimStr.length()));
                        cdp.setModel(Long.parseLong(in.getValueByPropName("modelId").toString()));
                        com.add(cdp);
                    }
                }
                comMap.put(cube, com);
            }
        }
        return comMap;
    }

    /**
     * ----------------------批量调整检查代码结束---------------------------------
     */
}
