/*
 * Holds one dimension member as a business model uses it: its identity, its place in the tree,
 * aggregation and usage data, and how it was selected (range, scope, type, exclude, mapping,
 * property flag, template part). Two factories fill it. One copies a cached model member. The
 * other copies a DynamicObject row, reading only the properties the row's entity type declares.
 * Neither factory sets the selection fields, the view id or the dimension, so these keep their
 * defaults until callers or Dimension.add set them.
 */
package kd.epm.eb.common.model;

import java.io.Serializable;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 业务模型（预算控制、模板）中的维度成员：编码、名称、长编码，及选用的范围与类型
 */
public class Member implements IBaseData, Serializable {
    private static final long serialVersionUID = 1L;

    private Long id;
    private String name;
    private String number;
    private Dimension dimension;
    private Long parentId;
    private String longNumber;
    private String showNumber;
    private String simpleName;
    /**
     * Defaults to true, so a member loaded from a row that has no isleaf property counts as a
     * leaf.
     */
    private boolean leaf = true;
    private int level;
    private int seq;
    private String aggType;
    private boolean hasAgg;
    private String use;
    private String datatype;
    private Long datasetId;
    private Long viewId;
    /** 成员范围（RangeEnum 值） */
    private int range;
    private int scope;
    private String type;
    private boolean exclude;
    private boolean isProperty;
    /** 成员是由成员映射得到的 */
    private boolean mapping;

    public Member() {
    }

    public Member(Dimension dimension) {
        this.dimension = dimension;
    }

    public Member(Long id) {
        this.id = id;
    }

    public Member(Long id, String name, String number) {
        this.id = id;
        this.name = name;
        this.number = number;
    }

    /**
     * A member with the values of a cached model member.
     */
    public static Member loadFromCacheMember(kd.epm.eb.common.cache.impl.Member cache) {
        if (cache == null) {
            return null;
        }
        // Only identity, tree, aggregation, use, data type and dataset are copied. The dimension,
        // view, range, scope, type, exclude, property, mapping and part fields keep their
        // defaults.
        Member member = new Member(cache.getId(), cache.getName(), cache.getNumber());
        member.setParentId(cache.getParentId());
        member.setLongNumber(cache.getLongNumber());
        member.setShowNumber(cache.getShowNumber());
        member.setSimpleName(cache.getSimpleName());
        member.setLeaf(cache.isLeaf());
        member.setLevel(cache.getLevel());
        member.setSeq(cache.getSeq());
        member.setAggType(cache.getAggType());
        member.setHasAgg(cache.hasAgg());
        member.setUse(cache.getUse());
        member.setDatatype(cache.getDatatype());
        member.setDatasetId(cache.getDatasetId());
        return member;
    }

    /**
     * Delegates to loadFromCacheMember, so both names give the same result, including null for
     * null input.
     */
    public static Member loadFormCache(kd.epm.eb.common.cache.impl.Member cache) {
        return loadFromCacheMember(cache);
    }

    /**
     * A member with the values of a member row (id, name, number, longnumber, isleaf, ...);
     * fields the row lacks stay unset.
     */
    public static Member loadFromDynamicObject(DynamicObject object) {
        if (object == null) {
            return null;
        }
        // The id is read without a property check. Name and number go through get and become null
        // when the entity type lacks them.
        Member member = new Member(object.getLong("id"), get(object, "name"), get(object, "number"));
        member.setLongNumber(get(object, "longnumber"));
        member.setShowNumber(get(object, "shownumber"));
        member.setSimpleName(get(object, "simplename"));
        // isleaf and level are copied only when declared. Rows of other entity types keep the
        // defaults: leaf true and level 0.
        if (object.getDataEntityType().getProperties().containsKey("isleaf")) {
            member.setLeaf(object.getBoolean("isleaf"));
        }
        if (object.getDataEntityType().getProperties().containsKey("level")) {
            member.setLevel(object.getInt("level"));
        }
        // The aggregation type is taken from the row property aggoprt.
        member.setAggType(get(object, "aggoprt"));
        return member;
    }

    /**
     * Returns null for a property the entity type does not declare, instead of reading it from the
     * row.
     */
    private static String get(DynamicObject object, String property) {
        return object.getDataEntityType().getProperties().containsKey(property) ? object.getString(property) : null;
    }

    @Override
    public Long getId() {
        return id;
    }
    public void setId(Long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }
    public void setName(String name) {
        this.name = name;
    }

    public String getNumber() {
        return number;
    }
    public void setNumber(String number) {
        this.number = number;
    }

    public Dimension getDimension() {
        return dimension;
    }
    public void setDimension(Dimension dimension) {
        this.dimension = dimension;
    }

    public Long getParentId() {
        return parentId;
    }
    public void setParentId(Long parentId) {
        this.parentId = parentId;
    }

    public String getLongNumber() {
        return longNumber;
    }
    public void setLongNumber(String longNumber) {
        this.longNumber = longNumber;
    }

    public String getShowNumber() {
        return showNumber;
    }
    public void setShowNumber(String showNumber) {
        this.showNumber = showNumber;
    }

    public String getSimpleName() {
        return simpleName;
    }
    public void setSimpleName(String simpleName) {
        this.simpleName = simpleName;
    }

    public boolean isLeaf() {
        return leaf;
    }
    public void setLeaf(boolean leaf) {
        this.leaf = leaf;
    }

    public boolean isMapping() {
        return mapping;
    }
    public void setMapping(boolean mapping) {
        this.mapping = mapping;
    }

    public int getLevel() {
        return level;
    }
    public void setLevel(int level) {
        this.level = level;
    }

    public int getSeq() {
        return seq;
    }
    public void setSeq(int seq) {
        this.seq = seq;
    }

    public String getAggType() {
        return aggType;
    }
    public void setAggType(String aggType) {
        this.aggType = aggType;
    }

    public boolean hasAgg() {
        return hasAgg;
    }
    public void setHasAgg(boolean hasAgg) {
        this.hasAgg = hasAgg;
    }

    public String getUse() {
        return use;
    }
    public void setUse(String use) {
        this.use = use;
    }

    public String getDatatype() {
        return datatype;
    }
    public void setDatatype(String datatype) {
        this.datatype = datatype;
    }

    public Long getDatasetId() {
        return datasetId;
    }
    public void setDatasetId(Long datasetId) {
        this.datasetId = datasetId;
    }

    public Long getViewId() {
        return viewId;
    }
    public void setViewId(Long viewId) {
        this.viewId = viewId;
    }

    public int getRange() {
        return range;
    }
    public void setRange(int range) {
        this.range = range;
    }

    public int getScope() {
        return scope;
    }
    public void setScope(int scope) {
        this.scope = scope;
    }

    public String getType() {
        return type;
    }
    public void setType(String type) {
        this.type = type;
    }

    public boolean isExclude() {
        return exclude;
    }
    public void setExclude(boolean exclude) {
        this.exclude = exclude;
    }

    public boolean isProperty() {
        return isProperty;
    }
    /**
     * The setter is named setIsProperty, while the getter is isProperty.
     */
    public void setIsProperty(boolean isProperty) {
        this.isProperty = isProperty;
    }

    @Override
    public String toString() {
        return number;
    }

    /** The row/column partition of a template the member was laid out in (r0, c1 ...). */
    private String part;

    /**
     * part is null unless a caller sets it; neither factory fills it.
     */
    public String getPart() {
        return part;
    }

    public void setPart(String part) {
        this.part = part;
    }
}
