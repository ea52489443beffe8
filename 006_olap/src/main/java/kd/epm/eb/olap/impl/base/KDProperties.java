/*
 * Named IKDValue parameters kept in insertion order. Setting an existing name replaces its value,
 * and a missing name reads as null.
 */
package kd.epm.eb.olap.impl.base;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.epm.eb.olap.api.base.IKDValue;

/**
 * 请求或服务管理器上的命名参数
 */
public class KDProperties {

    private final Map<String, IKDValue> values = new LinkedHashMap<>(8);

    public void setPropertyValue(String name, IKDValue value) {
        values.put(name, value);
    }

    public IKDValue getPropertyValue(String name) {
        return values.get(name);
    }

    /**
     * 参数值为 "true"（忽略大小写）或非零数值时为真
     */
    public boolean isTrue(String name) {
        // A missing entry or a null value is false. Strings count only as "true" in any case or
        // "1" after trimming, so "2" and "yes" are false. Other values are true when their decimal
        // is nonzero, for example 0.5.
        IKDValue value = values.get(name);
        if (value == null || value.getValue() == null) {
            return false;
        }
        if (value.isString()) {
            return "true".equalsIgnoreCase(value.getString().trim()) || "1".equals(value.getString().trim());
        }
        java.math.BigDecimal decimal = value.getDecimal();
        return decimal != null && decimal.signum() != 0;
    }
}
