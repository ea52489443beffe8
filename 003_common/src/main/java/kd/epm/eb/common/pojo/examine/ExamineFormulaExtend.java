/*
 * Holds the id of a linked template, as a string, with a getter and setter.
 */
package kd.epm.eb.common.pojo.examine;

public class ExamineFormulaExtend {

    private String linkTemplateId;

    public ExamineFormulaExtend() {
    }

    public String getLinkTemplateId() {
        return linkTemplateId;
    }

    public void setLinkTemplateId(String linkTemplateId) {
        this.linkTemplateId = linkTemplateId;
    }
}
