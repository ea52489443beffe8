/*
 * Holds one member of a dimension view as a mutable bean behind IMemberVO. It carries identity and
 * parent links, number, multilingual name, description and simple name, tree position,
 * string-coded flags, account and entity attributes, custom property values and metric names. Most
 * accessors read or write a single field. The ones that derive a value are the localized-text
 * getters, the enabled checks built on the enable code, and addPropValue, which fills the property
 * map lazily. Fields start at fixed defaults, so a bean built without setters reports enabled, not
 * a leaf, and with both show flags on.
 */
package kd.epm.eb.olap.service.view.bean;

import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.lang.Lang;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.olap.service.view.bean.vo.IMemberVO;

/**
 * 维度视图成员bean
 *
 */
public class DimensionViewMember implements IMemberVO {

    /**
     * 父(父视图)节点对象
     */
    private DimensionViewMember parent;
    /**
     * 视图成员id
     */
    private Long viewMemberId;
    /**
     * 父节点id（同级、父级、基础维度、父视图）
     */
    private Long parentId;
    /**
     * 父节点成员id
     */
    private Long parentMemberId;
    /**
     * 父节点成员number
     */
    private String parentNumber;
    /**
     * 成员id
     */
    private Long memberId;
    /**
     * 成员number
     */
    private String number;

    /**
     * 成员显示编码
     */
    private String showNumber;
    /**
     * 成员name
     */
    private ILocaleString name;
    /**
     * 长编码
     */
    private String longNumber;
    /**
     * 是否叶子节点
     */
    private boolean isLeaf = false;
    /**
     * 成员层级
     */
    private Integer level;

    /**
     * 视图成员来源
     */
    private String viewMembersource;

    /**
     * 模型id
     */
    private Long model;
    /**
     * 维度id
     */
    private Long dimension;
    /**
     * 视图id
     */
    private Long view;
    /**
     * 汇总运算符
     */
    private String aggoprt = "1";
    /**
     * 状态(保存、提交、审核)
     */
    private String status = "C";
    /**
     * 是否启用
     */
    private String enable = "1";
    /**
     * 合并节点
     */
    private String mergernode = "0";
    /**
     * 是否抵销分录
     */
    private String isoffsetentry = "0";
    /**
     * 是否禁用
     */

    private String disable = "0";
    /**
     * 视图分组顺序
     */
    private Integer dseq;
    /**
     * 引用视图id
     */
    private Long refview;
    /**
     * 是否显示下级节点
     */
    private boolean showChildren = true;
    /**
     * 是否显示当前节点
     */
    private boolean showSelf = true;

    /**
     * 扩展数据
     */
    private Map<String, Object> extraData = null;


    /**
     * Flag read by isAdjustInv and written by setAdjustInv; it starts false and no other code in
     * this bean touches it.
     */
    private boolean isAdjustInv = false;

    /**
     * 成员来源
     */
    private String membersource = "0";
    /**
     * 币种
     */
    private Long currency;
    /**
     * 描述
     */
    private ILocaleString description;
    /**
     * 科目模型独有，科目类型
     */
    private String accountType;
    /**
     * 借贷方向
     */
    private String drcrdirect;
    /**
     * 变动方向
     */
    private String changeway = "5";
    /**
     * 简称
     */
    private ILocaleString simpleName;

    /**
     * Identifier required by IMemberVO, stored apart from viewMemberId and memberId; it stays null
     * until setId is called.
     */
    private Long id = null;

    @Override
    public void setId(Long id) {
        this.id = id;
    }

    @Override
    public Long getId() {
        return id;
    }


    public DimensionViewMember getParent() {
        return parent;
    }

    public void setParent(DimensionViewMember parent) {
        this.parent = parent;
    }

    public Long getViewMemberId() {
        return viewMemberId;
    }

    public void setViewMemberId(Long viewMemberId) {
        this.viewMemberId = viewMemberId;
    }

    @Override
    public Long getParentId() {
        return parentId;
    }

    @Override
    public void setParentId(Long parentId) {
        this.parentId = parentId;
    }

    @Override
    public void setParentMemberId(Long parentMemberId) {
        this.parentMemberId = parentMemberId;
    }

    @Override
    public Long getParentMemberId() {
        return parentMemberId;
    }

    @Override
    public String getParentNumber() {
        return parentNumber;
    }

    @Override
    public void setParentNumber(String parentNumber) {
        this.parentNumber = parentNumber;
    }

    @Override
    public Long getMemberId() {
        return memberId;
    }

    @Override
    public void setMemberId(Long memberId) {
        this.memberId = memberId;
    }

    @Override
    public String getNumber() {
        return number;
    }

    @Override
    public void setNumber(String number) {
        this.number = number;
    }

