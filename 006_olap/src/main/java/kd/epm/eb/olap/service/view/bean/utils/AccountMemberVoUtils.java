/*
 * Extends the shared member import/export helpers for the account dimension. toMember reads one
 * spreadsheet row into an AccountMemberExcelVO by walking a column index. checkUpdate and
 * checkMetric compare that VO with the stored DimensionViewMember to decide whether a save is
 * needed. toMemberObject copies account type, direction and metric entry rows into the member
 * DynamicObject. Whether getContext().getModel().isModelByEB() is true switches off the
 * show-number column, the metric column, the metric entry fields and the metric rows together, so
 * all four must stay in step.
 */
package kd.epm.eb.olap.service.view.bean.utils;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.epm.eb.common.entity.property.CustomProperty;
import kd.epm.eb.common.utils.CollectionUtils;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.excelImport.POIUtils;
import kd.epm.eb.olap.service.view.bean.DimensionViewMember;
import kd.epm.eb.olap.service.view.bean.vo.AccountMemberExcelVO;
import kd.epm.eb.olap.service.view.bean.vo.IMemberVO;
import kd.epm.eb.olap.service.view.bean.vo.MemberExcelVO;
import kd.epm.eb.olap.service.view.context.IMemberContext;
import kd.epm.eb.olap.service.view.context.SaveMemberContext;

public class AccountMemberVoUtils extends MemberVoUtils {

    public AccountMemberVoUtils(IMemberContext context) {
        super(context);
    }

    /**
     * Appends account columns to the base query field list; the entryentity metric fields are
     * added only for non-EB models, matching dealMetrics, which only touches entryentity there.
     */
    @Override
    public String getFields() {
        String fields = super.getFields();
        fields += ",accounttype,drcrdirect";
        if (!getContext().getModel().isModelByEB()) {
            fields += ",entryentity.id,entryentity.metric,entryentity.databytime,entryentity.skip,entryentity.metricdescription,entryentity.change,entryentity.istopoly";
        }
        return fields;
    }

    @Override
    public String getViewFields() {
        return super.getViewFields();
    }

    /**
     * Reads columns in a fixed order, advancing index once per cell: number, show number for
     * non-EB models, two multilingual groups whose width setMemberExcelVoLangFiled returns, parent
     * number, aggregation, account type and direction, the metric list for non-EB models, one
     * column per custom property, two skipped columns and a third multilingual group. A null or
     * empty row yields null.
     */
    @Override
    public IMemberVO toMember(String[] row, int rowIndex) {
        if (row == null || row.length == 0) {
            return null;
        }
        int index = 0;
        AccountMemberExcelVO member = new AccountMemberExcelVO();
        member.setRowIndex(rowIndex);
        member.setNumber(POIUtils.getStringValue(row, index++));
        if (!getContext().getModel().isModelByEB()) {
            member.setShowNumber(POIUtils.getStringValue(row, index++));
        }
        index = setMemberExcelVoLangFiled(row, index, member, 1);
        index = setMemberExcelVoLangFiled(row, index, member, 2);
        member.setParentNumber(POIUtils.getStringValue(row, index++));
        if (getContext() instanceof SaveMemberContext) {
            member.transAggoprt(POIUtils.getStringValue(row, index++), (SaveMemberContext) getContext());
            member.transAccountType(POIUtils.getStringValue(row, index++), (SaveMemberContext) getContext());
            member.transDirection(POIUtils.getStringValue(row, index++), (SaveMemberContext) getContext());
        } else {
            // Without a SaveMemberContext the three conversion columns are skipped unread, so the
            // metric and property columns after them stay aligned.
            index += 3;
        }

        if (!getContext().getModel().isModelByEB()) {
            String metricStr = POIUtils.getStringValue(row, index++);
            if (StringUtils.isNotEmpty(metricStr)) {
                // Example: a cell "Amount, Money" goes through StringUtils.removeBlank and is
                // split on commas into a set of the pieces; an empty cell leaves the VO's metrics
                // untouched.
                String[] metrics = StringUtils.removeBlank(metricStr).split(",");
                member.setMetrics(CollectionUtils.asSet(metrics));
            }
        }

        // 自定义属性 -------- start -----------------
        List<CustomProperty> customProperties = getContext().getPropCache().getPropertiesByDim(getContext().getDimNumber());

        // Property values are read in the order the property cache returns the dimension's
        // properties, so that order must match the sheet's columns.
        for (CustomProperty _property : customProperties) {
            member.addPropValue(
                    _property.getNumber(),
                    POIUtils.getStringValue(row, index++)
            );
        }
        // 自定义属性 -------- end -----------------
        index += 2;// 跳过两列
        index = setMemberExcelVoLangFiled(row, index, member, 3);

        return member;
    }

    @Override
    public AccountMemberExcelVO createExcelVo() {
        return new AccountMemberExcelVO();
    }

