/*
 * Everything a server's query needs. The properties hold switches read through isTrue, and the
 * view map goes from String keys to Long view ids.
 */
package kd.epm.eb.olap.api.dataSource;

import java.util.Map;

import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.olap.impl.base.KDProperties;
import kd.epm.eb.olap.impl.dataSource.KDOlapQuery;

/**
 * 多维数据访问请求：体系、业务模型（数据集）、维度视图、查询，以及控制访问方式的参数
 */
public interface IKDOlapRequest {

    IModelCacheHelper getModelCache();

    Long getModelId();

    Long getBizModelId();

    Map<String, Long> getViewMap();

    KDOlapQuery getOlapQuery();

    KDProperties getProperties();
}
