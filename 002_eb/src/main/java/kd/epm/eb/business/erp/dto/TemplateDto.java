/*
 * Carries a template's id, number and name, fixed at construction, together with a controlled flag
 * that callers set afterwards.
 */
package kd.epm.eb.business.erp.dto;

/**
 * A local report template matched to a received one; controlled when it was received before.
 */
public class TemplateDto {

    private final Long templateId;

    private final String templateNumber;

    private final String templateName;

    /**
     * Starts false and changes only through setControlled; the three identifying fields cannot be
     * reassigned once the constructor has run.
     */
    private boolean controlled;

    public TemplateDto(Long templateId, String templateNumber, String templateName) {
        this.templateId = templateId;
        this.templateNumber = templateNumber;
        this.templateName = templateName;
    }

    public Long getTemplateId() {
        return templateId;
    }

    public String getTemplateNumber() {
        return templateNumber;
    }

    public String getTemplateName() {
        return templateName;
    }

    public boolean isControlled() {
        return controlled;
    }

    public void setControlled(boolean controlled) {
        this.controlled = controlled;
    }
}
