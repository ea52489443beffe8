/*
 * Builds the UPDATE statements that move t_eb_reportprocess rows to a new budget-task state for
 * one model, period, data type and version, limited to a set of templates and a unit or a unit
 * range. The caller fills the request through a constructor and setters, then calls
 * getUpdateStatusSql, which picks one of four paths. COMPLETED and UNDERWAY update by unit range.
 * TEMPSAVE or INCOMPLETE update forward for the current unit, or reverse (unapprove) across the
 * range. The shared static updateFieldMap supplies each SET clause. getUpdateStatusParams supplies
 * the bound values, whose order must match the placeholders in those clauses.
 */
package kd.epm.eb.common.reportprocess.entity.request;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.SqlBuilder;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.ebcommon.common.enums.RangeEnum;
import kd.epm.eb.common.enums.BgTaskStateEnum;
import kd.epm.eb.common.reportprocess.entity.domain.ReportProcess;
import kd.epm.eb.common.reportprocess.helper.ApproveBillHelper;
import kd.epm.eb.common.reportprocess.helper.MemberHelper;
import kd.epm.eb.common.utils.IDUtils;

import org.apache.commons.collections4.CollectionUtils;

/**
 * Every field is mutable through setters and read only when getUpdateStatusSql runs, so changes
 * made after construction shape the next generated SQL.
 */
public class UpdateRptProcessStatusRequest {

    private final static Log log = LogFactory.getLog(UpdateRptProcessStatusRequest.class);

    private Long modelId;
    private Long entityViewId;
    /**
     * The COMPLETED and UNDERWAY paths call toArray on this set, so it must be non-null there;
     * getRptReadonlyTemplateSet treats null or empty as having no read-only templates.
     */
    private Set<Long> templateIdSet;
    private Long entityId;
    private Long periodId;
    private Long dataTypeId;
    private Long versionId;
    // 状态
    private BgTaskStateEnum stateEnum;
    /**
     * Read by the COMPLETED path (written into the where clause) and the UNDERWAY path (bound to
     * fapprovebill); only the first constructor or the setter fills it.
     */
    private Long approveBillId;
    // 是否正向更新
    private boolean isForwardUpdate = true;
    /**
     * When null, the submit or modify time falls back to TimeServiceHelper.now();
     * fupdatestatustime is always the current time regardless of this value.
     */
    private Date modifyDate = null;

    /**
     * Keeps the forward-update default of true and records the approve bill, which suits the
     * UNDERWAY and COMPLETED paths.
     */
    public UpdateRptProcessStatusRequest(Long modelId, Long entityViewId, Set<Long> templateIdSet, Long entityId, Long periodId, Long dataTypeId, Long versionId, Long approveBillId, BgTaskStateEnum stateEnum) {
        this.modelId = modelId;
        this.entityViewId = entityViewId;
        this.templateIdSet = templateIdSet;
        this.entityId = entityId;
        this.periodId = periodId;
        this.dataTypeId = dataTypeId;
        this.versionId = versionId;
        this.stateEnum = stateEnum;
        this.approveBillId = approveBillId;
    }

    /**
     * Leaves approveBillId null and lets the caller choose forward or reverse, which matters only
     * for TEMPSAVE and INCOMPLETE.
     */
    public UpdateRptProcessStatusRequest(Long modelId, Long entityViewId, Set<Long> templateIdSet, Long entityId, Long periodId, Long dataTypeId, Long versionId, BgTaskStateEnum stateEnum, boolean isForwardUpdate) {
        this.modelId = modelId;
        this.entityViewId = entityViewId;
        this.templateIdSet = templateIdSet;
        this.entityId = entityId;
        this.periodId = periodId;
        this.dataTypeId = dataTypeId;
        this.versionId = versionId;
        this.stateEnum = stateEnum;
        this.isForwardUpdate = isForwardUpdate;
    }

    public Date getModifyDate() {
        return modifyDate;
    }

    /**
     * Returns this so the date can be chained onto a constructor call.
     */
    public UpdateRptProcessStatusRequest setModifyDate(Date modifyDate) {
        this.modifyDate = modifyDate;
        return this;
    }

    public Long getApproveBillId() {
        return approveBillId;
    }

    public void setApproveBillId(Long approveBillId) {
        this.approveBillId = approveBillId;
    }

    public BgTaskStateEnum getStateEnum() {
        return stateEnum;
    }

