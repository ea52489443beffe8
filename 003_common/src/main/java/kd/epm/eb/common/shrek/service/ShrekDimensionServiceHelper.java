/*
 * Keeps the dimensions of OLAP cubes in line with a model. Most public methods first check their
 * inputs through the metadata service. Each method then opens a connection to the dataset's cube,
 * works through the dimension service and closes the connection in a finally block. When adding,
 * EB models take the model's cube number and dimension list, while others take the dataset's;
 * updating and dropping always use the dataset's cube number. Adding and updating collect their
 * steps in one LogStats and log it once at the end.
 */
package kd.epm.eb.common.shrek.service;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.olap.dataSources.OlapConnection;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dataset;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.cache.impl.Model;
import kd.epm.eb.common.shrek.domain.ShrekConfig;
import kd.epm.eb.common.shrek.util.ShrekOlapUtils;
import kd.epm.eb.common.utils.LogStats;

/**
 * 立方体维度维护：加维度（连同成员）、同步维度成员、删维度
 */
public class ShrekDimensionServiceHelper {
    private static final Log log = LogFactory.getLog(ShrekDimensionServiceHelper.class);

    /**
     * Adds all dimensions of the dataset (of the model for EB models) with their members.
     */
    public static void addCubeDimensions(Model model, Dataset dataset, IModelCacheHelper modelCacheHelper, ShrekConfig config) {
        // EB models take every dimension of the model, and other models only those of the dataset.
        List<Dimension> dimensions = model.isModelByEB() ? modelCacheHelper.getDimensionList()
                : modelCacheHelper.getDimensionList(dataset.getId());
        addDimensions(model, dataset, dimensions, modelCacheHelper, config);
    }

    public static void addCubeDimension(Model model, Dataset dataset, List<Long> dimIds, IModelCacheHelper modelCacheHelper,
                                        ShrekConfig config) {
        List<Dimension> dimensions = new ArrayList<>();
        // An id with no dimension in the cache is skipped without error, so unknown ids add
        // nothing.
        for (Long dimId : dimIds) {
            Dimension dimension = modelCacheHelper.getDimension(dimId);
            if (dimension != null) {
                dimensions.add(dimension);
            }
        }
        addDimensions(model, dataset, dimensions, modelCacheHelper, config);
    }

    private static void addDimensions(Model model, Dataset dataset, List<Dimension> dimensions, IModelCacheHelper modelCacheHelper,
                                      ShrekConfig config) {
        // These checks run before any connection is opened.
        ShrekServiceFactory.SHREK_METADATA.verifyElement(model, dataset, modelCacheHelper, config);
        ShrekServiceFactory.SHREK_METADATA.verifyDimensions(dimensions);
        LogStats stats = new LogStats("budget-shrek-log : ");
        stats.addInfo("begin-add-dimensions.");
        OlapConnection conn = null;
        try {
            conn = ShrekCubeServiceHelper.getConnection(model, dataset);
            conn.Open();
            // Uses the same EB rule as the dimension list: the model's cube for EB models,
            // otherwise the dataset's cube.
            String cubeNumber = model.isModelByEB() ? ShrekOlapUtils.getCubeNumber(model) : ShrekOlapUtils.getCubeNumber(dataset);
            for (Dimension dimension : dimensions) {
                // The final true marks this as an add, while updateDimension passes false in the
                // same position. No old members are passed here.
                ShrekServiceFactory.SHREK_DIMENSION.updateDimension(model, conn, cubeNumber, dimension.getNumber(),
                        modelCacheHelper, null, dataset, config, stats, true);
            }
        } finally {
            // Closing and the end log run even when a dimension fails, so the log keeps the steps
            // that were reached.
            ShrekOlapUtils.close(conn);
            stats.addInfo("end-add-dimensions.");
            log.info(stats.toString());
        }
    }

