/*
 * Carries no fields of its own; only serial version 1 is declared.
 */
package kd.epm.eb.common.dao.rulecontrol;

import java.io.Serializable;

/**
 * 规则控制导入数据：逐一成员范围
 */
public class OboMemberRangePojo implements Serializable {
    private static final long serialVersionUID = 1L;
}
