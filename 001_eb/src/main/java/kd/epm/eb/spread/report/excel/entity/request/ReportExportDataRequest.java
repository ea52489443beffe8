/*
 * Carries the parameters of one report export as a Serializable object: the template, entity
 * member and view, process, model, page-dimension members, file and sheet names, member display
 * flags, the multi-organization range and limits on size, sheets, entities and time. Two
 * constructors fill the core fields; the older one also looks up the process type and report
 * process id when none is given. Every assignment to sheetName goes through
 * FileUtil.filterSpecialCharacter. equals and hashCode use only eight fields, so requests that
 * differ only in display flags, limits or file name count as the same key in maps and sets.
 * ReportExportTaskRequest copies its limits from the first request of a batch.
 */
package kd.epm.eb.spread.report.excel.entity.request;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.epm.eb.common.dao.formula.MemberCondition;
import kd.epm.eb.common.enums.ProcessTypeEnum;
import kd.epm.eb.common.enums.RangeEnum;
import kd.epm.eb.common.reportprocess.service.impl.ReportProcessQuoteService;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.spread.report.excel.constant.ReportExportTypeEnum;
import kd.epm.eb.spread.report.excel.util.FileUtil;
import kd.sdk.annotation.SdkDeprecated;

import org.apache.commons.lang3.tuple.Pair;

/**
 * <p>
 * 报表导出请求参数
 * </p>
 */
public class ReportExportDataRequest implements Serializable {
    /**
     * Fixed serial id; changing it stops requests serialized under the old value from being read
     * back.
     */
    private static final long serialVersionUID = -1L;
    /**
     * 当前页面id
     */
    private String formId;
    /**
     * 账号
     */
    private Long userId = 0L;
    /**
     * 模板id
     */
    private Long templateId = 0L;
    /**
     * 表页维度成员id
     */
    private Long entityId = 0L;
    /**
     * 表页维度成员视图id
     */
    private Long entityViewId = 0L;
    /**
     * 流程id
     */
    private Long processId = 0L;
    /**
     * 流程版本Id
     */
    private Long reportProcessId = 0L;
    /**
     * 流程类型
     */
    private ProcessTypeEnum processType;
    /**
     * 模型id
     */
    private Long modelId = 0L;
    /**
     * 是否转置
     */
    private Boolean isDivideCell = false;
    /**
     * 是否移除模板填报区域
     */
    private boolean removeRange = true;
    /**
     * 是否页面维度
     */
    private Boolean isIncludePageDim = false;
    /**
     * 页面维度成员
     */
    private Map<String, String> defaultDimMemberMap = new HashMap<>(16);
    /**
     * 取值单位
     */
    private Integer dataUnit;
    /**
     * 文件名
     */
    private String fileName;
    /**
     * sheet
     */
    private String sheetName;
    /**
     * 导出类型 0-导出当前报表数据，1-导出模板，2-多组织下导出
     */
    private ReportExportTypeEnum exportTypeEnum;


    /**
     * 行列锁定是否显示空行空列
     */
    private boolean isShowEmptyRow = true;
    /**
     * Like isShowEmptyRow, defaults to showing empty columns.
     */
    private boolean isShowEmptyCol = true;
    /**
     * 成员显示类型    维度名     成员编码    成员简称     编码名称       编码简称名称        长编码        长名称
     */
    private boolean isShowDimName = false;
    /**
     * The display-type flags are independent booleans, all false by default; nothing here stops a
     * caller from setting several at once.
     */
    private boolean isShowDimNumber = false;
    private boolean isShowSimName = false;
    private boolean isShowDimNameNumber = false;
    private boolean isShowDimSimNameNumber = false;
    private boolean isShowDimLongNumber = false;
    private boolean isShowDimLongName = false;
    private boolean isShowDimLongNameNumber = false;

    /**
     * 新增显示类型：成员编码名称，成员编码简称名称
     */
    private boolean isShowDimNumberName = false;
    /**
     * The newer display flags have setters that return this, so they can be chained, unlike the
     * older flags.
     */
    private boolean isShowDimNumberSimName = false;
    private boolean isShowDimLongNumberName = false;

