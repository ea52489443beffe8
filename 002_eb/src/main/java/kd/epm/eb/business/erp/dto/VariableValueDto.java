/*
 * Carries one period-variable record from a loaded DynamicObject to SQL writes against a main
 * table and its localized table. The DynamicObject constructor copies each field by property key.
 * Setters, including setLocalName, adjust the values before writing. getInsertSql pairs with
 * getInsertParams and getInsertLSql with getInsertLParams, and each array lines up with its
 * statement's placeholders. Both delete statements take the record id as their only parameter.
 */
package kd.epm.eb.business.erp.dto;

import java.io.Serializable;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.epm.eb.common.utils.StringUtils;

public class VariableValueDto implements Serializable {
	private static final long serialVersionUID = 1L;

	private Long id;
	private String number;
	private ILocaleString name;
	private Long dimensionId;
	private String groupType;
	private Long baseVariableId;
	private String periodType;
	private String offsetType;
	private int offset;
	private String definePeriod;
	private ILocaleString description;
	private Long parentId;
	private Long modelId;

	public VariableValueDto() {
	}

	/**
	 * Reads its references through the "_id" keys for dimension, base variable and model, and
	 * reads "parentid" as a plain long. offset is read as a primitive int.
	 */
	public VariableValueDto(DynamicObject object) {
		this.id = object.getLong("id");
		this.number = object.getString("number");
		this.name = object.getLocaleString("name");
		this.dimensionId = object.getLong("dimension_id");
		this.groupType = object.getString("grouptype");
		this.baseVariableId = object.getLong("basevariable_id");
		this.periodType = object.getString("periodtype");
		this.offsetType = object.getString("offsettype");
		this.offset = object.getInt("offset");
		this.definePeriod = object.getString("defineperiod");
		this.description = object.getLocaleString("description");
		this.parentId = object.getLong("parentid");
		this.modelId = object.getLong("model_id");
	}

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

	public ILocaleString getName() {
		return name;
	}

	/**
	 * Same fallback as the dimension-variable DTO. It returns null without a name, the "GLang"
	 * entry when the current-locale value is empty and that entry exists, and otherwise the
	 * current-locale value.
	 */
	public String getNameString() {
		if (name == null) {
			return null;
		}
		if (StringUtils.isEmpty(name.getLocaleValue())) {
			if (name.get("GLang") != null) {
				return name.get("GLang");
			}
		}
		return name.getLocaleValue();
	}

	public void setName(ILocaleString name) {
		this.name = name;
	}
	
	/**
	 * Creates a LocaleString only when no name exists yet. An existing name object is changed in
	 * place rather than replaced, so any other holder of the same ILocaleString sees the new
	 * current-locale value.
	 */
	public void setLocalName(String localName) {
		if (name == null) {
			name = new LocaleString();
		}
		this.name.setLocaleValue(localName);
	}

	public Long getDimensionId() {
		return dimensionId;
	}

	public void setDimensionId(Long dimensionId) {
		this.dimensionId = dimensionId;
	}

	public String getGroupType() {
		return groupType;
	}

	public void setGroupType(String groupType) {
		this.groupType = groupType;
	}

	public Long getBaseVariableId() {
		return baseVariableId;
	}

	public void setBaseVariableId(Long baseVariableId) {
		this.baseVariableId = baseVariableId;
	}

	public String getPeriodType() {
		return periodType;
	}

	public void setPeriodType(String periodType) {
		this.periodType = periodType;
	}

	public String getOffsetType() {
		return offsetType;
	}

	public void setOffsetType(String offsetType) {
		this.offsetType = offsetType;
	}

	public int getOffset() {
		return offset;
	}

	public void setOffset(int offset) {
		this.offset = offset;
	}

	public String getDefinePeriod() {
		return definePeriod;
	}

	public void setDefinePeriod(String definePeriod) {
		this.definePeriod = definePeriod;
	}

	public ILocaleString getDescription() {
		return description;
	}

	public void setDescription(ILocaleString description) {
		this.description = description;
	}

	/**
	 * Unlike getNameString, there is no "GLang" fallback here: an empty current-locale description
	 * is returned as it is.
	 */
	public String getDescriptionString() {
		if (this.description == null) {
			return null;
		}
		return description.getLocaleValue();
	}

	public Long getParentId() {
		return parentId;
	}

	public void setParentId(Long parentId) {
		this.parentId = parentId;
	}

	public Long getModelId() {
		return modelId;
	}

	public void setModelId(Long modelId) {
		this.modelId = modelId;
	}

	public static String getDeleteSql() {
		return "delete from t_eb_periodvariable where fid = ? ";
	}

	/**
	 * Seventeen placeholders. The audit columns here are fcreatetime and fmodifytime, not the
	 * fcreatedate and fmodifydate used by the dimension-variable table.
	 */
	public static String getInsertSql() {
		return "insert into t_eb_periodvariable(fid,fnumber,fname,fdimensionid,fgrouptype,fbasevariable,fperiodtype,foffsettype,foffset,fdefineperiod,fdescription,fparentid,fmodelid,fcreater,fcreatetime,fmodifier,fmodifytime) values (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
	}

	/**
	 * Values follow getInsertSql's column order. Name and description are flattened to single
	 * strings, offset is autoboxed, and the caller's four audit values fill the last four slots.
	 */
	public Object[] getInsertParams(long createUserId, Date createdate, long modifier, Date modifydate) {
		return new Object[] { getId(), getNumber(), getNameString(), getDimensionId(), getGroupType(),
				getBaseVariableId(), getPeriodType(), getOffsetType(), getOffset(), getDefinePeriod(),
				getDescriptionString(), getParentId(), getModelId(),createUserId,createdate,modifier,modifydate };
	}

	public static String getDeleteLSql() {
		return "delete from t_eb_periodvariable_l where fid = ? ";
	}

	public static String getInsertLSql() {
		return "insert into t_eb_periodvariable_l(fpkid,fid,flocaleid,fname,fdescription) values (?,?,?,?,?)";
	}

	/**
	 * Five values for getInsertLSql. The caller provides the row key and the per-locale name and
	 * description, and this record's id links the row to its main row through fid.
	 */
	public Object[] getInsertLParams(String newId, String localeId, String name, String description) {
		return new Object[] { newId, getId(), localeId, name, description };
	}

}
