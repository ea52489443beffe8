/*
 * Returns the platform's org-unit view type, the org view that budget control uses.
 */
package kd.epm.eb.control.utils;

import kd.bos.servicehelper.org.model.OrgViewTypeEnum;

/**
 * 预算控制使用的组织视图
 */
public class BgControlOrgUtils {

	/**
	 * 预算控制按业务单元（组织单元视图）取组织
	 */
	public static String getOrgUnitType() {
		return OrgViewTypeEnum.IS_ORGUNIT.getViewType();
	}
}
