/*
 * Marks whether a rule runs on the OLAP store or in the algorithm engine.
 */
package kd.epm.eb.olap.service.enums;

/**
 * 规则的运算方式：简单规则直接在多维库（olap）上运算，其余走算法引擎
 */
public enum CheckResult {
    OlapCalc,
    AlgoCalc
}
