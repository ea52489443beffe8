/*
 * Flat view of one stored examine check record, built by the static factory of from a
 * DynamicObject row and a model cache helper. of copies plain values by property path and parses
 * the stored dimension range once into a dimension-to-member map. That map feeds both the display
 * text in dimRange and the range object, through ExamineReportUtils. of also formats the
 * annotation time and resolves the detail entity and period members to decide whether the row
 * offers a drill into children. children is never filled by of, and isViewChild is only ever set
 * to true there, so both stay null unless a caller sets them.
 */
package kd.epm.eb.common.examine.domain.report;

import com.alibaba.fastjson.JSONObject;
import com.fasterxml.jackson.core.type.TypeReference;

import java.io.Serializable;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.examine.bo.ExamineCheckRangePojo;
import kd.epm.eb.common.examine.enums.ExamineCheckResultEnum;
import kd.epm.eb.common.examine.util.ExamineReportUtils;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.base.JsonUtils;

public class ExamineCheckReportV2 implements Serializable {

    /**
     * SimpleDateFormat is not thread-safe, so each thread gets its own instance. The pattern is
     * year-month-day then 24-hour hour:minute:second, and it is used only to render the annotation
     * modify date as text.
     */
    private static final ThreadLocal<DateFormat> DF = new ThreadLocal<DateFormat>() {
        @Override
        protected DateFormat initialValue() {
            return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        }
    };

    private String id;
    private String examineId;
    private String examineNumber;
    private String examineName;
    private String examineExplain;
    private String behavior;
    /**
     * Raw status int from the row; of compares the same status against ExamineCheckResultEnum
     * indexes to decide drill-down.
     */
    private int result;
    private String leftValue;
    private String rightValue;
    private String symbol;
    private String difference;
    private String entityId;
    private String periodId;
    private String dataTypeId;
    private String versionId;
    private String accountId;
    /**
     * Holds display text built from the parsed dimrange map, not the raw stored value.
     */
    private String dimRange;
    private Date examineTime;
    private String modelId;
    private String dataSetId;
    private String creatorId;
    private String creatorName;
    private String reportProcessId;
    private String templateId;
    private String templateName;
    private String annotationId;
    private String annotationRemark;
    /**
     * Boxed, so it stays null rather than false unless of finds a non-leaf member; unboxing it
     * without a null check can throw.
     */
    private Boolean isViewChild;
    private String annotatorName;
    private String annotatorId;
    /**
     * Stored as formatted text, unlike examineTime which keeps the Date; null when the row has no
     * annotation modify date.
     */
    private String annotationTime;

    // 查看业务数据相关信息
    private List<JSONObject> showPanel;

    /**
     * Built from the same dimension-to-member map that produced dimRange.
     */
    private ExamineCheckRangePojo examineCheckRangePojo;

    /**
     * Not filled by of; nested reports of the same type have to be attached by the caller.
     */
    private List<ExamineCheckReportV2> children;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getExamineId() {
        return examineId;
    }

    public void setExamineId(String examineId) {
        this.examineId = examineId;
    }

    public String getExamineNumber() {
        return examineNumber;
    }

    public void setExamineNumber(String examineNumber) {
        this.examineNumber = examineNumber;
    }

    public String getExamineName() {
        return examineName;
    }

    public void setExamineName(String examineName) {
        this.examineName = examineName;
    }

    public String getExamineExplain() {
        return examineExplain;
    }

    public void setExamineExplain(String examineExplain) {
        this.examineExplain = examineExplain;
    }

    public String getBehavior() {
        return behavior;
    }

    public void setBehavior(String behavior) {
        this.behavior = behavior;
    }

    public int getResult() {
        return result;
    }

    public void setResult(int result) {
        this.result = result;
    }

    public String getLeftValue() {
        return leftValue;
    }

    public void setLeftValue(String leftValue) {
        this.leftValue = leftValue;
    }

    public String getRightValue() {
        return rightValue;
    }

    public void setRightValue(String rightValue) {
        this.rightValue = rightValue;
    }

    public String getSymbol() {
        return symbol;
    }

    public void setSymbol(String symbol) {
        this.symbol = symbol;
    }

    public String getDifference() {
        return difference;
    }

    public void setDifference(String difference) {
        this.difference = difference;
    }

    public String getEntityId() {
        return entityId;
    }

    public void setEntityId(String entityId) {
        this.entityId = entityId;
    }

    public String getPeriodId() {
        return periodId;
    }

    public void setPeriodId(String periodId) {
        this.periodId = periodId;
    }

    public String getDataTypeId() {
        return dataTypeId;
    }

    public void setDataTypeId(String dataTypeId) {
        this.dataTypeId = dataTypeId;
    }

    public String getVersionId() {
        return versionId;
    }

    public void setVersionId(String versionId) {
        this.versionId = versionId;
    }

    public String getAccountId() {
        return accountId;
    }

