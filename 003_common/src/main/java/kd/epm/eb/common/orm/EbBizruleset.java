/*
 * Holds one row of t_eb_bizruleset, the table of data calculation definitions, as a serializable
 * object. For each column it declares two public string constants: the bare entity key and the
 * f-prefixed column name. After them comes the field whose annotation ties it to that column.
 * Other code can name any key or column through the class without creating an instance. Most
 * setters return this so they can be chained, but the last four return void. Every field is boxed,
 * so a value that was never set reads as null.
 */
package kd.epm.eb.common.orm;

import java.io.Serializable;

import kd.epm.eb.common.utils.base.OrmColumnAnnotation;
import kd.epm.eb.common.utils.base.OrmColumnMaxLengthAnnotation;
import kd.epm.eb.common.utils.base.OrmTableAnnotation;

/**
 * 数据计算定义表
 */
@OrmTableAnnotation(value = EbBizruleset.t_eb_bizruleset)
public class EbBizruleset implements Serializable {

	/**
	 * Kept fixed so serialization does not compute an id from the class shape.
	 */
	private static final long serialVersionUID = -1L;

	/**
	 * Entity name and table name. The class-level annotation refers to the table name as
	 * EbBizruleset.t_eb_bizruleset.
	 */
	public static final String eb_bizruleset = "eb_bizruleset";
	public static final String t_eb_bizruleset = "t_eb_bizruleset";

	/**
	 * Primary key. Entity key id maps to column fid, and the field is idLong. The same pattern of
	 * bare key, f-prefixed column and annotated field repeats for every column below.
	 */
	public static final String id = "id";
	public static final String fid = "fid";
	@OrmColumnAnnotation(value = fid)
	private Long idLong;

	public static final String model = "model";
	public static final String fmodel = "fmodel";
	@OrmColumnAnnotation(value = fmodel)
	private Long modelLong;

	/**
	 * The number column carries a declared limit of 150 characters, the name column a limit of 50.
	 */
	public static final String number = "number";
	public static final String fnumber = "fnumber";
	@OrmColumnAnnotation(value = fnumber)
    @OrmColumnMaxLengthAnnotation(value = 150)
	private String numberString;

	public static final String name = "name";
	public static final String fname = "fname";
	@OrmColumnAnnotation(value = fname)
    @OrmColumnMaxLengthAnnotation(value = 50)
	private String nameString;

	/**
	 * Unlike accountid in EbBizruleformulaacc, this one is not marked deprecated.
	 */
	public static final String accountid = "accountid";
	public static final String faccountid = "faccountid";
	@OrmColumnAnnotation(value = faccountid)
	private Long accountidLong;

	/**
	 * No length limit is declared for this text column, unlike number and name above.
	 */
	public static final String usescope = "usescope";
	public static final String fusescope = "fusescope";
	@OrmColumnAnnotation(value = fusescope)
	private String usescopeString;

	/**
	 * 一个公式字符串
	 * 但是公式字符串中可能出现多个不等价的模板
	 */
	public static final String formulastring = "formulastring";
	/**
	 * Stored beside formulashow, formulastringforparse, mdxleft and mdxright. This class never
	 * derives one of these strings from another, so each must be set on its own.
	 */
	public static final String fformulastring = "fformulastring";
	@OrmColumnAnnotation(value = fformulastring)
	private String formulastringString;

	/**
	 * A declared limit of one character applies to status.
	 */
	public static final String status = "status";
	public static final String fstatus = "fstatus";
	@OrmColumnAnnotation(value = fstatus)
    @OrmColumnMaxLengthAnnotation(value = 1)
	private String statusString;

	/**
	 * creater and modifier hold ids as Long. The date fields below are also Long rather than a
	 * date type, so their unit is whatever the writer puts in.
	 */
	public static final String creater = "creater";
	public static final String fcreater = "fcreater";
	@OrmColumnAnnotation(value = fcreater)
	private Long createrLong;

