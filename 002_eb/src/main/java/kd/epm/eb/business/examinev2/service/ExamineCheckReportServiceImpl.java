/*
 * Stores examine check results as one eb_examine_result_report row per result row, and reads
 * annotation records from eb_examine_annotatio_v1 grouped by rule id. saveCheckReportNew drives
 * the flow. For each report it first calls deleteCheckReport on rows of the same report process,
 * approval bill and process type, then createReportRows builds new rows. Each new row links to the
 * annotation whose dimrange JSON matches its own, or else to the rule-wide one.
 * getRowDimMemberInfo turns a result row into an ordered dimension -> member map; that map fills
 * dimrange and resolves the entity, period, data type, account and version references.
 */
package kd.epm.eb.business.examinev2.service;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.enums.ProcessTypeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.examine.domain.report.ExamineCheckReport;
import kd.epm.eb.common.examine.domain.report.ExamineCheckResultForExamine;
import kd.epm.eb.common.examine.domain.report.ExamineCheckResultItem;
import kd.epm.eb.common.examine.domain.report.ExamineCheckResultRow;
import kd.epm.eb.common.examine.domain.report.ExamineReportUnique;
import kd.epm.eb.common.examine.enums.ExamineCheckResultEnum;
import kd.epm.eb.common.examine.enums.ExamineRowCheckResultEnum;
import kd.epm.eb.common.utils.base.JsonUtils;

/**
 * 审核检查报告的存取：检查结果按结果行存入 eb_examine_result_report（每个报表流程（及审批单）一份，
 * 重新检查时先删掉旧的），批注记录取自 eb_examine_annotatio_v1。
 */
public class ExamineCheckReportServiceImpl {

    private static final Log log = LogFactory.getLog(ExamineCheckReportServiceImpl.class);

    private static final String REPORT_ENTITY = "eb_examine_result_report";

    private static final String ANNOTATION_ENTITY = "eb_examine_annotatio_v1";

    /**
     * Eagerly created single instance; the class holds no instance state, only static constants.
     */
    private static final ExamineCheckReportServiceImpl INSTANCE = new ExamineCheckReportServiceImpl();

    private ExamineCheckReportServiceImpl() {
    }

    public static ExamineCheckReportServiceImpl getInstance() {
        return INSTANCE;
    }

    /**
     * 删除报表流程（有审批单时为该审批单下）在该流程类型下的检查报告
     */
    public void deleteCheckReport(List<ExamineReportUnique> examineReportUniques, String processType) {
        // Each unique becomes its own delete call. One without a report process id is skipped, so
        // no delete ever runs filtered by process type or bill alone.
        for (ExamineReportUnique unique : examineReportUniques) {
            if (unique.getReportProcessId() == null) {
                continue;
            }
            QFilter filter = new QFilter("reportprocess.id", "=", unique.getReportProcessId());
            // A null process type drops this condition, so rows of every process type for the
            // process are removed.
            if (processType != null) {
                filter.and(new QFilter("processtype", "=", processType));
            }
            // Without an approval bill id, rows of all bills under the report process are removed;
            // with one, only that bill's rows are.
            if (unique.getApproveBillId() != null) {
                filter.and(new QFilter("approvebill", "=", unique.getApproveBillId()));
            }
            DeleteServiceHelper.delete(REPORT_ENTITY, filter.toArray());
        }
    }

    /**
     * 审核规则 id -> 其批注记录（含 dimrange：批注的行维度成员 JSON，空表示整条规则）
     */
    public Map<Long, List<DynamicObject>> getAnnotationInfoMapV2(Long modelId, List<Long> examineIds, ProcessTypeEnum processTypeEnum) {
        Map<Long, List<DynamicObject>> annotationMap = new HashMap<>(16);
        // Null or empty ids return an empty, mutable map without querying.
        if (examineIds == null || examineIds.isEmpty()) {
            return annotationMap;
        }
        QFilter filter = new QFilter("model.id", "=", modelId);
        filter.and(new QFilter("examine.id", "in", examineIds));
        // A null process type reads annotations of all process types.
        if (processTypeEnum != null) {
            filter.and(new QFilter("processtype", "=", processTypeEnum.getNumber()));
        }
        DynamicObjectCollection rows = QueryServiceHelper.query(ANNOTATION_ENTITY, "id,examine.id,dimrange", filter.toArray());
        for (DynamicObject row : rows) {
            // Rules without annotations get no key, so get returns null for them.
            annotationMap.computeIfAbsent(row.getLong("examine.id"), k -> new ArrayList<>(4)).add(row);
        }
        return annotationMap;
    }

    public void saveCheckReport(ExamineCheckReport examineCheckReport, Map<Long, List<DynamicObject>> annotationInfoMap) {
        if (examineCheckReport == null) {
            return;
        }
        saveCheckReportNew(Collections.singletonList(examineCheckReport), annotationInfoMap);
    }