    public void setStateEnum(BgTaskStateEnum stateEnum) {
        this.stateEnum = stateEnum;
    }

    public Long getModelId() {
        return modelId;
    }

    public void setModelId(Long modelId) {
        this.modelId = modelId;
    }

    public Long getEntityViewId() {
        return entityViewId;
    }

    public void setEntityViewId(Long entityViewId) {
        this.entityViewId = entityViewId;
    }

    public Set<Long> getTemplateIdSet() {
        return templateIdSet;
    }

    public void setTemplateIdSet(Set<Long> templateIdSet) {
        this.templateIdSet = templateIdSet;
    }

    public Long getEntityId() {
        return entityId;
    }

    public void setEntityId(Long entityId) {
        this.entityId = entityId;
    }

    public Long getPeriodId() {
        return periodId;
    }

    public void setPeriodId(Long periodId) {
        this.periodId = periodId;
    }

    public Long getDataTypeId() {
        return dataTypeId;
    }

    public void setDataTypeId(Long dataTypeId) {
        this.dataTypeId = dataTypeId;
    }

    public Long getVersionId() {
        return versionId;
    }

    public void setVersionId(Long versionId) {
        this.versionId = versionId;
    }

    public boolean isForwardUpdate() {
        return isForwardUpdate;
    }

    public void setForwardUpdate(boolean forwardUpdate) {
        isForwardUpdate = forwardUpdate;
    }

    /**
     * Keyed by state number, with a "_reverse" suffix for unapprove updates; only TEMPSAVE and
     * INCOMPLETE have reverse entries. Filled once in the static block and only read afterwards,
     * so every instance shares it.
     */
    private static final Map<String, String> updateFieldMap = new HashMap<>(16);

    static {
        // The four placeholders here are, in order, modify date, modifier, status and
        // status-update time, matching params[0..3] of the TEMPSAVE/INCOMPLETE arrays.
        updateFieldMap.put(BgTaskStateEnum.TEMPSAVE.getNumber(), "fmodifydate = ?, fmodifier = ?, fstatus = ?, fsubmitdate = null, fsubmituser = 0, fsubmitentity = 0 ,fupdatestatustime =?");
        updateFieldMap.put(BgTaskStateEnum.INCOMPLETE.getNumber(), "fmodifydate = ?, fmodifier = ?, fstatus = ?, fsubmitdate = null, fsubmituser = 0, fsubmitentity = 0 ,fupdatestatustime =? ");
        // The reverse clauses carry two placeholders, status then status-update time, so every
        // reverse update binds a two-element array.
        updateFieldMap.put(BgTaskStateEnum.TEMPSAVE.getNumber() + "_reverse", "fstatus = ?, fsubmitdate = null, fsubmituser = 0, fsubmitentity = 0, fapprovebill =0 ,fupdatestatustime =?  ");
        updateFieldMap.put(BgTaskStateEnum.INCOMPLETE.getNumber() + "_reverse", "fstatus = ?, fapprovebill =0 ,fupdatestatustime =? ");
        // Six placeholders in order: submit date, submit user, submit entity, status, approve bill
        // and status-update time, matching params[0..5] of the UNDERWAY array.
        updateFieldMap.put(BgTaskStateEnum.UNDERWAY.getNumber(), "fsubmitdate = ? , fsubmituser = ?, fsubmitentity = ?, fstatus = ?, fapprovebill = ? ,fupdatestatustime =? ");
        updateFieldMap.put(BgTaskStateEnum.COMPLETED.getNumber(), "fstatus = ? ,fupdatestatustime =? ");
    }

