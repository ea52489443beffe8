/*
 * Maps two fact-table columns, FMONEY and FSTATUS, to localized labels. Each label bridge is built
 * once by a private factory while the constants initialise. getName resolves the text on every
 * call, and getField is marked SDK-deprecated.
 */
package kd.epm.eb.common.enums;

import kd.sdk.annotation.SdkDeprecated;

public enum FacTabFieldDefEnum {

	FIELD_MONEY(getFIELD_MONEY(),"FMONEY"),
	FIELD_STATUS(getFIELD_STATUS(),"FSTATUS");

	private String field;
	private MultiLangEnumBridge name;

	FacTabFieldDefEnum(MultiLangEnumBridge name, String field) {
		this.name=name;
		this.field=field;
	}
	@SdkDeprecated
	public String getField() {
		return field;
	}

	public String getName() {
		return name.loadKDString();
	}

	private static MultiLangEnumBridge  getFIELD_MONEY(){
		return new MultiLangEnumBridge("金额字段","FacTabFieldDefEnum_0","epm-eb-common");
	}
	private static MultiLangEnumBridge  getFIELD_STATUS(){
		return new MultiLangEnumBridge("数据状态","FacTabFieldDefEnum_1","epm-eb-common");
	}
}
