/*
 * The codes "1" and "2" are the stored values of a scheme's srcmetrictype, and getCode returns the
 * string to compare against it.
 */
package kd.epm.eb.business.dataintegration.entity;

/**
 * 源度量类型（方案 srcmetrictype 字段的取值）：单度量取一个值字段，多度量按度量映射逐个取值
 */
public enum DataIntegrationMetricType {
    SINGLE("1"),
    MULTIPLE("2");

    private final String code;

    DataIntegrationMetricType(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