    /**
     * 参数
     *
     */
    public Object[] getUpdateStatusParams() {
        Object[] params = null;
        // Each array holds the SET values first and then model, period, data type and version for
        // the where clause. For example, UNDERWAY yields 6 + 4 = 10 values. Any other state
        // returns null, which getUpdateStatusSql turns into an exception.
        if (stateEnum == BgTaskStateEnum.TEMPSAVE || stateEnum == BgTaskStateEnum.INCOMPLETE) {
            // 修改时间,修改人,状态
            params = new Object[8];
            params[0] = modifyDate == null ? TimeServiceHelper.now() : modifyDate;
            params[1] = RequestContext.get().getCurrUserId();
            params[2] = stateEnum.getNumber();
            params[3] = TimeServiceHelper.now();
            params[4] = modelId;
            params[5] = periodId;
            params[6] = dataTypeId;
            params[7] = versionId;
        } else if (stateEnum == BgTaskStateEnum.UNDERWAY) {
            // 提交时间,提交人,提交单位,上报, approveBillId，条件(体系,期间,数据类型,版本)
            params = new Object[10];
            params[0] = modifyDate == null ? TimeServiceHelper.now() : modifyDate;
            params[1] = RequestContext.get().getCurrUserId();
            params[2] = entityId;
            params[3] = stateEnum.getNumber();
            params[4] = approveBillId;
            params[5] = TimeServiceHelper.now();
            params[6] = modelId;
            params[7] = periodId;
            params[8] = dataTypeId;
            params[9] = versionId;
        } else if (stateEnum == BgTaskStateEnum.COMPLETED) {
            // 已完成
            params = new Object[6];
            params[0] = stateEnum.getNumber();
            params[1] = TimeServiceHelper.now();
            params[2] = modelId;
            params[3] = periodId;
            params[4] = dataTypeId;
            params[5] = versionId;
        }
        return params;
    }