	public static final String modifier = "modifier";
	public static final String fmodifier = "fmodifier";
	@OrmColumnAnnotation(value = fmodifier)
	private Long modifierLong;

	public static final String createdate = "createdate";
	public static final String fcreatedate = "fcreatedate";
	@OrmColumnAnnotation(value = fcreatedate)
	private Long createdateLong;

	public static final String modifydate = "modifydate";
	public static final String fmodifydate = "fmodifydate";
	@OrmColumnAnnotation(value = fmodifydate)
	private Long modifydateLong;

	public static final String formulashow = "formulashow";
	public static final String fformulashow = "fformulashow";
	@OrmColumnAnnotation(value = fformulashow)
	private String formulashowString;

	public static final String metricid = "metricid";
	public static final String fmetricid = "fmetricid";
	@OrmColumnAnnotation(value = fmetricid)
	private Long metricidLong;

	/**
	 * A declared limit of 10 characters applies to executerange.
	 */
	public static final String executerange = "executerange";
	public static final String fexecuterange = "fexecuterange";
	@OrmColumnAnnotation(value = fexecuterange)
	@OrmColumnMaxLengthAnnotation(value = 10)
	private String executerangeString;
	/**
	 * 请求过来的输入公式（CatchFormulaSource）时先进行转化
	 * 转化成mdx左边的公式和右边的公式
	 * EbBizruleformulaacc根据左边的公式的动态维度提取生成
	 * 左右两边的公式不分归总类型
	 * 数据计算的规则公式，只是被转译成<@PvRGzyLSJ46DwkKYP@>，未加归总类型的格式
	 */
	public static final String mdxleft = "mdxleft";
	/**
	 * Paired with mdxright below. Both are plain strings here with no length limit declared.
	 */
	public static final String fmdxleft = "fmdxleft";
	@OrmColumnAnnotation(value = fmdxleft)
	private String mdxleftString;

	public static final String mdxright = "mdxright";
	public static final String fmdxright = "fmdxright";
	@OrmColumnAnnotation(value = fmdxright)
	private String mdxrightString;

	/**
	 * A limit of 2000 characters, the largest declared in this class.
	 */
	public static final String periodoffset = "periodoffset";
	public static final String fperiodoffset = "fperiodoffset";
	@OrmColumnAnnotation(value = fperiodoffset)
	@OrmColumnMaxLengthAnnotation(value = 2000)
	private String periodoffsetString;

	public static final String applicationscenario = "applicationscenario";
	public static final String fapplicationscenario = "fapplicationscenario";
	@OrmColumnAnnotation(value = fapplicationscenario)
	private Long applicationscenarioLong;

	/**
	 * broadflag is limited to one character, while broadcase below is a Long. The two are separate
	 * columns with no link enforced here.
	 */
	public static final String broadflag = "broadflag";
	public static final String fbroadflag = "fbroadflag";
	@OrmColumnAnnotation(value = fbroadflag)
	@OrmColumnMaxLengthAnnotation(value = 1)
	private String broadflagString;

	public static final String broadcase = "broadcase";
	public static final String fbroadcase = "fbroadcase";
	@OrmColumnAnnotation(value = fbroadcase)
	private Long broadcaseLong;

	public static final String datasetid = "datasetid";
	public static final String fdatasetid = "fdatasetid";
	@OrmColumnAnnotation(value = fdatasetid)
	private Long datasetidLong;

	/**
	 * ruletype and optimize below are each limited to one character.
	 */
	public static final String ruletype = "ruletype";
	public static final String fruletype = "fruletype";
	@OrmColumnAnnotation(value = fruletype)
	@OrmColumnMaxLengthAnnotation(value = 1)
	private String ruletypeString;

	/*
	 * 是否需要优化计算
	 * */
	public static final String optimize = "optimize";
	public static final String foptimize = "foptimize";
	@OrmColumnAnnotation(value = foptimize)
	@OrmColumnMaxLengthAnnotation(value = 1)
	private String optimizeString;