    @Override
    public String getShowNumber() {
        return showNumber;
    }

    @Override
    public void setShowNumber(String showNumber) {
        this.showNumber = showNumber;
    }

    @Override
    public ILocaleString getName() {
        return name;
    }

    /**
     * Falls back to a single space rather than null when no name has been set, so display code
     * always gets a non-null string; otherwise it returns the stored ILocaleString's
     * getLocaleValue().
     */
    @Override
    public String getLocaleName() {
        return name != null ? name.getLocaleValue() : " ";
    }

    @Override
    public void setName(ILocaleString name) {
        this.name = name;
    }

    /**
     * Wraps plain text as a LocaleString keyed by the language Lang.get() reports at the time of
     * the call, so the stored name holds only that one language, whereas setName(ILocaleString)
     * keeps whatever languages the caller's object has.
     */
    @Override
    public void setName(String name) {
        this.name = new LocaleString(Lang.get().toString(), name);
    }

    @Override
    public String getLongNumber() {
        return longNumber;
    }

    @Override
    public void setLongNumber(String longNumber) {
        this.longNumber = longNumber;
    }

    /**
     * isLeaf and getIsLeaf return the same field, and setIsLeaf and setLeaf both write it, so the
     * four accessors stay in step whichever naming a caller or mapper uses.
     */
    @Override
    public boolean isLeaf() {
        return isLeaf;
    }

    public boolean getIsLeaf() {
        return isLeaf;
    }

    @Override
    public void setIsLeaf(boolean isLeaf) {
        this.isLeaf = isLeaf;
    }

    /**
     * level starts null and this returns a primitive int, so the unboxing throws
     * NullPointerException unless a setLevel overload has stored a non-null value first.
     */
    @Override
    public int getLevel() {
        return level;
    }

    /**
     * Stores through autoboxing into the Integer field; the setLevel(Integer) overload further
     * down can also store null.
     */
    @Override
    public void setLevel(int level) {
        this.level = level;
    }

    public String getViewMembersource() {
        return viewMembersource;
    }

    public void setViewMembersource(String viewMembersource) {
        this.viewMembersource = viewMembersource;
    }

    public Long getModel() {
        return model;
    }

    public void setModel(Long model) {
        this.model = model;
    }

    public Long getDimension() {
        return dimension;
    }

    public void setDimension(Long dimension) {
        this.dimension = dimension;
    }

    public Long getView() {
        return view;
    }

    public void setView(Long view) {
        this.view = view;
    }

    @Override
    public String getAggoprt() {
        return aggoprt;
    }