    /**
     * 构造更新table SQL
     */
    public List<SqlBuilder> getUpdateStatusSql() {
        // A null stateEnum fails here with a NullPointerException. A state without a map entry
        // gives null, and the parameter check below rejects it.
        String updateKeyStr = updateFieldMap.get(stateEnum.getNumber());

        List<SqlBuilder> sqlBuilderList = new ArrayList<>(16);

        Object[] updateStatusParams = getUpdateStatusParams();
        // Only TEMPSAVE, INCOMPLETE, UNDERWAY and COMPLETED get past this check, so the final else
        // branch handles just TEMPSAVE and INCOMPLETE.
        if (updateStatusParams == null) {
            throw new KDBizException(ResManager.loadKDString("更新的状态不能为空。", "UpdateRptProcessStatusRequest_01", "epm-eb-common", new Object[0]));
        }

        Set<Long> entityIdSetByRange = new HashSet<>(16);
        Set<Long> notApproveBillProcessIdSet = new HashSet<>(16);

        if (stateEnum == BgTaskStateEnum.COMPLETED) {
            // 已完成 更新 t_eb_reportprocess 待处理的 为已完成

            entityIdSetByRange = getEntityIdSetByRange();

            SqlBuilder sqlBuilder = new SqlBuilder();

            sqlBuilder.append("update t_eb_reportprocess set ");
            sqlBuilder.append(updateKeyStr);

            // The SET clause was appended without values, so this array binds both sets of
            // placeholders. For COMPLETED, two SET values are followed by the four where values,
            // six in total.
            sqlBuilder.append(" where fmodel = ? and fperiod = ? and fdatatype = ? and fversion = ? ", updateStatusParams);
            sqlBuilder.append(" and ");
            sqlBuilder.appendIn(" ftemplate ", templateIdSet.toArray());
            sqlBuilder.append(" and ");
            // The unit filter covers every unit in the view range around entityId, not only
            // entityId itself.
            sqlBuilder.appendIn(" fentity ", entityIdSetByRange.toArray());

            sqlBuilder.append(" and ");
            sqlBuilder.append(" fapprovebill =");
            // The approve bill id is written as literal text rather than bound, so only rows tied
            // to this bill are completed.
            sqlBuilder.append(String.valueOf(this.approveBillId));

            // 非直接删除的
            if (!sqlBuilder.isEmpty()) {
                sqlBuilder.append(" and fstatus != '9' ");
            }

            sqlBuilderList.add(sqlBuilder);

        } else if (stateEnum == BgTaskStateEnum.UNDERWAY) {
            // 上报
            entityIdSetByRange = getEntityIdSetByRange();

            //查询单据为空的ReportProcessId
            List<ReportProcess> notApproveBillProcessList = ApproveBillHelper.getNotApproveBillProcessList(modelId, entityViewId, periodId, dataTypeId, versionId, templateIdSet, entityIdSetByRange, true);

            notApproveBillProcessIdSet = notApproveBillProcessList.stream()
                    .map(ReportProcess::getId)
                    .collect(Collectors.toSet());

            // Returns null, not an empty list, when nothing qualifies, so callers must check for
            // null before executing.
            if (CollectionUtils.isEmpty(notApproveBillProcessIdSet)) {
                log.info("getUpdateStatusSql notApproveBillProcessIdSet empty.");
                return null;
            }

            SqlBuilder sqlBuilder = new SqlBuilder();
            sqlBuilder.append("update t_eb_reportprocess set ");
            sqlBuilder.append(updateKeyStr);
            // 非上报的/实例id为空的

            sqlBuilder.append(" where fmodel = ? and fperiod = ? and fdatatype = ? and fversion = ? and fstatus != '5' ", updateStatusParams);
            sqlBuilder.append(" and ");
            sqlBuilder.appendIn(" fid ", notApproveBillProcessIdSet.toArray());
            sqlBuilder.append(" and ");
            sqlBuilder.appendIn(" ftemplate ", templateIdSet.toArray());
            sqlBuilder.append(" and ");
            sqlBuilder.appendIn(" fentity ", entityIdSetByRange.toArray());

            // 非直接删除的
            if (!sqlBuilder.isEmpty()) {
                sqlBuilder.append(" and fstatus != '9' ");
            }

            sqlBuilderList.add(sqlBuilder);
        } else {
            // 正向
            if (isForwardUpdate) {
                entityIdSetByRange = new HashSet<>(16);
                entityIdSetByRange.add(entityId);

                // 单据为空的处理报表，更新修改时间、修改人和状态
                notApproveBillProcessIdSet = ApproveBillHelper.getNotApproveBillProcessIdSet(
                        modelId,
                        entityViewId,
                        periodId,
                        dataTypeId,
                        versionId,
                        templateIdSet,
                        entityIdSetByRange,
                        true
                );

                // As with UNDERWAY, an empty candidate set yields null instead of a list.
                if (CollectionUtils.isEmpty(notApproveBillProcessIdSet)) {
                    return null;
                }

                // The where clause below has no placeholders, so only the four SET values are
                // bound. The model, period, data type and version entries from
                // getUpdateStatusParams are not used on this path.
                Object[] params = new Object[4];
                params[0] = modifyDate == null ? TimeServiceHelper.now() : modifyDate;
                params[1] = RequestContext.get().getCurrUserId();
                params[2] = stateEnum.getNumber();
                params[3] = TimeServiceHelper.now();
                updateKeyStr = updateFieldMap.get(stateEnum.getNumber());

                SqlBuilder sqlBuilder = new SqlBuilder();
                sqlBuilder.append("update t_eb_reportprocess set ");
                sqlBuilder.append(updateKeyStr, params);

                sqlBuilder.append(" where ");
                sqlBuilder.appendIn(" fid ", notApproveBillProcessIdSet.toArray());
                // Restricts the forward update to rows whose current status is one of these three
                // codes; rows in any other status keep it.
                sqlBuilder.appendIn(" and fstatus ", new String[]{"0", "1", "7"});

                // 非直接删除的
                if (!sqlBuilder.isEmpty()) {
                    sqlBuilder.append(" and fstatus != '9' ");
                }

                sqlBuilderList.add(sqlBuilder);
            } else {
                // 反向

                // 单张报表反审批范围内所有单位
                entityIdSetByRange = getEntityIdSetByRange();

                //查询单据为空的ReportProcessId
                List<ReportProcess> notApproveBillProcessList = ApproveBillHelper.getNotApproveBillProcessList(modelId, entityViewId, periodId, dataTypeId, versionId, templateIdSet, entityIdSetByRange, true);

                notApproveBillProcessIdSet = notApproveBillProcessList.stream()
                        .map(ReportProcess::getId)
                        .collect(Collectors.toSet());

                // Nothing to reverse gives null, and none of the following statements are built.
                if (CollectionUtils.isEmpty(notApproveBillProcessIdSet)) {
                    return null;
                }

                // 范围重置为当前单位
                entityIdSetByRange.clear();
                entityIdSetByRange.add(entityId);

                // 自己更新里面 存在 modifyDateAndUser  notModifyDateAndUser
                Set<Long> hasModifyDateAndUserProcessIdSet = new HashSet<>(16);
                Set<Long> notModifyDateAndUserProcessIdSet = new HashSet<>(16);
                Set<Long> approveBillHasNotExitProcessIdSet = new HashSet<>(16);

                //待审批单据中不存在的处理报表
                Set<Long> approveBillIdSet = ApproveBillHelper.getApproveBillIdSet(modelId, periodId, dataTypeId, versionId, false);

                // 按有无修改信息分类，并找出单据已不存在的处理报表
                for (ReportProcess reportProcess : notApproveBillProcessList) {
                    // A row counts as never modified only when both its modify date is null and
                    // its modifier is empty. For example, a null date with modifier 0 goes to the
                    // second set, while any non-null date goes to the first.
                    if (reportProcess.getModifyDate() == null && IDUtils.isEmptyLong(reportProcess.getModifier())) {
                        notModifyDateAndUserProcessIdSet.add(reportProcess.getId());
                    } else {
                        hasModifyDateAndUserProcessIdSet.add(reportProcess.getId());
                    }

                    Long approveBillId = reportProcess.getApproveBillId();
                    // Rows whose non-empty bill id is missing from approveBillIdSet get a separate
                    // statement that clears fapprovebill to 0.
                    if (IDUtils.isNotEmptyLong(approveBillId) && !approveBillIdSet.contains(approveBillId)) {
                        //更新实例id
                        approveBillHasNotExitProcessIdSet.add(reportProcess.getId());
                    }
                }

                // Queried before the branch even when the target state is INCOMPLETE, where the
                // result is not used.
                Set<Long> rptReadonlyTemplateSet = getRptReadonlyTemplateSet();

                // 有修改信息的恢复为目标状态
                if (CollectionUtils.isNotEmpty(hasModifyDateAndUserProcessIdSet)) {
                    // For TEMPSAVE with read-only templates, modified rows are split by template.
                    // With templates T1 and T2 where T1 is read-only, T1 rows become UNPREPARED
                    // and T2 rows return to TEMPSAVE.
                    if (stateEnum == BgTaskStateEnum.TEMPSAVE && !rptReadonlyTemplateSet.isEmpty()) {
                        // 单表反审批 处理报表只读的模板
                        handleRptReadOnlyTemplate(sqlBuilderList, hasModifyDateAndUserProcessIdSet, rptReadonlyTemplateSet);
                        // Copies the template set so removing the read-only ids leaves the
                        // request's own set untouched.
                        Set<Long> allTemplateSet = new HashSet<>(getTemplateIdSet());
                        allTemplateSet.removeAll(rptReadonlyTemplateSet);
                        if (!allTemplateSet.isEmpty()) {
                            Object[] params = new Object[2];
                            params[0] = stateEnum.getNumber();
                            params[1] = TimeServiceHelper.now();
                            updateKeyStr = updateFieldMap.get(stateEnum.getNumber() + "_reverse");

                            SqlBuilder sqlBuilder = new SqlBuilder();
                            sqlBuilder.append("update t_eb_reportprocess set ");
                            sqlBuilder.append(updateKeyStr, params);
                            sqlBuilder.append(" where ");
                            sqlBuilder.appendIn(" fid ", hasModifyDateAndUserProcessIdSet.toArray());
                            sqlBuilder.append(" and ");
                            sqlBuilder.appendIn(" ftemplate ", allTemplateSet.toArray());

                            // 非直接删除的
                            if (!sqlBuilder.isEmpty()) {
                                sqlBuilder.append(" and fstatus != '9' ");
                            }

                            sqlBuilderList.add(sqlBuilder);
                        }
                    } else {
                        // Without read-only templates, or for INCOMPLETE, every modified row gets
                        // the target state with no template filter.
                        Object[] params = new Object[2];
                        params[0] = stateEnum.getNumber();
                        params[1] = TimeServiceHelper.now();
                        updateKeyStr = updateFieldMap.get(stateEnum.getNumber() + "_reverse");

                        SqlBuilder sqlBuilder = new SqlBuilder();
                        sqlBuilder.append("update t_eb_reportprocess set ");
                        sqlBuilder.append(updateKeyStr, params);
                        sqlBuilder.append(" where ");
                        sqlBuilder.appendIn(" fid ", hasModifyDateAndUserProcessIdSet.toArray());

                        // 非直接删除的
                        if (!sqlBuilder.isEmpty()) {
                            sqlBuilder.append(" and fstatus != '9' ");
                        }

                        sqlBuilderList.add(sqlBuilder);
                    }
                }

                if (CollectionUtils.isNotEmpty(notModifyDateAndUserProcessIdSet)) {
                    // 无修改信息的设置为目标状态或未准备
                    Object[] params = new Object[2];
                    // Never-modified rows keep INCOMPLETE as their target, but a TEMPSAVE target
                    // sends them to UNPREPARED instead. The reverse clause still clears the submit
                    // fields per the state's map entry.
                    if (BgTaskStateEnum.INCOMPLETE == stateEnum) {
                        params[0] = stateEnum.getNumber();
                    } else {
                        params[0] = BgTaskStateEnum.UNPREPARED.getNumber();
                    }

                    params[1] = TimeServiceHelper.now();
                    updateKeyStr = updateFieldMap.get(stateEnum.getNumber() + "_reverse");

                    SqlBuilder sqlBuilder = new SqlBuilder();
                    sqlBuilder.append("update t_eb_reportprocess set ");
                    sqlBuilder.append(updateKeyStr, params);
                    sqlBuilder.append(" where ");
                    sqlBuilder.appendIn(" fid ", notModifyDateAndUserProcessIdSet.toArray());

                    // 非直接删除的
                    if (!sqlBuilder.isEmpty()) {
                        sqlBuilder.append(" and fstatus != '9' ");
                    }

                    sqlBuilderList.add(sqlBuilder);
                }

                // Built as its own statement so rows in either modified-state set can also have
                // their stale bill link cleared.
                if (CollectionUtils.isNotEmpty(approveBillHasNotExitProcessIdSet)) {
                    //更新实例id
                    SqlBuilder sqlBuilder = new SqlBuilder();
                    sqlBuilder.append("update t_eb_reportprocess set fapprovebill = 0 where ");
                    sqlBuilder.appendIn(" fid ", approveBillHasNotExitProcessIdSet.toArray());
                    sqlBuilderList.add(sqlBuilder);
                }
            }
        }

        return sqlBuilderList;
    }

