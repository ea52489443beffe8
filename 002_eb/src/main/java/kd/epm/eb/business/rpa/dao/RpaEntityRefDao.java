package kd.epm.eb.business.rpa.dao;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Singleton DAO for the org references of an RPA integration: per org (entity member) the jq unit
 * number, name, report type and the view its members are read with.
 */
public class RpaEntityRefDao {

    private static final String ENTITY_NAME = "eb_rpa_inte_entityref";

    /**
     * The holder class creates the instance on the first getInstance call. Class initialization
     * guarantees only one is created.
     */
    private static class InnerClass {
        private static final RpaEntityRefDao instance = new RpaEntityRefDao();
    }

    public static RpaEntityRefDao getInstance() {
        return RpaEntityRefDao.InnerClass.instance;
    }

    private RpaEntityRefDao() {
    }

    /**
     * The reference row of one org in the integration (number, name, reporttype, view).
     */
    public DynamicObject load(long entityId, long rpaInteId) {
        // Matches on both integration and org, so only the given org's row within this integration
        // is loaded.
        QFilter qFilter = new QFilter("rpainte", "=", rpaInteId);
        qFilter.and("entity", "=", entityId);
        return BusinessDataServiceHelper.loadSingle(ENTITY_NAME, "id, rpainte, entity, number, name, reporttype, view", new QFilter[]{qFilter});
    }

    /**
     * org id to view id of the orgs referenced by the integration; orgs without a reference are
     * left out.
     */
    public Map<Long, Long> loadEntityView(Long rpaInteId, Collection<Long> entityIds) {
        QFilter qFilter = new QFilter("rpainte", "=", rpaInteId);
        qFilter.and("entity", "in", entityIds);
        // Only the entity and view fields are read, as a plain query rather than loaded objects.
        DynamicObjectCollection rows = QueryServiceHelper.query(ENTITY_NAME, "entity, view", new QFilter[]{qFilter});
        Map<Long, Long> entityViews = new HashMap<>(rows.size());
        for (DynamicObject row : rows) {
            // If an org has more than one row, the view of the last row read wins.
            entityViews.put(row.getLong("entity"), row.getLong("view"));
        }
        return entityViews;
    }
}
