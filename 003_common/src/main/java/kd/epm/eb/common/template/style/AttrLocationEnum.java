package kd.epm.eb.common.template.style;

/**
 * 属性位置枚举
 */

public enum AttrLocationEnum {



}
