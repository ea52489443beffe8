/*
 * Groups several ReportExportDataRequest objects under one model and one export log id for a
 * single export task. The timeout and size, sheet and entity limits are copied once, from the
 * first request, when the task is built; later changes to that request or to the list do not reach
 * the task. The export log id is final and has no setter.
 */
package kd.epm.eb.spread.report.excel.entity.request;

import java.io.Serializable;
import java.util.List;

import org.apache.commons.collections4.CollectionUtils;

/**
 * <p>
 * 报表导出请求参数
 * </p>
 */
public class ReportExportTaskRequest implements Serializable {

	/**
	 * Changing this id stops task requests serialized under the old value from being read back.
	 */
	private static final long serialVersionUID = 8291141130370917591L;

	/**
     * 模型id
     */
    private Long modelId;
    /**
     * 导出日志id
     */
    private final Long exportLogId;
    /**
     * 导出多个报表
     */
    private List<ReportExportDataRequest> exportDataRequests;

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
     * A null or empty list keeps the defaults of 1800, 500000, 255 and 255. With a first request
     * limited to 100000 cells and a second limited to 900000, the task gets 100000.
     */
    public ReportExportTaskRequest(Long modelId, Long exportLogId, List<ReportExportDataRequest> exportDataRequests) {
        this.modelId = modelId;
        this.exportLogId = exportLogId;
        this.exportDataRequests = exportDataRequests;
        // 导出限制取自第一个导出请求
        if (CollectionUtils.isNotEmpty(exportDataRequests)){
            this.exportTimeout = exportDataRequests.get(0).getExportTimeout();
            this.maxExportSize = exportDataRequests.get(0).getMaxExportSize();
            this.maxExportSheet = exportDataRequests.get(0).getMaxExportSheet();
            this.maxExportEntity = exportDataRequests.get(0).getMaxExportEntity();
        }
    }
    /**
     * exportTimeout is also a public field, so it can be changed without this setter.
     */
    public void setExportTimeout(int exportTimeout) {
        this.exportTimeout = exportTimeout;
    }
    public void setMaxExportSize(int maxExportSize) {
        this.maxExportSize = maxExportSize;
    }

    public Long getModelId() {

        return modelId;
    }

    /**
     * Returns this so that setters can be chained.
     */
    public ReportExportTaskRequest setModelId(Long modelId) {

        this.modelId = modelId;
        return this;
    }

    public Long getExportLogId() {

        return exportLogId;
    }

    public List<ReportExportDataRequest> getExportDataRequests() {

        return exportDataRequests;
    }

    /**
     * Replacing the list does not recompute the limits copied in the constructor.
     */
    public void setExportDataRequests(List<ReportExportDataRequest> exportDataRequests) {

        this.exportDataRequests = exportDataRequests;
    }
    public int getExportTimeout() {
        return exportTimeout;
    }
    public int getMaxExportSize() {
        return maxExportSize;
    }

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
}
