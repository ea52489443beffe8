package kd.epm.eb.business.rpa.dao;

import java.util.Collection;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Singleton DAO for the sheet mappings of an RPA integration: one row per report template, with
 * the jq table number it maps to.
 */
public class RpaIntegrationSheetDao {

    private static final String ENTITY_NAME = "eb_rpa_inte_sheet";

    private static class InnerClass {
        private static final RpaIntegrationSheetDao instance = new RpaIntegrationSheetDao();
    }

    public static RpaIntegrationSheetDao getInstance() {
        return RpaIntegrationSheetDao.InnerClass.instance;
    }

    private RpaIntegrationSheetDao() {
    }

    /**
     * Enabled sheet mappings of the integration for the given templates, ordered by number.
     */
    public DynamicObjectCollection query(long rpaInteId, Collection<Long> templateIds) {
        // Both filters together: only rows of this integration for these templates.
        QFilter qFilter = new QFilter("rpainte", "=", rpaInteId);
        qFilter.and("template", "in", templateIds);
        // enable is compared as the string "1".
        qFilter.and("enable", "=", "1");
        // Sorted by number. Template id and name are read through the template reference.
        return QueryServiceHelper.query(ENTITY_NAME, "id, number, template.id, template.name", new QFilter[]{qFilter}, "number");
    }
}
