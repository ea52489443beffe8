/*
 * Lists the control parameter modes, each pairing a string code with a multi-language display name
 * that getName loads through loadKDString on every call.
 */
package kd.epm.eb.control.impl.model;

import kd.bos.exception.KDBizException;
import kd.epm.eb.common.enums.MultiLangEnumBridge;

public enum ControlParamType {
	// 全局默认的控制方式
	NORMAL("normal", new MultiLangEnumBridge("控制预算","ControlParamType_0","epm-eb-business")), 
	OUT_CONDITION("out_condition",new MultiLangEnumBridge("匹配规则条件过滤","ControlParamType_1","epm-eb-business")), 
	WHITELIST("whitelist",new MultiLangEnumBridge("控制白名单内","ControlParamType_2","epm-eb-business")), 
	BLACKLIST("blacklist",new MultiLangEnumBridge("控制黑名单外","ControlParamType_3","epm-eb-business")),
	FREESTYLE("freestyle",new MultiLangEnumBridge("自由控制","ControlParamType_4","epm-eb-business"));
	private String code;
	private MultiLangEnumBridge name;

	ControlParamType(String code, MultiLangEnumBridge name) {
		this.code = code;
		this.name = name;
	}

	public String getCode() {
		return code;
	}

	public String getName() {
		return this.name.loadKDString();
	}

	/**
	 * Matches codes with case-sensitive equals; a null or unknown code ends the loop without a
	 * match and yields null, so callers must check the result.
	 */
	public static ControlParamType getTypeByCode(String code) {
		for (ControlParamType controlParamType : values()) {
			if (controlParamType.code.equals(code))
				return controlParamType;
		}
		new KDBizException("error code");
		return null;
	}
}
