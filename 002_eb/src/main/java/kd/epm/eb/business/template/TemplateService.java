/*
 * Validates and persists dynamic templates and their styles, through a single lazily created
 * instance. The check methods query templates or dimension relations and throw KDBizException on a
 * conflict, so callers run them before saveTemplate. saveTemplate saves the template, binds
 * business rules to it and updates analysis report sections under one transaction handle, rolling
 * back on failure. saveTemplateStyle replaces a style by deleting and then saving it, and it
 * reports the stored id. insertDefaultTemplateStylePojo reuses that path to create a model's
 * "default" style only when none exists.
 */
package kd.epm.eb.business.template;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.business.analyzeReport.service.AnalyseReportUtil;
import kd.epm.eb.business.bizrule.RuleRelationService;
import kd.epm.eb.common.constant.DynamicTemplateConstant;
import kd.epm.eb.common.dimension.dimensionrelation.DimensionRelationUtils;
import kd.epm.eb.common.helper.template.TemplateProcessHelper;
import kd.epm.eb.common.orm.templatestyle.EbTemplatestyleOrmConstant;
import kd.epm.eb.common.template.style.TemplateStylePojo;
import kd.epm.eb.common.utils.GlobalIdUtil;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.base.DbUtils;
import kd.epm.eb.common.utils.base.KdUtils;
import kd.epm.eb.spread.template.ITemplateModel;

import org.apache.commons.collections4.CollectionUtils;

/**
 * @Description 动态模板操作 服务类
 *
 */
public class TemplateService implements DynamicTemplateConstant, EbTemplatestyleOrmConstant {
    private static final Log log = LogFactory.getLog(TemplateService.class);

    private TemplateService() {
    }

    /**
     * 单例模式。 静态内部类
     */
    private static class InnerClass {
        private final static TemplateService instance = new TemplateService();
    }

    public static TemplateService getInstance() {
        return InnerClass.instance;
    }

    /**
     * 根据编码 校验 模板编码唯一性. 如果重复抛出异常
     *
     * @param templateIdLong       模板ID， 如果非空且不为0 则认为编辑场景
     * @param modelIdLong        体系ID
     * @param templateNumberString 模板编码
     */
    public  void checkNumberUnique(Long templateIdLong, Long modelIdLong, String templateNumberString) {
        QFilter filter = new QFilter("model", "=", modelIdLong);
        filter.and(new QFilter("number", "=", templateNumberString));
        // A non-null, non-zero id means editing, so the template's own row is excluded. For
        // example, resaving template 100 with number T1 conflicts only if another template in the
        // model also uses T1.
        if (templateIdLong != null && templateIdLong != 0) {
            filter.and(new QFilter("id", "!=", templateIdLong));
        }
        if (QueryServiceHelper.exists("eb_templateentity", filter.toArray())) {
            throw new KDBizException(
                    ResManager.loadResFormat("同一体系下已经存在编码为“%1”的模板。", "DynamicTemplateEdit_0",
                            "epm-eb-formplugin", templateNumberString));
        }
    }

    /**
     * 根据名称 校验 模板名称唯一性. 如果重复抛出异常
     *
     * @param templateIdLong       模板ID， 如果非空且不为0 则认为编辑场景
     * @param modelIdLong        体系ID
     * @param templateNameString 模板名称
     */
    public  void checkNameUnique(Long templateIdLong, Long modelIdLong, String templateNameString) {
        QFilter filter = new QFilter("model", "=", modelIdLong);
        filter.and(new QFilter("name", "=", templateNameString));
        // As in checkNumberUnique, a null or 0 id compares against every template in the model.
        if (templateIdLong != null && templateIdLong != 0) {
            filter.and(new QFilter("id", "!=", templateIdLong));
        }
        if (QueryServiceHelper.exists("eb_templateentity", filter.toArray())) {
            throw new KDBizException(
                    ResManager.loadResFormat("同一体系下已经存在名称为“%1”的模板。", "DynamicTemplateEdit_5",
                            "epm-eb-formplugin", templateNameString));
        }
    }

