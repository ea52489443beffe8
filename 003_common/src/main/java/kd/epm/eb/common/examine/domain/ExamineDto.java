/*
 * Holds, as plain fields with getters and setters, one examine's settings as a check reads them.
 * Nothing here validates or parses them: the formula and rangeDimInfo stay as raw strings, and the
 * tolerance is a BigDecimal that may be null. The templates the examine is bound to come with the
 * flag applyTemplate. The class is Serializable, so every field value set on it must also be
 * serializable for the object to be sent or cached.
 */
package kd.epm.eb.common.examine.domain;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import kd.epm.eb.common.enums.ExamineBehaviorEnum;
import kd.epm.eb.common.enums.ExamineCheckTypeEnum;

/**
 * An examine (a check rule between report cells) as the check needs it: its formula, main
 * dimension, behaviour on failure, comparison tolerance, scope (rangediminfo JSON: dimension
 * number -> member conditions) and the templates it is bound to.
 */
public class ExamineDto implements Serializable {

    private static final long serialVersionUID = 1L;

    private ExamineBehaviorEnum examineBehaviorEnum;
    private ExamineCheckTypeEnum examineCheckTypeEnum;
    /**
     * No default is set; it stays null until setTolerance is called, so readers must handle null.
     */
    private BigDecimal tolerance;
    private Long id;
    private String number;
    private String name;
    private Long modelId;
    private String formula;
    private String mainDimension;
    /**
     * Stays the raw JSON text; callers parse it themselves.
     */
    private String rangeDimInfo;
    /**
     * Read together with templateIds; this class does not force the two to agree.
     */
    private boolean applyTemplate;
    /**
     * Starts as an empty list, so the getter returns non-null unless setTemplateIds(null) is
     * called.
     */
    private List<Long> templateIds = new ArrayList<>(4);

    public ExamineDto() {
    }

    public ExamineBehaviorEnum getExamineBehaviorEnum() {
        return examineBehaviorEnum;
    }

    public void setExamineBehaviorEnum(ExamineBehaviorEnum examineBehaviorEnum) {
        this.examineBehaviorEnum = examineBehaviorEnum;
    }

    public ExamineCheckTypeEnum getExamineCheckTypeEnum() {
        return examineCheckTypeEnum;
    }

    public void setExamineCheckTypeEnum(ExamineCheckTypeEnum examineCheckTypeEnum) {
        this.examineCheckTypeEnum = examineCheckTypeEnum;
    }

    public BigDecimal getTolerance() {
        return tolerance;
    }

    public void setTolerance(BigDecimal tolerance) {
        this.tolerance = tolerance;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Long getModelId() {
        return modelId;
    }

    public void setModelId(Long modelId) {
        this.modelId = modelId;
    }

    public String getFormula() {
        return formula;
    }

    public void setFormula(String formula) {
        this.formula = formula;
    }

    public String getMainDimension() {
        return mainDimension;
    }

    public void setMainDimension(String mainDimension) {
        this.mainDimension = mainDimension;
    }

    public String getRangeDimInfo() {
        return rangeDimInfo;
    }

    public void setRangeDimInfo(String rangeDimInfo) {
        this.rangeDimInfo = rangeDimInfo;
    }

    public boolean isApplyTemplate() {
        return applyTemplate;
    }

    public void setApplyTemplate(boolean applyTemplate) {
        this.applyTemplate = applyTemplate;
    }

    /**
     * Returns the live list; adding to it changes this object.
     */
    public List<Long> getTemplateIds() {
        return templateIds;
    }

    /**
     * Replaces the list reference; the list passed in is kept, not copied.
     */
    public void setTemplateIds(List<Long> templateIds) {
        this.templateIds = templateIds;
    }
}
