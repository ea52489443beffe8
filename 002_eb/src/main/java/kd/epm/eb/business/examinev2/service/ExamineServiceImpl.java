/*
 * Reads model-level data for examine checks: a template id -> number map, and the enabled
 * eb_examine rules of a model. Each enabled rule is converted to an ExamineDto and added to a new
 * ExamineCache. toExamineDto maps each loaded record field by field, trimming the main dimension
 * and collecting the bound template ids. LocalExamineCache only pairs the model id with the filled
 * cache. Nothing is kept between calls, so every call queries the data again.
 */
package kd.epm.eb.business.examinev2.service;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.business.examinev2.cache.ExamineCache;
import kd.epm.eb.common.enums.ExamineBehaviorEnum;
import kd.epm.eb.common.enums.ExamineCheckTypeEnum;
import kd.epm.eb.common.examine.domain.ExamineDto;

/**
 * 审核依据服务
 */
public class ExamineServiceImpl {

    /**
     * Holder class: the instance is created on the first getInstance call, and class
     * initialisation ensures this happens once.
     */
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
        // The query sorts by number and the LinkedHashMap keeps that order; a repeated id would
        // overwrite the earlier entry.
        for (DynamicObject template : QueryServiceHelper.query("eb_templateentity", "id, number",
                new QFilter[]{new QFilter("model", "=", modelId)}, "number")) {
            templateInfoMap.put(template.getLong("id"), template.getString("number"));
        }
        return templateInfoMap;
    }

    /**
     * 体系下启用的审核规则（eb_examine，status 为 1/true），按绑定模板归集；每次调用按当前数据重新归集
     */
    public LocalExamineCache listExamineFromLocalCache(Long modelId) {
        ExamineCache examineCache = new ExamineCache();
        // Rules are loaded as full objects so that toExamineDto can read the ebtemplates
        // collection.
        DynamicObject[] examines = BusinessDataServiceHelper.load("eb_examine",
                "id,number,name,model,formula,maindimension,checkinfluence,failoverway,failoverval,rangediminfo,status,templatetype,ebtemplates",
                new QFilter[]{new QFilter("model", "=", modelId)});
        for (DynamicObject examine : examines) {
            String status = examine.getString("status");
            // Status is accepted as "1" or "true" in any case; anything else, including null,
            // skips the rule.
            if (!"1".equals(status) && !"true".equalsIgnoreCase(status)) {
                continue;
            }
            examineCache.addExamine(toExamineDto(modelId, examine));
        }
        return new LocalExamineCache(modelId, examineCache);
    }

    private ExamineDto toExamineDto(Long modelId, DynamicObject examine) {
        ExamineDto dto = new ExamineDto();
        dto.setId(examine.getLong("id"));
        dto.setNumber(examine.getString("number"));
        dto.setName(examine.getString("name"));
        dto.setModelId(modelId);
        dto.setFormula(examine.getString("formula"));
        // 主维度存为 "前缀-维度编码"，也可只存维度编码
        String mainDimension = examine.getString("maindimension");
        if (mainDimension != null && mainDimension.contains("-")) {
            // The text after the first hyphen is kept up to the next one: "X-Account" gives
            // "Account", and "a-b-c" gives "b".
            mainDimension = mainDimension.split("-")[1];
        }
        dto.setMainDimension(mainDimension);
        dto.setExamineBehaviorEnum(ExamineBehaviorEnum.getByValue(examine.getString("checkinfluence")));
        dto.setExamineCheckTypeEnum(ExamineCheckTypeEnum.getByValue(examine.getString("failoverway")));
        dto.setTolerance(examine.getBigDecimal("failoverval"));
        dto.setRangeDimInfo(examine.getString("rangediminfo"));
        dto.setApplyTemplate(examine.getBoolean("templatetype"));
        DynamicObjectCollection templates = examine.getDynamicObjectCollection("ebtemplates");
        if (templates != null) {
            for (DynamicObject template : templates) {
                // Each row of the ebtemplates collection adds its fbasedataid_id as a template id;
                // a null collection leaves the list as the DTO created it.
                dto.getTemplateIds().add(template.getLong("fbasedataid_id"));
            }
        }
        return dto;
    }

    /**
     * 一个体系的审核规则归集结果
     */
    public static class LocalExamineCache {

        private final Long modelId;

        private final ExamineCache examineCache;

        public LocalExamineCache(Long modelId, ExamineCache examineCache) {
            this.modelId = modelId;
            this.examineCache = examineCache;
        }

        public Long getModelId() {
            return modelId;
        }

        public ExamineCache getExamineCache() {
            return examineCache;
        }
    }
}
