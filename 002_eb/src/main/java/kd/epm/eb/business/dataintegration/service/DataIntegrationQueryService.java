/*
 * Loads integration schemes of one direction, optionally limited to given ids, and wraps each
 * loaded record as a DataIntegration in query order.
 */
package kd.epm.eb.business.dataintegration.service;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.eb.business.dataintegration.entity.AbstractDataIntegration;
import kd.epm.eb.business.dataintegration.entity.DataIntegration;
import kd.epm.eb.common.dataintegration.DataIntegrationType;

/**
 * 数据集成方案（eb_integration）的查询
 */
public class DataIntegrationQueryService {
    private static final String ENTITY_NAME = "eb_integration";

    private static class InnerClass {
        private static final DataIntegrationQueryService instance = new DataIntegrationQueryService();
    }

    public static DataIntegrationQueryService getInstance() {
        return InnerClass.instance;
    }

    private DataIntegrationQueryService() {
    }

    /**
     * 指定方向的方案（schemeIds 为空时取该方向的全部方案），按编码排序
     *
     * @param orderByNumber 是否按方案编码排序（否则按 id）
     */
    public List<AbstractDataIntegration> getDataIntegrationObjects(DataIntegrationType type, Collection<Long> schemeIds, boolean orderByNumber) {
        // The type's stored value selects the direction of the scheme.
        QFilter filter = new QFilter("integrationtype", "=", type.getVal());
        // A null or empty id collection adds no id condition, so every scheme of that type is
        // returned.
        if (schemeIds != null && !schemeIds.isEmpty()) {
            filter.and("id", "in", schemeIds);
        }
        // All fields are loaded. The sort is by number when orderByNumber is true, and by id
        // otherwise.
        DynamicObject[] schemes = BusinessDataServiceHelper.load(ENTITY_NAME, "*", new QFilter[]{filter}, orderByNumber ? "number" : "id");
        List<AbstractDataIntegration> integrations = new ArrayList<>(schemes.length);
        for (DynamicObject scheme : schemes) {
            integrations.add(new DataIntegration(scheme));
        }
        return integrations;
    }
}
