/*
 * Holds a serializable snapshot of one check-relation record. The DynamicObject constructor copies
 * its scalar texts, referenced ids, dates, flags and the fail-over value in one pass. The
 * template, scope-dimension, scheme and category id collections are never read from the record and
 * stay null until their setters run. The no-argument constructor leaves every field at its Java
 * default, so such instances are filled only through setters. Setters store the given references
 * as they are, and getters hand the same references back.
 */
package kd.epm.eb.business.erp.dto;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Date;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;

/**
 *
 * @description 勾稽关系快照
 *
 */
public class ExamineSnapshotDto implements Serializable {

	/**
	 * Fixes the serialization version id, so snapshots written earlier still deserialize after
	 * compatible field changes; changing this value makes previously serialized instances fail to
	 * load.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * Leaves all object fields null and all boolean fields false; used when the snapshot is
	 * assembled field by field rather than from a record.
	 */
	public ExamineSnapshotDto() {
		// NOOP
	}

	/**
	 * Reads each value from the record by property key, so every key must exist on the record's
	 * entity type or the getter call fails; the keys are plain strings and are not checked at
	 * compile time.
	 */
	public ExamineSnapshotDto (DynamicObject examineObj) {
		this.id = examineObj.getLong("id");
		this.number = examineObj.getString("number");
		this.name = examineObj.getString("name");
		// Dotted keys such as this one read the id of the referenced object rather than the object
		// itself, so only the id is kept and the referenced entity is not loaded into the
		// snapshot.
		this.groupId = examineObj.getLong("group.id");
		this.connTemp = examineObj.getBoolean("isconntemp");
		this.formula = examineObj.getString("formula");
		this.formulaName = examineObj.getString("formulaname");
		this.failOverWay = examineObj.getString("failoverway");
		this.rangeDimInfo = examineObj.getString("rangediminfo");
		this.mainDimension = examineObj.getString("maindimension");
		this.checkInfluence = examineObj.getString("checkinfluence");
		this.formulaExtend = examineObj.getString("formulaextend");
		this.modelId = examineObj.getLong("model.id");
		// The key is spelled "creater" and must match the property name on the entity exactly;
		// renaming it here without the entity breaks the lookup.
		this.creator = examineObj.getLong("creater.id");
		this.createDate = examineObj.getDate("createdate");
		this.modifier = examineObj.getLong("modifier.id");
		this.modifyDate = examineObj.getDate("modifydate");
		// Boolean properties read here and for connTemp and templateType end up as primitive
		// fields, so they cannot record an absent value.
		this.status = examineObj.getBoolean("status");
		this.createOrg = examineObj.getLong("createorg.id");
		// Kept as BigDecimal so the replacement value is stored without binary floating-point
		// rounding.
		this.failOverVal = examineObj.getBigDecimal("failoverval");
		this.dimSetInfo = examineObj.getString("dimsetinfo");
		// Publication status and date are copied like the other fields and are not derived from
		// each other.
		this.syncStatus = examineObj.getString("syncstatus");
		this.syncDate = examineObj.getDate("syncdate");
		this.remarkColor = examineObj.getString("remarkcolor");
		this.explain = examineObj.getString("explain");
		this.templateType = examineObj.getBoolean("templatetype");
	}

	/**
	 * 主键
	 */
	private Long id;

	/**
	 * 编码
	 */
	private String number;

	/**
	 * 名称
	 */
	private String name;

	/**
	 * 分组
	 */
	private Long groupId;

	/**
	 * 制度修改后重连
	 */
	private boolean connTemp;

	/**
	 * 约束公式
	 */
	private String formula;


	/**
	 * 公式名称简约说明
	 */
	private String formulaName;

	/**
	 * 应用范围
	 */
	private String failOverWay;

	/**
	 * 维度范围
	 */
	private String rangeDimInfo;

	/**
	 * 空转零维度
	 */
	private String mainDimension;

	/**
	 * 勾稽影响方式
	 */
	private String checkInfluence;

	/**
	 * 公式扩展
	 */
	private String formulaExtend;

	/**
	 * 所属业务模型
	 */
	private Long modelId;

	/**
	 * 创建人
	 */
	private Long creator;

	/**
	 * 创建时间
	 */
	private Date createDate;

	/**
	 * 修改人
	 */
	private Long modifier;

	/**
	 * 修改时间
	 */
	private Date modifyDate;

	/**
	 * 状态
	 */
	private boolean status;

	/**
	 * 所属组织(落地值)
	 */
	private Long createOrg;

	/**
	 * 并替代值(落地值)
	 */
	private BigDecimal failOverVal;

	/**
	 * 方案维度信息
	 */
	private String dimSetInfo;

	/***
	 * 发布状态
	 */
	private String syncStatus;

	/**
	 * 发布时间
	 */
	private Date syncDate;

	/**
	 * 制度颜色
	 */
	private String remarkColor;

	/**
	 * 描述
	 */
	private String explain;

	/**
	 * 模型模板类型
	 */
	private boolean templateType;

	/**
	 * 模板Id
	 */
	private List<Long> templateIds;

