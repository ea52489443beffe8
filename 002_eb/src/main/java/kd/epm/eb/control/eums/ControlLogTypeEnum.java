/*
 * Lists the kinds of detail a control log records, each with a stored number, a default Chinese
 * title and a resource key. The number is kept with a log entry as its type, and getAlias turns
 * the constant into the column title by looking up its resource key in the epm-eb-business
 * resources, with the Chinese text as the default. The constants are grouped by the setting they
 * trace: centralized control, control dimension settings, the control process, the control result,
 * default control rules, rule groups, rule settings, version settings, whitelists, dimension
 * matching rules and registered bills.
 */
package kd.epm.eb.control.eums;

import kd.bos.dataentity.resource.ResManager;

/**
 * 控制日志明细的类型：number is what a log entry stores as its type, alias the column title the
 * log detail shows.
 */
public enum ControlLogTypeEnum {

	/**
	 * Each number is the constant name in lower case; because log entries store it, renaming a
	 * number would leave entries already stored without a matching type.
	 */
	CENTRALIZEDACCOUNT("centralizedaccount", "集中控制-科目", "ControlLogTypeEnum_0"),
	CENTRALIZEDMODEL("centralizedmodel", "集中控制-体系", "ControlLogTypeEnum_1"),
	CENTRALIZEDORG("centralizedorg", "集中控制-组织", "ControlLogTypeEnum_2"),
	CENTRALIZEDRANGE("centralizedrange", "集中控制-范围", "ControlLogTypeEnum_3"),
	CONTROLDIMSETDIM("controldimsetdim", "控制维度设置-维度", "ControlLogTypeEnum_4"),
	CONTROLDIMSETMODEL("controldimsetmodel", "控制维度设置-体系", "ControlLogTypeEnum_5"),
	CONTROLDIMSETORG("controldimsetorg", "控制维度设置-组织", "ControlLogTypeEnum_6"),
	/**
	 * The control process entries trace how a bill's amount was handled: accumulation, condition,
	 * execution, occupation, range, and for write-offs the bill, detail id, entry id, name, type
	 * and amount.
	 */
	CONTROLPROCESSADD("controlprocessadd", "控制过程-累计", "ControlLogTypeEnum_7"),
	CONTROLPROCESSCONDITION("controlprocesscondition", "控制过程-条件", "ControlLogTypeEnum_8"),
	CONTROLPROCESSEXECUTE("controlprocessexecute", "控制过程-执行", "ControlLogTypeEnum_9"),
	CONTROLPROCESSOCC("controlprocessocc", "控制过程-占用", "ControlLogTypeEnum_10"),
	CONTROLPROCESSRANGE("controlprocessrange", "控制过程-范围", "ControlLogTypeEnum_11"),
	CONTROLPROCESSWRITEOFFBILL("controlprocesswriteoffbill", "控制过程-冲销-单据", "ControlLogTypeEnum_12"),
	CONTROLPROCESSWRITEOFFDETAILID("controlprocesswriteoffdetailid", "控制过程-冲销-明细ID", "ControlLogTypeEnum_13"),
	CONTROLPROCESSWRITEOFFENTRYID("controlprocesswriteoffentryid", "控制过程-冲销-分录ID", "ControlLogTypeEnum_14"),
	CONTROLPROCESSWRITEOFFNAME("controlprocesswriteoffname", "控制过程-冲销-名称", "ControlLogTypeEnum_15"),
	CONTROLPROCESSWRITEOFFTYPE("controlprocesswriteofftype", "控制过程-冲销-类型", "ControlLogTypeEnum_16"),
	CONTROLPROCESSWRITEOFFVALUE("controlprocesswriteoffvalue", "控制过程-冲销-金额", "ControlLogTypeEnum_17"),
	CONTROLRESULT("controlresult", "控制结果", "ControlLogTypeEnum_18"),
	CONTROLRULEDEFAULTALLOWANCE("controlruledefaultallowance", "默认控制规则-允许超额", "ControlLogTypeEnum_19"),
	CONTROLRULEDEFAULTBEYOND("controlruledefaultbeyond", "默认控制规则-超预算", "ControlLogTypeEnum_20"),
	CONTROLRULEDEFAULTCOEFFICIENT("controlruledefaultcoefficient", "默认控制规则-控制系数", "ControlLogTypeEnum_21"),
	CONTROLRULEDEFAULTFREE("controlruledefaultfree", "默认控制规则-自由控制", "ControlLogTypeEnum_22"),
	CONTROLRULEDEFAULTTYPE("controlruledefaulttype", "默认控制规则-类型", "ControlLogTypeEnum_23"),
	CONTROLRULEGROUPADD("controlrulegroupadd", "控制规则组-累计", "ControlLogTypeEnum_24"),
	CONTROLRULEGROUPALLOWANCE("controlrulegroupallowance", "控制规则组-允许超额", "ControlLogTypeEnum_25"),
	CONTROLRULEGROUPBEYOND("controlrulegroupbeyond", "控制规则组-超预算", "ControlLogTypeEnum_26"),
	CONTROLRULEGROUPCOEFFICIENT("controlrulegroupcoefficient", "控制规则组-控制系数", "ControlLogTypeEnum_27"),
	CONTROLRULEGROUPMEMBER("controlrulegroupmember", "控制规则组-成员", "ControlLogTypeEnum_28"),
	CONTROLRULEGROUPOBO("controlrulegroupobo", "控制规则组-逐级控制", "ControlLogTypeEnum_29"),
	CONTROLRULEGROUPORG("controlrulegrouporg", "控制规则组-组织", "ControlLogTypeEnum_30"),
	CONTROLRULEGROUPTIME("controlrulegrouptime", "控制规则组-期间", "ControlLogTypeEnum_31"),
	CONTROLRULEGROUPTYPE("controlrulegrouptype", "控制规则组-类型", "ControlLogTypeEnum_32"),
	CONTROLRULESETACCOUNT("controlrulesetaccount", "控制规则设置-科目", "ControlLogTypeEnum_33"),
	CONTROLRULESETALLOWANCE("controlrulesetallowance", "控制规则设置-允许超额", "ControlLogTypeEnum_34"),
	CONTROLRULESETBEYOND("controlrulesetbeyond", "控制规则设置-超预算", "ControlLogTypeEnum_35"),
	CONTROLRULESETCOEFFICIENT("controlrulesetcoefficient", "控制规则设置-控制系数", "ControlLogTypeEnum_36"),
	CONTROLRULESETORG("controlrulesetorg", "控制规则设置-组织", "ControlLogTypeEnum_37"),
	CONTROLRULESETTIME("controlrulesettime", "控制规则设置-期间", "ControlLogTypeEnum_38"),
	CONTROLRULESETTYPE("controlrulesettype", "控制规则设置-类型", "ControlLogTypeEnum_39"),
	CONTROLRULESETUSERDEFINE("controlrulesetuserdefine", "控制规则设置-自定义", "ControlLogTypeEnum_40"),
	CONTROLVERSIONSETAUDITTRAIL("controlversionsetaudittrail", "控制版本设置-审计线索", "ControlLogTypeEnum_41"),
	CONTROLVERSIONSETDATATYPE("controlversionsetdatatype", "控制版本设置-数据类型", "ControlLogTypeEnum_42"),
	CONTROLVERSIONSETMODEL("controlversionsetmodel", "控制版本设置-体系", "ControlLogTypeEnum_43"),
	CONTROLVERSIONSETTIME("controlversionsettime", "控制版本设置-期间", "ControlLogTypeEnum_44"),
	CONTROLVERSIONSETVER("controlversionsetver", "控制版本设置-版本", "ControlLogTypeEnum_45"),
	CONTROLWHITELISTBASEDATA("controlwhitelistbasedata", "控制白名单-基础资料", "ControlLogTypeEnum_46"),
	CONTROLWHITELISTBILL("controlwhitelistbill", "控制白名单-单据", "ControlLogTypeEnum_47"),
	CONTROLWHITELISTEXT("controlwhitelistext", "控制白名单-扩展", "ControlLogTypeEnum_48"),
	CONTROLWHITELISTORG("controlwhitelistorg", "控制白名单-组织", "ControlLogTypeEnum_49"),
	CONTROLWHITELISTTYPE("controlwhitelisttype", "控制白名单-类型", "ControlLogTypeEnum_50"),
	/**
	 * The dimension matching rule entries include one mapping entry per dimension kind: account,
	 * change type, currency, metric, organisation, period and user-defined dimension.
	 */
	DIMMATERULEBILL("dimmaterulebill", "维度匹配规则-单据", "ControlLogTypeEnum_51"),
	DIMMATERULECONDITION("dimmaterulecondition", "维度匹配规则-条件", "ControlLogTypeEnum_52"),
	DIMMATERULEGROUP("dimmaterulegroup", "维度匹配规则-分组", "ControlLogTypeEnum_53"),
	DIMMATERULEMAPPINGACCOUNT("dimmaterulemappingaccount", "维度匹配规则-映射-科目", "ControlLogTypeEnum_54"),
	DIMMATERULEMAPPINGCHANGETYPE("dimmaterulemappingchangetype", "维度匹配规则-映射-变动类型", "ControlLogTypeEnum_55"),
	DIMMATERULEMAPPINGCURRENCY("dimmaterulemappingcurrency", "维度匹配规则-映射-币种", "ControlLogTypeEnum_56"),
	DIMMATERULEMAPPINGMETRIC("dimmaterulemappingmetric", "维度匹配规则-映射-度量", "ControlLogTypeEnum_57"),
	DIMMATERULEMAPPINGORG("dimmaterulemappingorg", "维度匹配规则-映射-组织", "ControlLogTypeEnum_58"),
	DIMMATERULEMAPPINGPERIOD("dimmaterulemappingperiod", "维度匹配规则-映射-期间", "ControlLogTypeEnum_59"),
	DIMMATERULEMAPPINGUSERDEF("dimmaterulemappinguserdef", "维度匹配规则-映射-自定义维度", "ControlLogTypeEnum_60"),
	DIMMATERULEMODEL("dimmaterulemodel", "维度匹配规则-体系", "ControlLogTypeEnum_61"),
	DIMMATERULETIME("dimmateruletime", "维度匹配规则-期间", "ControlLogTypeEnum_62"),
	/**
	 * Unlike the other numbers, this one carries the p_ prefix, so its stored value is not simply
	 * the lower-case constant name.
	 */
	P_CONTROLRELEDEFAULT("p_controlreledefault", "默认控制关系", "ControlLogTypeEnum_63"),
	/**
	 * Resource keys run from ControlLogTypeEnum_0 to ControlLogTypeEnum_64 in declaration order; a
	 * new constant needs an unused key, because a repeated key would show another entry's
	 * translated title.
	 */
	REGISTBILLDEFAULTMULTI("registbilldefaultmulti", "注册单据-默认多次控制", "ControlLogTypeEnum_64");

	/**
	 * The value a log entry keeps as its type.
	 */
	private final String number;
	/**
	 * Default Chinese title that is passed to ResManager together with resKey.
	 */
	private final String alias;
	/**
	 * Key of the title in the epm-eb-business resources; each constant has its own key.
	 */
	private final String resKey;

	ControlLogTypeEnum(String number, String alias, String resKey) {
		this.number = number;
		this.alias = alias;
		this.resKey = resKey;
	}

	/**
	 * The stored form of the type; getAlias gives the text shown for it.
	 */
	public String getNumber() {
		return number;
	}

	/**
	 * The title is resolved on each call, not cached, so it follows the language of the current
	 * request.
	 */
	public String getAlias() {
		return ResManager.loadKDString(alias, resKey, "epm-eb-business");
	}
}
