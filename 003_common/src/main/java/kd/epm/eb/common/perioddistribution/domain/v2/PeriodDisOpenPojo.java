/*
 * Carries what opening the period distribution page returns: model and process ids, a unit, a map
 * of metric scale settings, the summary rows, a page context, a message, and float and
 * switch-process flags. Several of these fields also exist on PeriodDisPageContext. The two
 * objects are filled separately, so nothing here keeps, for example, the process id equal in both.
 * Setters return this and store references without copying.
 */
package kd.epm.eb.common.perioddistribution.domain.v2;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

/**
 * 打开初始化返回pojo
 */
public class PeriodDisOpenPojo implements Serializable {

    /**
     * 模型id
     */
    private Long modelIdLong;

    /**
     * 流程id
     */
    private Long processIdLong;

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
     * 页面上下文
     */
    private PeriodDisPageContext periodDisPageContext;

    /**
     * 提示信息
     */
    private String messageString;

    /**
     * 是否浮动
     */
    private Boolean floatBoolean;

    /**
     * 是否切换流程
     */
    private Boolean switchprocessBoolean;
    
    public Long getModelIdLong() {
        return modelIdLong;
    }

    public PeriodDisOpenPojo setModelIdLong(Long modelIdLong) {
        this.modelIdLong = modelIdLong;
        return this;
    }

    public Long getProcessIdLong() {
        return processIdLong;
    }

    public PeriodDisOpenPojo setProcessIdLong(Long processIdLong) {
        this.processIdLong = processIdLong;
        return this;
    }

    /**
     * Returns the summary row list as stored; each row in it owns its own detail list.
     */
    public List<PeriodDisNotLeafPojo> getPeriodDisNotLeafPojoList() {
        return periodDisNotLeafPojoList;
    }

    public PeriodDisOpenPojo setPeriodDisNotLeafPojoList(List<PeriodDisNotLeafPojo> periodDisNotLeafPojoList) {
        this.periodDisNotLeafPojoList = periodDisNotLeafPojoList;
        return this;
    }

    public Integer getUnitInteger() {
        return unitInteger;
    }

    public PeriodDisOpenPojo setUnitInteger(Integer unitInteger) {
        this.unitInteger = unitInteger;
        return this;
    }

    public Map<String, MetricScaleUnitPojo> getMetricScaleUnitPojoMap() {
        return metricScaleUnitPojoMap;
    }

    /**
     * Maps a string key to a MetricScaleUnitPojo; the key form is set by the code that builds the
     * map, and no key check happens here.
     */
    public PeriodDisOpenPojo setMetricScaleUnitPojoMap(Map<String, MetricScaleUnitPojo> metricScaleUnitPojoMap) {
        this.metricScaleUnitPojoMap = metricScaleUnitPojoMap;
        return this;
    }

    public PeriodDisPageContext getPeriodDisPageContext() {
        return periodDisPageContext;
    }

    /**
     * Holds the page context by reference, so later changes made through the context object are
     * also seen through this pojo.
     */
    public PeriodDisOpenPojo setPeriodDisPageContext(PeriodDisPageContext periodDisPageContext) {
        this.periodDisPageContext = periodDisPageContext;
        return this;
    }

    public String getMessageString() {
        return messageString;
    }

    public PeriodDisOpenPojo setMessageString(String messageString) {
        this.messageString = messageString;
        return this;
    }

    /**
     * Both flags here are boxed and null until set, so a null must be handled before unboxing in a
     * condition.
     */
    public Boolean getFloatBoolean() {
        return floatBoolean;
    }

    public PeriodDisOpenPojo setFloatBoolean(Boolean floatBoolean) {
        this.floatBoolean = floatBoolean;
        return this;
    }
    public Boolean getSwitchprocessBoolean() {
        return switchprocessBoolean;
    }

    public PeriodDisOpenPojo setSwitchprocessBoolean(Boolean switchprocessBoolean) {
        this.switchprocessBoolean = switchprocessBoolean;
        return this;
    }
}
