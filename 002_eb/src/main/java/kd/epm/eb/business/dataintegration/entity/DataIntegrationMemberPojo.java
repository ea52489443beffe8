/*
 * Serializable value holder that describes one dimension member by id, member number, scope
 * number, dimension number and a property flag, with plain accessors and no logic. The
 * two-argument constructor fills only the member number and scope. The id and dimension number
 * stay null and the property flag stays false until their setters run.
 */
package kd.epm.eb.business.dataintegration.entity;

import java.io.Serializable;

/**
 * 用于表示成员的对象
 */
public class DataIntegrationMemberPojo implements Serializable {

	/**
	 * 成员id
	 */
	private Long memberIdLong;
	/**
	 * 成员编码
	 */
	private String memberNumberString;
	/**
	 * 范围编码
	 */
	private String scopeString;
	/**
	 * 所在维度编码
	 */
	private String dimensionNumberString;
	/**
	 * 是否属性
	 */
	private boolean isProperty;

	public DataIntegrationMemberPojo() {
	}

	/**
	 * 构造函数，用于创建只包含成员编号、范围编号的对象
	 * @param memberNumberString	成员编号
	 * @param scopeString	范围编号
	 */
	public DataIntegrationMemberPojo(String memberNumberString, String scopeString) {
		this.memberNumberString = memberNumberString;
		this.scopeString = scopeString;
	}

	public Long getMemberIdLong() {
		return memberIdLong;
	}

	public void setMemberIdLong(Long memberIdLong) {
		this.memberIdLong = memberIdLong;
	}

	public String getMemberNumberString() {
		return memberNumberString;
	}

	public void setMemberNumberString(String memberNumberString) {
		this.memberNumberString = memberNumberString;
	}

	public String getScopeString() {
		return scopeString;
	}

	public void setScopeString(String scopeString) {
		this.scopeString = scopeString;
	}

	public String getDimensionNumberString() {
		return dimensionNumberString;
	}

	public void setDimensionNumberString(String dimensionNumberString) {
		this.dimensionNumberString = dimensionNumberString;
	}

	public boolean isProperty() {
		return isProperty;
	}

	/**
	 * The accessor pair drops the is prefix of the field name, following the JavaBean naming for
	 * booleans.
	 */
	public void setProperty(boolean property) {
		isProperty = property;
	}
}
