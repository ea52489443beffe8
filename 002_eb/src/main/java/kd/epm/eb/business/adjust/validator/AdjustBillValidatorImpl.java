/*
 * Runs the per-bill checks. Members are checked against the business model's dimension views, and
 * duplicate member sets within a bill are found. Accounts are checked against the adjustment
 * rules, and member sets are compared with those in other bills that are submitted or in audit.
 * The checks also cover data locks and the budget periods allowed by the data type. Each check
 * adds one formatted message per failing detail, with the stored 0-based row shown 1-based.
 * Through fail, each check also adds the bill number to errorBillNos. A check returns true when no
 * detail fails or when it does not apply to the bill. Row identities come from rowMembers, and
 * rowKey and headKey turn them into strings for comparison.
 */
package kd.epm.eb.business.adjust.validator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.eb.business.adjust.AdjustBillConvertor;
import kd.epm.eb.business.adjust.AdjustHelper;
import kd.epm.eb.common.adjust.AdjustBill;
import kd.epm.eb.common.adjust.AdjustBillDetail;
import kd.epm.eb.common.adjust.CustomDim;
import kd.epm.eb.common.bgmddatalock.BgmdDataLockService;
import kd.epm.eb.common.bgmddatalock.IBgmdDataLockCache;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.propertycache.MemberPropCacheService;
import kd.epm.eb.common.enums.AdjustBillStateEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.utils.StringUtils;

public class AdjustBillValidatorImpl implements IAdjustBillValidator {

    private static final String BILL_ENTITY = "bgm_adjustbill";
    private static final String RULE_ENTITY = "bgm_adjustrule";
    private static final String RES = "epm-eb-business";

    /**
     * One shared instance is used; the class holds no per-call state, so it can serve every bill.
     */
    private static final AdjustBillValidatorImpl INSTANCE = new AdjustBillValidatorImpl();

    public static IAdjustBillValidator getInstance() {
        return INSTANCE;
    }

    private AdjustBillValidatorImpl() {
    }

