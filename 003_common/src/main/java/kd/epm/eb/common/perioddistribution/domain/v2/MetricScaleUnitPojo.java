/*
 * Carries the display settings for one metric member: its number, a scale, a unit, a report-unit
 * flag and a format string, all nullable boxed values. Each setter returns the same instance, so a
 * caller can fill one object in a chain such as new
 * MetricScaleUnitPojo().setScaleInteger(2).setUnitInteger(1).
 */
package kd.epm.eb.common.perioddistribution.domain.v2;

import java.io.Serializable;

/**
 * 指标元数据缩放单位pojo
 */
public class MetricScaleUnitPojo implements Serializable {

    /**
     * 指标成员编码
     */
    private String metricMemberNumberString;

    /**
     * 缩放
     */
    private Integer scaleInteger;

    /**
     * 单位
     */
    private Integer unitInteger;
 
    /**
     *使用报表单位
     */
    private Boolean useRptUnitBoolean;

    /**
     * 格式
     */
    private String fmString;
   

 
	public String getMetricMemberNumberString() {
		return metricMemberNumberString;
	}

	public MetricScaleUnitPojo setMetricMemberNumberString(String metricMemberNumberString) {
		this.metricMemberNumberString = metricMemberNumberString;
		return this;
	}

	public Integer getScaleInteger() {
		return scaleInteger;
	}

	public MetricScaleUnitPojo setScaleInteger(Integer scaleInteger) {
		this.scaleInteger = scaleInteger;
		return this;
	}

	public Integer getUnitInteger() {
		return unitInteger;
	}

	public MetricScaleUnitPojo setUnitInteger(Integer unitInteger) {
		this.unitInteger = unitInteger;
		return this;
	}

	/**
	 * Returns a Boolean that stays null until it is set, so testing it directly in an if unboxes
	 * it and throws NullPointerException when it is unset.
	 */
	public Boolean getUseRptUnitBoolean() {
		return useRptUnitBoolean;
	}

	public MetricScaleUnitPojo setUseRptUnitBoolean(Boolean useRptUnitBoolean) {
		this.useRptUnitBoolean = useRptUnitBoolean;
		return this;
	}

	public String getFmString() {
		return fmString;
	}

	public MetricScaleUnitPojo setFmString(String fmString) {
		this.fmString = fmString;
		return this;
	}

	
}
