package kd.epm.eb.olap.api.metadata;

import java.util.Map;

import kd.epm.eb.common.bgmddatalock.IBgmdDataLockCache;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.permission.IMemberPermCache;
import kd.epm.eb.common.utils.LogStats;
import kd.epm.eb.olap.api.base.IKDBaseObject;
import kd.epm.eb.olap.api.base.IKDValue;

/**
 * 概述：多维数据集单元接口
 */
public interface IKDCell extends IKDBaseObject {

    /**
     * 获取单元元数据
     */
    IKDCellMeta getMeta();

    /**
     * 获取单元ID
     */
    Long getId();

    /**
     * 设置单元ID
     */
    void setId(Long id);

    /**
     * 获取单元数值
     */
    IKDValue getValue();

    /**
     * 设置单元数值
     */
    void setValue(IKDValue value);

    /**
     * 获取旧单元数值
     */
    IKDValue getOldValue();

    /**
     * 设置旧单元数值
     */
    void setOldValue(IKDValue oldValue);

    /**
     * 单元是否明细数据
     */
    boolean isDetail(IModelCacheHelper modelCacheHelper, String[] dimArray, final Long bizModelId);

    /**
     * 设置单元是否明细数据
     */
    void setDetail(boolean detail);

    /**
     * 获取单元是否明细数据
     */
    boolean getDetail();

    /**
     * 是否有写入权限
     *
     * @param memberPermCache 点权限
     * @param allDims         多维数据集所有维度编码，包含空维度，即KDDimension#DIMENSION_NULL_NUMBER
     * @param entityMemberIds 多维数据集单元地址下的维成员ID
     */
    boolean hasWrite(final IMemberPermCache memberPermCache, final String[] allDims, final Map<String, Long> entityMemberIds);

    /**
     * 获取锁定状态的计算公式
     *
     * @param cache       计算公式锁定缓存
     * @param entityItems 地址下维ID
     * @return 返回true 忽略输入值
     * false 不忽略输入值
     */
    boolean isLock(IBgmdDataLockCache cache, final int[] entityItems);

    /**
     * 比较
     *
     * @return 如果相等，则返回true
     */
    boolean compareValue(IKDCell other);

    /**
     * 获取单元Key
     */
    String getKey();

    /**
     * 获取单元Key
     */
    String getKey(IOlapBase ctx);

    /**
     * 获取维度Key
     *
     * @return 单元的维度Key
     */
    Long getDimKey(IOlapBase ctx);
    /**
     * 获取维度Key
     *
     * @return 单元的维度Key
     */
    Long getDimKey(IOlapBase ctx, LogStats log);

    /**
     * 获取维度Key
     *
     * @return 单元的维度Key
     */
    Long getDimKeyByAll(IOlapBase ibase);

    /**
     * 获取维度Key
     *
     * @return 单元的维度Key
     */
    Long getDimKeyByAll(IOlapBase ibase,LogStats log);

}
