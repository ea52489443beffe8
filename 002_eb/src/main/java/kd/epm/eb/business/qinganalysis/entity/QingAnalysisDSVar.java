/*
 * Holds one eb_qinganalysisdsvar row as QingAnalysisDSVarService.queryVarConf builds it; modelId
 * and qingDsId identify the data source, dimNumber and variable the row within it.
 */
package kd.epm.eb.business.qinganalysis.entity;

import java.io.Serializable;

/**
 * ClassName: QingAnalysisDSVar 实体类
 * @Description （轻分析数据源的变量：数据模型中以变量选取成员的维度，variableJson 为变量赋值的内容，
 * 为空表示尚未赋值）
 */
public class QingAnalysisDSVar implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * Regenerated each time QingAnalysisDSVarService.save rewrites the rows, so it does not
     * identify a variable across saves.
     */
    private Long id;
    private Long modelId;
    private Long qingDsId;
    private String dimNumber;
    /**
     * 变量编码
     */
    private String variable;
    /**
     * Kept as text; save copies it unchanged from the old row with the same dimension and
     * variable.
     */
    private String variableJson;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Long getModelId() {
        return modelId;
    }

    public void setModelId(Long modelId) {
        this.modelId = modelId;
    }

    public Long getQingDsId() {
        return qingDsId;
    }

    public void setQingDsId(Long qingDsId) {
        this.qingDsId = qingDsId;
    }

    public String getDimNumber() {
        return dimNumber;
    }

    public void setDimNumber(String dimNumber) {
        this.dimNumber = dimNumber;
    }

    public String getVariable() {
        return variable;
    }

    public void setVariable(String variable) {
        this.variable = variable;
    }

    public String getVariableJson() {
        return variableJson;
    }

    public void setVariableJson(String variableJson) {
        this.variableJson = variableJson;
    }
}
