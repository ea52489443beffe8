/*
 * Lists the kinds of budget control operation. Each constant pairs a stable string code with a
 * multilingual display name, which is built from a default Chinese label, a resource key and the
 * epm-eb-business resource project.
 */
package kd.epm.eb.control.eums;

import kd.epm.eb.common.enums.MultiLangEnumBridge;

public enum ControlOperationEnum {
	OCCUPATIONPLUGIN( "pluginoccupation", new MultiLangEnumBridge("插件占用", "ControlOperationEnum_0", "epm-eb-business")),
	EXECUTEPLUGIN( "pluginexecute", new MultiLangEnumBridge("插件执行", "ControlOperationEnum_1", "epm-eb-business")),
	RETURNPLUGIN( "pluginreturn", new MultiLangEnumBridge("插件返还", "ControlOperationEnum_3", "epm-eb-business")),
	CLOSEPLUGIN( "pluginclose", new MultiLangEnumBridge("插件关闭", "ControlOperationEnum_2", "epm-eb-business")),
	OCCUPATIONBUDGET( "occupationBudget", new MultiLangEnumBridge("接口占用", "ControlOperationEnum_4", "epm-eb-business")),
	EXECUTEBUDGET( "executeBudget", new MultiLangEnumBridge("接口执行", "ControlOperationEnum_5", "epm-eb-business")),
	USERRETURN("userreturn",new MultiLangEnumBridge("手动返还", "ControlOperationEnum_6", "epm-eb-business"));

	/**
	 * Runs once per constant. The enum has no lookup from a code, so callers compare getNumber
	 * themselves, and the resource key, not declaration order, selects each translation.
	 */
	ControlOperationEnum(String number, MultiLangEnumBridge name) {
		this.number = number;
		this.name = name;
	}

	public String getNumber() {
		return number;
	}

	public MultiLangEnumBridge getName() {
		return name;
	}

	private final String number;
	private final MultiLangEnumBridge name;

}
