/*
 * Singleton reader of member relation rows. queryDimMemRel builds the field list for dimension
 * columns 1 to MAX_DIM, with member, range and view for each, and returns the enabled rows of one
 * scheme ordered by dseq. getMaxSeq reads the highest dseq of the scheme.
 */
package kd.epm.eb.common.dimension.dimensionrelation.dao;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 成员关系行（epm_dimmemberrelation）：每行为各维度（dimension1…dimension6）的成员、范围、视图及生效期间
 */
public class DimMemRelDao {

    public static final String ENTITY = "epm_dimmemberrelation";
    /**
     * Sets how many dimension column sets are queried; the row entity needs a column set for each.
     */
    public static final int MAX_DIM = 6;

    private static final DimMemRelDao INSTANCE = new DimMemRelDao();

    public static DimMemRelDao getInstance() {
        return INSTANCE;
    }

    /**
     * The enabled rows of a scheme, in their order.
     */
    public DataSet queryDimMemRel(long relationId) {
        StringBuilder fields = new StringBuilder("id,startperiod,endperiod");
        for (int i = 1; i <= MAX_DIM; i++) {
            // For example, i=1 appends dimension1, dimension1range and dimension1view; with 6
            // dimensions the list has 3 + 18 = 21 fields.
            fields.append(",dimension").append(i).append(",dimension").append(i).append("range")
                    .append(",dimension").append(i).append("view");
        }
        return QueryServiceHelper.queryDataSet("queryDimMemRel", ENTITY, fields.toString(),
                new QFilter[]{new QFilter("relation", "=", relationId), new QFilter("status", "=", "1")}, "dseq");
    }

    /**
     * The largest row order of the scheme; 0 without rows.
     */
    public int getMaxSeq(Long relationId) {
        // getMaxSeq filters only by scheme, so it counts rows of every status, unlike
        // queryDimMemRel.
        DynamicObject row = QueryServiceHelper.queryOne(ENTITY, "dseq",
                new QFilter[]{new QFilter("relation", "=", relationId)}, "dseq desc");
        return row == null ? 0 : row.getInt("dseq");
    }
}
