package kd.epm.eb.common.entity.property;

/**
 * 属性缓存的过滤键：自身的键与所属对象的键
 */
public interface IPropertyFilter {

    /** 自身的键（ID 文本） */
    String getKey();

    /** 所属对象的键：属性为维度编码，属性值为属性 ID 文本 */
    String getForeignKey();
}
