/*
 * Basic implementation of IMemberVO that holds each member property in a plain field with a getter
 * and setter. The String overloads of setName, setSimpleName and setDescription wrap the text in a
 * LocaleString under the language from Lang.get(). The getLocale* methods return that object's
 * locale value, or null when it is unset. The enabled flag is kept as a "1"/"0" string with
 * boolean views over it. Extra properties go into a map that addPropValue creates on first use.
 */
package kd.epm.eb.olap.service.view.bean.vo;

import com.google.common.collect.Maps;

import java.util.Map;

import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.lang.Lang;
import kd.epm.eb.common.utils.StringUtils;

public class MemberVO implements IMemberVO {
	
	public MemberVO() {
		
	}
	
	private Long id = null;
	public void setId(Long id) {this.id = id;}
	public Long getId() {return id;}
	
	private String number = null;
	public void setNumber(String number) {this.number = number;}
	public String getNumber() {return number;}
	
	private String showNumber = null;
	public void setShowNumber(String showNumber) {this.showNumber = showNumber;}
	public String getShowNumber() {return showNumber;}
	
	private ILocaleString name = null;
	public void setName(ILocaleString name) {this.name = name;}
	/**
	 * Replaces the whole name object, so any earlier translations are dropped and only the
	 * current-language entry remains.
	 */
	public void setName(String name) {this.name = new LocaleString(Lang.get().toString(), name);}
	public ILocaleString getName() {return name;}
	public String getLocaleName() {return this.name != null ? this.name.getLocaleValue() : null;}
	
	private ILocaleString simpleName = null;
	public void setSimpleName(ILocaleString simpleName) {this.simpleName = simpleName;}
	public void setSimpleName(String simpleName) {this.simpleName = new LocaleString(Lang.get().toString(), simpleName);}
	public ILocaleString getSimpleName() {return simpleName;}
	public String getLocaleSimpleName() {return this.simpleName != null ? this.simpleName.getLocaleValue() : null;}
	
	private String longNumber = null;
	public void setLongNumber(String longNumber) {this.longNumber = longNumber;}
	public String getLongNumber() {return longNumber;}
	
	private String aggoprt = null;
	public void setAggoprt(String aggoprt) {this.aggoprt = aggoprt;}
	public String getAggoprt() {return aggoprt;}
	
	private Long memberId = null;
	public void setMemberId(Long memberId) {this.memberId = memberId;}
	public Long getMemberId() {return memberId;}
	
	private Long parentMemberId = null;
	private String parentNumber;
	public void setParentMemberId(Long parentMemberId) {this.parentMemberId = parentMemberId;}
	public Long getParentMemberId() {return parentMemberId;}
	
	public String getParentNumber() {
	    return parentNumber;
	}
	public void setParentNumber(String parentNumber) {
	    this.parentNumber = parentNumber;
	}

    private Long parentId = null;
    public void setParentId(Long parentId) {this.parentId = parentId;}
    public Long getParentId() {return parentId;}
    
	/**
	 * oldParentId and oldLevel are not part of IMemberVO; they hold a prior parent and level
	 * beside parentId and level.
	 */
	private Long oldParentId = null;
	public void setOldParentId(Long oldParentId) {this.oldParentId = oldParentId;}
	public Long getOldParentId() {return oldParentId;}
	
    private int oldLevel = 0;
	public void setOldLevel(int oldLevel) {this.oldLevel = oldLevel;}
	public int getOldLevel() {return oldLevel;}
	
	/**
	 * Defaults to "1", so a new object reports isEnable() true.
	 */
	private String enable = "1";
	public void setEnable(boolean enable) {this.enable = enable ? "1" : "0";}
	public void setEnable(String enable) {this.enable = enable;}
	/**
	 * Only the exact string "1" counts as enabled: setEnable("0") or setEnable("true") both make
	 * isEnable() false.
	 */
	public boolean isEnable() {return StringUtils.equals("1", this.enable);}
	public boolean isDisable() {return !this.isEnable();}
    public String getEnable() {return enable;}
	
    /**
     * disable is a separate string not tied to enable; setting it does not change isEnable().
     */
    private String disable = null;
    public void setDisable(String disable) {this.disable = disable;}
    public String getDisable() {return disable;}
    
    private int level = 0;
    public void setLevel(int level) {this.level = level;}
    public int getLevel() {return level;}
    
    /**
     * Members start as leaves until setIsLeaf(false) is called.
     */
    private boolean isLeaf = true;
    public void setIsLeaf(boolean isLeaf) {this.isLeaf = isLeaf;}
    public boolean isLeaf() {return isLeaf;}
    
    private ILocaleString description = null;
    public void setDescription(String description) {this.description = new LocaleString(Lang.get().toString(), description);}
    public void setDescription(ILocaleString description) {this.description = description;}
    public ILocaleString getDescription() {return description;}
    public String getLocalDescription() {
        return this.description != null ? this.description.getLocaleValue() : null;
    }
    
    private Map<String,String> propValues = null;
    /**
     * Keeps the caller's map itself, so later addPropValue calls write into that same map.
     */
    public void setPropValues(Map<String, String> propValues){this.propValues = propValues;}
    public Map<String, String> getPropValues(){return propValues;}
    /**
     * Example: addPropValue("color", "") stores color mapped to null, addPropValue("", "x") does
     * nothing, and a repeated key overwrites the earlier value.
     */
    public void addPropValue(String prop, String propValue){
        if(StringUtils.isEmpty(prop)){return;}
        // The map is created on the first accepted add, so getPropValues() returns null until then
        // unless a map was set.
        if(propValues == null){propValues = Maps.newHashMap();}
        if(StringUtils.isEmpty(propValue)){propValue = null;}
        propValues.put(prop, propValue);
    }
    
}