	/**
	 * 维度成员id
	 */
	private List<Long> scopeDimIds;

	/**
	 * 方案ID
	 */
	private List<Long> dimSetIds;

	/**
	 * Unlike the three id lists above it, this is a Set, so duplicate category ids collapse; it is
	 * only filled through its setter.
	 */
	private Set<Long> examineCategoryIds;

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public String getNumber() {
		return number;
	}

	public void setNumber(String number) {
		this.number = number;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public Long getGroupId() {
		return groupId;
	}

	public void setGroupId(Long groupId) {
		this.groupId = groupId;
	}

	/**
	 * Boolean accessors use the "is" prefix, which bean-style tools map to the property names
	 * connTemp, status and templateType.
	 */
	public boolean isConnTemp() {
		return connTemp;
	}

	public void setConnTemp(boolean connTemp) {
		this.connTemp = connTemp;
	}

	public String getFormula() {
		return formula;
	}

	public void setFormula(String formula) {
		this.formula = formula;
	}

	public String getFormulaName() {
		return formulaName;
	}

	public void setFormulaName(String formulaName) {
		this.formulaName = formulaName;
	}

	public String getFailOverWay() {
		return failOverWay;
	}

	public void setFailOverWay(String failOverWay) {
		this.failOverWay = failOverWay;
	}

	public String getRangeDimInfo() {
		return rangeDimInfo;
	}

	public void setRangeDimInfo(String rangeDimInfo) {
		this.rangeDimInfo = rangeDimInfo;
	}

	public String getMainDimension() {
		return mainDimension;
	}

	public void setMainDimension(String mainDimension) {
		this.mainDimension = mainDimension;
	}

	public String getCheckInfluence() {
		return checkInfluence;
	}

	public void setCheckInfluence(String checkInfluence) {
		this.checkInfluence = checkInfluence;
	}

	public String getFormulaExtend() {
		return formulaExtend;
	}

	public void setFormulaExtend(String formulaExtend) {
		this.formulaExtend = formulaExtend;
	}

	public Long getModelId() {
		return modelId;
	}

	public void setModelId(Long modelId) {
		this.modelId = modelId;
	}

	public Long getCreator() {
		return creator;
	}

	public void setCreator(Long creator) {
		this.creator = creator;
	}

	public Date getCreateDate() {
		return createDate;
	}

	public void setCreateDate(Date createDate) {
		this.createDate = createDate;
	}

	public Long getModifier() {
		return modifier;
	}

	public void setModifier(Long modifier) {
		this.modifier = modifier;
	}

	public Date getModifyDate() {
		return modifyDate;
	}

	public void setModifyDate(Date modifyDate) {
		this.modifyDate = modifyDate;
	}

	public boolean isStatus() {
		return status;
	}

	public void setStatus(boolean status) {
		this.status = status;
	}

	public Long getCreateOrg() {
		return createOrg;
	}

	public void setCreateOrg(Long createOrg) {
		this.createOrg = createOrg;
	}

	public BigDecimal getFailOverVal() {
		return failOverVal;
	}

	public void setFailOverVal(BigDecimal failOverVal) {
		this.failOverVal = failOverVal;
	}

	public String getDimSetInfo() {
		return dimSetInfo;
	}

	public void setDimSetInfo(String dimSetInfo) {
		this.dimSetInfo = dimSetInfo;
	}

	public String getSyncStatus() {
		return syncStatus;
	}

	public void setSyncStatus(String syncStatus) {
		this.syncStatus = syncStatus;
	}

	public Date getSyncDate() {
		return syncDate;
	}

	public void setSyncDate(Date syncDate) {
		this.syncDate = syncDate;
	}

	public String getRemarkColor() {
		return remarkColor;
	}

	public void setRemarkColor(String remarkColor) {
		this.remarkColor = remarkColor;
	}

	public String getExplain() {
		return explain;
	}

	public void setExplain(String explain) {
		this.explain = explain;
	}

	public boolean isTemplateType() {
		return templateType;
	}

	public void setTemplateType(boolean templateType) {
		this.templateType = templateType;
	}

	/**
	 * Returns null unless setTemplateIds was called, because neither constructor fills this list;
	 * the same holds for the other three collection getters below.
	 */
	public List<Long> getTemplateIds() {
		return templateIds;
	}

	public void setTemplateIds(List<Long> templateIds) {
		this.templateIds = templateIds;
	}

	public List<Long> getScopeDimIds() {
		return scopeDimIds;
	}

	public void setScopeDimIds(List<Long> scopeDimIds) {
		this.scopeDimIds = scopeDimIds;
	}

	public List<Long> getDimSetIds() {
		return dimSetIds;
	}

	public void setDimSetIds(List<Long> dimSetIds) {
		this.dimSetIds = dimSetIds;
	}

	/**
	 * Returns the stored set itself, so a caller adding to it changes this snapshot.
	 */
	public Set<Long> getExamineCategoryIds() {
		return examineCategoryIds;
	}

	public void setExamineCategoryIds(Set<Long> examineCategoryIds) {
		this.examineCategoryIds = examineCategoryIds;
	}
}
