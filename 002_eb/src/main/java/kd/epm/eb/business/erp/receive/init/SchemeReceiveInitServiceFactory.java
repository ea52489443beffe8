/*
 * Chooses the receive handler class for each record type. It builds a type-to-class map once when
 * the class initializes, and getISchemeReceiveService reads that map. The lookup creates a new
 * handler by reflection on every call, so per-instance state such as a stored scheme context is
 * never shared between calls. Several record types map to the same common handler class. A type
 * with no entry gives null.
 */
package kd.epm.eb.business.erp.receive.init;

import java.util.HashMap;
import java.util.Map;

import kd.epm.eb.business.erp.enums.BizEntityLoadProperty;

public class SchemeReceiveInitServiceFactory {

    /**
     * Built once during class initialization and shared by every lookup; final fixes only the
     * reference, not the map's contents.
     */
    public final static Map<BizEntityLoadProperty, Class<? extends IErpReceiveInitService>> SCHEME_RECEIVE_SERVICE_MAP = getSchemeReceiveServiceMap();

    /**
     * 获取接单属性服务集合
     * */
    public static Map<BizEntityLoadProperty, Class<? extends IErpReceiveInitService>> getSchemeReceiveServiceMap() {

        // There are 16 entries; with a capacity of 16 and the default load factor of 0.75, the map
        // resizes once it passes 12 entries, to a capacity of 32.
        Map<BizEntityLoadProperty, Class<? extends IErpReceiveInitService>> schemeReceiveServiceClassMap = new HashMap<>(16);

        //接单
        // 维度
        schemeReceiveServiceClassMap.put(BizEntityLoadProperty.EB_DIMENSION, ErpDimensionInitServiceImpl.class);
        // 数据集目录
        schemeReceiveServiceClassMap.put(BizEntityLoadProperty.EB_DATASET_CATEGORY, ErpDimensionDataSetCatalogInitServiceImpl.class);
        // 数据集
        schemeReceiveServiceClassMap.put(BizEntityLoadProperty.EB_DATASET, ErpDimensionDataSetInitServiceImpl.class);
        // 自定义视图
        schemeReceiveServiceClassMap.put(BizEntityLoadProperty.EB_DIMENSION_VIEW, ErpDimensionViewInitServiceImpl.class);
        // 视图成员
        schemeReceiveServiceClassMap.put(BizEntityLoadProperty.MEMBER_VIEWMEMBER, ErpDimensionMemberInitServiceImpl.class);
        // 规则
        schemeReceiveServiceClassMap.put(BizEntityLoadProperty.RULE_RECORD, ErpRuleReceiveInitServiceImpl.class);
        // 规则引用维度
        schemeReceiveServiceClassMap.put(BizEntityLoadProperty.RULE_VARIABLE, ErpCommonInitServiceImpl.class);

        // 检查公式
        schemeReceiveServiceClassMap.put(BizEntityLoadProperty.EB_EXAMINE, ErpExamineInitServiceImpl.class);
        //检查公式目录
        schemeReceiveServiceClassMap.put(BizEntityLoadProperty.EB_EXAMINE_CATALOG, ErpCommonInitServiceImpl.class);

        // 表样
        schemeReceiveServiceClassMap.put(BizEntityLoadProperty.TEMPLATE, ErpTemplateInitServiceImpl.class);
        // 表样目录
        schemeReceiveServiceClassMap.put(BizEntityLoadProperty.TEMPLATE_CATALOG, ErpCommonInitServiceImpl.class);

        // 自定义属性
        schemeReceiveServiceClassMap.put(BizEntityLoadProperty.CUSTOM_PROPERTY, ErpPropReceiveInitServiceImpl.class);

        // 自定义属性值
        schemeReceiveServiceClassMap.put(BizEntityLoadProperty.CUSTOM_PROPERTY_VALUE, ErpPropValueReceiveInitServiceImpl.class);


        // 参数
        schemeReceiveServiceClassMap.put(BizEntityLoadProperty.VARIABLE, ErpVariableReceiveInitServiceImpl.class);


        // 参数成员
        schemeReceiveServiceClassMap.put(BizEntityLoadProperty.VARIABLE_VALUE, ErpVariableValueReceiveInitServiceImpl.class);


        // 成员关系映射
        schemeReceiveServiceClassMap.put(BizEntityLoadProperty.DIM_RELATION_SCHEME, ErpRelationReceiveInitServiceImpl.class);

        // Each call builds a new map, so a direct call gets a separate map, not the shared
        // constant.
        return schemeReceiveServiceClassMap;
    }

    public static IErpReceiveInitService getISchemeReceiveService(BizEntityLoadProperty bizEntityLoadProperty) {
        // Looks the type up in the shared map, not in a freshly built one.
        Class<? extends IErpReceiveInitService> clazz = SchemeReceiveInitServiceFactory.SCHEME_RECEIVE_SERVICE_MAP.get(bizEntityLoadProperty);
        if (clazz == null) {
            // Types with no entry give null rather than a default handler, so callers must check
            // for null.
            return null;
        }
        IErpReceiveInitService iSchemeReceiveService = null;
        try {
            // Requires an accessible no-argument constructor on each mapped class, and returns a
            // new instance each time.
            iSchemeReceiveService = clazz.newInstance();
        } catch (InstantiationException | IllegalAccessException e) {
            // Wraps the checked reflection errors as unchecked, so callers see a RuntimeException
            // whose cause is the original error.
            throw new RuntimeException(e);
        }
        return iSchemeReceiveService;
    }
}
