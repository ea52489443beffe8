/*
 * Lists import and export operations for template, member data and dimension management
 * permissions. Each operation carries a localized name and a one-letter code from A to F.
 * getPermOpType turns a stored code back into its constant and rejects anything else with a
 * KDBizException.
 */
package kd.epm.eb.common.permission.enums;

import kd.bos.exception.KDBizException;
import kd.epm.eb.common.enums.MultiLangEnumBridge;

public enum PermOpType {

	/**
	 * Codes pair as import then export for each kind: template A and B, member data C and D,
	 * dimension management E and F.
	 */
	TEMPPERMIMPORT(getTEMPPERMIMPORT(), "A"), TEMPPERMEXPORT(getTEMPPERMEXPORT(), "B"),

	DATAPERMIMPORT(getDATAPERMIMPORT(), "C"), DATAPERMEXPORT(getDATAPERMEXPORT(), "D"),

	MANAGEPERMIMPORT(getMANAGEPERMIMPORT(), "E"), MANAGEPERMEXPORT(getMANAGEPERMEXPORT(), "F");

	private MultiLangEnumBridge name;
	private String value;

	PermOpType(MultiLangEnumBridge name, String value) {
		this.name = name;
		this.value = value;
	}

	public String getName() {
		return name.loadKDString();
	}

	public String getValue() {
		return this.value;
	}

	private static MultiLangEnumBridge getTEMPPERMIMPORT() {
		return new MultiLangEnumBridge("模板权限导入", "PermOpType_1", "epm-eb-common");
	}

	private static MultiLangEnumBridge getTEMPPERMEXPORT() {
		return new MultiLangEnumBridge("模板权限导出", "PermOpType_2", "epm-eb-common");
	}

	private static MultiLangEnumBridge getDATAPERMIMPORT() {
		return new MultiLangEnumBridge("成员数据权限导入", "PermOpType_3", "epm-eb-common");
	}

	private static MultiLangEnumBridge getDATAPERMEXPORT() {
		return new MultiLangEnumBridge("成员数据权限导出", "PermOpType_4", "epm-eb-common");
	}

	private static MultiLangEnumBridge getMANAGEPERMIMPORT() {
		return new MultiLangEnumBridge("维度管理权限导入", "PermOpType_5", "epm-eb-common");
	}

	private static MultiLangEnumBridge getMANAGEPERMEXPORT() {
		return new MultiLangEnumBridge("维度管理权限导出", "PermOpType_6", "epm-eb-common");
	}

	/**
	 * Matching is exact string equality called on each constant's code, so a null or lowercase
	 * code never matches and reaches the exception.
	 */
	public static PermOpType getPermOpType(String value) {
		for (PermOpType permOpType : values()) {
			if (permOpType.getValue().equals(value)) {
				return permOpType;
			}
		}

		throw new KDBizException("Invalid PermOpType value: " + value);
	}
}
