/*
 * Holds one spreadsheet cell: its value as a Variant inside a CellData, its position, formula,
 * span, a map of custom data and dimension members, and a float flag. setValue turns the input
 * into a Variant and stores it only when it really differs from the stored one, recording the
 * outcome in isChangeVal. Getters such as getValue and getUserObject(key) return null when no
 * holder exists, while getCellData and getUserObject() create an empty holder on demand. The
 * owning sheet restamps row and col when it reads cells back, and toJSon writes value and style
 * fields into a JSON object the caller has already opened.
 */
package kd.epm.eb.spread.template.spreadmanager.sheet;

import com.fasterxml.jackson.core.JsonGenerator;
import com.google.common.base.MoreObjects;

import java.io.IOException;
import java.io.Serializable;
import java.math.BigDecimal;
import java.util.List;

import kd.bos.util.StringUtils;
import kd.epm.eb.common.utils.ExcelUtils;
import kd.epm.eb.ebBusiness.sql.util.TypeConversionUtils;
import kd.epm.eb.ebSpread.common.variant.Variant;
import kd.epm.eb.ebSpread.model.CellData;
import kd.epm.eb.ebSpread.model.IDimMember;
import kd.epm.eb.ebSpread.model.UserObject;
import kd.epm.eb.spread.template.spreadmanager.hander.ESpanInfo;

public class ECell implements Serializable {

	private static final long serialVersionUID = 1L; //编译一致性

	/**
	 * 单元格基础数据：存储数值
	 */
	private volatile CellData cellData;

	/**
	 * 当前行列
	 */
	private transient int row = -1;
	/**
	 * Both coordinates start at -1 for an unplaced cell; being transient, they come back as 0
	 * after deserialization, because field initializers do not run then.
	 */
	private transient int col = -1;

	/**
	 * Kept apart from cellData and never read by this class; only stored and returned.
	 */
	private transient volatile Object newValue;

	/**
	 * 单元格公式
	 */
	private String formula;

	/**
	 * 合并单元格信息
	 */
	private ESpanInfo spanInfo;

	/**
	 * 用户自定义数据存储区
	 */
	private UserObject userObject = null;
	
	/**
	 * Not transient, so the flag from the last setValue or setChangeVal survives serialization.
	 */
	private boolean isChangeVal = false;
	
	/**
	 * 浮动属性标识
	 */
	private boolean isFloatCell;


	public ECell() {
		super();
	}

	public ECell(int row, int col) {
		super();
		this.row = row;
		this.col = col;
	}

	public void setRowAndCol(int row, int col) {
		this.row = row;
		this.col = col;
	}

	public ECell(int row, int col, Object value) {
		super();
		this.row = row;
		this.col = col;
		setValue(value);
	}

	public void setRow(int row) {
		this.row = row;
	}

	public void setCol(int col) {
		this.col = col;
	}

	/**
	 * isChangeVal is cleared first, so it reflects only this call. A change is taken when the old
	 * value is absent and the new one has non-empty text, when the old value is present and the
	 * new one is null, or when the converted value compares unequal. Example: old empty and val ""
	 * keeps the old data and returns false; old 5 and Integer 5 turns the new value into
	 * BigDecimal 5 before comparing.
	 */
	public final boolean setValue(Object val) {
		Variant temp = convert2Variant(val);
		Variant oldCellData = getCellData().getData();
		isChangeVal = false;
		boolean oldValIsNull = (oldCellData == null || oldCellData.isNull() || oldCellData.isEmpty());
		if ((oldValIsNull && val != null && StringUtils.isNotEmpty(val.toString()))
				|| (!oldValIsNull && val == null) || (!oldValIsNull && temp.compareTo(oldCellData) != 0)) {
			isChangeVal = true;
			getCellData().setData(temp);
		}
		return isChangeVal;
	}

	/**
	 * Numbers other than BigDecimal go through their text, so Double 0.1 becomes BigDecimal 0.1
	 * rather than its binary expansion. Only a Variant equal to Variant.encryptVariant is passed
	 * through as is; any other Variant goes to the constructor like other objects.
	 */
	private Variant convert2Variant(Object val) {
		if (val instanceof BigDecimal) {
			return new Variant(val);
		} else if (val instanceof Number) {
			return new Variant(new BigDecimal(val.toString()));
		} else if (val instanceof Variant && Variant.encryptVariant.equals(val)) {
			return (Variant) val;
		} else {
			return new Variant(val);
		}
	}

	/**
	 * Unlike getVariant, this never creates a CellData, so an empty cell stays empty.
	 */
	public Object getValue() {
		if (hasCellData())
			return getCellData().getData().getValue();
		else
			return null;
	}

	public Variant getVariant() {
		return getCellData().getData();
	}

	public boolean isChangeVal() {
		return isChangeVal;
	}

	public void setChangeVal(boolean isChange) {
		this.isChangeVal = isChange;
	}

	public void setCellData(CellData cellData) {
		this.cellData = cellData;
	}

	public boolean hasCellData() {
		return cellData != null;
	}

	/**
	 * Lazily creates the holder, so callers such as setValue and getVariant never see null here.
	 */
	public CellData getCellData() {
		if (this.cellData == null) {
			this.cellData = new CellData();
		}
		return this.cellData;
	}

	/**
	 * Returns null without creating a UserObject when none exists or it is empty.
	 */
	public Object getUserObject(String key) {
		if (hasUserObject()) {

			return getUserObject().getUserObject(key);
		} else
			return null;
	}

	public boolean containsUserObjectKey(String key) {
		return userObject != null && userObject.containsKey(key);
	}