    /**
     * 是否在excel中打开
     */
    private boolean isOpenReport = false;
    /**
     * 是否仅导出数据
     */
    private boolean isExportData = false;
    /**
     *  多组织导出范围
     */
    private RangeEnum exportByOrgRange = RangeEnum.ONLY;
    /**
     * 可见组织页签范围
     */
    private Set<Long> exportByOrgTemplateIdSet;
    /**
     * 方案
     */
    private Long schemeId;
    /**
     * 期间
     */
    private Long periodId;
    /**
     * 数据类型
     */
    private Long dataTypeId;
    /**
     * 版本
     */
    private Long versionId;
    /**
     * 数据集
     */
    private Long dataSetId;

    /**
     * 导出超时时间
     */
    public int exportTimeout = 1800;
    /**
     * 允许导出的最大单元格数
     */
    private int maxExportSize = 500000;
    /**
     * 允许导出的最大页签数
     */
    private int maxExportSheet = 255;
    /**
     * 允许导出的最大实体成员数
     */
    private int maxExportEntity = 255;
    /**
     * 过滤的父节点成员编码列表
     */
    private List<Map<String,List<MemberCondition>>> filterMemberList;
    /**
     * 环境变量成员
     */
    private Map<String, List<MemberCondition>> sysCurVarMember;
    
    /**
     * 组合导出，节点导出
     */
    @SdkDeprecated
    public ReportExportDataRequest(Long templateId, Long entityId, Long entityViewId, Long processId, Long reportProcessId, ProcessTypeEnum processType, Long modelId, Boolean isDivideCell, Boolean isIncludePageDim, Map<String, String> defaultDimMemberMap, String fileName, String sheetName, ReportExportTypeEnum exportTypeEnum, boolean isExportData) {
        // Boxed arguments are stored as given, so passing null replaces the 0L or false defaults
        // with null; there are no checks.
        this.templateId = templateId;
        this.entityId = entityId;
        this.entityViewId = entityViewId;
        this.processId = processId;
        this.reportProcessId = reportProcessId;
        this.processType = processType;
        this.modelId = modelId;
        this.isDivideCell = isDivideCell;
        this.isIncludePageDim = isIncludePageDim;
        // Keeps the caller's map itself in place of the empty default map; a null argument leaves
        // the field null.
        this.defaultDimMemberMap = defaultDimMemberMap;
        this.fileName = fileName;
        // Only the sheet name is filtered with "-"; fileName is stored unchanged.
        this.sheetName =  FileUtil.filterSpecialCharacter(sheetName, "-");
        this.exportTypeEnum = exportTypeEnum;
        this.isExportData = isExportData;
        // With no report process id given, the type and id are resolved from processId and modelId
        // through ReportProcessQuoteService, so building a request this way calls the service
        // during construction.
        if (IDUtils.isEmptyLong(reportProcessId)) {
            Pair<ProcessTypeEnum, Long> pair = ReportProcessQuoteService.getInstance().getReportProcessTypeAndProcessId(processId, modelId);
            // A null result keeps the processType and reportProcessId that were passed in.
            if (pair != null) {
                this.processType = pair.getLeft();
                this.reportProcessId = pair.getRight();
            }
        }
    }

