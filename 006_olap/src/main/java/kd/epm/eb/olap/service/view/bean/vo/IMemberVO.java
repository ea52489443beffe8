/*
 * Contract for a dimension member value object: identity (id, member id, number, display number),
 * localized name, short name and description, tree position (parent, long number, level, leaf),
 * aggregation operator, enabled state and a string map of extra property values. Several
 * properties take both a typed and a String setter. Localized properties pair the full
 * ILocaleString getter with one that returns only the current-locale text.
 */
package kd.epm.eb.olap.service.view.bean.vo;

import java.util.Map;

import kd.bos.dataentity.entity.ILocaleString;

/**
 *	成员VO接口
 *
 */
public interface IMemberVO {

	void setId(Long id);
	Long getId();

	void setNumber(String number);
	String getNumber();
	
	/**
	 * 显示编码，一般用于特殊处理，例如科目当找不到科目时，可以将显示编码设置为[BASEDATACODE-1]
	 */
	void setShowNumber(String showNumber);
	String getShowNumber();
	
	void setName(ILocaleString name);
	void setName(String name);
	ILocaleString getName();
	/**
	 * In MemberVO this returns null when no name has been set.
	 */
	String getLocaleName();
	
	void setSimpleName(ILocaleString simpleName);
	void setSimpleName(String simpleName);
	ILocaleString getSimpleName();
	String getLocaleSimpleName();
	
	void setLongNumber(String longNumber);
	String getLongNumber();
	
	void setAggoprt(String aggoprt);
	String getAggoprt();
	
	void setParentId(Long parentId);
	Long getParentId();
	
	void setParentNumber(String parentNumber);
	String getParentNumber();
	
	void setMemberId(Long memberId);
	Long getMemberId();
	
	void setParentMemberId(Long parentMemberId);
	Long getParentMemberId();
	
	void setEnable(boolean enable);
	/**
	 * The String form stores the raw flag; MemberVO treats only "1" as enabled.
	 */
	void setEnable(String enable);
	boolean isEnable();
	boolean isDisable();
	String getEnable();
	
	void setDisable(String disable);
	String getDisable();
	
	void setLevel(int level);
	int getLevel();
	
	void setIsLeaf(boolean isLeaf);
	boolean isLeaf();
	
	void setDescription(ILocaleString description);
	void setDescription(String description);
	ILocaleString getDescription();
	String getLocalDescription();
	
	Map<String,String> getPropValues();
	void setPropValues(Map<String,String> propValues);
	/**
	 * MemberVO ignores an empty key here and stores an empty value as null.
	 */
	void addPropValue(String prop, String propValue);
	
}
