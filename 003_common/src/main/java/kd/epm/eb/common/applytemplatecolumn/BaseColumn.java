/*
 * Holds the settings that all apply template columns share: key, title, type, width, style, sort,
 * visibility, editing and layout flags, the tab key and the id of its record. The dimension,
 * measure, dimension data and calculated columns extend it with their own settings. Values of
 * loose type are held as Object and returned unconverted.
 */
package kd.epm.eb.common.applytemplatecolumn;

public class BaseColumn {

    /**
     * Boxed ids such as this one stay null until set, while the boolean flags below start false.
     */
    private Long baseEntityId;
    private boolean baseVisible;
    private String bizPlanTabKey;
    /**
     * Category, field type, enum data, group title, the must-input and pull-from-model settings,
     * scale, sort, style, title and width are all kept as Object and handed back as stored, so
     * callers decide their type.
     */
    private Object category;
    private boolean customVisible;
    private boolean enable;
    private Object enumdata;
    private Object fieldtype;
    private boolean fireUpdEvt;
    private boolean freeze;
    private Object grouptitle;
    private boolean ignoreDB;
    private boolean isdoubletitle;
    private Object ismustinput;
    private Object ispullfrommodel;
    private String key;
    /**
     * pkid and pkId always hold the same value because setPkid is the only place either is
     * written; reads go through getPkId.
     */
    private Long pkid;
    private Object scale;
    private Object sort;
    private Object style;
    private Object title;
    private Object width;
    private Long pkId;

    public BaseColumn() {
    }

    public Long getBaseEntityId() {
        return baseEntityId;
    }

    public Object getCategory() {
        return category;
    }

    public Object getEnumdata() {
        return enumdata;
    }

    public Object getFieldtype() {
        return fieldtype;
    }

    public Object getGrouptitle() {
        return grouptitle;
    }

    public Object getIsmustinput() {
        return ismustinput;
    }

    public Object getIspullfrommodel() {
        return ispullfrommodel;
    }

    public String getKey() {
        return key;
    }

    public Long getPkId() {
        return pkId;
    }

    public Object getScale() {
        return scale;
    }

    public Object getSort() {
        return sort;
    }

    public Object getStyle() {
        return style;
    }

    public Object getTitle() {
        return title;
    }

    public Object getWidth() {
        return width;
    }

    public boolean isBaseVisible() {
        return baseVisible;
    }

    public boolean isCustomVisible() {
        return customVisible;
    }

    public boolean isEnable() {
        return enable;
    }

    public boolean isFireUpdEvt() {
        return fireUpdEvt;
    }

    public boolean isFreeze() {
        return freeze;
    }

    public boolean isIgnoreDB() {
        return ignoreDB;
    }

    /**
     * The getter name repeats the is prefix because the field itself starts with is; under
     * JavaBeans naming the property is still called isdoubletitle.
     */
    public boolean isIsdoubletitle() {
        return isdoubletitle;
    }

    public void setBaseEntityId(Long baseEntityId) {
        this.baseEntityId = baseEntityId;
    }

    public void setBaseVisible(boolean baseVisible) {
        this.baseVisible = baseVisible;
    }

    public void setBizPlanTabKey(String bizPlanTabKey) {
        this.bizPlanTabKey = bizPlanTabKey;
    }

    public void setCategory(Object category) {
        this.category = category;
    }

    public void setCustomVisible(boolean customVisible) {
        this.customVisible = customVisible;
    }

    public void setEnable(boolean enable) {
        this.enable = enable;
    }

    public void setEnumdata(Object enumdata) {
        this.enumdata = enumdata;
    }

    public void setFieldtype(Object fieldtype) {
        this.fieldtype = fieldtype;
    }

    public void setFireUpdEvt(boolean fireUpdEvt) {
        this.fireUpdEvt = fireUpdEvt;
    }

    public void setFreeze(boolean freeze) {
        this.freeze = freeze;
    }

    public void setGrouptitle(Object grouptitle) {
        this.grouptitle = grouptitle;
    }

    public void setIgnoreDB(boolean ignoreDB) {
        this.ignoreDB = ignoreDB;
    }

    public void setIsdoubletitle(boolean isdoubletitle) {
        this.isdoubletitle = isdoubletitle;
    }

    public void setIsmustinput(Object ismustinput) {
        this.ismustinput = ismustinput;
    }

    public void setIspullfrommodel(Object ispullfrommodel) {
        this.ispullfrommodel = ispullfrommodel;
    }

    public void setKey(String key) {
        this.key = key;
    }

    /**
     * Writes the id into both fields so that getPkId returns it.
     */
    public void setPkid(Long pkid) {
        this.pkid = pkid;
        this.pkId = pkid;
    }

    public void setScale(Object scale) {
        this.scale = scale;
    }

    public void setSort(Object sort) {
        this.sort = sort;
    }

    public void setStyle(Object style) {
        this.style = style;
    }

    public void setTitle(Object title) {
        this.title = title;
    }

    public void setWidth(Object width) {
        this.width = width;
    }
}