    /**
     * 后台简单导出
     * @param templateId
     * @param entityId
     * @param entityViewId
     * @param processId
     * @param reportProcessId
     * @param processType
     * @param modelId
     * @param isDivideCell
     * @param isIncludePageDim
     * @param defaultDimMemberMap
     */
    public ReportExportDataRequest(Long templateId, Long entityId, Long entityViewId, Long processId, Long reportProcessId, ProcessTypeEnum processType, Long modelId, Boolean isDivideCell, Boolean isIncludePageDim, Map<String, String> defaultDimMemberMap, Integer dataUnit, String fileName, String sheetName, ReportExportTypeEnum exportTypeEnum, boolean isOpenReport, boolean isExportData) {
        // No lookup here: the caller must supply reportProcessId and processType. This constructor
        // also sets dataUnit and isOpenReport, which the older one leaves at their defaults.
        this.templateId = templateId;
        this.entityId = entityId;
        this.entityViewId = entityViewId;
        this.processId = processId;
        this.reportProcessId = reportProcessId;
        this.processType = processType;
        this.modelId = modelId;
        this.isDivideCell = isDivideCell;
        this.isIncludePageDim = isIncludePageDim;
        this.defaultDimMemberMap = defaultDimMemberMap;
        this.dataUnit = dataUnit;
        this.fileName = fileName;
        this.sheetName =  FileUtil.filterSpecialCharacter(sheetName, "-");
        this.exportTypeEnum = exportTypeEnum;
        this.isOpenReport = isOpenReport;
        this.isExportData = isExportData;
    }

    /*
     *******************************************************多组织报表特有参数******************************************************
     */

    public String getFormId() {
        return formId;
    }

    public void setFormId(String formId) {
        this.formId = formId;
    }

    public Long getUserId() {
        return userId;
    }

    public void setUserId(Long userId) {
        this.userId = userId;
    }

    /**
     * Data set, scheme, period, data type and version ids have no default, so their getters return
     * null until set.
     */
    public Long getDataSetId() {
        return dataSetId;
    }

    public void setDataSetId(Long dataSetId) {
        this.dataSetId = dataSetId;
    }

    public Long getSchemeId() {
        return schemeId;
    }

    public void setSchemeId(Long schemeId) {
        this.schemeId = schemeId;
    }

    /**
     * periodId takes part in equals and hashCode, so setting it after the request is stored in a
     * set or used as a map key changes its hash.
     */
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

    /**
     * versionId is one of the eight fields used by equals and hashCode.
     */
    public Long getVersionId() {
        return versionId;
    }

    public void setVersionId(Long versionId) {
        this.versionId = versionId;
    }

    /**
     * Returns the stored set itself, or null if it was never set.
     */
    public Set<Long> getExportByOrgTemplateIdSet() {
        return exportByOrgTemplateIdSet;
    }

    public void setExportByOrgTemplateIdSet(Set<Long> exportByOrgTemplateIdSet) {
        this.exportByOrgTemplateIdSet = exportByOrgTemplateIdSet;
    }

    /**
     * Defaults to RangeEnum.ONLY when not set.
     */
    public RangeEnum getExportByOrgRange() {
        return exportByOrgRange;
    }

    public void setExportByOrgRange(RangeEnum exportByOrgRange) {
        this.exportByOrgRange = exportByOrgRange;
    }

    /*
     * 多组织报表特有参数   end
     * ========================================================================================================================
     */

    public ReportExportDataRequest() {
    }

    public boolean isExportData() {
        return isExportData;
    }

    public void setExportData(boolean exportData) {
        isExportData = exportData;
    }

    public boolean isOpenReport() {
        return isOpenReport;
    }

    public void setOpenReport(boolean openReport) {
        isOpenReport = openReport;
    }

    /**
     * May be null after the no-argument constructor; it is not replaced with EXPORT_DATA here.
     */
    public ReportExportTypeEnum getExportTypeEnum() {
        return exportTypeEnum;
    }

    public void setExportTypeEnum(ReportExportTypeEnum exportTypeEnum) {
        this.exportTypeEnum = exportTypeEnum;
    }

    public Long getEntityViewId() {
        return entityViewId;
    }

    public void setEntityViewId(Long entityViewId) {
        this.entityViewId = entityViewId;
    }

    public Long getProcessId() {
        return processId;
    }

    public void setProcessId(Long processId) {
        this.processId = processId;
    }

    public Long getEntityId() {
        return entityId;
    }

    /**
     * entityId is part of equals and hashCode.
     */
    public void setEntityId(Long entityId) {
        this.entityId = entityId;
    }

    public Integer getDataUnit() {
        return dataUnit;
    }