	/**
	 * successors and offsetsuccessors are free-length strings. This class places no format on
	 * their contents.
	 */
	public static final String successors = "successors";
	public static final String fsuccessors = "fsuccessors";
	@OrmColumnAnnotation(value = fsuccessors)
	private String successorsString;

	public static final String offsetsuccessors = "offsetsuccessors";
	public static final String foffsetsuccessors = "foffsetsuccessors";
	@OrmColumnAnnotation(value = foffsetsuccessors)
	private String offsetsuccessorsString;

	/**
	 * groupid is a Long, and groupnum further down is a separate string of up to 255 characters.
	 * Nothing here keeps the two in step.
	 */
	public static final String groupid = "groupid";
	public static final String fgroupid = "fgroupid";
	@OrmColumnAnnotation(value = fgroupid)
	private Long groupidLong;

	/**
	 * Here the key and the column differ by more than the f prefix: the key is bizctrlrange, the
	 * column is fbizctrlrangeid, and the field follows the column.
	 */
	public static final String bizctrlrange = "bizctrlrange";
	public static final String fbizctrlrangeid = "fbizctrlrangeid";
	@OrmColumnAnnotation(value = fbizctrlrangeid)
	private Long bizctrlrangeidLong;

	/**
	 * Stored as text of up to 10 characters. Compared as strings, "10" sorts before "9", so any
	 * ordering on this value is lexical unless it is parsed first.
	 */
	public static final String index = "index";
	public static final String findex = "findex";
	@OrmColumnAnnotation(value = findex)
	@OrmColumnMaxLengthAnnotation(value = 10)
	private String indexString;

	/**
	 * leftmemberid and maindimensionid are Long ids with no link to other fields enforced here.
	 */
	public static final String leftmemberid = "leftmemberid";
	public static final String fleftmemberid = "fleftmemberid";
	@OrmColumnAnnotation(value = fleftmemberid)
	private Long leftmemberidLong;

	public static final String maindimensionid = "maindimensionid";
	public static final String fmaindimensionid = "fmaindimensionid";
	@OrmColumnAnnotation(value = fmaindimensionid)
	private Long maindimensionidLong;

	/**
	 * bizmodels is a free-length string with no format imposed here.
	 */
	public static final String bizmodels = "bizmodels";
	public static final String fbizmodels = "fbizmodels";
	@OrmColumnAnnotation(value = fbizmodels)
	private String bizmodelsString;

	public static final String description = "description";
	public static final String fdescription = "fdescription";
	@OrmColumnAnnotation(value = fdescription)
	private String descriptionString;

	public static final String groupnum = "groupnum";
	public static final String fgroupnum = "fgroupnum";
	@OrmColumnAnnotation(value = fgroupnum)
	@OrmColumnMaxLengthAnnotation(value = 255)
	private String groupnumString;

	/**
	 * 这个表达式是用于解析用的
	 * 将模板文件id改为 <@*@>
	 */
	public static final String formulastringforparse = "formulastringforparse";
	/**
	 * Kept apart from formulastring, and neither is computed from the other in this class.
	 */
	public static final String fformulastringforparse = "fformulastringforparse";
	@OrmColumnAnnotation(value = fformulastringforparse)
	private String formulastringforparseString;

	/**
	 * 同步状态——表内辅助标记
	 * A：已同步；B：待同步；01：同步中；02：同步失败；03：录入目标或母版数据
	 */
	public static final String syncstatus = "syncstatus";
	/**
	 * The column allows 50 characters, although each status code listed above is one or two
	 * characters long.
	 */
	public static final String fsyncstatus = "fsyncstatus";
	@OrmColumnAnnotation(value = fsyncstatus)
	@OrmColumnMaxLengthAnnotation(value = 50)
	private String syncstatusString;

	public static final String syncdate = "syncdate";
	public static final String fsyncdate = "fsyncdate";
	@OrmColumnAnnotation(value = fsyncdate)
	private Long syncdateLong;

