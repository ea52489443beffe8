/*
 * Runs the adjustment bill checks for three entry points: a single stored bill, the completed rows
 * of a form's data model, and a batch submit list. Each entry point converts its input to
 * AdjustBill objects and calls validate. validate reads model-level settings once, then runs the
 * IAdjustBillValidator checks bill by bill and records one message per bill number in errorInfos.
 * The single-bill entry points throw the recorded message, while the batch entry point leaves
 * messages in the caller's map and prunes failing bills from its list.
 */
package kd.epm.eb.business.adjust;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.epm.eb.business.adjust.validator.AdjustBillValidatorImpl;
import kd.epm.eb.business.adjust.validator.IAdjustBillValidator;
import kd.epm.eb.common.adjust.AdjustBill;
import kd.epm.eb.common.model.DynamicInfoCollection;
import kd.epm.eb.common.utils.controlParamsSetting.ControlParamsSettingUtil;
import kd.epm.eb.model.utils.ModelUtil;

public class AdjustBillValidator {

    /**
     * 校验单个调整、调剂单据
     * @param adjustBillObj adjustBill单据实体
     */
    public static void singleValidate(DynamicObject adjustBillObj, String opType) {
        // opType decides whether the submit-only checks run. Since only one bill is checked, any
        // entry in errorInfos is that bill's message and is thrown.
        AdjustBill adjustBill = AdjustBillConvertor.dynamic2AdjustBill(adjustBillObj, false);
        List<AdjustBill> adjustBillList = new ArrayList<>(1);
        adjustBillList.add(adjustBill);
        Set<String> errorBillNos = new HashSet<>(1);
        Map<String, String> errorInfos = new HashMap<>(1);
        validate(adjustBillList, errorBillNos, errorInfos, opType);
        if(CollectionUtils.isNotEmpty(errorInfos.values())) {
            throw new KDBizException(errorInfos.values().iterator().next());
        }
    }

    /**
     * 根据数据模型中已完成的行进行校验
     */
    public static void singleValidate(IDataModel dataModel, Set<Integer> completedRows, String opType) {
        // Every budget period column index from 0 to size minus one is checked, so three periods
        // give columns 0, 1 and 2. Nothing is checked when there are no periods or no completed
        // rows.
        DynamicObjectCollection budgetPeriods = (DynamicObjectCollection)dataModel.getValue("budgetperiods");
        Set<Integer> periodColumns = new HashSet<>(budgetPeriods.size());
        for (int i = 0; i < budgetPeriods.size(); i++) {
            periodColumns.add(i);
        }
        if(CollectionUtils.isEmpty(periodColumns) || CollectionUtils.isEmpty(completedRows)) {
            return;
        }

        AdjustBill adjustBill = AdjustBillConvertor.dataModel2AdjustBill(dataModel, completedRows, periodColumns);
        List<AdjustBill> adjustBillList = new ArrayList<>(1);
        adjustBillList.add(adjustBill);
        Set<String> errorBillNos = new HashSet<>(1);
        Map<String, String> errorInfos = new HashMap<>(1);
        validate(adjustBillList, errorBillNos, errorInfos, opType);
        if(CollectionUtils.isNotEmpty(errorInfos.values())) {
            throw new KDBizException(errorInfos.values().iterator().next());
        }
    }

    /**
     * 调整、调剂单批量提交校验
     * @param infoList 校验单据集合
     * @param errorInfos 错误信息
     */
    public static void batchValidate(List<DynamicInfoCollection.InfoObject> infoList,
                                     Map<String, String> errorInfos) {
        // infoList is changed in place: entries whose billno ends up in errorBillNos are removed,
        // while messages go into errorInfos keyed by bill number. Bills are loaded from
        // bgm_adjustbill by their billId values, which must parse as longs, and are checked with
        // opType submit.
        if(infoList.isEmpty()) {
            return;
        }
        List<Long> passedBillIds = new ArrayList<>(infoList.size());
        for (DynamicInfoCollection.InfoObject in : infoList) {
            String billId = (String)in.getValueByPropName("billId");
            passedBillIds.add(Long.valueOf(billId));
        }
        DynamicObject[] passedBills = BusinessDataServiceHelper.load(passedBillIds.toArray(), EntityMetadataCache.getDataEntityType("bgm_adjustbill"));
        List<AdjustBill> adjustBillList = new ArrayList<>(16);
        for (DynamicObject bill : passedBills) {
            AdjustBill adjustBill = AdjustBillConvertor.dynamic2AdjustBill(bill, false);
            adjustBillList.add(adjustBill);
        }
        Set<String> errorBillNos = new HashSet<>(16);
        validate(adjustBillList, errorBillNos, errorInfos, "submit");
        // 去掉校验未通过的单据
        Iterator<DynamicInfoCollection.InfoObject> iterator = infoList.iterator();
        while (iterator.hasNext()) {
            DynamicInfoCollection.InfoObject info = iterator.next();
            String billNum = (String)info.getValueByPropName("billno");
            if (errorBillNos.contains(billNum)) {
                iterator.remove();
            }
        }
    }

