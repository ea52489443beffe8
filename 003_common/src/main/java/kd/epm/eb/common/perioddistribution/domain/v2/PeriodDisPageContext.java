/*
 * Holds the page state kept between calls of the period distribution page: model and process ids,
 * the id of the selected summary row, the unit, metric scale settings, the summary row list, a
 * message and a point-to-colour map. The selected id is a plain Long and is not checked against
 * the ids of the rows in the list, so the code that sets it must keep the two in agreement.
 * Setters return this for chaining and store the given references.
 */
package kd.epm.eb.common.perioddistribution.domain.v2;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

/**
 * 页面上下文
 */
public class PeriodDisPageContext implements Serializable {

    /**
     * 模型id
     */
    private Long modelIdLong;

    /**
     * 流程id
     */
    private Long processIdLong;

    /**
     * 选中的行汇总行id
     */
    private Long selectedIdLong;

    /**
     * 单位
     */
    private Integer unitInteger;

    /**
     * 缩放单位
     */
    private Map<String, MetricScaleUnitPojo> metricScaleUnitPojoMap;

    /**
     * 汇总行列表
     */
    private List<PeriodDisNotLeafPojo> periodDisNotLeafPojoList;

    /**
     * 提示信息
     */
    private String messageString;

    /**
     * 分点+颜色
     */
    private Map<String, String> pointAndColorMap;

    public Long getModelIdLong() {
        return modelIdLong;
    }

    public PeriodDisPageContext setModelIdLong(Long modelIdLong) {
        this.modelIdLong = modelIdLong;
        return this;
    }

    public Long getProcessIdLong() {
        return processIdLong;
    }

    public PeriodDisPageContext setProcessIdLong(Long processIdLong) {
        this.processIdLong = processIdLong;
        return this;
    }

    public Long getSelectedIdLong() {
        return selectedIdLong;
    }

    /**
     * Accepts null or any id, so lookups by this id must handle the case where no summary row in
     * the list matches it.
     */
    public PeriodDisPageContext setSelectedIdLong(Long selectedIdLong) {
        this.selectedIdLong = selectedIdLong;
        return this;
    }

    public Integer getUnitInteger() {
        return unitInteger;
    }

    public PeriodDisPageContext setUnitInteger(Integer unitInteger) {
        this.unitInteger = unitInteger;
        return this;
    }

    public Map<String, MetricScaleUnitPojo> getMetricScaleUnitPojoMap() {
        return metricScaleUnitPojoMap;
    }

    public PeriodDisPageContext setMetricScaleUnitPojoMap(Map<String, MetricScaleUnitPojo> metricScaleUnitPojoMap) {
        this.metricScaleUnitPojoMap = metricScaleUnitPojoMap;
        return this;
    }

    public List<PeriodDisNotLeafPojo> getPeriodDisNotLeafPojoList() {
        return periodDisNotLeafPojoList;
    }

    public PeriodDisPageContext setPeriodDisNotLeafPojoList(List<PeriodDisNotLeafPojo> periodDisNotLeafPojoList) {
        this.periodDisNotLeafPojoList = periodDisNotLeafPojoList;
        return this;
    }

    public String getMessageString() {
        return messageString;
    }

    public PeriodDisPageContext setMessageString(String messageString) {
        this.messageString = messageString;
        return this;
    }

    public Map<String, String> getPointAndColorMap() {
        return pointAndColorMap;
    }

    /**
     * Maps a point string to a colour string; both are plain strings, and the map passed in is
     * kept itself rather than copied.
     */
    public PeriodDisPageContext setPointAndColorMap(Map<String, String> pointAndColorMap) {
        this.pointAndColorMap = pointAndColorMap;
        return this;
    }
}
