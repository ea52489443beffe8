/*
 * Describes the template a rule run happens in and settles its type in the constructor by looking
 * the id up in eb_applytemplate. A found row means apply; anything else, including a null id,
 * means budget. The ids, the type and the apply id set are fixed at creation. The bind check flag,
 * the current entity and the template scope can be changed later.
 */
package kd.epm.eb.olap.impl.bizrule.entity;

import java.util.Collections;
import java.util.Map;
import java.util.Set;

import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.orm.query.QFilter;

/**
 * 执行规则时所在的模板：预算模板（budget）或申报模板（apply），以及模板的成员范围
 */
public class RuleTemplateInfo {

    public static final String TYPE_BUDGET = "budget";

    public static final String TYPE_APPLY = "apply";

    private final Long modelId;

    private final Long templateId;

    private final String templateType;

    private final Set<Long> applyTemplateIds;

    /** 是否校验规则已绑定到模板 */
    private boolean checkBindRuleToTemplate = true;

    private Long currentEntityId;

    /** 维度编码 -> 模板范围内的成员编码 */
    private Map<String, Set<String>> templateScope;

    public RuleTemplateInfo(Long modelId, Long templateId) {
        this.modelId = modelId;
        this.templateId = templateId;
        // The lookup runs only for a non-null id. Example: id 100 found gives type apply and
        // applyTemplateIds {100}; id 200 not found gives budget and an empty set.
        boolean apply = templateId != null
                && QueryServiceHelper.queryOne("eb_applytemplate", "id", new QFilter("id", "=", templateId).toArray()) != null;
        this.templateType = apply ? TYPE_APPLY : TYPE_BUDGET;
        // Both sets are immutable, so callers cannot add ids to the returned set.
        this.applyTemplateIds = apply ? Collections.singleton(templateId) : Collections.emptySet();
    }

    public Long getModelId() {
        return modelId;
    }

    public Long getTemplateId() {
        return templateId;
    }

    public String getTemplateType() {
        return templateType;
    }

    public Set<Long> getApplyTemplateIds() {
        return applyTemplateIds;
    }

    public boolean isCheckBindRuleToTemplate() {
        return checkBindRuleToTemplate;
    }

    public void setCheckBindRuleToTemplate(boolean checkBindRuleToTemplate) {
        this.checkBindRuleToTemplate = checkBindRuleToTemplate;
    }

    public Long getCurrentEntityId() {
        return currentEntityId;
    }

    public void setCurrentEntityId(Long currentEntityId) {
        this.currentEntityId = currentEntityId;
    }

    public Map<String, Set<String>> getTemplateScope() {
        return templateScope;
    }

    public void setTemplateScope(Map<String, Set<String>> templateScope) {
        this.templateScope = templateScope;
    }
}
