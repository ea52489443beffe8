/*
 * Reads one switch field of a report template in eb_templateentity by id. Each call selects only
 * that field and runs a fresh query, because nothing is cached. With no template found, or a null
 * or 0 id, the examine switch and the sync-rule switch both read false.
 */
package kd.epm.eb.olap.utils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 报表模板上的运算开关：打开时执行规则、打开时执行审核、同步计算规则
 */
public class TemplateParamUtils {

    private static final String TEMPLATE_ENTITY = "eb_templateentity";

    private TemplateParamUtils() {
    }

    /**
     * 没有模板时按执行规则处理
     */
    public static boolean getRunRuleBoolean(Long templateId) {
        DynamicObject template = queryTemplate(templateId, "runrulewhenopen");
        return template == null || template.getBoolean("runrulewhenopen");
    }

    public static boolean getRunExamineBoolean(Long templateId) {
        DynamicObject template = queryTemplate(templateId, "runexaminewhenopen");
        return template != null && template.getBoolean("runexaminewhenopen");
    }

    public static boolean getSyncCalcRule(Long templateId) {
        DynamicObject template = queryTemplate(templateId, "synccalcrule");
        return template != null && template.getBoolean("synccalcrule");
    }

    private static DynamicObject queryTemplate(Long templateId, String field) {
        // Zero counts as no template, so an unset id is handled without a query.
        if (templateId == null || templateId == 0L) {
            return null;
        }
        return QueryServiceHelper.queryOne(TEMPLATE_ENTITY, field, new QFilter("id", "=", templateId).toArray());
    }
}
