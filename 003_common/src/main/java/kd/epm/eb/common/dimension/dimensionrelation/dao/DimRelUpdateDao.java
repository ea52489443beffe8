/*
 * Singleton that takes a model's given schemes still carrying the update flag, clears the flag and
 * raises each version by one, then saves them all in one call.
 */
package kd.epm.eb.common.dimension.dimensionrelation.dao;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 维度关系方案的待更新标记：标记了 update 的方案在读取前提升版本并清除标记
 */
public class DimRelUpdateDao {

    private static final DimRelUpdateDao INSTANCE = new DimRelUpdateDao();

    public static DimRelUpdateDao getInstance() {
        return INSTANCE;
    }

    public void updateRel(Long modelId, List<Long> relationIds) {
        // A null or empty list returns before any query.
        if (relationIds == null || relationIds.isEmpty()) {
            return;
        }
        // Loads only id, update and version, which is all the method changes and saves.
        DynamicObject[] relations = BusinessDataServiceHelper.load(DimRelDao.ENTITY, "id,update,version",
                new QFilter[]{new QFilter("model", "=", modelId), new QFilter("id", "in", relationIds),
                        new QFilter("update", "=", "1")});
        for (DynamicObject relation : relations) {
            relation.set("update", Boolean.FALSE);
            relation.set("version", relation.getLong("version") + 1);
        }
        // Skips the save when no scheme was flagged.
        if (relations.length > 0) {
            SaveServiceHelper.update(relations);
        }
    }
}