    /**
     * Appends one statement that sets the given modified rows on read-only templates to
     * UNPREPARED. It uses the TEMPSAVE reverse clause, so the submit fields and approve bill are
     * also cleared.
     */
    private void handleRptReadOnlyTemplate(List<SqlBuilder> sqlBuilderList, Set<Long> hasModifyDateAndUserProcessIdSet, Set<Long> rptReadonlyTemplateSet) {
        //制单人可编辑为否的做未准备状态
        Object[] params = new Object[2];
        params[0] = BgTaskStateEnum.UNPREPARED.getNumber();
        params[1] = TimeServiceHelper.now();
        String updateKeyStr = updateFieldMap.get(stateEnum.getNumber() + "_reverse");
        SqlBuilder sqlBuilder = new SqlBuilder();
        sqlBuilder.append("update t_eb_reportprocess set ");
        sqlBuilder.append(updateKeyStr, params);
        sqlBuilder.append(" where ");
        sqlBuilder.appendIn(" fid ", hasModifyDateAndUserProcessIdSet.toArray());
        sqlBuilder.append(" and ");
        sqlBuilder.appendIn(" ftemplate ", rptReadonlyTemplateSet.toArray());
        // 非直接删除的
        if (!sqlBuilder.isEmpty()) {
            sqlBuilder.append(" and fstatus != '9' ");
        }
        sqlBuilderList.add(sqlBuilder);
    }

