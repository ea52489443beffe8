/*
 * Carries the parameters for opening a template: a template type given as an enum name string, a
 * map of custom string parameters and a version string. Each setter returns this so calls chain,
 * e.g. new OpenTemplatePojo().setVersionString(v).setCustomParamMap(m). The map is stored by
 * reference, so later changes made by the caller show through.
 */
package kd.epm.eb.common.template.pojo;

import java.util.Map;

/**
 * 打开模板pojo
 */

public class OpenTemplatePojo {

    private String bgTemplateTypeEnumNameString;

    private Map<String, String> customParamMap;

    private String versionString;

    public String getBgTemplateTypeEnumNameString() {
        return bgTemplateTypeEnumNameString;
    }

    public OpenTemplatePojo setBgTemplateTypeEnumNameString(String bgTemplateTypeEnumNameString) {
        this.bgTemplateTypeEnumNameString = bgTemplateTypeEnumNameString;
        return this;
    }

    public Map<String, String> getCustomParamMap() {
        return customParamMap;
    }

    public OpenTemplatePojo setCustomParamMap(Map<String, String> customParamMap) {
        this.customParamMap = customParamMap;
        return this;
    }

    public String getVersionString() {
        return versionString;
    }

    public OpenTemplatePojo setVersionString(String versionString) {
        this.versionString = versionString;
        return this;
    }
}
