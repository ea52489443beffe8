/*
 * Gives the dimension order that cell member arrays must be read by.
 */
package kd.epm.eb.olap.api.metadata;

import kd.epm.eb.common.cache.IModelCacheHelper;

/**
 * 单元所在的多维数据集：模型缓存与维度顺序
 */
public interface IOlapBase {

    IModelCacheHelper getModelCache();

    /**
     * 多维数据集的维度编码，与单元成员的顺序一致
     */
    String[] getDimensions();
}
