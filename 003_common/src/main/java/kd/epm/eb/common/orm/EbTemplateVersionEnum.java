package kd.epm.eb.common.orm;

/**
 * 版本枚举类
 *
 */
public enum EbTemplateVersionEnum {
    // Version2 版本
    V2
}