    /**
     * The account-specific values are compared only when the base comparison finds no change, and
     * the || chain stops at the first difference, so checkMetric runs last and only when
     * everything else matches.
     */
    @Override
    public boolean checkUpdate(MemberExcelVO excelVO, DimensionViewMember current) {
        boolean isUpdate = super.checkUpdate(excelVO, current);
        if (!isUpdate) {
            AccountMemberExcelVO accountVO = (AccountMemberExcelVO) excelVO;
            isUpdate = StringUtils.notEquals(excelVO.getShowNumber(), current.getShowNumber())
                    || StringUtils.notEquals(excelVO.getSimpleName(), current.getSimpleName(), true)
                    || StringUtils.notEquals(accountVO.getAccountType(), current.getAccountType())
                    || StringUtils.notEquals(accountVO.getDrcrdirect(), current.getDrcrdirect())
                    || checkMetric(accountVO, current);
        }

        return isUpdate;
    }

    /**
     * With both sets present, an update is flagged when they differ as sets, so cell order does
     * not matter: {Amount, Money} equals {Money, Amount}. Otherwise an update is flagged when
     * exactly one side is null, and both null means no update, so null versus an empty set counts
     * as a change.
     */
    protected boolean checkMetric(AccountMemberExcelVO excelVO, DimensionViewMember current) {
        boolean isUpdate = false;
        if (excelVO.getMetrics() != null && current.getMetrics() != null) {
            isUpdate = !excelVO.getMetrics().equals(current.getMetrics());
        } else {
            isUpdate = excelVO.getMetrics() == null && current.getMetrics() != null
                    || excelVO.getMetrics() != null && current.getMetrics() == null;
        }
        return isUpdate;
    }

    @Override
    public boolean checkViewUpdate(MemberExcelVO excelVO, DimensionViewMember current) {
        boolean isUpdate = super.checkViewUpdate(excelVO, current);
        if (!isUpdate) {
            isUpdate = StringUtils.notEquals(excelVO.getSimpleName(), current.getSimpleName(), true);
        }
        return isUpdate;
    }

    /**
     * Writes account type and direction on every save. For a new member it also sets the dataset
     * and, when no metric was given, adds one default metric before dealMetrics rebuilds the entry
     * rows.
     */
    @Override
    public DynamicObject toMemberObject(MemberExcelVO excelVO, Map<Object, DynamicObject> updateObjects) {
        DynamicObject object = super.toMemberObject(excelVO, updateObjects);
        if (object != null) {
            AccountMemberExcelVO account = (AccountMemberExcelVO) excelVO;
            object.set("accounttype", account.getAccountType());
            object.set("drcrdirect", account.getDrcrdirect());
            if (account.isAddNew()) {
                object.set("dataset", getContext().getDatasetId());
                if (CollectionUtils.isEmpty(account.getMetrics())) {
                    // Account type "50" gets "Money" as its default metric; every other type,
                    // including null, gets "Amount".
                    if (StringUtils.equals("50", account.getAccountType())) {
                        account.addMetric("Money");
                    } else {
                        account.addMetric("Amount");
                    }
                }
            }
            dealMetrics(account, object);
        }
        return object;
    }

    @Override
    public DynamicObject toViewMemberObject(MemberExcelVO excelVO, Map<Object, DynamicObject> updateViewObjects) {
        return super.toViewMemberObject(excelVO, updateViewObjects);
    }

    /**
     * For non-EB models this rebuilds the entryentity rows from scratch: existing rows are
     * cleared, then one row is added per metric name in the VO, so metrics absent from the VO are
     * removed from the member.
     */
    protected void dealMetrics(AccountMemberExcelVO excelVO, DynamicObject object) {
        //费用模型的属性无需处理
        if (getContext().getModel().isModelByEB()) {
            return;
        }
        DynamicObjectCollection metrics = object.getDynamicObjectCollection("entryentity");
        metrics.clear();
        if (excelVO.getMetrics() != null) {
            for (String metric : excelVO.getMetrics()) {
                DynamicObject refMetric = metrics.addNew();
                // A metric name that is not in the model's metric map gives null here and is
                // rejected with a business error.
                DynamicObject sysMetric = getMetrics().get(metric);
                if (sysMetric == null) {
                    throw new KDBizException(ResManager.loadResFormat("度量“%1”不存在。", "AccountExcelImportValidator_2", "epm-eb-olap", metric));
                }
                // Each row gets the same fixed databytime, skip and description values; change
                // depends only on whether the metric is named Amount, and istopoly copies the
                // system metric's isagg flag.
                refMetric.set("databytime", "0");
                refMetric.set("skip", "0");
                refMetric.set("metricdescription", "");
                if ("Amount".equals(metric)) {
                    refMetric.set("change", 6);
                } else {
                    refMetric.set("change", 1);
                }
                refMetric.set("istopoly", sysMetric.getBoolean("isagg"));

                refMetric.set("metric", sysMetric.getString("id"));
            }
        }
    }

    /**
     * Requires a SaveMemberContext, since the context is cast without a check; the returned map is
     * looked up by the metric strings from the VO and fetched for the current model id on each
     * call.
     */
    protected Map<String, DynamicObject> getMetrics() {
        return ((SaveMemberContext) getContext()).getVoAssistUtils().getMetric(getContext().getModel().getId());
    }

    @Override
    protected boolean isEnableExportMulLangDim() {
        return true; // 科目维 启用 导入导出支持多语
    }
}
