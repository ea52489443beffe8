/*
 * Reads the dynamic-storage settings of a model and caches them. The settings are two model
 * parameters: a comma-separated list of entity levels and a comma-separated list of custom
 * dimension numbers. getCubeParamsByCache serves them from Cache as JSON and loads them with
 * getF7Params on a miss. getF7Params runs both parsers in turn, and the second one adds to the
 * CubeParams built by the first. CubeParams then answers whether a given dimension and level is
 * dynamically stored. updateDatasetMeta pushes the cached settings and the datasets to the OLAP
 * service.
 */
package kd.epm.eb.common.shrek.util;

import com.alibaba.fastjson.JSON;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dataset;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.params.ParamEnum;
import kd.epm.eb.common.params.ParamQueryServiceHelper;
import kd.epm.eb.common.shrek.controller.ShrekOlapServiceHelper;
import kd.epm.eb.common.shrek.domain.ShrekConfig;
import kd.epm.eb.common.shrek.service.ShrekConfigServiceHelper;
import kd.epm.eb.common.utils.DatasetServiceHelper;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.LogStats;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.cache.Cache;

/**
 * 模型分类动态开闭存参数工具类
 */
public class ShrekParamUtils {

    private static final Log log = LogFactory.getLog(ShrekParamUtils.class);

    public static final String BUDGET_CUBE_PARAMS_CACHE = "BUDGET_CUBE_PARAMS_CACHE";

    public static final Long CUBE_PARAMS_EPM_NODE_ID = 21L;


    /**
     * Reads through the cache. The key is the prefix plus the model id, for example
     * "BUDGET_CUBE_PARAMS_CACHE42" for model 42. An empty cached string counts as a miss. When
     * loading finds no settings, an empty CubeParams is still cached, so later calls skip the
     * parameter lookup.
     */
    public static CubeParams getCubeParamsByCache(long modelId) {
        String paramJson = Cache.get().get(BUDGET_CUBE_PARAMS_CACHE + modelId);
        CubeParams cubeParams = null;
        if (StringUtils.isEmpty(paramJson)) {
            cubeParams = getF7Params(modelId);
            if (cubeParams == null) {
                cubeParams = new CubeParams(modelId, null);
            }
            Cache.get().set(BUDGET_CUBE_PARAMS_CACHE + modelId, JSON.toJSONString(cubeParams));
        } else {
            cubeParams = JSON.parseObject(paramJson, CubeParams.class);
        }
        return cubeParams;
    }

    /**
     * Removing the entry makes the next getCubeParamsByCache call reload the parameters.
     */
    public static void clearCubeParamsByCache(long modelId) {
        Cache.get().remove(BUDGET_CUBE_PARAMS_CACHE + modelId);
    }

    /**
     * Returns null for a null model id. Any exception is logged rather than thrown, so a failure
     * in the second parameter lookup still returns the result of the level parse. The timing stats
     * are logged in every case.
     */
    public static CubeParams getF7Params(long modelId) {
        if (IDUtils.isNull(modelId)) {
            return null;
        }
        LogStats stats = new LogStats("budget-log : ");
        stats.addInfo("begin-load-cubeParams.");
        CubeParams cubeParams = null;
        String paramJson = "";
        try {
            //获取模型动态存储的层级配置参数
            String levelsValue = ParamQueryServiceHelper.getChildString(modelId, ParamEnum.BG031, "storelevel");
            cubeParams = parseCubeParams(modelId, levelsValue);
            //获取模型动态存储的自定义维度配置参数
            String storeDefinedDim = ParamQueryServiceHelper.getChildString(modelId, ParamEnum.BG066, "storedefineddim");
            cubeParams = parseCubeParamsByDefinedDim(modelId, cubeParams, storeDefinedDim);
        } catch (Exception ex) {
            log.error("params-parse-error", ex);
        } finally {
            stats.add("end-load-cubeParams.");
            log.info(stats.toString());
        }
        return cubeParams;
    }

    /**
     * 解析维度配置参数
     *
     * @param modelId
     * @param cubeParams
     * @param storeDefinedDim
     * @return
     */
    public static CubeParams parseCubeParamsByDefinedDim(long modelId, CubeParams cubeParams, String storeDefinedDim) {
        // Tokens are split on commas and empty tokens are dropped; for example, "a,,b" gives {a,
        // b}. A non-empty value such as "," still creates CubeParams, but the set is assigned only
        // when it holds at least one number.
        if (StringUtils.isNotEmpty(storeDefinedDim)) {
            Set<String> definedDimSet = new HashSet<>(32);
            try {
                String[] definedDimStr = storeDefinedDim.split(",");
                for (String definedDim : definedDimStr) {
                    if (StringUtils.isNotEmpty(definedDim)) {
                        definedDimSet.add(definedDim);
                    }
                }
                if (cubeParams == null) {
                    cubeParams = new CubeParams(modelId, null);
                }
                if (definedDimSet.size() > 0) {
                    cubeParams.setDefinedDimSet(definedDimSet);
                }
            } catch (Exception ex) {
                log.error("storedefineddim-parse-error:" + storeDefinedDim);
            }
        }
        return cubeParams;
    }