    /**
     * 每份报告先删掉同一报表流程的旧报告，再按结果行保存；通过的规则存一行通过记录
     */
    public void saveCheckReportNew(List<ExamineCheckReport> examineCheckReports, Map<Long, List<DynamicObject>> annotationInfoMap) {
        List<DynamicObject> rows = new ArrayList<>(16);
        // Deletes run at once for each report, while the new rows are saved only after every
        // report is built, in a single save call.
        for (ExamineCheckReport report : examineCheckReports) {
            if (report == null) {
                continue;
            }
            ExamineReportUnique unique = new ExamineReportUnique();
            unique.setReportProcessId(report.getReportProcessId());
            unique.setApproveBillId(report.getApproveBillId());
            deleteCheckReport(Collections.singletonList(unique), report.getProcessTypeEnum() == null ? null : report.getProcessTypeEnum().getNumber());
            // A null annotation map is treated as empty, so no row gets an annotation.
            rows.addAll(createReportRows(report, annotationInfoMap == null ? Collections.emptyMap() : annotationInfoMap));
        }
        // Nothing is saved when no rows were built, yet the log still records the count 0.
        if (!rows.isEmpty()) {
            SaveServiceHelper.save(rows.toArray(new DynamicObject[0]));
        }
        log.info("examine check report rows saved: " + rows.size());
    }

    private List<DynamicObject> createReportRows(ExamineCheckReport report, Map<Long, List<DynamicObject>> annotationInfoMap) {
        List<DynamicObject> rows = new ArrayList<>(16);
        // The model cache's dimension order fixes the key order of each row's dimrange JSON, and
        // the annotation's dimrange text must match that JSON exactly.
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(report.getModelId());
        List<String> dimList = new ArrayList<>(16);
        modelCache.getDimensionList().forEach(dimension -> dimList.add(dimension.getNumber()));
        Date now = new Date();
        for (ExamineCheckResultForExamine forExamine : report.getExamineCheckResultForExamineList()) {
            // The rule's view map is serialised once and shared by all its rows; a null map leaves
            // dimview empty.
            String dimView = forExamine.getViewMap() == null ? null : JsonUtils.getJsonString(forExamine.getViewMap());
            // A rule with no result items still gets one row, carrying only the rule-level status,
            // or Pass when the rule has none.
            if (forExamine.getExamineCheckResultItemList().isEmpty()) {
                DynamicObject row = newReportRow(report, forExamine, now, dimView);
                row.set("status", forExamine.getExamineCheckResultEnum() == null ? ExamineCheckResultEnum.Pass.getIndex()
                        : forExamine.getExamineCheckResultEnum().getIndex());
                rows.add(row);
                continue;
            }
            // Maps dimrange text -> annotation id. A blank or null dimrange is stored under "" as
            // the rule-wide annotation, and when several annotations share one dimrange, the last
            // one read wins.
            Map<String, Long> annotationIds = new HashMap<>(16);
            List<DynamicObject> annotations = annotationInfoMap.get(forExamine.getExamineId());
            if (annotations != null) {
                for (DynamicObject annotation : annotations) {
                    String dimRange = annotation.getString("dimrange");
                    annotationIds.put(dimRange == null || dimRange.trim().isEmpty() ? "" : dimRange, annotation.getLong("id"));
                }
            }
            for (ExamineCheckResultItem item : forExamine.getExamineCheckResultItemList()) {
                ExamineCheckResultRow mainRow = item.getMainRow();
                // A null memberKeyUsedDimMap, or no entry for this row's memberKey, keeps all
                // model dimensions.
                Set<String> usedDims = forExamine.getMemberKeyUsedDimMap() == null ? null
                        : forExamine.getMemberKeyUsedDimMap().get(mainRow.getMemberKey());
                Map<String, String> rowDimMemberInfo = getRowDimMemberInfo(forExamine.getSameMembers(), forExamine.getDiffDimensions(),
                        item.getItrMemberList(), usedDims, dimList);
                String dimRange = JsonUtils.getJsonString(rowDimMemberInfo);

                DynamicObject row = newReportRow(report, forExamine, now, dimView);
                // Row-level Annotation and Pass win. Any other row result takes the rule's result,
                // except that a rule-level Annotation becomes NoPassCanAnnotation for this row.
                if (mainRow.getCheckResult() == ExamineRowCheckResultEnum.Annotation) {
                    row.set("status", ExamineCheckResultEnum.Annotation.getIndex());
                } else if (mainRow.getCheckResult() == ExamineRowCheckResultEnum.Pass) {
                    row.set("status", ExamineCheckResultEnum.Pass.getIndex());
                } else {
                    row.set("status", forExamine.getExamineCheckResultEnum() == ExamineCheckResultEnum.Annotation
                            ? ExamineCheckResultEnum.NoPassCanAnnotation.getIndex() : forExamine.getExamineCheckResultEnum().getIndex());
                }
                row.set("leftvalue", mainRow.getLeftValue());
                row.set("rightvalue", mainRow.getRightValue());
                row.set("symbol", mainRow.getSymbol());
                row.set("difference", mainRow.getDifference());
                row.set("dimrange", dimRange);
                row.set("showpanel", item.getShowPanel());
                // An exact dimrange match comes first, then the rule-wide annotation. With
                // annotations stored under "" and under this row's JSON, the row links the latter,
                // and a row with any other JSON falls back to the "" one.
                Long annotationId = annotationIds.containsKey(dimRange) ? annotationIds.get(dimRange) : annotationIds.get("");
                if (annotationId != null) {
                    row.set("annotation", ref(ANNOTATION_ENTITY, annotationId));
                }
                // entity and detailentity both take the Entity member, as period and detailperiod
                // both take the BudgetPeriod member. Dimensions missing from the row map leave
                // their field unset.
                setMember(row, "entity", modelCache, SysDimensionEnum.Entity.getNumber(), rowDimMemberInfo);
                setMember(row, "detailentity", modelCache, SysDimensionEnum.Entity.getNumber(), rowDimMemberInfo);
                setMember(row, "period", modelCache, SysDimensionEnum.BudgetPeriod.getNumber(), rowDimMemberInfo);
                setMember(row, "detailperiod", modelCache, SysDimensionEnum.BudgetPeriod.getNumber(), rowDimMemberInfo);
                setMember(row, "datatype", modelCache, SysDimensionEnum.DataType.getNumber(), rowDimMemberInfo);
                setMember(row, "account", modelCache, SysDimensionEnum.Account.getNumber(), rowDimMemberInfo);
                setMember(row, "version", modelCache, SysDimensionEnum.Version.getNumber(), rowDimMemberInfo);
                rows.add(row);
            }
        }
        return rows;
    }

