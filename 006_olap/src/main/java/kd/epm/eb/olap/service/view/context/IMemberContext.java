/*
 * Gives member save, import and check code read access to the model cache, the dimension, the
 * view, operator and time details, and the custom properties on the dimension; SaveMemberContext
 * implements it.
 */
package kd.epm.eb.olap.service.view.context;

import java.util.Date;
import java.util.List;

import kd.bos.lang.Lang;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Model;
import kd.epm.eb.common.cache.propertycache.entity.MemberPropCache;
import kd.epm.eb.common.entity.property.CustomProperty;

/**
 * 维度成员操作（保存、导入、校验）的上下文：体系、维度、视图、操作人与时间、自定义属性
 */
public interface IMemberContext {

    IModelCacheHelper getModelCache();

    Model getModel();

    String getDimNumber();

    Dimension getDimension();

    Long getDimensionId();

    /** 成员实体编码 */
    String getMemberModel();

    /** 成员表名 */
    String getMemberTable();

    Long getViewId();

    /** 是否在视图上操作 */
    boolean hasView();

    /** 新增科目成员所在的数据集 */
    Long getDatasetId();

    long getUserId();

    Date getTime();

    Lang getLang();

    MemberPropCache getPropCache();

    /** 维度上的自定义属性 */
    List<CustomProperty> getProperties();

    /**
     * Tells whether the dimension has any custom properties from getProperties.
     */
    boolean hasCustomProperty();
}