	/**
	 * type, associatedid and version are plain Long columns with no checks in this class.
	 */
	public static final String type = "type";
	public static final String ftype = "ftype";
	@OrmColumnAnnotation(value = ftype)
	private Long typeLong;

	public static final String associatedid = "associatedid";
	public static final String fassociatedid = "fassociatedid";
	@OrmColumnAnnotation(value = fassociatedid)
	private Long associatedidLong;
	public static final String version = "version";
	public static final String fversion = "fversion";
	@OrmColumnAnnotation(value = fversion)
	private Long versionLong;

	/**
	 * 批量规则，参考EbFormulaEditOp
	 */
	public static final String rulebatch = "rulebatch";
	/**
	 * A Long column with no length limit.
	 */
	public static final String frulebatch = "frulebatch";
	@OrmColumnAnnotation(value = frulebatch)
	private Long rulebatchLong;

	/**
	 * The field is named ifHasNotParamString in camel case, while its key and column stay lower
	 * case. A limit of one character applies.
	 */
	public static final String ifhasnotparam = "ifhasnotparam";
	public static final String fifhasnotparam = "fifhasnotparam";
	@OrmColumnAnnotation(value = fifhasnotparam)
	@OrmColumnMaxLengthAnnotation(value = 1)
	private String ifHasNotParamString;

	/**
	 * ruleview is a free-length string with no declared limit.
	 */
	public static final String ruleview = "ruleview";
	public static final String fruleview = "fruleview";
	@OrmColumnAnnotation(value = fruleview)
	private String ruleviewString;
	/**
	 * 值
	 * Y表示计算非叶子节点且要储存公式维的结果
	 * 空值表示不设置（跟N表示一样）
	 * N表示不勾选
	 * 数据落地时公式维非叶子节点不落地
	 */
	public static final String notleafstoredim = "notleafstoredim";
	/**
	 * Because an empty value behaves like N, a check for the option being on must test for Y, not
	 * for the absence of N.
	 */
	public static final String fnotleafstoredim = "fnotleafstoredim";
	@OrmColumnAnnotation(value = fnotleafstoredim)
	private String notLeafStoreDimString;

	/**
	 * definedconfig is a free-length string. This class does not parse it.
	 */
	public static final String definedconfig = "definedconfig";
	public static final String fdefinedconfig = "fdefinedconfig";
	@OrmColumnAnnotation(value = fdefinedconfig)
	private String definedConfigString;

	/**
	 * Returns null until a value has been set or loaded.
	 */
	public Long getIdLong() {
		return idLong;
	}

	/**
	 * Returns this, so calls can be chained, as in new
	 * EbBizruleset().setIdLong(1L).setModelLong(2L).
	 */
	public EbBizruleset setIdLong(Long idLong) {
		this.idLong = idLong;
		return this;
	}

	public Long getModelLong() {
		return modelLong;
	}

	public EbBizruleset setModelLong(Long modelLong) {
		this.modelLong = modelLong;
		return this;
	}

	public String getNumberString() {
		return numberString;
	}

	public EbBizruleset setNumberString(String numberString) {
		this.numberString = numberString;
		return this;
	}

	public String getNameString() {
		return nameString;
	}

	public EbBizruleset setNameString(String nameString) {
		this.nameString = nameString;
		return this;
	}

	public Long getAccountidLong() {
		return accountidLong;
	}

	public EbBizruleset setAccountidLong(Long accountidLong) {
		this.accountidLong = accountidLong;
		return this;
	}

	public String getUsescopeString() {
		return usescopeString;
	}

	public EbBizruleset setUsescopeString(String usescopeString) {
		this.usescopeString = usescopeString;
		return this;
	}

	public String getFormulastringString() {
		return formulastringString;
	}

	public EbBizruleset setFormulastringString(String formulastringString) {
		this.formulastringString = formulastringString;
		return this;
	}

	public String getStatusString() {
		return statusString;
	}

	public EbBizruleset setStatusString(String statusString) {
		this.statusString = statusString;
		return this;
	}

	public Long getCreaterLong() {
		return createrLong;
	}