    /**
     * Resolves the model cache for modelId and asks MemberHelper for the units of entityViewId
     * related to entityId under the RangeEnum.VALUE_50 range.
     */
    private Set<Long> getEntityIdSetByRange() {
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(getModelId());

        // 单张报表范围内所有单位
        return MemberHelper.getEntityIdSetByView(
                modelCacheHelper,
                entityViewId,
                entityId,
                RangeEnum.VALUE_50.getValue());
    }

    /**
     * Returns an empty set without querying when there are no templates. Otherwise it reads
     * eb_templateentity once for all template ids.
     */
    private Set<Long> getRptReadonlyTemplateSet() {
        Set<Long> rptReadonlyTemplateIdSet = new HashSet<>(16);
        Set<Long> templateIdSet = getTemplateIdSet();
        if (CollectionUtils.isEmpty(templateIdSet)) {
            return rptReadonlyTemplateIdSet;
        }
        QFilter qFilter = new QFilter("id", "in", templateIdSet);
        DynamicObjectCollection templates = QueryServiceHelper.query("eb_templateentity", "id,isreadonly,rptreadonly", new QFilter[]{qFilter});
        if (CollectionUtils.isNotEmpty(templates)) {
            for (DynamicObject template : templates) {
                // isreadonly为false并且rptreadonly为true的模板
                if (!template.getBoolean("isreadonly") && template.getBoolean("rptreadonly")) {
                    rptReadonlyTemplateIdSet.add(template.getLong("id"));
                }
            }
        }
        return rptReadonlyTemplateIdSet;
    }
}