    /**
     * Returns null for an empty value. Integer.valueOf does not trim, so "1, 2" stops at " 2". The
     * error is logged and the levels parsed so far ({1}) are kept, and CubeParams is still
     * returned.
     */
    public static CubeParams parseCubeParams(Long modelId, String levelsValue) {
        CubeParams cubeParams = null;
        if (StringUtils.isNotEmpty(levelsValue)) {
            Set<Integer> levels = new HashSet<>(32);
            try {
                String[] levelStr = levelsValue.split(",");
                for (String s : levelStr) {
                    if (StringUtils.isNotEmpty(s)) {
                        levels.add(Integer.valueOf(s));
                    }
                }
            } catch (Exception ex) {
                log.error("dimIds-parse-error:" + levelsValue);
            }
            cubeParams = new CubeParams(modelId, levels);
        }
        return cubeParams;
    }

    /**
     * Runs only for models whose isModelByEB is false. The config gets the cached cube parameters
     * before the cube data sources are updated and then the named dimension. Both calls share one
     * try, so a failure in the first skips the second, and the error is only logged.
     */
    public static void updateDatasetMeta(Long modelId, String dimNum) {
        if (IDUtils.isNull(modelId)) {
            return;
        }
        /* 获取引擎模型，根据引擎模型更新立方 */
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelId);
        if (!modelCacheHelper.getModelobj().isModelByEB()) {
            List<Dataset> datasets = DatasetServiceHelper.getAllDatasets(modelId);
            ShrekConfig config = ShrekConfigServiceHelper.getDefaultConfig(modelCacheHelper.getModelobj());
            config.setCubeParams(ShrekParamUtils.getCubeParamsByCache(modelCacheHelper.getModelobj().getId()));
            try {
                ShrekOlapServiceHelper.updateCubeDs(modelCacheHelper.getModelobj(), datasets, config);
                ShrekOlapServiceHelper.updateDimension(modelCacheHelper.getModelobj(), datasets, dimNum, config);
            } catch (Exception ex) {
                log.error("after-save-error:", ex);
            }
        }

    }


    /**
     * The default constructor and the setters let JSON.parseObject rebuild the object from its
     * cached JSON.
     */
    public static class CubeParams {

        private long modelId;
        private Set<Integer> levels;
        private Set<String> definedDimSet;

        public CubeParams(long modelId, Set<Integer> levels) {
            this.modelId = modelId;
            this.levels = levels;
        }

        public CubeParams() {

        }

        public long getModelId() {
            return modelId;
        }

        public void setModelId(long modelId) {
            this.modelId = modelId;
        }

        public Set<Integer> getLevels() {
            return levels;
        }

        public void setLevels(Set<Integer> levels) {
            this.levels = levels;
        }

        /**
         * Looks only at the entity levels; custom dimension settings do not affect the result.
         */
        public boolean hasDynamicStore() {
            return getLevels() != null && !getLevels().isEmpty();
        }

        public Set<String> getDefinedDimSet() {
            return definedDimSet;
        }

        public void setDefinedDimSet(Set<String> definedDimSet) {
            this.definedDimSet = definedDimSet;
        }

        public boolean hasDefinedDynamicStore() {
            return definedDimSet != null && !definedDimSet.isEmpty();
        }

        /**
         * 自定义维度是否开启动态存储配置
         *
         * @param definedDimNum
         * @return
         */
        public boolean hasDynamicStore(String definedDimNum) {
            if (StringUtils.isEmpty(definedDimNum)) {
                return false;
            }
            return definedDimSet != null && definedDimSet.contains(definedDimNum);
        }

        /**
         * 成员是否启动动态存储
         *
         * @param dimension
         * @param level
         * @return
         */
        public boolean checkMemHasDynamicStore(String dimension, int level) {
            if (SysDimensionEnum.Entity.getNumber().equals(dimension)) {
                return levels != null && levels.contains(level);
            } else {
                //启用自定义维度动态存储配置，且层级 = 1时启用
                return definedDimSet != null && definedDimSet.contains(dimension) && level == 1;
            }
        }
    }

}
