/*
 * Holds a template's base attributes as a mutable bean that implements IBaseEntry: its id, name
 * and number, catalog, model and dataset IDs, the template JSON, display settings, read-only
 * flags, rule and examine switches, and version strings. Nearly every member is a plain getter and
 * setter pair over one field. getStatus supplies a default on first read, and three setters return
 * the instance so calls can be chained.
 */
package kd.epm.eb.spread.template;

import java.util.List;

import kd.epm.eb.common.enums.TemplateStatus;
import kd.sdk.annotation.SdkDeprecated;

public class BgTemplate implements IBaseEntry{
		
	private static final long serialVersionUID = -4874224819715764389L;
	/**
	 * The ID fields start at 0L, not null, so an ID that was never set reads as zero and a null
	 * check will not detect it.
	 */
	private Long id = 0L;
	private String name;
	private String number;
	private Long catalog = 0L;
	private Long modelID = 0L;
	private Long datasetID = 0L;
	private String data;	// 模板的json
	/**
	 * dataunit starts as the string "0" and dimMemDefaultDisplayType starts at 1; both keep these
	 * values until a setter replaces them.
	 */
	private String dataunit = "0";
	private int templatetype;
	private int dimMemDefaultDisplayType = 1;
	private String varbaseforeb; //模板版本号
	private String spreadType;
	private String taskDimMap;

	private String sysDimMap;
	private String status;
	private Long bizModel;//业务模型
	private String isDimRelation;
	private String isReadOnly;//是否只读报表
	private List<Long> dimRelations;//切换同一业务模式的数据集的选出来的数据集，多个
	private String  floatcalculate;
	/**
	 * These three flags are boxed Booleans that start as null, so auto-unboxing them throws
	 * NullPointerException until they are set; virtualModeSwitch and syncCalcRule below are
	 * primitives that default to false.
	 */
	private Boolean runRuleWhenOpenBoolean; //启动规则
	private Boolean runExamineWhenOpenBoolean; //启动审核
	private Boolean rptReadOnly; //仅支持批注的只读状态
	private boolean virtualModeSwitch; //虚拟模式开关
	private String tempversionString;
	private boolean syncCalcRule;  //数据同步是否启动计算公式



	public String getFloatcalculate() {
		return floatcalculate;
	}

	public void setFloatcalculate(String floatcalculate) {
		this.floatcalculate = floatcalculate;
	}


	public String getSpreadType() {
		return spreadType;
	}

	public void setSpreadType(String spreadType) {
		this.spreadType = spreadType;
	}

	/**
	 * The version accessors are named VarBase but read and write the varbaseforeb field.
	 */
	public void setVarBase(String varbase) {
		this.varbaseforeb = varbase;
	}

	public String getVarBase() {
		return this.varbaseforeb;
	}

	public String getTaskDimMap() {
		return taskDimMap;
	}

	public void setTaskDimMap(String taskDimMap){
		this.taskDimMap = taskDimMap;
	}

	public String getSysDimMap() {
		return sysDimMap;
	}

	public void setSysDimMap(String sysDimMap) {
		this.sysDimMap = sysDimMap;
	}

	public String getData() {
		return data;
	}

	public void setData(String data) {
		this.data = data;
	}

	public Long getCatalog() {
		return catalog;
	}

	public void setCatalog(Long catalog) {
		this.catalog = catalog;
	}

	@SdkDeprecated
	public Long getModelID() {
		return modelID;
	}

	public void setModelID(Long modelID) {
		this.modelID = modelID;
	}

	public Long getDatasetID() {
		return datasetID;
	}

	public void setDatasetID(Long datasetID) {
		this.datasetID = datasetID;
	}

	@Override
	public Long getId() {
		return id;
	}

	@Override
	public void setId(Long id) {
		this.id = id;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public void setName(String name) {
		this.name = name;
	}

	@Override
	public String getNumber() {
		return number;
	}

	@Override
	public void setNumber(String number) {
		this.number = number;
	}

	public String getDataunit() {
		return dataunit;
	}

	public void setDataunit(String dataunit) {
		this.dataunit = dataunit;
	}

	public int getTemplatetype() {
		return templatetype;
	}

	public void setTemplatetype(int templatetype) {
		this.templatetype = templatetype;
	}

	public String getStatus() {
		// When no status is stored, a read writes TemplateStatus.INTERIM's value into the field,
		// so the first getStatus call changes the object and later reads return that value.
		// Calling setStatus(null) brings the default back on the next read.
		if(this.status == null){
			this.status =TemplateStatus.INTERIM.getValue();
		}
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public Long getBizModel() {
		return bizModel;
	}

	public void setBizModel(Long bizModel) {
		this.bizModel = bizModel;
	}

	public String getIsDimRelation() {
		return isDimRelation;
	}

	public void setIsDimRelation(String isDimRelation) {
		this.isDimRelation = isDimRelation;
	}

	/**
	 * Returns the int field boxed as an Integer, so the result is never null, while the setter
	 * takes a primitive int.
	 */
	public Integer getDimMemDefaultDisplayType() {
		return dimMemDefaultDisplayType;
	}

	public void setDimMemDefaultDisplayType(int dimMemDefaultDisplayType) {
		this.dimMemDefaultDisplayType = dimMemDefaultDisplayType;
	}

	public List<Long> getDimRelations() {
		return dimRelations;
	}

	public void setDimRelations(List<Long> dimRelations) {
		this.dimRelations = dimRelations;
	}

	public String getIsReadOnly() {
		return isReadOnly;
	}

	public void setIsReadOnly(String isReadOnly) {
		this.isReadOnly = isReadOnly;
	}

	public Boolean getRunRuleWhenOpenBoolean() {
		return runRuleWhenOpenBoolean;
	}

	/**
	 * Returns this, so the rule switch, the examine switch and the version string can be set in
	 * one chained expression; the other setters return void.
	 */
	public BgTemplate setRunRuleWhenOpenBoolean(Boolean runRuleWhenOpenBoolean) {
		this.runRuleWhenOpenBoolean = runRuleWhenOpenBoolean;
		return this;
	}

	public Boolean getRunExamineWhenOpenBoolean() {
		return runExamineWhenOpenBoolean;
	}

	public BgTemplate setRunExamineWhenOpenBoolean(Boolean runExamineWhenOpenBoolean) {
		this.runExamineWhenOpenBoolean = runExamineWhenOpenBoolean;
		return this;
	}

	public Boolean getRptReadOnly() {
		return rptReadOnly;
	}

	public void setRptReadOnly(Boolean rptReadOnly) {
		this.rptReadOnly = rptReadOnly;
	}

	public boolean getVirtualModeSwitch() {
		return virtualModeSwitch;
	}

	public void setVirtualModeSwitch(boolean virtualModeSwitch) {
		this.virtualModeSwitch = virtualModeSwitch;
	}

	public String getTempversionString(){
		return this.tempversionString;
	}

	public BgTemplate setTempversionString(String tempversionString){
		this.tempversionString = tempversionString;
		return this;
	}

	public boolean isSyncCalcRule() {
		return syncCalcRule;
	}

	public void setSyncCalcRule(boolean syncCalcRule) {
		this.syncCalcRule = syncCalcRule;
	}
}
