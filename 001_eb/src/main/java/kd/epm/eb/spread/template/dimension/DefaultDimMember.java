/*
 * Holds one dimension member's data as a plain mutable bean implementing IDimensionMember, with no
 * logic beyond reading and writing fields. The constructors differ only in which fields they fill,
 * and everything else is set through setters afterwards. The property-value list getter is the one
 * accessor that does more, creating its list on first access.
 */
package kd.epm.eb.spread.template.dimension;

import java.util.ArrayList;
import java.util.List;

import kd.epm.eb.spread.template.dimension.userdefinedproperty.PropertyValueEntry;

public class DefaultDimMember implements IDimensionMember
{
    private static final long serialVersionUID=5480254325735354712L;
    
    private Long id;
    
    /**
     * 名称
     */
    private String name;
    
    /**
     * 编号
     */
    private String number;
    
    private String longNumber;
    
    /**
     * 名称（模板维度）
     */
    private String simpleName;
    
    /**
     *模型维度面板行切列时展示的编码
     */
    private String showNumber;
    
    /**
     *成员范围
     *
     */
    private int scope = 10;
    
    /**
     * Defaults to false; only the seven-argument constructor and setExclude change it.
     */
    private boolean isExclude = false;
    
    /**
     * 映射维 度成员的属性
     */
    private List<PropertyValueEntry> propertyValueEntries = null;
    
    /**
     * Defaults to false; set by the five- and seven-argument constructors or by setLeaf, and read
     * through getIsLeaf.
     */
    private boolean isLeaf = false;
    
    /**
     * 使用维,主要是展示在GridPanel的表头 上
     */
    private String use;
    
    private String type;
    
    /**
     * Leaves scope at its default of 10, both flags false and every other field null.
     */
    public DefaultDimMember()
    {
    }
    
    /**
     * Fills id, name, number and scope; fields it doesn't take keep their defaults, so isLeaf
     * stays false and showNumber null.
     */
    public DefaultDimMember(Long id, String name, String number, int scope)
    {
        this.id = id;
        this.name = name;
        this.number = number;
        this.scope = scope;
    }
    
    public DefaultDimMember(Long id, String name, String number, int scope, boolean isLeaf)
    {
        this.id = id;
        this.name = name;
        this.number = number;
        this.scope = scope;
        this.isLeaf = isLeaf;
    }
    
    /**
     * The only constructor that sets isExclude and type in one step.
     */
    public DefaultDimMember(Long id, String name, String number, int scope, boolean isLeaf, boolean isExclude, String type)
    {
        this.id = id;
        this.name = name;
        this.number = number;
        this.scope = scope;
        this.isLeaf = isLeaf;
        this.isExclude =isExclude;
        this.type = type;
    }
    
    /**
     * Sets showNumber instead of the leaf flag, so isLeaf stays false.
     */
    public DefaultDimMember(Long id, String name, String number, int scope, String showNumber)
    {
        this.id = id;
        this.name = name;
        this.number = number;
        this.scope = scope;
        this.showNumber = showNumber;
    }
    
    @Override
    public void setScope(int scopeType)
    {
    	scope = scopeType;
    }
    
    @Override
    public int getScope()
    {
    	return scope;
    }
    
    @Override
    public void setId(Long id)
    {
        this.id = id;
    }
    
    @Override
    public Long getId()
    {
        return id;
    }
    
    @Override
    public String getName()
    {
        return name;
    }
    
    @Override
    public void setName(String name)
    {
        this.name = name;
    }
    
    @Override
    public String getNumber()
    {
        return number;
    }
    
    @Override
    public void setNumber(String number)
    {
        this.number = number;
    }
    
    public String getUse()
    {
        return use;
    }
    
    public void setUse(String use)
    {
        this.use = use;
    }
    
    @Override
    public String getShowNumber()
    {
        return showNumber;
    }
    
    @Override
    public void setShowNumber(String showNumber)
    {
        this.showNumber = showNumber;
    }
    
    /**
     * Creates and stores an empty list on first call, so the result is never null and entries
     * added to it stay on this member. After setPropertyValueEntries(null), the next call makes a
     * fresh empty list.
     */
    @Override
    public List<PropertyValueEntry> getPropertyValueEntries()
    {
        if (propertyValueEntries == null)
            propertyValueEntries = new ArrayList<PropertyValueEntry>();
        return propertyValueEntries;
    }
    
    @Override
    public void setPropertyValueEntries(List<PropertyValueEntry> propertyValueEntries)
    {
        // Stores the given list itself, so later changes through the caller's reference show up
        // here.
        this.propertyValueEntries = propertyValueEntries;
    }
    
    public String getSimpleName()
    {
        return simpleName;
    }
    
    public void setSimpleName(String simpleName)
    {
        this.simpleName = simpleName;
    }

	@Override
	public void setLeaf(boolean isLeaf) {
		this.isLeaf = isLeaf;
	}

	@Override
	public boolean getIsLeaf() {
		return this.isLeaf;
	}

	@Override
	public String getType() {
		return type;
	}

	public void setType(String type)
	{
		this.type = type;
	}
	
	@Override
    public void setLongNumber(String longNumber) {
        this.longNumber = longNumber;
    }

    @Override
    public String getLongNumber() {
        return longNumber;
    }

	public boolean getIsExclude() {
		return isExclude;
	}
	
	public void setExclude(boolean isExclude) {
		this.isExclude = isExclude;
	}
}
