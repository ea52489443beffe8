package kd.epm.eb.common.templateperm;

import java.util.Map;

public class TemplateUserQueryResult {

    private Map<String, Object> templateEntityMap;
    private boolean hasAllPerm;

    public TemplateUserQueryResult() {
    }

    public Map<String, Object> getTemplateEntityMap() {
        return templateEntityMap;
    }

    public boolean isHasAllPerm() {
        return hasAllPerm;
    }
}