	public EbBizruleset setCreaterLong(Long createrLong) {
		this.createrLong = createrLong;
		return this;
	}

	public Long getModifierLong() {
		return modifierLong;
	}

	public EbBizruleset setModifierLong(Long modifierLong) {
		this.modifierLong = modifierLong;
		return this;
	}

	public Long getCreatedateLong() {
		return createdateLong;
	}

	public EbBizruleset setCreatedateLong(Long createdateLong) {
		this.createdateLong = createdateLong;
		return this;
	}

	public Long getModifydateLong() {
		return modifydateLong;
	}

	public EbBizruleset setModifydateLong(Long modifydateLong) {
		this.modifydateLong = modifydateLong;
		return this;
	}

	public String getFormulashowString() {
		return formulashowString;
	}

	public EbBizruleset setFormulashowString(String formulashowString) {
		this.formulashowString = formulashowString;
		return this;
	}

	public Long getMetricidLong() {
		return metricidLong;
	}

	public EbBizruleset setMetricidLong(Long metricidLong) {
		this.metricidLong = metricidLong;
		return this;
	}

	public String getExecuterangeString() {
		return executerangeString;
	}

	public EbBizruleset setExecuterangeString(String executerangeString) {
		this.executerangeString = executerangeString;
		return this;
	}

	public String getMdxleftString() {
		return mdxleftString;
	}

	public EbBizruleset setMdxleftString(String mdxleftString) {
		this.mdxleftString = mdxleftString;
		return this;
	}

	public String getMdxrightString() {
		return mdxrightString;
	}

	public EbBizruleset setMdxrightString(String mdxrightString) {
		this.mdxrightString = mdxrightString;
		return this;
	}

	public String getPeriodoffsetString() {
		return periodoffsetString;
	}

	public EbBizruleset setPeriodoffsetString(String periodoffsetString) {
		this.periodoffsetString = periodoffsetString;
		return this;
	}

	public Long getApplicationscenarioLong() {
		return applicationscenarioLong;
	}

	public EbBizruleset setApplicationscenarioLong(Long applicationscenarioLong) {
		this.applicationscenarioLong = applicationscenarioLong;
		return this;
	}

	public String getBroadflagString() {
		return broadflagString;
	}

	public EbBizruleset setBroadflagString(String broadflagString) {
		this.broadflagString = broadflagString;
		return this;
	}

	public Long getBroadcaseLong() {
		return broadcaseLong;
	}

	public EbBizruleset setBroadcaseLong(Long broadcaseLong) {
		this.broadcaseLong = broadcaseLong;
		return this;
	}

	public Long getDatasetidLong() {
		return datasetidLong;
	}

	public EbBizruleset setDatasetidLong(Long datasetidLong) {
		this.datasetidLong = datasetidLong;
		return this;
	}

	public String getRuletypeString() {
		return ruletypeString;
	}

	public EbBizruleset setRuletypeString(String ruletypeString) {
		this.ruletypeString = ruletypeString;
		return this;
	}

	public String getOptimizeString() {
		return optimizeString;
	}

	public EbBizruleset setOptimizeString(String optimizeString) {
		this.optimizeString = optimizeString;
		return this;
	}

	public String getSuccessorsString() {
		return successorsString;
	}

	public EbBizruleset setSuccessorsString(String successorsString) {
		this.successorsString = successorsString;
		return this;
	}

	public String getOffsetsuccessorsString() {
		return offsetsuccessorsString;
	}

	public EbBizruleset setOffsetsuccessorsString(String offsetsuccessorsString) {
		this.offsetsuccessorsString = offsetsuccessorsString;
		return this;
	}

	public Long getGroupidLong() {
		return groupidLong;
	}

	public EbBizruleset setGroupidLong(Long groupidLong) {
		this.groupidLong = groupidLong;
		return this;
	}

	public Long getBizctrlrangeidLong() {
		return bizctrlrangeidLong;
	}

