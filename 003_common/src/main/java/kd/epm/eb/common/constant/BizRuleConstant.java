/*
 * Constants for business rules: the main and formula member table names, plus a fixed group of
 * system dimension numbers.
 */
package kd.epm.eb.common.constant;

import com.google.common.collect.Sets;

import java.util.Set;

import kd.epm.eb.common.enums.SysDimensionEnum;

public class BizRuleConstant {

    public static final String main_table = "t_eb_bizruleset";
    public static final String sub_memb_table = "t_eb_bizruleformulaacc";

    /**
     * rule部分维度不允许混合成员+层次控制的
     */
    public static final Set<String> notInNotLeafStoreDims = Sets.newHashSet(SysDimensionEnum.Version.getNumber(), SysDimensionEnum.Currency.getNumber(), SysDimensionEnum.DataType.getNumber(), SysDimensionEnum.Metric.getNumber());
}