	public boolean hasUserObject() {
		// An empty map counts as having no user data.
		return (userObject != null) && (!userObject.isEmpty());
	}

	public UserObject getUserObject() {
		if (this.userObject == null)
			this.userObject = new UserObject(0);
		return this.userObject;
	}

	public void setUserObject(String key, Object val) {
		getUserObject().setUserObject(key, val);
	}

	public void setUserObject(UserObject userObject) {
		this.userObject = userObject;
	}

	/**
	 * Drops the map once its last key is gone, so hasUserObject and toString report it as absent.
	 */
	public void removeUserObject(String key) {
		if (this.userObject == null)
			return;
		this.userObject.remove(key);
		if (this.userObject.isEmpty())
			this.userObject = null;
	}

	public void clearAllUserObject() {
		this.userObject = null;
	}

	/**
	 * The unchecked cast means a value of the wrong type fails with ClassCastException where the
	 * caller assigns it, not here.
	 */
	public <T> T getUserObject(String key, T defaultValue) {
		Object v = getUserObject(key);
		return (v == null) ? defaultValue : (T) v;
	}

	/*
	 * 填充维度成员数据
	 */

	public void addDim2UserObject(IDimMember member) {
		getUserObject().addDim2UserObject(member);
	}

	public void addDims2UserObject(List<IDimMember> members) {
		for (IDimMember m : members)
			addDim2UserObject(m);
	}

	public List<IDimMember> getMemberFromUserObject() {
		return getUserObject().getMemberFromUserObject();
	}

	/**
	 * 合并单元格信息
	 */
	public ESpanInfo getSpanInfo() {
		return spanInfo;
	}

	/**
	 * A 1x1 span is ignored and leaves any earlier span in place; null clears it. Example:
	 * rowcount 1 and colcount 1 is dropped, rowcount 2 and colcount 1 is stored.
	 */
	public void setSpanInfo(ESpanInfo spanInfo) {
		// 只保存跨多行或多列的合并信息
		if (spanInfo != null && spanInfo.getColcount() < 2 && spanInfo.getRowcount() < 2) {
			// don't need set
		} else
			this.spanInfo = spanInfo;
	}

	public String getFormula() {
		return formula;
	}

	public void setFormula(String formula) {
		this.formula = formula;
	}

	public boolean hasFormula() {
		return StringUtils.isNotEmpty(formula);
	}

	public int getRow() {
		return row;
	}

	public int getCol() {
		return col;
	}

	public String getExcelAxis() {
		return ExcelUtils.xy2Pos(col, row);
	}

	public String displayDimMsg() {
		return formatDimMsg(getMemberFromUserObject());
	}

	/**
	 * Builds "[D!N|X]" for one member with dimension name D, member name N and number X; several
	 * members are joined by ";", and the trailing ";" is removed by deleteCharAt. Null or empty
	 * input gives "".
	 */
	public static String formatDimMsg(List<IDimMember> members) {
		StringBuilder sb = new StringBuilder();
		if (members == null || members.isEmpty())
			return sb.toString();
		sb.append("[");
		for (IDimMember mem : members) {
			sb.append(mem.getDimension().getName()).append("!").append(mem.getName()).append('|')
					.append(mem.getNumber()).append(";");
		}
		sb.deleteCharAt(sb.length() - 1);
		sb.append("]");
		return sb.toString();
	}

	/**
	 * Calling getCellData here creates an empty holder if none exists; dates go through
	 * TypeConversionUtils, other values use the Variant's own text.
	 */
	public String valueToString() {
		Variant val = getCellData().getData();
		if (val == null)
			return "";
		if (val.isNumber())
			return val.toString();
		if (val.isDate())
			return TypeConversionUtils.objToDate(val).toString();
		return val.toString();
	}
	
	public String toJSon(JsonGenerator jsonGenerator) throws IOException {
		// A null value writes no "value" field. Like StyleCell, the lock flag goes in the cell's
		// "style" object, and the caller closes the cell object itself; always returns null.
		if (getValue() != null) {
			jsonGenerator.writeObjectField("value", getValue());
		}
		jsonGenerator.writeObjectFieldStart("style");
		jsonGenerator.writeBooleanField("locked", false);
		jsonGenerator.writeEndObject();
		return null;
	}

	public Object getNewValue() {
		return newValue;
	}

	public void setNewValue(Object newValue) {
		this.newValue = newValue;
	}


	@Override
	public String toString() {
		// Reads fields directly so printing never creates holders; position and span are left out.
		return MoreObjects.toStringHelper("")
				.add("value", cellData == null ? "null" : cellData.getData())
				.add("formula", formula)
				.add("isChangeVal", isChangeVal)
				.add("userObject", userObject == null ? "null" : userObject)
				.toString();
	}

	public boolean isFloatCell() {
		return isFloatCell;
	}

	public void setFloatCell(boolean floatCell) {
		isFloatCell = floatCell;
	}

	/**
	 * 克隆ECell对象，复制行列、值、userobject内容和浮动标识，不复制formula
	 */
	public static ECell cloneECell(ECell eCell){
		// Copying through the constructor runs setValue, so the clone's isChangeVal is true for a
		// non-empty value. Reading the source's user data creates an empty UserObject on the
		// source if it had none; span and newValue are not copied either.
		if(eCell != null){
			ECell cloned = new ECell(eCell.getRow(), eCell.getCol(), eCell.getValue());
			cloned.getUserObject().putAll(eCell.getUserObject());
			cloned.setFloatCell(eCell.isFloatCell());
			return cloned;
		}
		return null;
	}
}