    /**
     * Brings the members of one dimension up to date in every dataset's cube; with old members
     * given, cube members no longer in the model are dropped.
     */
    public static void updateDimension(Model model, List<Dataset> datasets, String dimNumber, Map<String, Member> oldMembers,
                                       ShrekConfig config) {
        ShrekServiceFactory.SHREK_METADATA.verifyElement(model, config);
        ShrekServiceFactory.SHREK_METADATA.verifyDatasets(datasets);
        ShrekServiceFactory.SHREK_METADATA.verifyDimensions(dimNumber);
        // One model cache and one LogStats serve all datasets, so the log gathers the entries for
        // every cube.
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(model.getId());
        LogStats stats = new LogStats("budget-shrek-log : ");
        // Each dataset gets its own connection, opened and closed in turn. A failure on one
        // dataset ends the loop, and later datasets stay untouched.
        for (Dataset dataset : datasets) {
            OlapConnection conn = null;
            try {
                conn = ShrekCubeServiceHelper.getConnection(model, dataset);
                conn.Open();
                // oldMembers is passed through unchanged, and addDimensions passes null in this
                // position.
                ShrekServiceFactory.SHREK_DIMENSION.updateDimension(model, conn, ShrekOlapUtils.getCubeNumber(dataset), dimNumber,
                        modelCache, oldMembers, dataset, config, stats, false);
            } finally {
                ShrekOlapUtils.close(conn);
            }
        }
        // Reached only when every dataset finishes; an exception skips this log.
        log.info(stats.toString());
    }

    /**
     * Drops one dimension by number from the dataset's cube after checking the model, the dataset
     * and the number.
     */
    public static void dropCubeDimension(Model model, Dataset dataset, String dimensionNumber) {
        ShrekServiceFactory.SHREK_METADATA.verifyElement(model, dataset);
        ShrekServiceFactory.SHREK_METADATA.verifyDimensions(dimensionNumber);
        OlapConnection conn = null;
        try {
            conn = ShrekCubeServiceHelper.getConnection(model, dataset);
            conn.Open();
            ShrekServiceFactory.SHREK_DIMENSION.dropDimension(conn, ShrekOlapUtils.getCubeNumber(dataset), dimensionNumber);
        } finally {
            ShrekOlapUtils.close(conn);
        }
    }

    /**
     * Drops the dimensions of the cube that the dataset no longer has.
     */
    public static void dropCubeDimensions(Model model, Dataset dataset) {
        ShrekServiceFactory.SHREK_METADATA.verifyElement(model, dataset);
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(model.getId());
        // Numbers of the dataset's own dimensions, which stay in the cube.
        List<String> keep = new ArrayList<>();
        for (Dimension dimension : modelCache.getDimensionList(dataset.getId())) {
            keep.add(dimension.getNumber());
        }
        OlapConnection conn = null;
        try {
            conn = ShrekCubeServiceHelper.getConnection(model, dataset);
            conn.Open();
            String cubeNumber = ShrekOlapUtils.getCubeNumber(dataset);
            // Walks every dimension of the model and drops those the dataset lacks. For example,
            // with model dimensions A, B and C and dataset dimensions A and B, only C is dropped.
            // A cube dimension unknown to the model is never considered.
            for (Dimension dimension : modelCache.getDimensionList()) {
                if (!keep.contains(dimension.getNumber())) {
                    ShrekServiceFactory.SHREK_DIMENSION.dropDimension(conn, cubeNumber, dimension.getNumber());
                }
            }
        } finally {
            ShrekOlapUtils.close(conn);
        }
    }

    /**
     * Runs no input checks. The connection is closed after the return value has been computed.
     */
    public static boolean existCubeDimension(Model model, Dataset dataset, String dimensionNumber) {
        OlapConnection conn = null;
        try {
            conn = ShrekCubeServiceHelper.getConnection(model, dataset);
            conn.Open();
            return ShrekServiceFactory.SHREK_DIMENSION.existDimension(conn, ShrekOlapUtils.getCubeNumber(dataset), dimensionNumber);
        } finally {
            ShrekOlapUtils.close(conn);
        }
    }
}