	public EbBizruleset setBizctrlrangeidLong(Long bizctrlrangeidLong) {
		this.bizctrlrangeidLong = bizctrlrangeidLong;
		return this;
	}

	public String getIndexString() {
		return indexString;
	}

	public EbBizruleset setIndexString(String indexString) {
		this.indexString = indexString;
		return this;
	}

	public Long getLeftmemberidLong() {
		return leftmemberidLong;
	}

	public EbBizruleset setLeftmemberidLong(Long leftmemberidLong) {
		this.leftmemberidLong = leftmemberidLong;
		return this;
	}

	public Long getMaindimensionidLong() {
		return maindimensionidLong;
	}

	public EbBizruleset setMaindimensionidLong(Long maindimensionidLong) {
		this.maindimensionidLong = maindimensionidLong;
		return this;
	}

	public String getBizmodelsString() {
		return bizmodelsString;
	}

	public EbBizruleset setBizmodelsString(String bizmodelsString) {
		this.bizmodelsString = bizmodelsString;
		return this;
	}

	public String getDescriptionString() {
		return descriptionString;
	}

	public EbBizruleset setDescriptionString(String descriptionString) {
		this.descriptionString = descriptionString;
		return this;
	}

	public String getGroupnumString() {
		return groupnumString;
	}

	public EbBizruleset setGroupnumString(String groupnumString) {
		this.groupnumString = groupnumString;
		return this;
	}

	public String getFormulastringforparseString() {
		return formulastringforparseString;
	}

	public EbBizruleset setFormulastringforparseString(String formulastringforparseString) {
		this.formulastringforparseString = formulastringforparseString;
		return this;
	}

	public String getSyncstatusString() {
		return syncstatusString;
	}

	public EbBizruleset setSyncstatusString(String syncstatusString) {
		this.syncstatusString = syncstatusString;
		return this;
	}

	public Long getSyncdateLong() {
		return syncdateLong;
	}

	public EbBizruleset setSyncdateLong(Long syncdateLong) {
		this.syncdateLong = syncdateLong;
		return this;
	}

	public Long getTypeLong() {
		return typeLong;
	}

	public EbBizruleset setTypeLong(Long typeLong) {
		this.typeLong = typeLong;
		return this;
	}

	public Long getAssociatedidLong() {
		return associatedidLong;
	}

	public EbBizruleset setAssociatedidLong(Long associatedidLong) {
		this.associatedidLong = associatedidLong;
		return this;
	}

	public Long getVersionLong() {
		return versionLong;
	}

	public EbBizruleset setVersionLong(Long versionLong) {
		this.versionLong = versionLong;
		return this;
	}

	public Long getRulebatchLong() {
		return rulebatchLong;
	}

	public EbBizruleset setRulebatchLong(Long rulebatchLong) {
		this.rulebatchLong = rulebatchLong;
		return this;
	}

	public String getIfHasNotParamString() {
		return ifHasNotParamString;
	}

	/**
	 * Returns void, unlike the earlier setters, so it cannot take part in a chain of calls. The
	 * same holds for the three setters below.
	 */
	public void setIfHasNotParamString(String ifHasNotParamString) {
		this.ifHasNotParamString = ifHasNotParamString;
	}

	public String getRuleviewString() {
		return ruleviewString;
	}

	/**
	 * Returns void, so it must be called as a separate statement.
	 */
	public void setRuleviewString(String ruleviewString) {
		this.ruleviewString = ruleviewString;
	}

	public String getNotLeafStoreDimString() {
		return notLeafStoreDimString;
	}

	/**
	 * Returns void. A null or empty argument is stored as given.
	 */
	public void setNotLeafStoreDimString(String notLeafStoreDimString) {
		this.notLeafStoreDimString = notLeafStoreDimString;
	}

	public String getDefinedConfigString() {
		return definedConfigString;
	}

	/**
	 * Returns void and stores the string as given, without parsing it.
	 */
	public void setDefinedConfigString(String definedConfigString) {
		this.definedConfigString = definedConfigString;
	}
}