    public void setAccountId(String accountId) {
        this.accountId = accountId;
    }

    public String getDimRange() {
        return dimRange;
    }

    public void setDimRange(String dimRange) {
        this.dimRange = dimRange;
    }

    public Date getExamineTime() {
        return examineTime;
    }

    public void setExamineTime(Date examineTime) {
        this.examineTime = examineTime;
    }

    public String getModelId() {
        return modelId;
    }

    public void setModelId(String modelId) {
        this.modelId = modelId;
    }

    public String getDataSetId() {
        return dataSetId;
    }

    public void setDataSetId(String dataSetId) {
        this.dataSetId = dataSetId;
    }

    public String getCreatorId() {
        return creatorId;
    }

    public void setCreatorId(String creatorId) {
        this.creatorId = creatorId;
    }

    public String getCreatorName() {
        return creatorName;
    }

    public void setCreatorName(String creatorName) {
        this.creatorName = creatorName;
    }

    public String getReportProcessId() {
        return reportProcessId;
    }

    public void setReportProcessId(String reportProcessId) {
        this.reportProcessId = reportProcessId;
    }

    public String getTemplateId() {
        return templateId;
    }

    public void setTemplateId(String templateId) {
        this.templateId = templateId;
    }

    public String getTemplateName() {
        return templateName;
    }

    public void setTemplateName(String templateName) {
        this.templateName = templateName;
    }

    public String getAnnotationId() {
        return annotationId;
    }

    public void setAnnotationId(String annotationId) {
        this.annotationId = annotationId;
    }

    public String getAnnotationRemark() {
        return annotationRemark;
    }

    public void setAnnotationRemark(String annotationRemark) {
        this.annotationRemark = annotationRemark;
    }

    public String getAnnotatorName() {
        return annotatorName;
    }

    public void setAnnotatorName(String annotatorName) {
        this.annotatorName = annotatorName;
    }

    public String getAnnotatorId() {
        return annotatorId;
    }

    public void setAnnotatorId(String annotatorId) {
        this.annotatorId = annotatorId;
    }

    public String getAnnotationTime() {
        return annotationTime;
    }

    public void setAnnotationTime(String annotationTime) {
        this.annotationTime = annotationTime;
    }

    public List<JSONObject> getShowPanel() {
        return showPanel;
    }

    public void setShowPanel(List<JSONObject> showPanel) {
        this.showPanel = showPanel;
    }

    public ExamineCheckRangePojo getExamineCheckRangePojo() {
        return examineCheckRangePojo;
    }

    /**
     * Returns the boxed flag, which may be null.
     */
    public Boolean getViewChild() {
        return isViewChild;
    }

    public void setViewChild(Boolean viewChild) {
        isViewChild = viewChild;
    }

    /**
     * Unlike the other setters, returns this so the call can be chained.
     */
    public ExamineCheckReportV2 setExamineCheckRangePojo(ExamineCheckRangePojo examineCheckRangePojo) {
        this.examineCheckRangePojo = examineCheckRangePojo;
        return this;
    }

    public List<ExamineCheckReportV2> getChildren() {
        return children;
    }

    public void setChildren(List<ExamineCheckReportV2> children) {
        this.children = children;
    }