    private DynamicObject newReportRow(ExamineCheckReport report, ExamineCheckResultForExamine forExamine, Date now, String dimView) {
        // Fields shared by every row of one rule. ref leaves a reference empty when its id is null
        // or 0, while approvebill is stored as a plain id.
        DynamicObject row = BusinessDataServiceHelper.newDynamicObject(REPORT_ENTITY);
        row.set("examine", ref("eb_examine", forExamine.getExamineId()));
        row.set("model", ref("epm_model", report.getModelId()));
        row.set("reportprocess", ref("eb_reportprocess", report.getReportProcessId()));
        row.set("template", ref("eb_templateentity", report.getTemplateId()));
        row.set("dataset", ref("eb_dataset", report.getDatasetId()));
        row.set("creater", ref("bos_user", report.getExecutorId()));
        row.set("approvebill", report.getApproveBillId());
        row.set("processtype", report.getProcessTypeEnum() == null ? null : report.getProcessTypeEnum().getNumber());
        // The caller passes one timestamp per report, so all of its rows carry the same
        // examinetime.
        row.set("examinetime", now);
        row.set("dimview", dimView);
        return row;
    }

    private void setMember(DynamicObject row, String field, IModelCacheHelper modelCache, String dimNumber, Map<String, String> dimMembers) {
        String memNumber = dimMembers.get(dimNumber);
        if (memNumber == null) {
            return;
        }
        // The member is looked up by number in any view. If none is found, the field stays unset;
        // otherwise the reference entity is that dimension's member model.
        Member member = modelCache.getMemberByAnyView(dimNumber, memNumber);
        if (member != null) {
            row.set(field, ref(modelCache.getDimension(dimNumber).getMemberModel(), member.getId()));
        }
    }

    /**
     * 引用另一实体的数据（只带主键）；没有主键时为空
     */
    private DynamicObject ref(String entityName, Long id) {
        // Zero counts as no reference, the same as null.
        if (id == null || id == 0L) {
            return null;
        }
        DynamicObject ref = BusinessDataServiceHelper.newDynamicObject(entityName);
        ref.set("id", id);
        return ref;
    }

    /**
     * 一行结果的维度 -> 成员编码，按体系维度顺序：固定维度取相同成员，其余按迭代维度的位置取本行成员；
     * 只取该取数项用到的维度（没有时取全部）
     */
    public Map<String, String> getRowDimMemberInfo(Map<String, String> sameMembers, List<String> diffDimensions,
                                                   List<String> itrMemberList, Collection<String> usedDims, List<String> dimList) {
        Map<String, String> info = new LinkedHashMap<>(16);
        // Example: dimList [Entity, Account, Period], sameMembers {Entity: E1}, diffDimensions
        // [Period, Account], itrMemberList [P1, A9] and usedDims null give {Entity: E1, Account:
        // A9, Period: P1}, in dimList order.
        for (String dimNumber : dimList) {
            if (usedDims != null && !usedDims.contains(dimNumber)) {
                continue;
            }
            // A fixed member wins over an iterated one for the same dimension.
            if (sameMembers != null && sameMembers.containsKey(dimNumber)) {
                info.put(dimNumber, sameMembers.get(dimNumber));
                continue;
            }
            int index = diffDimensions == null ? -1 : diffDimensions.indexOf(dimNumber);
            // A dimension that is neither fixed nor iterated, or whose index runs past
            // itrMemberList, is left out, so the map can hold fewer dimensions than usedDims.
            if (index >= 0 && itrMemberList != null && index < itrMemberList.size()) {
                info.put(dimNumber, itrMemberList.get(index));
            }
        }
        return info;
    }
}
