package kd.epm.eb.common.template.style;

/**
 * 模板标题枚举
 */

public enum TemplateTitleEnum {

}