    public void setDataUnit(Integer dataUnit) {
        this.dataUnit = dataUnit;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getSheetName() {
        return sheetName;
    }

    /**
     * Filters like both constructors, so the stored sheet name has always been through
     * FileUtil.filterSpecialCharacter with "-".
     */
    public void setSheetName(String sheetName) {
        this.sheetName = FileUtil.filterSpecialCharacter(sheetName, "-");
    }

    public Map<String, String> getDefaultDimMemberMap() {
        return defaultDimMemberMap;
    }

    /**
     * The stored map is used in equals and hashCode; changing its contents later also changes how
     * this request compares and hashes.
     */
    public void setDefaultDimMemberMap(Map<String, String> defaultDimMemberMap) {
        this.defaultDimMemberMap = defaultDimMemberMap;
    }

    /**
     * Returns the boxed field, which is null if a constructor was given null.
     */
    public Boolean getIncludePageDim() {
        return isIncludePageDim;
    }

    public void setIncludePageDim(Boolean includePageDim) {
        isIncludePageDim = includePageDim;
    }

    /**
     * Returns the boxed field, which may be null for the same reason.
     */
    public Boolean getDivideCell() {
        return isDivideCell;
    }

    public void setDivideCell(Boolean divideCell) {
        isDivideCell = divideCell;
    }

    public Long getTemplateId() {
        return templateId;
    }

    public void setTemplateId(Long templateId) {
        this.templateId = templateId;
    }

    public Long getReportProcessId() {
        return reportProcessId;
    }

    /**
     * No lookup happens here; the value is stored exactly as given.
     */
    public void setReportProcessId(Long reportProcessId) {
        this.reportProcessId = reportProcessId;
    }

    public Long getModelId() {
        return modelId;
    }

    public void setModelId(Long modelId) {
        this.modelId = modelId;
    }

    public ProcessTypeEnum getProcessType() {
        return processType;
    }

    public void setProcessType(ProcessTypeEnum processType) {
        this.processType = processType;
    }

    /**
     * Defaults to true, so empty rows are shown unless switched off.
     */
    public boolean isShowEmptyRow() {
        return isShowEmptyRow;
    }

    public void setShowEmptyRow(boolean showEmptyRow) {
        isShowEmptyRow = showEmptyRow;
    }

    public boolean isShowEmptyCol() {
        return isShowEmptyCol;
    }

    public void setShowEmptyCol(boolean showEmptyCol) {
        isShowEmptyCol = showEmptyCol;
    }

    public boolean isShowDimNumber() {
        return isShowDimNumber;
    }

    public void setShowDimNumber(boolean showDimNumber) {
        isShowDimNumber = showDimNumber;
    }

    public boolean isShowSimName() {
        return isShowSimName;
    }

    public void setShowSimName(boolean showSimName) {
        isShowSimName = showSimName;
    }

    public boolean isShowDimNameNumber() {
        return isShowDimNameNumber;
    }

    public void setShowDimNameNumber(boolean showDimNameNumber) {
        isShowDimNameNumber = showDimNameNumber;
    }

    public boolean isShowDimSimNameNumber() {
        return isShowDimSimNameNumber;
    }

    public void setShowDimSimNameNumber(boolean showDimSimNameNumber) {
        isShowDimSimNameNumber = showDimSimNameNumber;
    }

    public boolean isShowDimName() {
        return isShowDimName;
    }

    public void setShowDimName(boolean showDimName) {
        isShowDimName = showDimName;
    }

    public boolean isShowDimLongNumber() {
        return isShowDimLongNumber;
    }

    public void setShowDimLongNumber(boolean showDimLongNumber) {
        isShowDimLongNumber = showDimLongNumber;
    }

    public boolean isShowDimLongName() {
        return isShowDimLongName;
    }

    public void setShowDimLongName(boolean showDimLongName) {
        isShowDimLongName = showDimLongName;
    }

    public boolean isShowDimLongNameNumber() {
        return isShowDimLongNameNumber;
    }

    public void setShowDimLongNameNumber(boolean showDimLongNameNumber) {
        isShowDimLongNameNumber = showDimLongNameNumber;
    }

    public boolean isShowDimNumberName() {
        return isShowDimNumberName;
    }

    /**
     * Returns this so display flags can be chained, for example
     * request.setShowDimNumberName(true).setShowDimNumberSimName(false).
     */
    public ReportExportDataRequest setShowDimNumberName(boolean showDimNumberName) {
        isShowDimNumberName = showDimNumberName;
        return this;
    }

    public boolean isShowDimNumberSimName() {
        return isShowDimNumberSimName;
    }

    public ReportExportDataRequest setShowDimNumberSimName(boolean showDimNumberSimName) {
        isShowDimNumberSimName = showDimNumberSimName;
        return this;
    }

    public boolean isShowDimLongNumberName() {
        return isShowDimLongNumberName;
    }

    public ReportExportDataRequest setShowDimLongNumberName(boolean showDimLongNumberName) {
        isShowDimLongNumberName = showDimLongNumberName;
        return this;
    }

    public List<Map<String, List<MemberCondition>>> getFilterMemberList() {
        return filterMemberList;
    }

    @SdkDeprecated
    public void setFilterMemberList(List<Map<String, List<MemberCondition>>> filterMemberList) {
        this.filterMemberList = filterMemberList;
    }


    /**
     * Null until set; no constructor fills it.
     */
    public Map<String, List<MemberCondition>> getSysCurVarMember() {
        return sysCurVarMember;
    }
    public void setSysCurVarMember(Map<String, List<MemberCondition>> sysCurVarMember) {
        this.sysCurVarMember = sysCurVarMember;
    }

    /**
     * Starts at 1800. The field is public, so it can also be changed without this setter.
     */
    public int getExportTimeout() {
        return exportTimeout;
    }

    public void setExportTimeout(int exportTimeout) {
        this.exportTimeout = exportTimeout;
    }

    /**
     * Starts at 500000. Neither this setter nor the other limit setters check the value, so zero
     * or negative values are stored as given.
     */
    public int getMaxExportSize() {
        return maxExportSize;
    }

    public void setMaxExportSize(int maxExportSize) {
        this.maxExportSize = maxExportSize;
    }

    /**
     * Starts at 255, the same as maxExportEntity.
     */
    public int getMaxExportSheet() {
        return maxExportSheet;
    }

    public void setMaxExportSheet(int maxExportSheet) {
        this.maxExportSheet = maxExportSheet;
    }

    public int getMaxExportEntity() {
        return maxExportEntity;
    }

    public void setMaxExportEntity(int maxExportEntity) {
        this.maxExportEntity = maxExportEntity;
    }

    /**
     * Two requests with equal template, entity, period, version, data type, page-dimension map,
     * export type and user are equal even if their sheet names or limits differ.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Because getClass is compared, an instance of a subclass is never equal to a plain
        // ReportExportDataRequest.
        if (o == null || getClass() != o.getClass()) return false;
        ReportExportDataRequest request = (ReportExportDataRequest) o;
        // 仅比较templateId,entityId,periodId,versionId,dataTypeId,defaultDimMemberMap,exportTypeEnum,userId
        return Objects.equals(templateId, request.templateId) &&
                Objects.equals(entityId, request.entityId) &&
                Objects.equals(periodId, request.periodId) &&
                Objects.equals(versionId, request.versionId) &&
                Objects.equals(dataTypeId, request.dataTypeId) &&
                Objects.equals(defaultDimMemberMap,request.defaultDimMemberMap) &&
                exportTypeEnum == request.exportTypeEnum
                && Objects.equals(userId,request.userId);
    }

    @Override
    public int hashCode() {
        // Hashes the same eight fields that equals compares, so a field added to one must also be
        // added to the other.
        return Objects.hash(templateId, entityId, periodId, versionId, dataTypeId, defaultDimMemberMap, exportTypeEnum, userId);
    }

    /**
     * Defaults to true. It is not part of equals or hashCode.
     */
    public boolean isRemoveRange() {
        return removeRange;
    }

    public void setRemoveRange(boolean removeRange) {
        this.removeRange = removeRange;
    }
}
