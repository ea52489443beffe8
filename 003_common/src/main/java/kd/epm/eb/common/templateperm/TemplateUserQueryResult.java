package kd.epm.eb.common.templateperm;

import java.util.Map;
import java.util.Set;

/**
 * Which templates a user may use, and for which entities: template id to the entity ids (the
 * single id 0 stands for every entity); hasAllPerm when no template is restricted for the user.
 */
public class TemplateUserQueryResult {

    /**
     * A set holding only 0 means every entity, so test for 0 before matching a specific entity id.
     */
    private Map<Long, Set<Long>> templateEntityMap;
    /**
     * Defaults to false until set.
     */
    private boolean hasAllPerm;

    public TemplateUserQueryResult() {
    }

    public Map<Long, Set<Long>> getTemplateEntityMap() {
        return templateEntityMap;
    }

    public void setTemplateEntityMap(Map<Long, Set<Long>> templateEntityMap) {
        this.templateEntityMap = templateEntityMap;
    }

    public boolean isHasAllPerm() {
        return hasAllPerm;
    }

    public void setHasAllPerm(boolean hasAllPerm) {
        this.hasAllPerm = hasAllPerm;
    }
}
