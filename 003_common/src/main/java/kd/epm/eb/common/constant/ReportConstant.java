/*
 * Two keys for float-area member data, a plain one and one with a _cache suffix.
 */
package kd.epm.eb.common.constant;

public class ReportConstant {

	/** 浮动区域成员信息 */
	public static final String REPORT_AREA_FLOAT_MEMBERS = "areaFloatMembers";
	/** 浮动区域成员信息(缓存) */
	public static final String REPORT_AREA_FLOAT_MEMBERS_CACHE = "areaFloatMembers_cache";

}
