/*
 * Estimates how many cells a set of member combinations spans by multiplying the count of distinct
 * member codes per dimension, and reads the balance-check limit from a background parameter.
 */
package kd.epm.eb.common.utils.limiting;

import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.Collection;
import java.util.Map;
import java.util.Set;

import kd.epm.eb.common.utils.param.BgParamUtils;

/**
 * 成员笛卡尔积规模限制
 */
public class LimitingUtils {

    /**
     * 成员笛卡尔积是否超出限制
     *
     * @param members 成员集合，每项为 维度 -> 成员编码
     * @return true 超出限制
     */
    public static boolean isLimiting(Collection<Map<String, String>> members, int CartesianSize) {
        if (members != null && !members.isEmpty()) {
            Map<String, Set<String>> dimMembers = Maps.newLinkedHashMap();
            for (Map<String, String> member : members) {
                for (Map.Entry<String, String> entry : member.entrySet()) {
                    // Collects each dimension's distinct member codes, so a code repeated across
                    // maps counts once.
                    Set<String> memNumbers = dimMembers.computeIfAbsent(entry.getKey(), f -> Sets.newLinkedHashSet());
                    memNumbers.add(entry.getValue());
                }
            }
            long size = 0L;
            for (Set<String> memNumber : dimMembers.values()) {
                // Zero only before the first dimension, since every set holds at least one code;
                // e.g. A={a1,a2}, B={b1,b2,b3} gives 2 then 6.
                if (size != 0) {
                    size = size * memNumber.size();
                } else {
                    size = memNumber.size();
                }
            }
            return size > CartesianSize;
        }
        return false;
    }


    /**
     * 成员超额数据限制大小
     */
    public static int getControlBalanceLimiting() {
        // Falls back to 100000 when the parameter is unset or unparsable; any stored value is
        // clamped into 10000..500000.
        return BgParamUtils.loadIntParam(
                BgParamUtils.EPM_PARAM_BALANCE_CHECK_MEMBER_MAXSIZE, 100000, 10000, 500000);
    }


}
