/*
 * Builds IKDOlapRequest instances through a single factory that fills in defaults and wraps the
 * select command in a KDOlapQuery. The nested request keeps every input in a final field and
 * returns it unchanged. The one exception is the properties object, which each request creates
 * fresh.
 */
package kd.epm.eb.olap.impl.utils;

import java.util.HashMap;
import java.util.Map;

import kd.bos.olap.dataSources.SelectCommandInfo;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.olap.api.dataSource.IKDOlapRequest;
import kd.epm.eb.olap.impl.base.KDProperties;
import kd.epm.eb.olap.impl.dataSource.KDOlapQuery;
import kd.epm.eb.olap.service.request.Options;

/**
 * 构造多维数据访问请求
 */
public class KDOlapRequestUtils {

    private KDOlapRequestUtils() {
    }

    public static IKDOlapRequest of(IModelCacheHelper modelCache, Long modelId, Long bizModelId, Map<String, Long> viewMap,
                                    SelectCommandInfo query, Options options) {
        // A null view map becomes an empty HashMap and null options become a new Options, so the
        // stored view map is never null. The model cache, ids and query are passed through without
        // checks.
        return new KDOlapRequest(modelCache, modelId, bizModelId, viewMap == null ? new HashMap<>(0) : viewMap,
                new KDOlapQuery(query), options == null ? new Options() : options);
    }

    /**
     * Private to the utility class, so of is the only way to build one.
     */
    private static class KDOlapRequest implements IKDOlapRequest {

        private final IModelCacheHelper modelCache;

        private final Long modelId;

        private final Long bizModelId;

        private final Map<String, Long> viewMap;

        private final KDOlapQuery olapQuery;

        private final Options options;

        /**
         * Created per request object, so properties put on one request are not seen by another.
         */
        private final KDProperties properties = new KDProperties();

        KDOlapRequest(IModelCacheHelper modelCache, Long modelId, Long bizModelId, Map<String, Long> viewMap, KDOlapQuery olapQuery, Options options) {
            this.modelCache = modelCache;
            this.modelId = modelId;
            this.bizModelId = bizModelId;
            this.viewMap = viewMap;
            this.olapQuery = olapQuery;
            this.options = options;
        }

        @Override
        public IModelCacheHelper getModelCache() {
            return modelCache;
        }

        @Override
        public Long getModelId() {
            return modelId;
        }

        @Override
        public Long getBizModelId() {
            return bizModelId;
        }

        @Override
        public Map<String, Long> getViewMap() {
            return viewMap;
        }

        @Override
        public KDOlapQuery getOlapQuery() {
            return olapQuery;
        }

        @Override
        public KDProperties getProperties() {
            return properties;
        }
    }
}