    /**
     * Every value is read by property path, so the row must be loaded with the referenced
     * properties used below (examine, annotation, template, dataset, detailentity, detailperiod
     * and the others). Member lookups go through modelCacheHelper, and the drill-down flag depends
     * on the row's status and on whether the resolved members are leaves.
     */
    public static ExamineCheckReportV2 of(DynamicObject doj, IModelCacheHelper modelCacheHelper) {
        ExamineCheckReportV2 examineCheckReport = new ExamineCheckReportV2();
        examineCheckReport.setId(doj.getString("id"));
        examineCheckReport.setExamineName(doj.getString("examine.name"));
        examineCheckReport.setExamineNumber(doj.getString("examine.number"));
        examineCheckReport.setExamineId(doj.getString("examine.id"));
        examineCheckReport.setExamineExplain(doj.getString("examine.explain"));
        examineCheckReport.setBehavior(doj.getString("examine.checkinfluence"));
        // The same status is read again further down for the drill-down check.
        examineCheckReport.setResult(doj.getInt("status"));
        examineCheckReport.setLeftValue(doj.getString("leftvalue"));
        examineCheckReport.setRightValue(doj.getString("rightvalue"));
        examineCheckReport.setSymbol(doj.getString("symbol"));
        examineCheckReport.setDifference(doj.getString("difference"));
        examineCheckReport.setEntityId(doj.getString("entity.id"));
        examineCheckReport.setPeriodId(doj.getString("period.id"));
        examineCheckReport.setDataTypeId(doj.getString("datatype.id"));
        examineCheckReport.setAccountId(doj.getString("account.id"));
        examineCheckReport.setVersionId(doj.getString("version.id"));
        // Parsed once here and reused at the end for the range pojo, so both views of the range
        // always agree.
        Map<String, String> dimensionAndMemberNumberMap = ExamineReportUtils.getDimensionAndMemberNumberMap(doj.getString("dimrange"));
        examineCheckReport.setDimRange(ExamineReportUtils.getDimRangeString(dimensionAndMemberNumberMap, modelCacheHelper));
        examineCheckReport.setExamineTime(doj.getDate("examinetime"));
        examineCheckReport.setModelId(doj.getString("model.id"));
        examineCheckReport.setCreatorId(doj.getString("creater.id"));
        examineCheckReport.setCreatorName(doj.getString("creater.name"));
        examineCheckReport.setReportProcessId(doj.getString("reportprocess.id"));
        examineCheckReport.setTemplateId(doj.getString("template.id"));
        examineCheckReport.setTemplateName(doj.getString("template.name"));
        examineCheckReport.setAnnotationId(doj.getString("annotation.id"));
        examineCheckReport.setAnnotationRemark(doj.getString("annotation.remark"));
        examineCheckReport.setAnnotatorName(doj.getString("annotation.modifier.name"));
        Date annotationDate = doj.getDate("annotation.modifydate");
        // A missing modify date stays null instead of being formatted.
        examineCheckReport.setAnnotationTime(annotationDate == null ? null : DF.get().format(annotationDate));
        examineCheckReport.setAnnotatorId(doj.getString("annotation.modifier.id"));
        String dbDatasetId = doj.getString("dataset.id");
        examineCheckReport.setDataSetId(dbDatasetId);

        // showpanel holds a JSON array as text, parsed into one JSONObject per element.
        examineCheckReport.setShowPanel(JSONObject.parseArray(doj.getString("showpanel"), JSONObject.class));
        String dimview = doj.getString("dimview");

        // Resolution order is: the saved entity view first, then any view inside the dataset's
        // business model, then any view in the model.
        Member detailentity = null;
        // 1. 有保存的视图时,按组织视图查缓存
        if (StringUtils.isNotEmpty(dimview)) {
            // dimview is JSON mapping dimension numbers to view ids; only the entity entry is used
            // here.
            Map<String, Long> dimViewMap = JsonUtils.readValue(dimview, new TypeReference<Map<String, Long>>() {
            });

            Long entityView = dimViewMap.get(SysDimensionEnum.Entity.getNumber());
            // A view id of 0 is handled like no view at all, so the lookup falls through to the
            // any-view search below.
            if (entityView != null && entityView != 0) {
                detailentity = modelCacheHelper.getMember(SysDimensionEnum.Entity.getNumber(), entityView, doj.getLong("detailentity.id"));
            }
        }

        Long busModelId = null;
        // The business model is looked up only when a dataset id is present; Long.valueOf throws
        // on text that is not a number.
        if (org.apache.commons.lang3.StringUtils.isNotBlank(dbDatasetId)) {
            busModelId = modelCacheHelper.getBusModelByDataSet(Long.valueOf(dbDatasetId));
        }

        // 2. 按视图未查到时,按任意视图查找
        if (detailentity == null) {
            // When a business model was found, the any-view search is narrowed to it; otherwise
            // the model-wide lookup is used.
            if (busModelId != null) {
                detailentity = modelCacheHelper.getMemberByAnyView(busModelId, SysDimensionEnum.Entity.getNumber(), doj.getLong("detailentity.id"));
            } else {
                detailentity = modelCacheHelper.getMemberByAnyView(SysDimensionEnum.Entity.getNumber(), doj.getLong("detailentity.id"));
            }
        }

        // The period has no saved-view step and is always resolved by any view.
        Member detailperiod = modelCacheHelper.getMemberByAnyView(SysDimensionEnum.BudgetPeriod.getNumber(), doj.getLong("detailperiod.id"));
        // Only rows that failed with annotation allowed, or that are already annotated, can drill
        // down. For example, a failed-annotatable row whose entity is a parent member gets true,
        // while a row with any other status never gets it, even if both members are non-leaf.
        if (ExamineCheckResultEnum.NoPassCanAnnotation.getIndex() == doj.getInt("status") ||
                ExamineCheckResultEnum.Annotation.getIndex() == doj.getInt("status")) {
            // 组织或期间为非叶子节点时可查看下级
            if (detailentity != null && !detailentity.isLeaf()) {
                // The entity is checked first; the period is consulted only when the entity is
                // missing or a leaf.
                examineCheckReport.setViewChild(true);
            } else if (detailperiod != null && !detailperiod.isLeaf()) {
                examineCheckReport.setViewChild(true);
            }
        }

        examineCheckReport.setExamineCheckRangePojo(ExamineReportUtils.getExamineCheckRangePojo(dimensionAndMemberNumberMap, modelCacheHelper));

        return examineCheckReport;
    }
}