    @Override
    public void setAggoprt(String aggString) {
        this.aggoprt = aggString;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    /**
     * Enabled only when the code is exactly "1"; null, an empty string or any other value, such as
     * one written through setEnable(String), reads as not enabled.
     */
    @Override
    public boolean isEnable() {
        return StringUtils.equals("1", this.enable);
    }

    /**
     * Derived from the enable code alone; the separate disable field read by getDisable plays no
     * part here, so the two can disagree when set independently.
     */
    @Override
    public boolean isDisable() {
        return !isEnable();
    }

    @Override
    public String getEnable() {
        return this.enable;
    }

    /**
     * Maps the boolean onto the same "1"/"0" codes that isEnable compares against, so true written
     * here reads back as enabled.
     */
    @Override
    public void setEnable(boolean enable) {
        this.enable = enable ? "1" : "0";
    }

    @Override
    public void setEnable(String enable) {
        this.enable = enable;
    }

    public String getMergernode() {
        return mergernode;
    }

    public void setMergernode(String mergernode) {
        this.mergernode = mergernode;
    }


    public String getIsoffsetentry() {
        return isoffsetentry;
    }

    public void setIsoffsetentry(String isoffsetentry) {
        this.isoffsetentry = isoffsetentry;
    }

    /**
     * Returns the raw disable code, which defaults to "0" and is not kept in step with enable or
     * isDisable.
     */
    @Override
    public String getDisable() {
        return disable;
    }

    @Override
    public void setDisable(String disable) {
        this.disable = disable;
    }


    public Integer getDseq() {
        return dseq;
    }

    public void setDseq(Integer dseq) {
        this.dseq = dseq;
    }


    public Long getRefview() {
        return refview;
    }

    public void setRefview(Long refview) {
        this.refview = refview;
    }

    public boolean isShowChildren() {
        return showChildren;
    }

    public void setShowChildren(boolean showChildren) {
        this.showChildren = showChildren;
    }

    public boolean isShowSelf() {
        return showSelf;
    }

    public void setShowSelf(boolean showSelf) {
        this.showSelf = showSelf;
    }

    public String getMembersource() {
        return membersource;
    }

    public void setMembersource(String membersource) {
        this.membersource = membersource;
    }

    public Long getCurrency() {
        return currency;
    }

    public void setCurrency(Long currency) {
        this.currency = currency;
    }

    /**
     * Same wrapping as setName(String): the text is stored under the current Lang only.
     */
    @Override
    public void setDescription(String description) {
        this.description = new LocaleString(Lang.get().toString(), description);
    }

    @Override
    public void setDescription(ILocaleString description) {
        this.description = description;
    }

    @Override
    public ILocaleString getDescription() {
        return this.description;
    }

    /**
     * Unlike getLocaleName and getLocaleSimpleName, this returns null when no description is set,
     * so callers must check for it.
     */
    @Override
    public String getLocalDescription() {
        return description != null ? description.getLocaleValue() : null;
    }

    public String getAccountType() {
        return accountType;
    }

    public void setAccountType(String accountType) {
        this.accountType = accountType;
    }

    public String getDrcrdirect() {
        return drcrdirect;
    }

    public void setDrcrdirect(String drcrdirect) {
        this.drcrdirect = drcrdirect;
    }

    public String getChangeway() {
        return changeway;
    }

    public void setChangeway(String changeway) {
        this.changeway = changeway;
    }

    @Override
    public ILocaleString getSimpleName() {
        return simpleName;
    }

    /**
     * Falls back to a single space when no simple name is set, like getLocaleName.
     */
    @Override
    public String getLocaleSimpleName() {
        return simpleName != null ? simpleName.getLocaleValue() : " ";
    }

    @Override
    public void setSimpleName(ILocaleString simpleName) {
        this.simpleName = simpleName;
    }

    @Override
    public void setSimpleName(String simpleName) {
        this.simpleName = new LocaleString(Lang.get().toString(), simpleName);
    }

    /**
     * extraData starts null and the setter keeps the caller's map reference, so callers must
     * handle null and later changes to that map are visible here.
     */
    public Map<String, Object> getExtraData() {
        return extraData;
    }

    public void setExtraData(Map<String, Object> extraData) {
        this.extraData = extraData;
    }

    /**
     * Dataset id; it starts null and is only read and written through the two accessors below.
     */
    private Long datasetId;

    public void setDatasetId(Long datasetId) {
        this.datasetId = datasetId;
    }

    public Long getDatasetId() {
        return datasetId;
    }

    /**
     * 自定义属性属性值
     */
    private Map<String, String> propValues = null;

    /**
     * Replaces the whole map with the caller's reference, discarding any values added earlier
     * through addPropValue.
     */
    @Override
    public void setPropValues(Map<String, String> propValues) {
        this.propValues = propValues;
    }

    @Override
    public Map<String, String> getPropValues() {
        return this.propValues;
    }

    /**
     * Adds one custom property value keyed by property number, creating the map on first use
     * because propValues starts null.
     */
    @Override
    public void addPropValue(String prop, String propValue) {
        // A null or empty key is dropped silently instead of creating an entry.
        if (StringUtils.isEmpty(prop)) {
            return;
        }
        if (this.propValues == null) {
            this.propValues = Maps.newHashMap();
        }
        // A repeated key overwrites the earlier value, and a null value is stored as given.
        this.propValues.put(prop, propValue);
    }

    public Set<String> getMetrics() {
        return metrics;
    }

    public void setMetrics(Set<String> metrics) {
        this.metrics = metrics;
    }

    /**
     * Starts as an empty mutable set rather than null, so getMetrics returns non-null until
     * setMetrics is given null; AccountMemberVoUtils.checkMetric treats a null set and an empty
     * one as different.
     */
    private Set<String> metrics = Sets.newHashSet();

    /**
     * Defaults to 0L rather than null, so a bean never given an owner compares unequal to a null
     * id under Objects.equals.
     */
    private Long ownerId = 0L;

    public void setOwnerId(Long ownerId) {
        this.ownerId = ownerId;
    }

    public Long getOwnerId() {
        return ownerId;
    }

    /**
     * Defaults to 0L, like ownerId.
     */
    private Long executorId = 0L;

    public void setExecutorId(Long executorId) {
        this.executorId = executorId;
    }

    public Long getExecutorId() {
        return executorId;
    }

    public void setLeaf(boolean leaf) {
        isLeaf = leaf;
    }

    /**
     * Integer overload of setLevel that, unlike the int version, accepts null, which leaves
     * getLevel unable to unbox.
     */
    public void setLevel(Integer level) {
        this.level = level;
    }

    public boolean isAdjustInv() {
        return isAdjustInv;
    }

    public void setAdjustInv(boolean adjustInv) {
        isAdjustInv = adjustInv;
    }
}
