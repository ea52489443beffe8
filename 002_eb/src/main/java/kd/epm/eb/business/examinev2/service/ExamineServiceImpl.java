package kd.epm.eb.business.examinev2.service;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 审核依据服务
 */
public class ExamineServiceImpl {

    private static class InnerClass {
        private static final ExamineServiceImpl instance = new ExamineServiceImpl();
    }

    public static ExamineServiceImpl getInstance() {
        return InnerClass.instance;
    }

    private ExamineServiceImpl() {
    }

    /**
     * 体系下报表模板的 id -> 编码（审核公式以模板 id 引用模板，显示时换成编码）
     */
    public Map<Long, String> getTemplateInfoMap(Long modelId) {
        Map<Long, String> templateInfoMap = new LinkedHashMap<>(16);
        for (DynamicObject template : QueryServiceHelper.query("eb_templateentity", "id, number",
                new QFilter[]{new QFilter("model", "=", modelId)}, "number")) {
            templateInfoMap.put(template.getLong("id"), template.getString("number"));
        }
        return templateInfoMap;
    }
}
