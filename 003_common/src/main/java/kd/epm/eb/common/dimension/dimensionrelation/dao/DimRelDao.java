/*
 * Singleton data access for the relation schemes of a model; each query filters by model, so an id
 * from another model matches nothing. getRelation merges the ids passed in with the ids of schemes
 * whose affect range holds the given business model, then loads full objects ordered by dseq.
 * updateVersion loads one scheme, adds one to its version and saves it.
 */
package kd.epm.eb.common.dimension.dimensionrelation.dao;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 维度关系方案（epm_dimensionrelation）的读取与版本
 */
public class DimRelDao {

    public static final String ENTITY = "epm_dimensionrelation";

    private static final DimRelDao INSTANCE = new DimRelDao();

    public static DimRelDao getInstance() {
        return INSTANCE;
    }

    /**
     * The scheme's version; 0 when it does not exist.
     */
    public Long getVersion(long modelId, long relationId) {
        DynamicObject row = QueryServiceHelper.queryOne(ENTITY, "version",
                new QFilter[]{new QFilter("model", "=", modelId), new QFilter("id", "=", relationId)});
        return row == null ? 0L : row.getLong("version");
    }

    public DynamicObject getRelationById(long modelId, long relationId) {
        DynamicObject[] rows = BusinessDataServiceHelper.load(ENTITY, null,
                new QFilter[]{new QFilter("model", "=", modelId), new QFilter("id", "=", relationId)});
        // load returns an array, so an empty result gives null instead of a scheme.
        return rows.length == 0 ? null : rows[0];
    }

    /**
     * The schemes of the model: those given, plus those of the business model when one is given.
     */
    public DynamicObject[] getRelation(Long modelId, Long bizModelId, List<Long> relationIds) {
        // The merged list can hold an id twice when a passed id also matches the business model;
        // the in filter still loads that scheme once.
        List<Long> ids = new ArrayList<>();
        if (relationIds != null) {
            ids.addAll(relationIds);
        }
        // A null or non-positive business model id adds nothing.
        if (bizModelId != null && bizModelId > 0L) {
            ids.addAll(getRelationIdByBizModel(modelId, bizModelId));
        }
        return BusinessDataServiceHelper.load(ENTITY, null,
                new QFilter[]{new QFilter("model", "=", modelId), new QFilter("id", "in", ids)}, "dseq");
    }

    /**
     * The dimensions (and their properties) of a scheme, one row per entry.
     */
    public DynamicObjectCollection getRelationDimension(String relationId) {
        // Long.valueOf throws NumberFormatException for a non-numeric id; one row comes back per
        // entry, in entry order.
        return QueryServiceHelper.query(ENTITY, "entryentity.dimension.number,entryentity.dimproperty",
                new QFilter[]{new QFilter("id", "=", Long.valueOf(relationId))}, "entryentity.seq");
    }

    /**
     * The schemes whose affected business models include the given one.
     */
    public List<Long> getRelationIdByBizModel(Long modelId, Long bizModelId) {
        // Filtering on an entry field can return one scheme more than once, so ids() removes the
        // repeats.
        return ids(QueryServiceHelper.query(ENTITY, "id",
                new QFilter[]{new QFilter("model", "=", modelId), new QFilter("affectrange.fbasedataid", "=", bizModelId)}, "dseq"));
    }

    public List<Long> getRelationIdByModel(Long modelId) {
        return ids(QueryServiceHelper.query(ENTITY, "id", new QFilter[]{new QFilter("model", "=", modelId)}, "dseq"));
    }

    /**
     * Keeps first-seen order and drops duplicates; contains on a list makes this quadratic in the
     * number of rows.
     */
    private static List<Long> ids(DynamicObjectCollection rows) {
        List<Long> ids = new ArrayList<>(rows.size());
        for (DynamicObject row : rows) {
            if (!ids.contains(row.getLong("id"))) {
                ids.add(row.getLong("id"));
            }
        }
        return ids;
    }

    /**
     * Raises the scheme's version so that cached relations and graphs are built again.
     */
    public void updateVersion(Long modelId, Long relationId) {
        DynamicObject relation = getRelationById(modelId, relationId);
        // A missing scheme changes nothing and raises no error.
        if (relation != null) {
            relation.set("version", relation.getLong("version") + 1);
            SaveServiceHelper.update(relation);
        }
    }
}
