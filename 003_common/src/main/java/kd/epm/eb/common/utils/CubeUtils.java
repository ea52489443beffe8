package kd.epm.eb.common.utils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.constant.BgBaseConstant;
import kd.epm.eb.common.utils.cache.Cache;
import kd.epm.eb.common.utils.cache.ICache;

/**
 * 立方（模型）结构版本：模型、维度的版本号递增后，缓存的模型在下次取用时重建
 */
public class CubeUtils {
    private static final Log log = LogFactory.getLog(CubeUtils.class);

    /**
     * Versions are kept in the shared cache as text under these prefixes followed by the id.
     */
    private static final String MODEL_VERSION_KEY = "eb_cube_version_";
    private static final String DIMENSION_VERSION_KEY = "eb_dimension_version_";

    /**
     * A single shared instance serves the instance methods, reached through get().
     */
    private static final CubeUtils INSTANCE = new CubeUtils();

    public static CubeUtils get() {
        return INSTANCE;
    }

    public static String getCacheModelIdKey(Long cubeId) {
        return MODEL_VERSION_KEY + cubeId;
    }

    private static String getCacheDimensionKey(Long dimensionId) {
        return DIMENSION_VERSION_KEY + dimensionId;
    }

    /**
     * Writes the model version to the shared cache.
     */
    public static void updateModelVersionNoByVersion(Long cubeId, Long version) {
        Cache.get().set(getCacheModelIdKey(cubeId), String.valueOf(version));
    }

    /**
     * Raises the stored model structure version by one (t_eb_model and the shared cache).
     */
    public static void updateCubeVersion(Long modelId) {
        // The table is written before the cache, so if the update throws, the cache keeps the old
        // version.
        Long version = ModelCacheContext.getCubeVersion(modelId) + 1;
        DB.execute(BgBaseConstant.epm, "update t_eb_model set fversion = ? where fid = ?", new Object[]{version, modelId});
        updateModelVersionNoByVersion(modelId, version);
        log.info("update-cube-version:" + modelId + "," + version);
    }

    /**
     * The dimension's structure version: the shared cache first, else the dimension's stored version.
     */
    public static Long getDimensionVersionNo(Long dimensionId) {
        ICache cache = Cache.get();
        String value = cache.get(getCacheDimensionKey(dimensionId));
        // A missing or empty cache value falls back to the stored version and is written back, so
        // the next read hits the cache.
        if (StringUtils.isNotEmpty(value)) {
            return Long.valueOf(value);
        }
        DynamicObject dim = QueryServiceHelper.queryOne("epm_dimension", "version",
                new QFilter[]{new QFilter("id", "=", dimensionId)});
        // A dimension that is not found counts as version 0.
        Long version = dim == null ? 0L : dim.getLong("version");
        cache.set(getCacheDimensionKey(dimensionId), String.valueOf(version));
        return version;
    }

    /**
     * Raises the dimension's version and the model's, so cached members of the dimension are read
     * again.
     */
    public static void updateDimensionVersion(Long modelId, Long dimensionId) {
        // This method writes the dimension version only to the shared cache. The model version is
        // raised as well, so cached models of the model are rebuilt.
        Long version = getDimensionVersionNo(dimensionId) + 1;
        Cache.get().set(getCacheDimensionKey(dimensionId), String.valueOf(version));
        updateCubeVersion(modelId);
    }

    /**
     * Drops the cached centralized-filling settings of the model after its members changed.
     */
    public static void clearCentralizedCache(Long modelId, Long dimensionId) {
        LogStats stats = new LogStats("clear-centralized-cache:");
        stats.addInfo("model=" + modelId + ",dimension=" + dimensionId);
        CacheServiceHelper.clearCacheByCentralized(modelId, stats);
        CacheServiceHelper.clearVersionCacheByCentralized(modelId, stats);
        log.info(stats.toString());
    }

    /**
     * After a model is saved: its structure version changes and its cache is dropped.
     */
    public void checkCube(Long modelId) {
        // The version is raised before the cached model is removed, so the next read rebuilds it
        // under the new version.
        updateCubeVersion(modelId);
        ModelCacheContext.removeModel(modelId);
    }

    /**
     * After a dataset of the model is saved.
     */
    public void checkDataset(Long modelId, Long datasetId) {
        log.info("check-dataset:" + modelId + "," + datasetId);
        checkCube(modelId);
    }

    /**
     * After a dimension is added or saved.
     */
    public void checkDimension(DynamicObject dimension, Long modelId) {
        // The caller's model id is preferred; null falls back to the dimension's model.id.
        Long _modelId = modelId != null ? modelId : dimension.getLong("model.id");
        updateDimensionVersion(_modelId, dimension.getLong("id"));
        ModelCacheContext.removeModel(_modelId);
    }

    /**
     * After a member is saved: the version of its dimension changes.
     */
    public void checkMember(DynamicObject member) {
        // Unlike checkDimension, this does not remove the cached model; only the versions rise.
        updateDimensionVersion(member.getLong("model.id"), member.getLong("dimension.id"));
    }

    /**
     * A model can be deleted only when it still exists.
     */
    public void checkDeleteModel(DynamicObject model) {
        Object id = model.getPkValue();
        // A null primary key is treated like a missing model.
        if (id == null || !QueryServiceHelper.exists("epm_model", new QFilter[]{new QFilter("id", "=", id)})) {
            throw new KDBizException(ResManager.loadKDString("体系不存在，请检查体系编码。", "BizModel_0", "epm-eb-common"));
        }
    }

    /**
     * Drops the cache and the version of a deleted model.
     */
    public void deleteCube(Long modelId) {
        ModelCacheContext.removeModel(modelId);
        // Both the cached model and its version key are dropped.
        Cache.get().remove(getCacheModelIdKey(modelId));
    }
}