    /**
     * 校验已选维度关系
     */
    public  void checkSelectedDimrelation(List<Long> dimensionrelationLongList, Long modelIdLong, Long businessmodelIdLong) {
        if (CollectionUtils.isEmpty(dimensionrelationLongList)) {
            return;
        }
        // Only the relations that are found are returned, so ids with no record drop out of
        // relationIds.
        Map<Object, DynamicObject> dimensionrelationMap =
                BusinessDataServiceHelper.loadFromCache(dimensionrelationLongList.toArray(new Long[0]),
                        "epm_dimensionrelation");
        List<DynamicObject> dimensionrelations = new ArrayList<>(dimensionrelationMap.values());
        List<Long> relationIds =
                dimensionrelations.stream()
                        .map(e -> e.getLong("id"))
                        .collect(Collectors.toList());
        // The three checks run in a fixed order, and the first one that fails throws, so the later
        // checks are not reached.
        boolean dimPropertyNotSameType = DimensionRelationUtils.isDimPropertyNotSameType(modelIdLong,
                businessmodelIdLong, relationIds);
        if (dimPropertyNotSameType) {
            throw new KDBizException(
                    ResManager.loadResFormat("已选多个维度关系中，同一个维度不能同时存在按属性和按成员，请重新选择。",
                            "DynamicTemplateEdit_3", "epm-eb-formplugin"));
        }
        boolean dimRepeat = DimensionRelationUtils.isDimRepeat(modelIdLong, businessmodelIdLong, relationIds);
        if (dimRepeat) {
            throw new KDBizException(
                    ResManager.loadResFormat("多个方案间维度及维度视图不允许出现两个以上的重复。",
                            "DynamicTemplateEdit_2", "epm-eb-formplugin"));
        }
        boolean isCircle = DimensionRelationUtils.isCircle(modelIdLong, businessmodelIdLong, relationIds);
        if (isCircle) {
            throw new KDBizException(ResManager.loadKDString("新增后将形成维度循环依赖，保存失败。",
                    "DimensionRelationPlugin_3",
                    "epm-eb-formplugin"));
        }
    }

    /**
     * 获取数据集 对应的业务模型ID
     */
    public  Long getBusinessmodelIdLong(DynamicObject datasetDynamicObject) {
        // A null dataset yields null, not 0.
        if (datasetDynamicObject == null) {
            return null;
        }
        return datasetDynamicObject.getLong("businessmodel_id");
    }


    /**
     * 保存模板，并建立业务规则和模板之间的联系
     */
    public  void  saveTemplate(Long templateIdLong,
            DynamicObject templateDynamicObject, ITemplateModel templateModel) {

        try (TXHandle h = TX.required(
                "saveTemplate")) {
            try {
                // 保存模板
                SaveServiceHelper.save(new DynamicObject[]{templateDynamicObject});
                // 绑定模板和 业务规则的关系
                RuleRelationService.getInstance().bindRuleToTemplate(templateIdLong);
                //修改报告对应的模板KEy
                AnalyseReportUtil.getInstance().upRptSection4TempChange(templateModel);
            } catch (Exception e) {
                // Marks the shared handle for rollback, then rethrows so the caller still sees the
                // original exception.
                h.markRollback();
                throw e;
            }
        }
    }

    /**
     * 保存模板样式，返回样式ID，保存后查不到则返回0
     */
    public  Long saveTemplateStyle(Long modelIdLong, TemplateStylePojo templateStylePojo) {
        DynamicObject dynamicObject = TemplateProcessHelper.templateStylePojoToDynamicObject(templateStylePojo);
        //填充-体系
        dynamicObject.set("model", modelIdLong);
        //填充-当前用户
        KdUtils.updateCreaterAndModifier(dynamicObject);
        DbUtils.txHandle(() -> {
            // 先统一删除
            TemplateProcessHelper.deleteTemplateStyle(templateStylePojo.getIdLong());
            // 保存样式
            SaveServiceHelper.save(new DynamicObject[]{dynamicObject});
        });

        // Existence is checked by the pojo's id after saving; if no such row is found, 0 is
        // returned instead of an id.
        boolean exists =
                QueryServiceHelper.exists("eb_templatestyle", new QFilter("id", "=", templateStylePojo.getIdLong()).toArray());
        return exists ? dynamicObject.getLong("id") : 0L;
    }


    /**
     * 将 默认样式插入体系中
     */
    public  Long insertDefaultTemplateStylePojo(Long modelIdLong) {
        // A model id that IDUtils treats as null gets 0 back and nothing is written.
        if (IDUtils.isNull(modelIdLong)) {
            return 0L;
        }
        QFilter qFilter = new QFilter("model", "=", modelIdLong);
        qFilter.and("number", "=", "default");
        // Looks up the model's style numbered "default" and returns its id if present, so repeated
        // calls create no duplicate.
        DynamicObject dynamicObject = QueryServiceHelper.queryOne("eb_templatestyle", "id", qFilter.toArray());
        if (dynamicObject != null) {
            log.info("default style is exists");
            return dynamicObject.getLong("id");
        }
        TemplateStylePojo templateStylePojo = TemplateProcessHelper.getDefaultTemplateStylePojo();
        // A freshly generated global id means the delete step in saveTemplateStyle finds nothing
        // to remove.
        templateStylePojo.setIdLong(GlobalIdUtil.genGlobalLongId());
        templateStylePojo.setNumberString("default");
        //给系统预置的默认数据设置 多语言名称
        ILocaleString nameLocaleString = new LocaleString(
                ResManager.loadKDString("默认样式", "TemplateService_2", "epm-eb-formplugin",
                        new Object[0]));
        // The localized name is stored as a Base64 serialization of the LocaleString, not as plain
        // text.
        templateStylePojo.setNameString(SerializationUtils.serializeToBase64(nameLocaleString));
        templateStylePojo.setDefaultBoolean(true);
        return saveTemplateStyle(modelIdLong, templateStylePojo);
    }
}
