/*
 * Maps each dimension member-tree page key to the toolbar button keys that page offers, with
 * "all", "analyseView" and "noButton" as further keys. The static getOperateKeys(modelId,
 * memberKey) resolves a page key to its constant and reads that constant's button array. For the
 * budget period tree it also asks MemberParamsUtils whether the model's period is user-defined,
 * and drops the start-date button when it is not. The instance getOperateKeys() returns the array
 * with no such check.
 */
package kd.epm.eb.common.enums.dimensionEnums;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import kd.epm.eb.common.member.f7.MemberParamsUtils;

/**
 * Each constant pairs one page key with the ordered array of button keys for that page, and no two
 * constants share a page key.
 */
public enum DimOperationEnum {
    ALL("all", new String[]{"btn_modifystartdate","btn_addmember", "btn_delmember", "btn_upmove","btn_downmove","btn_cut","btn_paste","btn_more","btn_downmove","btn_sysimport","btn_fileimport","btn_fileexport","btn_batchmodify","btn_customproperty","btn_analyseview","btn_enable","btn_disable","btn_adjustorg","btn_updateorg","btn_bailorg","btn_inv_upgrade"}),
    Entity("epm_entitymembertree", new String[]{"btn_addmember", "btn_delmember", "btn_upmove","btn_downmove","btn_cut","btn_paste","btn_more","btn_memberimport","btn_fileimport","btn_fileexport","btn_customproperty","btn_enable","btn_disable","btn_adjustorg","btn_updateorg","btn_bailorg","btn_inv_upgrade"}),
    Account("epm_accountmembertree", new String[]{"btn_addmember", "btn_delmember", "btn_upmove","btn_downmove","btn_cut","btn_paste","btn_more","btn_sysimport","btn_fileimport","btn_fileexport","btn_customproperty","btn_enable","btn_disable"}),
    DataType("epm_datatypemembertree", new String[]{"btn_addmember", "btn_delmember", "btn_upmove","btn_downmove","btn_cut","btn_paste","btn_enable","btn_disable"}),
    Version("epm_versionmembertree", new String[]{"btn_addmember", "btn_delmember", "btn_upmove","btn_downmove","btn_cut","btn_paste","btn_enable","btn_disable"}),
    Currency("epm_currencymembertree", new String[]{"btn_delmember", "btn_upmove","btn_downmove","btn_more","btn_sysimport"}),
    BudgetPeriod("epm_bperiodmembertree", new String[]{"btn_modifystartdate","btn_addmember"}),
    AuditTrial("epm_audittrialmembertree", new String[]{"btn_addmember", "btn_delmember", "btn_upmove","btn_downmove","btn_cut","btn_paste","btn_more","btn_customproperty"}),
    ChangeType("epm_changetypemembertree", new String[]{"btn_addmember", "btn_delmember", "btn_cut","btn_paste","btn_more","btn_memberimport","btn_inv_upgrade"}),
    Metric("epm_metricmembertree",  new String[]{"btn_addmember", "btn_delmember", "btn_upmove","btn_downmove","btn_enable","btn_disable"}),
    Define("epm_userdefinedmembertree",  new String[]{"btn_addmember", "btn_delmember", "btn_upmove","btn_downmove","btn_cut","btn_paste","btn_more","btn_sysimport","btn_fileimport","btn_fileexport","btn_customproperty","btn_enable","btn_disable","btn_inv_upgrade"}),
    InternalCompany("epm_icmembertree",  new String[]{"btn_addmember", "btn_delmember", "btn_enable", "btn_disable","btn_upmove", "btn_downmove", "btn_cut", "btn_paste","btn_more","btn_fileimport","btn_fileexport","btn_memberimport","btn_inv_upgrade","btn_customproperty"}),
    AnalyseView("analyseView", new String[]{"btn_addviewmember","btn_delviewmember","btn_cut","btn_paste"}),
    noButton("noButton", new String[]{});

    /**
     * Page key matched by the static lookup; it is set only in the constructor.
     */
    private String memberKey;
    /**
     * Button keys in display order; noButton holds an empty array.
     */
    private String[] operateKeys;

    DimOperationEnum(String memberKey, String[] operateKeys) {
        this.memberKey = memberKey;
        this.operateKeys = operateKeys;
    }
    /**
     * memberKey must not be null, because the lookup calls equals on it. An unknown key yields an
     * empty array rather than null, so callers can iterate the result without a check.
     */
    public static String[] getOperateKeys(long modelId,String memberKey) {
        // Collects the constants whose page key matches; since page keys are distinct, the list
        // has zero or one element.
        List<DimOperationEnum> collect = Arrays.stream(values())
                .filter(v -> memberKey.equals(v.memberKey))
                .collect(Collectors.toList());
        // With no match there is nothing to show, so the method returns an empty array.
        if (collect.size()==0) return new String[]{};
        DimOperationEnum operationEnum = collect.get(0);
        // By default the constant's own array is returned as is; only the budget-period branch
        // below builds a new array.
        String[] operateKeys = operationEnum.operateKeys;
        // the start date button is only offered when the period dimension is user-defined
        if (operationEnum == BudgetPeriod && !MemberParamsUtils.isPeriodUserDefine(modelId)){
            // Works on a separate list copy so the constant's shared array keeps its start-date
            // entry for models whose period is user-defined.
            List<String> keyList = Arrays.stream(operateKeys).collect(Collectors.toList());
            // Example: for BudgetPeriod on a model whose period is not user-defined,
            // {"btn_modifystartdate","btn_addmember"} becomes {"btn_addmember"}.
            keyList.remove("btn_modifystartdate");
            operateKeys = keyList.toArray(new String[0]);
        }
        return operateKeys;
    }

    /**
     * Returns the constant's keys without the period check done by the static lookup.
     */
    public String[] getOperateKeys() {
        return operateKeys;
    }

}
