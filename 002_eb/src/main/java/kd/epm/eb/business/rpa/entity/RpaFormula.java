/*
 * Carries one formula setting as a serializable bean. It holds Long references to the model,
 * interface, formula scheme, template and audit scope, plus three jq strings for the scope number,
 * the formula execution scheme and the formula type. Fields are read and written only through
 * plain accessors with no validation, so each starts null and can stay null.
 */
package kd.epm.eb.business.rpa.entity;

import java.io.Serializable;

/**
 * ClassName: RpaFormula
 *
 */
public class RpaFormula implements Serializable {

    /**
     *实体主键
     */
    private Long id;

    /**
     * 模型
     */
    private Long model;


    /**
     * 接口ID
     */
    private Long rpaInteId;

    /**
     * 公式方案ID
     */
    private Long formulaScheme;

    /**
     * 模板ID
     */
    private Long template;

    /**
     * 审计范围 ID
     */
    private Long examine;

    /**
     * 简群审计范围号
     */
    private String jqExamine;

    /**
     * 简群审计公式执行方案
     */
    private String jqExamineFormula;

    /**
     * 简群审计公式类型
     */
    private String jqExamineType;


    /**
     * Declared after the instance fields but still the explicit serialization version; altering it
     * breaks reading instances serialized under the current value.
     */
    private static final long serialVersionUID = -8177340970612941429L;
    
    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Long getModel() {
        return model;
    }

    public void setModel(Long model) {
        this.model = model;
    }

    public Long getRpaInteId() {
        return rpaInteId;
    }

    public void setRpaInteId(Long rpaInteId) {
        this.rpaInteId = rpaInteId;
    }

    public Long getFormulaScheme() {
        return formulaScheme;
    }

    public void setFormulaScheme(Long formulaScheme) {
        this.formulaScheme = formulaScheme;
    }

    public Long getTemplate() {
        return template;
    }

    public void setTemplate(Long template) {
        this.template = template;
    }

    /**
     * The audit scope is kept here as a Long id, while getJqExamine holds the matching scope as a
     * jq number string; nothing in this class keeps the two in step.
     */
    public Long getExamine() {
        return examine;
    }

    public void setExamine(Long examine) {
        this.examine = examine;
    }

    public String getJqExamine() {
        return jqExamine;
    }

    public void setJqExamine(String jqExamine) {
        this.jqExamine = jqExamine;
    }

    public String getJqExamineFormula() {
        return jqExamineFormula;
    }

    public void setJqExamineFormula(String jqExamineFormula) {
        this.jqExamineFormula = jqExamineFormula;
    }

    public String getJqExamineType() {
        return jqExamineType;
    }

    public void setJqExamineType(String jqExamineType) {
        this.jqExamineType = jqExamineType;
    }
}
