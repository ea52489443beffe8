/*
 * Holds two fixed lookups keyed by EAS dimension field name: the EAS base data table for fields
 * whose members are stored by ID, and the system dimension each field maps to.
 */
package kd.epm.eb.business.easupgrade.constant;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import kd.epm.eb.common.enums.SysDimensionEnum;

/**
 * EAS 升级常量：EAS 预算数据的维度字段与其基础资料表、与本系统维度的对应
 */
public class EasUpgradeConstants {

    private EasUpgradeConstants() {
    }

    /**
     * 以ID存放成员的 EAS 维度字段 -> EAS 基础资料表
     */
    public static final Map<String, String> EAS_DIM_TABLE_MAP;

    /**
     * EAS 维度字段 -> 本系统维度
     */
    public static final Map<String, SysDimensionEnum> EAS_EB_DIM_MAP;

    static {
        Map<String, String> tableMap = new HashMap<>(8);
        tableMap.put("forgunit", "T_ORG_BASEUNIT");
        tableMap.put("fcurrency", "T_BD_CURRENCY");
        tableMap.put("fversion", "T_MBG_VERSION");
        tableMap.put("fscenario", "T_MBG_SCENARIO");
        tableMap.put("fperiod", "T_BD_PERIOD");
        // The map is wrapped as unmodifiable, so calling put on it throws
        // UnsupportedOperationException.
        EAS_DIM_TABLE_MAP = Collections.unmodifiableMap(tableMap);

        Map<String, SysDimensionEnum> dimMap = new HashMap<>(8);
        dimMap.put("forgunit", SysDimensionEnum.Entity);
        dimMap.put("fcurrency", SysDimensionEnum.Currency);
        dimMap.put("fversion", SysDimensionEnum.Version);
        dimMap.put("fscenario", SysDimensionEnum.DataType);
        dimMap.put("fperiod", SysDimensionEnum.BudgetPeriod);
        // f2 has no entry in the table map, so a lookup for f2 there gives null.
        dimMap.put("f2", SysDimensionEnum.Account);
        EAS_EB_DIM_MAP = Collections.unmodifiableMap(dimMap);
    }
}
