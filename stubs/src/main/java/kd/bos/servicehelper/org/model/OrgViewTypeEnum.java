// Stand-in for the host platform: the kinds of organisation view (view type numbers as text).
package kd.bos.servicehelper.org.model;

public enum OrgViewTypeEnum {
	IS_ORGUNIT("0"), IS_ADMINISTRATIVE("1"), IS_ACCOUNTING("10"), IS_BUDGET("15");

	private final String viewType;

	OrgViewTypeEnum(String viewType) {
		this.viewType = viewType;
	}

	public String getViewType() {
		return viewType;
	}
}
