/*
 * Shared base for enum-metric style controllers. It works out which metric member ids are enum
 * type, which of those show as F7 pickers, and which of those allow multi-select. The results go
 * into protected sets that subclasses read after calling initEnumMetricIDs. It also reads request
 * flags from the form's page cache and gets a model cache helper lazily.
 */
package kd.epm.eb.spread.command.stylecontroller.styleset;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.enums.dimensionEnums.MetricDataTypeEnum;
import kd.epm.eb.common.utils.CollectionUtils;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.spread.command.stylecontroller.ISpreadStyleControl;
import kd.epm.eb.spread.template.spreadmanager.IEbSpreadManager;

/**
 * 枚举控制基类
 */
public class EnumMetricCellBaseController implements ISpreadStyleControl {

    private Log log = LogFactory.getLog(EnumMetricCellBaseController.class);
    /**
     * 枚举类指标成员Id
     */
    protected Set<Long> enumMetricIds = null;

    /**
     * 枚举类是否按F7类型展示
     */
    protected Set<Long> f7TypeEnum = new HashSet<>(16);

    /**
     * 枚举类F7类型是否为多选
     */
    protected Set<Long> selMultiEnum = new HashSet<>(16);

    /**
     * modelHelper方法
     */
    protected IModelCacheHelper modelCacheHelper = null;

    /**
     * Returns true if at least one enum id remains. For example, eb_enumvalue gives {10, 11}, and
     * the sheet metric for id 11 is typed non-enum, so 11 is removed. If the member tree row for
     * 10 has showbyf7 true and selmulti false, f7TypeEnum gains 10 and the result is true.
     */
    protected boolean initEnumMetricIDs(Long modelId, Long dimId, IEbSpreadManager spreadManager) {
        // A null model or dimension id is only logged, and the queries below still run with that
        // value.
        if (IDUtils.isNull(modelId) || IDUtils.isNull(dimId)){
            log.info("model :{} or dimid :{} is null ", modelId, dimId);
        }
        QFilter modelF = new QFilter("model", QCP.equals, modelId);
        QFilter metricDimF = new QFilter("dimid", QCP.equals, dimId);

        DynamicObjectCollection docs = QueryServiceHelper.query("eb_enumvalue",
                "id,enumnumber", new QFilter[] { modelF, metricDimF });
        enumMetricIds = docs.stream().map( e-> e.getLong("id")).collect(Collectors.toSet());

        if ( CollectionUtils.isNotEmpty( enumMetricIds )){

            Set<String> mems = spreadManager.getAlldimensionWithMembers().get(SysDimensionEnum.Metric.getNumber());
            Map<String, Integer> metricDataTypeMap = spreadManager.getMetricDatatypeMap();
            Set<Long> emumTypeId = new HashSet<>(16);

            if ( mems != null && metricDataTypeMap != null) {
                for (String metricDimMem : mems) {
                    // The Integer type code is turned into text to compare with the enum index.
                    // Sheet metrics that are not enum type have their member ids collected so they
                    // can be removed.
                    if ( !MetricDataTypeEnum.ENUM.getIndex().equals(String.valueOf(metricDataTypeMap.get(metricDimMem)))) {
                        Member member = getModelCacheHelper(spreadManager).getMember(SysDimensionEnum.Metric.getNumber(), 0L, metricDimMem);
                        if ( member!= null ){
                            emumTypeId.add(member.getId());
                        }
                    }
                }
            }
            if ( CollectionUtils.isNotEmpty( emumTypeId ) ){
                enumMetricIds.removeAll( emumTypeId );
            }

        }
        if ( CollectionUtils.isNotEmpty( enumMetricIds )){
            // The second query reads display flags only for the ids left after removal, still
            // limited to the same model.
            QFilter idF = new QFilter("id", QCP.in, enumMetricIds );
            DynamicObjectCollection showbyf7 = QueryServiceHelper.query("epm_metricmembertree",
                    "id,showbyf7,selmulti", new QFilter[] { modelF, idF });

            if ( CollectionUtils.isNotEmpty( showbyf7 ) ){
                for (DynamicObject dynamicObject : showbyf7) {
                    if ( dynamicObject.getBoolean("showbyf7") ){
                        f7TypeEnum.add( dynamicObject.getLong("id") );

                        if ( dynamicObject.getBoolean("selmulti") ){
                            selMultiEnum.add( dynamicObject.getLong("id"));
                        }
                    }
                }
            }
        }
        return enumMetricIds !=null && enumMetricIds.size()>0;
    }


    /**
     * The three flag checks match page-cache strings exactly. An absent key, any other value or a
     * null view gives false.
     */
    protected boolean isExcelClient(IFormView formView) {
        if (formView == null) return false;
        String sourceFrom = formView.getPageCache().get("sourceFrom");
        return "excel".equals(sourceFrom);
    }

    protected boolean isExport(IFormView formView) {
        if (formView == null) return false;
        String isExport = formView.getPageCache().get("isExport");
        return "true".equals(isExport);
    }

    protected boolean isAnalysis(IFormView formView) {
        if (formView == null) return false;
        String isAnalysis = formView.getPageCache().get("isAnalysis");
        return "true".equals(isAnalysis);
    }

    /**
     * Prefers the spread manager's own helper and falls back to ModelCacheContext.getOrCreate for
     * the manager's model id. It returns null only when nothing is cached and no manager is given.
     */
    public IModelCacheHelper getModelCacheHelper(IEbSpreadManager spreadManager) {
        if (modelCacheHelper != null) {
            return modelCacheHelper;
        }
        if (spreadManager != null) {
            modelCacheHelper = spreadManager.getModelCacheHelper();
        }
        if (modelCacheHelper == null && spreadManager != null) {
            modelCacheHelper = ModelCacheContext.getOrCreate(spreadManager.getModelobj().getId());
        }
        return modelCacheHelper;
    }
}
