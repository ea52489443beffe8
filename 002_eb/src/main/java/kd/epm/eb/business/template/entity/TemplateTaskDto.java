package kd.epm.eb.business.template.entity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.epm.eb.common.rule.relation.pojo.TemplateTaskMemberDto;

/**
 * 模板（或任务下的模板）及其数据范围，用于规则与模板的分配。
 * An apply template carries one flat scope (dimension number to member numbers); a report template
 * carries a list of scopes, one per area, plus the entity members chosen on its page. The rule ids
 * that match the scope are gathered in {@link #getRuleIds()}.
 */
public class TemplateTaskDto {

    private final Long templateId;

    private final String name;

    /**
     * Defaults are empty, never null. The constructors keep the defaults when given null.
     */
    private Map<String, Set<String>> dimScope = new HashMap<>(16);

    private List<Map<String, Set<TemplateTaskMemberDto>>> dimScopeList = new ArrayList<>(10);

    private Set<TemplateTaskMemberDto> entityInPageMemberSet = new HashSet<>(16);

    /** The task list the scope came from; null when the scope is the template's own. */
    private Long tasklistId;

    /**
     * This set is final and filled by callers through getRuleIds(), which returns the set itself.
     */
    private final Set<Long> ruleIds = new HashSet<>(16);

    public TemplateTaskDto(Long templateId, String name, Map<String, Set<String>> dimScope) {
        this.templateId = templateId;
        this.name = name;
        if (dimScope != null) {
            // The map given is stored as is, not copied, so later changes by the caller show here.
            this.dimScope = dimScope;
        }
    }

    /**
     * This form sets only the scope list and the page entity members; dimScope stays empty.
     */
    public TemplateTaskDto(Long templateId, String name, List<Map<String, Set<TemplateTaskMemberDto>>> dimScopeList,
                           Set<TemplateTaskMemberDto> entityInPageMemberSet) {
        this.templateId = templateId;
        this.name = name;
        if (dimScopeList != null) {
            this.dimScopeList = dimScopeList;
        }
        if (entityInPageMemberSet != null) {
            this.entityInPageMemberSet = entityInPageMemberSet;
        }
    }

    public Long getTemplateId() {
        return templateId;
    }

    public String getName() {
        return name;
    }

    public Map<String, Set<String>> getDimScope() {
        return dimScope;
    }

    public List<Map<String, Set<TemplateTaskMemberDto>>> getDimScopeList() {
        return dimScopeList;
    }

    public Set<TemplateTaskMemberDto> getEntityInPageMemberSet() {
        return entityInPageMemberSet;
    }

    public Long getTasklistId() {
        return tasklistId;
    }

    public Set<Long> getRuleIds() {
        return ruleIds;
    }
}