    @Override
    public boolean validateDimView(AdjustBill adjustBill, Set<String> errorBillNos, List<String> errorInfos) {
        Long modelId = adjustBill.getModel().getId();
        // Without a business model there are no dimension views to check against, so every member
        // passes.
        if (adjustBill.getBizModel() == null) {
            return true;
        }
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);
        Map<String, Long> viewMap = modelCache.getViewsByBusModel(adjustBill.getBizModel().getId());
        // A business model with no views set up does not restrict members.
        if (viewMap == null || viewMap.isEmpty()) {
            return true;
        }
        boolean pass = true;
        for (AdjustBillDetail detail : adjustBill.getDetailList()) {
            for (Map.Entry<String, String> dimMember : rowMembers(detail).entrySet()) {
                Long viewId = viewMap.get(dimMember.getKey());
                // Dimensions without a view (null or 0) and members left empty are not checked.
                if (viewId == null || viewId == 0L || StringUtils.isEmpty(dimMember.getValue())) {
                    continue;
                }
                // A member the cache cannot find under the dimension's view fails the row, and the
                // message names the dimension and member.
                if (modelCache.getMember(dimMember.getKey(), viewId, dimMember.getValue()) == null) {
                    pass = false;
                    errorInfos.add(ResManager.loadResFormat("单据%1第%2行：维度%3的成员%4不在业务模型的维度视图中。",
                            "AdjustBillValidatorImpl_0", RES, adjustBill.getBillNumber(), detail.getRow() + 1,
                            dimMember.getKey(), dimMember.getValue()));
                }
            }
        }
        return fail(pass, adjustBill, errorBillNos);
    }

    @Override
    public boolean validateRowDimSame(AdjustBill adjustBill, Set<String> errorBillNos, List<String> errorInfos, boolean allowSameDims) {
        // When duplicate member sets are allowed for the bill, the whole check is skipped.
        if (allowSameDims) {
            return true;
        }
        boolean pass = true;
        Map<String, Integer> firstRows = new HashMap<>(16);
        for (AdjustBillDetail detail : adjustBill.getDetailList()) {
            String key = rowKey(detail);
            // putIfAbsent returns the row that first had this key. For example, if rows 0 and 3
            // share members, row 3 is reported as "rows 1 and 4", and later repeats are reported
            // against row 1 too.
            Integer first = firstRows.putIfAbsent(key, detail.getRow());
            // Details from one grid row share a row index, so a repeat with the same row is not
            // reported; different periods give different keys anyway.
            if (first != null && first != detail.getRow()) {
                pass = false;
                errorInfos.add(ResManager.loadResFormat("单据%1第%2行与第%3行的维度成员相同。",
                        "AdjustBillValidatorImpl_1", RES, adjustBill.getBillNumber(), first + 1, detail.getRow() + 1));
            }
        }
        return fail(pass, adjustBill, errorBillNos);
    }

    @Override
    public boolean validateDimRule(AdjustBill adjustBill, Set<String> errorBillNos, List<String> errorInfos, String auditTrail) {
        Long modelId = adjustBill.getModel().getId();
        // Only rules of the bill's model and bill type apply.
        QFilter filter = new QFilter("model", "=", modelId);
        filter.and("billtype", "=", adjustBill.getBillType());
        DynamicObject[] rules = BusinessDataServiceHelper.load(RULE_ENTITY, "id,entryentity.entity,entryentity.account,entryentity.dataset",
                filter.toArray());
        if (rules == null || rules.length == 0) {
            return true;
        }
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);
        Long bizModelId = adjustBill.getBizModel() == null ? 0L : adjustBill.getBizModel().getId();
        // The default organization view of the business model is passed on so that the rule's
        // entities can be matched against the row's entity.
        Long entityViewId = AdjustHelper.getDefaultOrgViewId(modelId, bizModelId);
        boolean pass = true;
        // Every rule with entries is checked on its own, so an account must be allowed by each
        // rule that restricts it, and each refusing rule adds its own message.
        for (DynamicObject rule : rules) {
            DynamicObjectCollection ruleDetails = rule.getDynamicObjectCollection("entryentity");
            if (ruleDetails == null || ruleDetails.isEmpty()) {
                continue;
            }
            for (AdjustBillDetail detail : adjustBill.getDetailList()) {
                String entityNumber = detail.getEntity() == null ? null : detail.getEntity().getNumber();
                // The allowed accounts depend on the row's entity, so they are worked out again
                // for every detail and every rule.
                Set<String> accounts = AdjustHelper.getAccountMembersByAdjustRule(modelCache,
                        MemberPropCacheService.getOrCreate(modelId), ruleDetails, entityNumber, entityViewId);
                // null: a rule without accounts and dataset does not restrict the accounts.
                if (accounts == null || detail.getAccount() == null) {
                    continue;
                }
                if (!accounts.contains(detail.getAccount().getNumber())) {
                    pass = false;
                    errorInfos.add(ResManager.loadResFormat("单据%1第%2行：科目%3不在调整规则允许的范围内。",
                            "AdjustBillValidatorImpl_2", RES, adjustBill.getBillNumber(), detail.getRow() + 1,
                            detail.getAccount().getNumber()));
                }
            }
        }
        return fail(pass, adjustBill, errorBillNos);
    }

    @Override
    public boolean validateOnOrderBill(AdjustBill adjustBill, Set<String> errorBillNos, List<String> errorInfos,
                                       Set<Long> selectBillIds, boolean allowOnOrderBill) {
        if (allowOnOrderBill) {
            return true;
        }
        QFilter filter = new QFilter("model", "=", adjustBill.getModel().getId());
        filter.and("billtype", "=", adjustBill.getBillType());
        // Only bills in these two states count as in flight.
        filter.and("billstatus", "in", new String[]{AdjustBillStateEnum.SUBMIT.getShortNumber(),
                AdjustBillStateEnum.AUDITING.getShortNumber()});
        // The bill being checked is left out, so its own rows never match themselves.
        filter.and("id", "!=", adjustBill.getBillId());
        DynamicObject[] onOrderBills = BusinessDataServiceHelper.load(BILL_ENTITY,
                "id,billno,billtype,model,bizmodel,version,currency,datatype,changetype,adjdetailentity.entity,"
                        + "adjdetailentity.account,adjdetailentity.metric,adjdetailentity.budgetperiod", filter.toArray());
        if (onOrderBills == null || onOrderBills.length == 0) {
            return true;
        }
        Map<String, String> onOrderKeys = new HashMap<>(16);
        for (DynamicObject bill : onOrderBills) {
            // Bills submitted in the same batch are not in flight with one another.
            if (selectBillIds != null && selectBillIds.contains(bill.getLong("id"))) {
                continue;
            }
            // Other bills go through the same converter, so their row keys are built the same way
            // as this bill's.
            AdjustBill other = AdjustBillConvertor.dynamic2AdjustBill(bill, false);
            // The head part is appended to each row key, so rows match only when version, data
            // type, change type and currency are also the same.
            String head = headKey(other);
            for (AdjustBillDetail detail : other.getDetailList()) {
                // When several in-flight bills hold the same key, the first one loaded is the one
                // named in the message.
                onOrderKeys.putIfAbsent(rowKey(detail) + head, other.getBillNumber());
            }
        }
        boolean pass = true;
        String head = headKey(adjustBill);
        for (AdjustBillDetail detail : adjustBill.getDetailList()) {
            // Keys are "dim@member" parts joined by "!!", then "!!" and the head map; each
            // matching row gets its own message.
            String otherBill = onOrderKeys.get(rowKey(detail) + head);
            if (otherBill != null) {
                pass = false;
                errorInfos.add(ResManager.loadResFormat("单据%1第%2行的维度成员已在在途单据%3中调整。",
                        "AdjustBillValidatorImpl_3", RES, adjustBill.getBillNumber(), detail.getRow() + 1, otherBill));
            }
        }
        return fail(pass, adjustBill, errorBillNos);
    }

    @Override
    public boolean validateDimLock(AdjustBill adjustBill, Set<String> errorBillNos, List<String> errorInfos, String auditTrail) {
        Long modelId = adjustBill.getModel().getId();
        Long bizModelId = adjustBill.getBizModel() == null ? 0L : adjustBill.getBizModel().getId();
        // No lock cache for the model and business model means nothing is locked.
        IBgmdDataLockCache lockCache = BgmdDataLockService.getInstance().getDataLockCache(modelId, bizModelId);
        if (lockCache == null) {
            return true;
        }
        boolean pass = true;
        for (AdjustBillDetail detail : adjustBill.getDetailList()) {
            Map<String, String> dimMembers = rowMembers(detail);
            // Lock lookups need the full member set, so the head members are added to the row's
            // members.
            putHead(adjustBill, dimMembers);
            // The audit trail member is only added when one is given; otherwise the lock check
            // runs without it.
            if (StringUtils.isNotEmpty(auditTrail)) {
                dimMembers.put(SysDimensionEnum.AuditTrail.getNumber(), auditTrail);
            }
            if (lockCache.isDataLock(dimMembers)) {
                pass = false;
                errorInfos.add(ResManager.loadResFormat("单据%1第%2行的数据已被锁定。",
                        "AdjustBillValidatorImpl_4", RES, adjustBill.getBillNumber(), detail.getRow() + 1));
            }
        }
        return fail(pass, adjustBill, errorBillNos);
    }

    @Override
    public boolean validateDataTypeAndPeriod(AdjustBill adjustBill, Set<String> errorBillNos, List<String> errorInfos) {
        // A bill without a data type has no period limit.
        if (adjustBill.getDataType() == null) {
            return true;
        }
        // An empty set means the data type does not limit periods, and the check passes.
        Set<String> periods = AdjustHelper.getBudgetPeriodNumbers(adjustBill.getModel().getId(),
                adjustBill.getDataType().getNumber());
        // Only a rolling-budget data type limits the periods.
        if (periods.isEmpty()) {
            return true;
        }
        boolean pass = true;
        for (AdjustBillDetail detail : adjustBill.getDetailList()) {
            // A detail without a budget period is not checked.
            if (detail.getBudgetPeriod() != null && !periods.contains(detail.getBudgetPeriod().getNumber())) {
                pass = false;
                errorInfos.add(ResManager.loadResFormat("单据%1第%2行：预算期间%3不属于数据类型%4。",
                        "AdjustBillValidatorImpl_5", RES, adjustBill.getBillNumber(), detail.getRow() + 1,
                        detail.getBudgetPeriod().getNumber(), adjustBill.getDataType().getNumber()));
            }
        }
        return fail(pass, adjustBill, errorBillNos);
    }

    /**
     * Records the bill number only on failure and returns pass unchanged, so each check can end
     * with return fail(...).
     */
    private boolean fail(boolean pass, AdjustBill adjustBill, Set<String> errorBillNos) {
        if (!pass) {
            errorBillNos.add(adjustBill.getBillNumber());
        }
        return pass;
    }

    /** Members of the row by dimension number: entity, account, metric, budget period, custom dims. */
    private Map<String, String> rowMembers(AdjustBillDetail detail) {
        // Insertion order is fixed (period, entity, account, metric, then custom dimensions in
        // list order), which keeps rowKey strings comparable between details. Missing system
        // members are left out rather than stored as null.
        Map<String, String> members = new LinkedHashMap<>(16);
        if (detail.getBudgetPeriod() != null) {
            members.put(SysDimensionEnum.BudgetPeriod.getNumber(), detail.getBudgetPeriod().getNumber());
        }
        if (detail.getEntity() != null) {
            members.put(SysDimensionEnum.Entity.getNumber(), detail.getEntity().getNumber());
        }
        if (detail.getAccount() != null) {
            members.put(SysDimensionEnum.Account.getNumber(), detail.getAccount().getNumber());
        }
        if (detail.getMetric() != null) {
            members.put(SysDimensionEnum.Metric.getNumber(), detail.getMetric().getNumber());
        }
        List<CustomDim> customDims = detail.getCustomDimList();
        if (customDims != null) {
            for (CustomDim customDim : customDims) {
                members.put(customDim.getDimNumber(), customDim.getMemberNumber());
            }
        }
        return members;
    }

    /**
     * Only the head parts that are set are added, in a fixed order: version, data type, change
     * type, currency.
     */
    private void putHead(AdjustBill adjustBill, Map<String, String> members) {
        if (adjustBill.getVersion() != null) {
            members.put(SysDimensionEnum.Version.getNumber(), adjustBill.getVersion().getNumber());
        }
        if (adjustBill.getDataType() != null) {
            members.put(SysDimensionEnum.DataType.getNumber(), adjustBill.getDataType().getNumber());
        }
        if (adjustBill.getChangeType() != null) {
            members.put(SysDimensionEnum.ChangeType.getNumber(), adjustBill.getChangeType().getNumber());
        }
        if (adjustBill.getCurrency() != null) {
            members.put(SysDimensionEnum.Currency.getNumber(), adjustBill.getCurrency().getNumber());
        }
    }

    /** The bill's version, data type, change type and currency, appended to each row key. */
    private String headKey(AdjustBill adjustBill) {
        // The key uses the map's toString form ("{dim=member, ...}"), and the fixed insertion
        // order keeps equal heads equal as strings.
        Map<String, String> head = new LinkedHashMap<>(16);
        putHead(adjustBill, head);
        // The "!!" prefix separates the head from the last row part when the two are concatenated.
        return "!!" + head;
    }

    private String rowKey(AdjustBillDetail detail) {
        // Each member becomes "dimension@member", for example an entity part followed by an
        // account part joined by "!!".
        List<String> parts = new ArrayList<>(16);
        for (Map.Entry<String, String> entry : rowMembers(detail).entrySet()) {
            parts.add(entry.getKey() + "@" + entry.getValue());
        }
        return String.join("!!", parts);
    }
}
