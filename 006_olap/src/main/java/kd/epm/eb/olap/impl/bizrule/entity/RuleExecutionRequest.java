/*
 * Mutable request for running rules against a set of cells: the model and dataset ids, the cells,
 * the execution type, the trace id of the run being retried, and the template context. It only
 * holds values and checks none of them, so any field may be null.
 */
package kd.epm.eb.olap.impl.bizrule.entity;

import java.util.ArrayList;
import java.util.List;

import kd.epm.eb.common.olapdao.BGCell;

/**
 * 按变动单元格执行规则的请求
 */
public class RuleExecutionRequest {

    private Long modelId;

    private Long datasetId;

    /**
     * Starts as an empty list so cells can be added without a null check; setCells swaps in the
     * caller's list as it is, null included.
     */
    private List<BGCell> cells = new ArrayList<>(16);

    /** 执行方式，见 RuleExecuteTypeEnum */
    private String exeType;

    /** 重试时原执行的追踪id */
    private String retrySrcTraceid;

    /**
     * Null until set; when present it supplies the template type, the apply template ids and the
     * member scope.
     */
    private RuleTemplateInfo ruleTemplateInfo;

    public Long getModelId() {
        return modelId;
    }

    public void setModelId(Long modelId) {
        this.modelId = modelId;
    }

    public Long getDatasetId() {
        return datasetId;
    }

    public void setDatasetId(Long datasetId) {
        this.datasetId = datasetId;
    }

    public List<BGCell> getCells() {
        return cells;
    }

    public void setCells(List<BGCell> cells) {
        this.cells = cells;
    }

    public String getExeType() {
        return exeType;
    }

    public void setExeType(String exeType) {
        this.exeType = exeType;
    }

    public String getRetrySrcTraceid() {
        return retrySrcTraceid;
    }

    public void setRetrySrcTraceid(String retrySrcTraceid) {
        this.retrySrcTraceid = retrySrcTraceid;
    }

    public RuleTemplateInfo getRuleTemplateInfo() {
        return ruleTemplateInfo;
    }

    public void setRuleTemplateInfo(RuleTemplateInfo ruleTemplateInfo) {
        this.ruleTemplateInfo = ruleTemplateInfo;
    }
}
