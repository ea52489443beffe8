/*
 * Resolves the decimal scale and the display unit for period-distribution cells. Both values come
 * from a per-metric settings map keyed by the metric member number. The metric member is picked
 * from a member list by matching its dimension number to the Metric system dimension. When no
 * usable per-metric setting exists, scale falls back to 2 and unit falls back to the caller's
 * unit.
 */
package kd.epm.eb.common.perioddistribution.domain.utils;

import java.util.Map;

import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.perioddistribution.domain.v2.MetricScaleUnitPojo;
import kd.epm.eb.common.perioddistribution.domain.v2.PeriodDisNotLeafPojo;
import kd.epm.eb.common.perioddistribution.domain.v2.PeriodDisPageContext;
import kd.epm.eb.common.pojo.MemberPojo;
import kd.epm.eb.common.utils.base.LambdaUtils;
import kd.epm.eb.common.utils.convert.Convert;

import org.apache.commons.collections4.MapUtils;

public class PeriodDisScaleAndUnitUtils {

    /**
     * Scale used when the map is empty, has no entry for the metric, or the entry has no scale.
     */
    public static final Integer DEFAULT_SCALE_INTEGER = 2;

    public static int getScaleInteger(PeriodDisPageContext periodDisPageContext,
                                      PeriodDisNotLeafPojo periodDisNotLeafPojo) {
        final Map<String, MetricScaleUnitPojo> metricScaleUnitPojoMap = periodDisPageContext.getMetricScaleUnitPojoMap();
        if (MapUtils.isNotEmpty(metricScaleUnitPojoMap)) {
            // Expects the member list to contain a member from the Metric dimension, because its
            // member number is the map key.
            final MemberPojo metricMemberPojo = LambdaUtils.getTarget(periodDisNotLeafPojo.getMemberPojoList(),
                    item -> SysDimensionEnum.Metric.getNumber().equals(item.getDimensionPojo().getDimensionNumberString()));
            final MetricScaleUnitPojo metricScaleUnitPojo = metricScaleUnitPojoMap.get(metricMemberPojo.getMemberNumberString());
            if (metricScaleUnitPojo != null) {
                final Integer metricScaleInteger = metricScaleUnitPojo.getScaleInteger();
                if (metricScaleInteger != null) {
                    return metricScaleInteger;
                }
            }
        }
        return DEFAULT_SCALE_INTEGER;
    }

    public static int getUnitInt(String unitString) {
        if (unitString != null) {
            if (unitString.startsWith("unit")) {
                // Example: "unit3" strips the four-letter prefix to "3" and returns 3; a
                // non-numeric suffix such as "unitx" yields the supplied default of 0.
                return Convert.toInt(unitString.substring(4), Integer.valueOf(0));
            } else {
                // Strings without the prefix are converted whole, for example "6" gives 6.
                return Convert.toInt(unitString);
            }
        }
        return 0;
    }

    public static int getCurrentUnitInt(final Map<String, MetricScaleUnitPojo> metricScaleUnitPojoMap,
                                        int unitInt, final String metricNumberString) {
        if (MapUtils.isEmpty(metricScaleUnitPojoMap)) {
            return unitInt;
        }
        final MetricScaleUnitPojo metricScaleUnitPojo = metricScaleUnitPojoMap.get(metricNumberString);
        if (metricScaleUnitPojo == null) {
            return unitInt;
        }
        // A metric flagged to use the report unit keeps the caller's unitInt; Boolean.TRUE.equals
        // treats a null flag as false.
        if (Boolean.TRUE.equals(metricScaleUnitPojo.getUseRptUnitBoolean())) {
            return unitInt;
        } else {
            final Integer unitInteger = metricScaleUnitPojo.getUnitInteger();
            if (unitInteger == null) {
                return unitInt;
            } else {
                // Example: an entry with the flag false and unit 4 returns 4 whatever unitInt was
                // passed.
                return unitInteger;
            }
        }
    }

    public static int getCurrentUnitInt(final Map<String, MetricScaleUnitPojo> metricScaleUnitPojoMap,
                                        int unitInt, final PeriodDisNotLeafPojo periodDisNotLeafPojo) {
        // Finds the Metric member the same way as getScaleInteger, then delegates to the overload
        // keyed by its member number.
        final MemberPojo metricMemberPojo = LambdaUtils.getTarget(periodDisNotLeafPojo.getMemberPojoList(),
                item -> SysDimensionEnum.Metric.getNumber().equals(item.getDimensionPojo().getDimensionNumberString()));
        return getCurrentUnitInt(metricScaleUnitPojoMap, unitInt, metricMemberPojo.getMemberNumberString());
    }

}