    /**
     * All bills are taken to share the first bill's model and bill type, so allowSameDims,
     * allowOnOrderBill and the audit trail are read once from it. An empty list fails at get(0).
     */
    public static void validate(List<AdjustBill> adjustBillList, Set<String> errorBillNos, Map<String, String> errorInfos, String opType) {
        // 所有单据属于同一模型、同一单据类型
        Long modelId = adjustBillList.get(0).getModel().getId();
        String billType = adjustBillList.get(0).getBillType();

        // 多张单据时收集所选单据id
        Set<Long> selectBillIds = new HashSet<>(adjustBillList.size());
        // selectBillIds stays empty for a single bill. With several bills, it holds all their ids
        // and is handed to the on-order check.
        if(adjustBillList.size() > 1) {
            for(AdjustBill adjustBill : adjustBillList) {
                selectBillIds.add(adjustBill.getBillId());
            }
        }

        boolean allowSameDims = AdjustHelper.isAllowSameDim(modelId, billType);
        boolean allowOnOrderBill = AdjustHelper.isAllowOnOrderBill(modelId, billType);
        String auditTrail = ControlParamsSettingUtil.getAuditTrail(modelId, billType, ModelUtil.isEbOrBgModel(modelId));

        IAdjustBillValidator validator = AdjustBillValidatorImpl.getInstance();
        List<String> _errorInfos = new ArrayList<>(16);
        // _errorInfos is cleared once per bill. When a check fails, the bill's entry in errorInfos
        // gets the first gathered message, or the bill number itself if none was added. The first
        // three checks stop at the first failure.
        for (AdjustBill adjustBill : adjustBillList) {
            _errorInfos.clear();
            // 校验维度视图
            boolean validateDimView = validator.validateDimView(adjustBill, errorBillNos, _errorInfos);
            if (!validateDimView) {
                errorInfos.put(adjustBill.getBillNumber(), _errorInfos.isEmpty() ? adjustBill.getBillNumber() : _errorInfos.get(0));
                continue;
            }

            // 行维度是否相同
            boolean validateRowDimSamePass = validator.validateRowDimSame(adjustBill, errorBillNos, _errorInfos, allowSameDims);
            if(!validateRowDimSamePass) {
                errorInfos.put(adjustBill.getBillNumber(), _errorInfos.isEmpty() ? adjustBill.getBillNumber() : _errorInfos.get(0));
                continue;
            }
            // 维度配置规则校验
            boolean validDimRulePass = validator.validateDimRule(adjustBill, errorBillNos, _errorInfos, auditTrail);
            if(!validDimRulePass) {
                errorInfos.put(adjustBill.getBillNumber(), _errorInfos.isEmpty() ? adjustBill.getBillNumber() : _errorInfos.get(0));
                continue;
            }

            // 仅提交时进行以下校验
            if("submit".equals(opType)) {
                // 在途单据校验
                boolean validateOnOrderBill = validator.validateOnOrderBill(adjustBill, errorBillNos, _errorInfos,
                        selectBillIds, allowOnOrderBill);
                if(!validateOnOrderBill) {
                    errorInfos.put(adjustBill.getBillNumber(), _errorInfos.isEmpty() ? adjustBill.getBillNumber() : _errorInfos.get(0));
                    continue;
                }

                // 检查锁定的维度成员
                boolean validateDimLock = validator.validateDimLock(adjustBill, errorBillNos, _errorInfos, auditTrail);
                if(!validateDimLock) {
                    errorInfos.put(adjustBill.getBillNumber(), _errorInfos.isEmpty() ? adjustBill.getBillNumber() : _errorInfos.get(0));
                }

                // 校验数据类型与期间
                boolean validateDataTypeAndPeriod = validator.validateDataTypeAndPeriod(adjustBill, errorBillNos, _errorInfos);
                if(!validateDataTypeAndPeriod) {
                    errorInfos.put(adjustBill.getBillNumber(), _errorInfos.isEmpty() ? adjustBill.getBillNumber() : _errorInfos.get(0));
                }
            }
        }
    }

}
