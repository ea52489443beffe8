/*
 * Validates dimension members before they are saved or imported. It checks names, internal numbers
 * and show numbers against format rules and against members already stored for the model, the
 * dimension and, where views apply, the view. Stored data is loaded once, by initDbMember, on the
 * first call to any lazy getDb getter; it fills the number, id and parent maps and the per-parent
 * sequence maxima. The setInit flags and setRefNumbers therefore have to be set before that first
 * getter call. valid runs the single-member checks and then the registered IMemberValidator
 * plugins, while batchValid builds a parent-to-child graph of stored and incoming members to
 * report cycles.
 */
package kd.epm.eb.olap.service.view.valid;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.google.common.graph.GraphBuilder;
import com.google.common.graph.Graphs;
import com.google.common.graph.MutableGraph;

import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.SqlBuilder;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.KDBizException;
import kd.bos.lang.Lang;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.View;
import kd.epm.eb.common.cache.utils.ObjectCache;
import kd.epm.eb.common.constant.BgBaseConstant;
import kd.epm.eb.common.entity.property.CustomPropertyUtils;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.enums.dimensionEnums.ViewMemberSourceEnum;
import kd.epm.eb.common.params.ParamEnum;
import kd.epm.eb.common.params.ParamQueryServiceHelper;
import kd.epm.eb.common.utils.BizRequire;
import kd.epm.eb.common.utils.Builder;
import kd.epm.eb.common.utils.CollectionUtils;
import kd.epm.eb.common.utils.CommonServiceHelper;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.MetaUtils;
import kd.epm.eb.common.utils.MetricUtils;
import kd.epm.eb.common.utils.NameCheckUtils;
import kd.epm.eb.common.utils.NumberCheckUtils;
import kd.epm.eb.common.utils.QFBuilder;
import kd.epm.eb.common.utils.base.LanguageUtils;
import kd.epm.eb.olap.service.view.ViewGroupManager;
import kd.epm.eb.olap.service.view.bean.DimensionViewMember;
import kd.epm.eb.olap.service.view.bean.vo.IMemberVO;
import kd.epm.eb.olap.service.view.bean.vo.MemberExcelVO;

import org.apache.commons.lang3.StringUtils;

/**
 * 成员校验类
 *
 */
public class MemberValidator {

    /**
     * 模型信息缓存
     */
    private final IModelCacheHelper modelCache;
    /**
     * 维度信息缓存
     */
    private Dimension dimension = null;
    /**
     * Dimension number; it is used to look up the Dimension in the model cache, to pick Entity-
     * and Account-specific fields, and to decide through View.NoViewDimNums whether view tables
     * are used at all.
     */
    private final String dimNumber;
    /**
     * View whose members are checked; batchValid uses IDUtils.isNotNull on it to choose between
     * view members and plain dimension members as the stored tree.
     */
    private final Long viewId;

    /**
     * 已存在于系统中的内码
     */
    private final Set<String> dbViewLowerNumber = Sets.newHashSet();
    /**
     * 已存在于系统中的编码
     */
    private final Map<String, String> dbViewShowNumber = Maps.newLinkedHashMap();

    /**
     * Returns the map as is, with no lazy load, so it stays empty until some getDb getter has
     * triggered initDbMember; keys are view show numbers and values are the matching internal
     * numbers.
     */
    protected Map<String, String> getDbViewShowNumber() {
        return dbViewShowNumber;
    }

    /**
     * 已存在于系统中的内码
     */
    private final Map<String, DimensionViewMember> dbViewMemberMap = Maps.newHashMap();

    /**
     * View members keyed by their eb_viewmember id; validNumber looks up a new member's parent
     * here to refuse adding children under an INNER_REF parent.
     */
    private final Map<Long, DimensionViewMember> dbViewMemberIdMap = Maps.newHashMap();

    /**
     * Parent number to the numbers of its children in the current view, kept in query order by a
     * LinkedHashSet per parent.
     */
    private final Map<String, Set<String>> dbViewMemberParentMap = Maps.newHashMap();

    /**
     * Lower-cased numbers of all members of the dimension, used to reject a number that differs
     * from a stored one only in letter case in EB models and in dimensions without views.
     */
    private final Set<String> dbDimLowerNumber = Sets.newHashSet();
    /**
     * 已存在于系统中的内码
     */
    private final Map<String, DimensionViewMember> dbDimMemberMap = Maps.newHashMap();

    /**
     * Dimension members keyed by member id; initDbMember uses it to attach the multi-language
     * names loaded for refNumbers.
     */
    private final Map<Long, DimensionViewMember> dbDimMemberIdMap = Maps.newHashMap();

    /**
     * key:父级ID, value:seq
     */
    private final Map<Long, Integer> dbSeqMap = Maps.newLinkedHashMap();
    /**
     * key:父级ID, value:seq
     */
    private final Map<Long, Integer> dbViewSeqMap = Maps.newLinkedHashMap();

    /**
     * Filled only when initAllMember is set: members from other views of the same group whose
     * refview is 0, keyed by member id, so a later row with the same member id replaces an earlier
     * one.
     */
    private final Map<Long, DimensionViewMember> allMemberMap = Maps.newLinkedHashMap();

    public Map<Long, DimensionViewMember> getAllMemberMap() {
        return allMemberMap;
    }

    /**
     * Member id to the ids of the other views in the current view's group that contain it; every
     * group row is recorded here, whether referenced or not.
     */
    private final Map<Long, Set<Long>> groupMemberIdMap = Maps.newLinkedHashMap();

    public Map<Long, Set<Long>> getGroupMemberMap() {
        return groupMemberIdMap;
    }

    /**
     * Members with refview 0 from views of this dimension that are outside the current view's
     * group, keyed by member id.
     */
    private final Map<Long, DimensionViewMember> otherGroupMemberMap = Maps.newLinkedHashMap();

    public Map<Long, DimensionViewMember> getOtherGroupMemberMap() {
        return otherGroupMemberMap;
    }

    /**
     * Same members as otherGroupMemberMap, keyed by number instead of member id.
     */
    private final Map<String, DimensionViewMember> otherGroupMemberNumMap = Maps.newLinkedHashMap();

    public Map<String, DimensionViewMember> getOtherGroupMemberNumMap() {
        return otherGroupMemberNumMap;
    }


    /**
     * Same members as allMemberMap, keyed by number.
     */
    private final Map<String, DimensionViewMember> allMemberNumMap = Maps.newLinkedHashMap();

    public Map<String, DimensionViewMember> getAllMemberNumMap() {
        return allMemberNumMap;
    }

    /**
     * Parent member id to child member ids across the group views; a plain member whose parent is
     * not in allMemberMap is filed under 0L, and referenced placements are filed under their
     * parent member id.
     */
    private final Map<Long, Set<Long>> allMemChildMap = Maps.newLinkedHashMap();

    public Map<Long, Set<Long>> getAllMemChildMap() {
        return allMemChildMap;
    }

    /**
     * Parent number to child numbers for the members in allMemberMap.
     */
    private final Map<String, Set<String>> allMemberParentMap = Maps.newLinkedHashMap();

    public Map<String, Set<String>> getAllMemberParentMap() {
        return allMemberParentMap;
    }

    /**
     * 已存在于系统中的视图成员名称
     */
    private final Set<String> dbViewNameSet = Sets.newLinkedHashSet();

    /**
     * Returns the set without a lazy load; names are collected only while initDbMember runs with
     * the view-name parameter switched on.
     */
    public Set<String> getDbViewNameSet() {
        return dbViewNameSet;
    }

    /**
     * DB中数据是否已初始化
     */
    private boolean hasInitData;

    /**
     * @see #setSingleDbCheck(boolean)
     */
    private boolean singleDbCheck;

    /**
     * 是否初始化所有视图下的成员信息
     */
    private boolean initAllMember = false;

    /**
     * Enables loading of the other views' member and group maps; this has no effect once
     * initDbMember has already run.
     */
    public void setInitAllMember(boolean initAllMember) {
        this.initAllMember = initAllMember;
    }

    public boolean isInitAllMember() {
        return this.initAllMember;
    }

    /**
     * 是否加载自定义属性值
     */
    private boolean initCusPropValue = false;

    /**
     * Enables loading of custom property values onto each dimension member; it must be set before
     * the first getDb getter call.
     */
    public void setInitCusPropValue(boolean initCusPropValue) {
        this.initCusPropValue = initCusPropValue;
    }

    public boolean isInitCusPropValue() {
        return this.initCusPropValue;
    }

    /**
     * 是否加载科目维度下的指标关联关系
     */
    private boolean initMetric = false;

    /**
     * Enables attaching associated metric numbers to Account members; it must be set before the
     * first getDb getter call.
     */
    public void setInitMetric(boolean initMetric) {
        this.initMetric = initMetric;
    }

    public boolean isInitMetric() {
        return this.initMetric;
    }

    /**
     * 筛选需要校验和保存的成员编码
     */
    private Set<String> refNumbers = null;

    /**
     * When not empty, the view member query is limited to these numbers, and multi-language names
     * are loaded only for them; the main dimension member query is not filtered by this set.
     */
    public void setRefNumbers(Set<String> refNumbers) {
        this.refNumbers = refNumbers;
    }

    public Set<String> getRefNumbers() {
        return refNumbers;
    }

    /**
     * Cached view-name parameter; null means it has not yet been read.
     */
    private Boolean verifyName = null;

    /**
     * 视图验证视图成员重名
     */
    protected boolean hasVerifyName() {
        // The parameter depends on the model type: BG064 for models marked as new EB and BG062
        // otherwise; it is read once per validator instance.
        if (verifyName == null) {
            if (this.getModelCache().getModelobj().isModelByNewEB()) {
                verifyName = ParamQueryServiceHelper.getBoolean(this.getModelCache().getModelobj().getId(), ParamEnum.BG064);
            } else {
                verifyName = ParamQueryServiceHelper.getBoolean(this.getModelCache().getModelobj().getId(), ParamEnum.BG062);
            }
        }
        return verifyName.booleanValue();
    }

    /**
     * Extra checks run in registration order after the built-in ones by valid and, when no cycle
     * is found, by batchValid.
     */
    private final List<IMemberValidator> validators = Lists.newLinkedList();

    public List<IMemberValidator> getValidators() {
        return this.validators;
    }

    /**
     * The back-reference lets a plugin reach this instance's loaded maps; a null validator is
     * ignored.
     */
    public void registerValidator(IMemberValidator validator) {
        if (validator != null) {
            validator.setMemValidator(this);
            this.getValidators().add(validator);
        }
    }


    /**
     * No database access happens here; the dimension, the member type and all stored data are
     * loaded lazily on first use.
     */
    public MemberValidator(IModelCacheHelper modelCache, String dimNumber, Long viewId) {
        this.modelCache = modelCache;
        this.dimNumber = dimNumber;
        this.viewId = viewId;
    }

    protected IModelCacheHelper getModelCache() {
        return this.modelCache;
    }

    /**
     * The lookup result is cached; if the cache returns null, the lookup is repeated on the next
     * call.
     */
    protected Dimension getDimension() {
        if (this.dimension == null) {
            dimension = this.modelCache.getDimension(this.dimNumber);
        }
        return this.dimension;
    }

    protected Long getViewId() {
        return this.viewId;
    }


    /**
     * 获取成员校验类
     *
     * @param modelCache
     * @param dimNumber
     * @param viewId
     * @return
     */
    public static MemberValidator getValidator(IModelCacheHelper modelCache, String dimNumber, Long viewId) {
        // Always returns a CommMemberValidator, whatever the dimension or view.
        return new CommMemberValidator(modelCache, dimNumber, viewId);
    }

    /**
     * 校验基础成员数据校验
     *
     * @param member
     * @return
     */
    public ValidResult<String> valid(IMemberVO member) {
        // Same as valid(member, false).
        return this.valid(member, false);
    }

    /**
     * 校验基础成员数据校验
     *
     * @param member
     * @param insideNumberAsNumberBoolean
     * @return
     */
    public ValidResult<String> valid(IMemberVO member, boolean insideNumberAsNumberBoolean) {
        // Checks run in this order: name present and non-blank in the current language, no line
        // breaks in any language, name length, simple name and description length for some
        // dimensions, number rules, then plugin validators. The first KDBizException stops the
        // run, and its message becomes the result.
        try {
            ILocaleString name = member.getName();
            if (name == null) {
                throw new KDBizException(ResManager.loadKDString("名称为空，或不是文本内容。",
                        "DimMemImportBasePlugin_10",
                        "epm-eb-formplugin", new Object[0]));
            }
            //兼容 名称列为空时提示错误信息
            BizRequire.isTrue(StringUtils.isNotBlank(name.get(Lang.get().name())), ResManager.loadKDString("名称为空，或不是文本内容。",
                    "DimMemImportBasePlugin_10",
                    "epm-eb-formplugin", new Object[0]));

            // Every language value of the name is checked for carriage return or line feed; null
            // values are skipped.
            for (String value : name.values()) {
                if (value != null) {
                    BizRequire.isFalse(StringUtils.containsAny(value, "\r", "\n"),
                            ResManager.loadKDString("名称存在换行符。", "DimMemImportBasePlugin_11",
                                    "epm-eb-formplugin", new Object[0]));
                }
            }
            // The allowed length comes from the metadata of the dimension's member entity,
            // resolved by getMemberDT.
            BizRequire.isTrue(MetaUtils.verifyMetaLength(this.getMemberDT(), "name", name),
                    ResManager.loadKDString("名称过长。", "DimMemImportBasePlugin_12",
                            "epm-eb-formplugin", new Object[0]));
            //简称和说明
            if (StringUtils.equalsAny(this.dimNumber, SysDimensionEnum.Entity.getNumber(),
                    SysDimensionEnum.Account.getNumber())
                    || SysDimensionEnum.Project.getMemberTreemodel().equals(this.getDimension().getMemberModel())) {
                // Simple name and description lengths are checked only for Entity, Account, or
                // dimensions whose member model equals the project tree model.
                BizRequire.isTrue(MetaUtils.verifyMetaLength(this.getMemberDT(), "simplename", member.getSimpleName()),
                        ResManager.loadKDString("简称过长。", "DimMemImportBasePlugin_49",
                                "epm-eb-formplugin", new Object[0]));
                BizRequire.isTrue(MetaUtils.verifyMetaLength(this.getMemberDT(), "description", member.getDescription()),
                        ResManager.loadKDString("说明过长。", "DimMemImportBasePlugin_58",
                                "epm-eb-formplugin", new Object[0]));
            }
            //编码校验
            this.validNumber(member, insideNumberAsNumberBoolean);
            // Plugin validators see only members that have already passed every built-in check;
            // the first failing plugin ends the run with its message.
            if (!this.getValidators().isEmpty()) {
                for (IMemberValidator _validator : this.getValidators()) {
                    ValidResult<?> _tmpValid = _validator.valid(member);
                    BizRequire.isTrue(_tmpValid.isOk(), _tmpValid.getErrMsg());
                }
            }
        } catch (KDBizException e) {
            // Only KDBizException is converted to a failed result; any other runtime exception
            // propagates to the caller.
            return new ValidResult<>(e.getMessage());
        }
        return ValidResult.SUCCEED;
    }

    /**
     * 校验编码
     *
     * @param saveMember
     */
    public void validNumber(IMemberVO saveMember) {
        this.validNumber(saveMember, false);
    }

    /**
     * 校验编码
     *
     * @param saveMember
     * @param insideNumberAsNumberBoolean
     */
    public void validNumber(IMemberVO saveMember, boolean insideNumberAsNumberBoolean) {
        /*
         * 1. 不能为系统保留字 'all', 'none', 'null' or 'other'
         * 2. 内码不能以_inv结尾
         * 3. 不能为空，不能包含特殊字符或以特殊字符开头
         * 4. 不能包含空格和换行符
         * 5. 长度不能超过元数据定义
         */
        String number = saveMember.getNumber();
        // In EB models only number is required, so showNumber may be blank there; non-EB models
        // need both the internal number and the show number.
        String showNumber = saveMember.getShowNumber();
        ILocaleString name = saveMember.getName();
        // The view name check runs before any number rule, and only when a name and a dimension
        // are available.
        if (name != null) {
            Dimension dimension = this.getDimension();
            if (dimension != null) {
                NameCheckUtils.checkViewExistNameBoolean(this.getModelCache(), dimension.getId(), this.getViewId(),
                        saveMember.getMemberId(), name.getLocaleValue(), null);
            }
        }
        // EB models call the single field "编码", while others call number "内码" and showNumber "编码";
        // that is why each rule below has two branches with different messages.
        if (this.getModelCache().getModelobj().isModelByEB()) {
            BizRequire.isFalse(StringUtils.isAnyBlank(number),
                    ResManager.loadKDString("编码为空，或不是文本内容。",
                            "DimMemImportBasePlugin_4",
                            "epm-eb-formplugin", new Object[0]));
        } else {
            BizRequire.isFalse(StringUtils.isAnyBlank(number),
                    ResManager.loadKDString("内码为空，或不是文本内容。",
                            "DimMemImportBasePlugin_53",
                            "epm-eb-formplugin", new Object[0]));
            BizRequire.isFalse(StringUtils.isAnyBlank(showNumber),
                    ResManager.loadKDString("编码为空，或不是文本内容。",
                            "DimMemImportBasePlugin_4",
                            "epm-eb-formplugin", new Object[0]));

        }
        // number has passed the blank check above, so lower-casing it here is reached only for
        // non-blank values.
        String lowNumber = number.toLowerCase();

        // A null show number becomes an empty string; it is only used in the non-EB branch, where
        // the show number was already required to be non-blank.
        String lowShowNumber = showNumber != null ? showNumber.toLowerCase() : "";
        // The character rule is applied to the lower-cased number, so case plays no part in it.
        boolean noSpecial = NumberCheckUtils.checkNumber(lowNumber);
        if (this.getModelCache().getModelobj().isModelByEB()) {
            BizRequire.isTrue(noSpecial,
                    ResManager.loadKDString("编码可能包含中文、特殊字符或者以特殊字符开头。",
                            "DimMemImportBasePlugin_5",
                            "epm-eb-formplugin", new Object[0]));

        } else {
            BizRequire.isTrue(noSpecial,
                    ResManager.loadKDString("内码可能包含中文、特殊字符或者以特殊字符开头。",
                            "DimMemImportBasePlugin_54",
                            "epm-eb-formplugin", new Object[0]));
            Dimension dimension = getDimension();
            // Show number character rules depend on the dimension, so the same text can pass for
            // one dimension and fail for another.
            noSpecial = NumberCheckUtils.checkShowNumberBoolean(dimension, lowShowNumber);
            BizRequire.isTrue(noSpecial,
                    ResManager.loadKDString("编码可能包含中文、特殊字符或者以特殊字符开头。",
                            "DimMemImportBasePlugin_5",
                            "epm-eb-formplugin", new Object[0]));
        }

        // The reserved words other, all, none and null are stored in lower case and compared
        // against the lower-cased number, so "ALL" or "Null" are rejected too.
        boolean olapKeyWord = this.checkReservedWordNumber(lowNumber);
        if (this.getModelCache().getModelobj().isModelByEB()) {
            BizRequire.isFalse(olapKeyWord,
                    ResManager.loadKDString("维度成员编码不能为保留字：'all', 'none', 'null', 'other'。",
                            "ShrekMember_2",
                            "epm-eb-common", new Object[0]));
            // The suffix tested is "._inv" with a dot, ignoring case: "Acct._INV" fails while
            // "Acct_inv" passes.
            BizRequire.isFalse(StringUtils.endsWithIgnoreCase(lowNumber, "._inv"),
                    ResManager.loadKDString("编码不能以'_inv'结尾。",
                            "DimensionMemberSaveValidator_21",
                            "epm-eb-cube", new Object[0]));
        } else {
            BizRequire.isFalse(olapKeyWord,
                    ResManager.loadKDString("维度成员内码不能为保留字：'all', 'none', 'null', 'other'。",
                            "ShrekMember_4",
                            "epm-eb-common", new Object[0]));
            // A plain IMemberVO that is not a DimensionViewMember has no view source and so is
            // always subject to the suffix rule.
            DimensionViewMember viewMember = null;
            if (saveMember instanceof DimensionViewMember) {
                viewMember = (DimensionViewMember) saveMember;
            }
            // Only view members whose source is COSMIC_INVISIBLE may keep a "._inv" internal
            // number.
            if (viewMember == null
                    || !ViewMemberSourceEnum.COSMIC_INVISIBLE.getIndex().equals(viewMember.getViewMembersource())) {
                BizRequire.isFalse(StringUtils.endsWithIgnoreCase(lowNumber, "._inv"),
                        ResManager.loadKDString("内码不能以'._inv'结尾",
                                "DimensionMemberSaveValidator_25",
                                "epm-eb-cube", new Object[0]));
            }
        }

        // A space counts like a line break for the number; the show number is tested the same way
        // only for non-EB models.
        boolean numberContainLineBreakBoolean = StringUtils.containsAny(number, "\r", "\n", " ");
        if (this.getModelCache().getModelobj().isModelByEB()) {
            BizRequire.isFalse(numberContainLineBreakBoolean,
                    ResManager.loadKDString("请重新输入编码，避免使用换行符或空格。",
                            "DimMemImportBasePlugin_6",
                            "epm-eb-formplugin", new Object[0]));
        } else {
            BizRequire.isFalse(numberContainLineBreakBoolean,
                    ResManager.loadKDString("请重新输入内码，避免使用换行符或空格。",
                            "DimMemImportBasePlugin_55",
                            "epm-eb-formplugin", new Object[0]));
            boolean shownumberContainLineBreakBoolean = StringUtils.containsAny(showNumber, "\r", "\n", " ");
            BizRequire.isFalse(shownumberContainLineBreakBoolean,
                    ResManager.loadKDString("请重新输入编码，避免使用换行符或空格。",
                            "DimMemImportBasePlugin_6",
                            "epm-eb-formplugin", new Object[0]));

        }

        // The length limits come from the member entity's "number" field and, for non-EB models,
        // its "shownumber" field.
        boolean numberLengthCheck = MetaUtils.verifyMetaLength(this.getMemberDT(), "number", number);
        if (this.getModelCache().getModelobj().isModelByEB()) {
            BizRequire.isTrue(numberLengthCheck,
                    ResManager.loadKDString("编码过长。", "MemberValidator_8",
                            "epm-eb-olap", new Object[0]));
        } else {
            BizRequire.isTrue(numberLengthCheck,
                    ResManager.loadKDString("内码过长。", "MemberValidator_1",
                            "epm-eb-olap", new Object[0]));

            boolean showNumberLengthCheck = MetaUtils.verifyMetaLength(this.getMemberDT(), "shownumber", showNumber);
            BizRequire.isTrue(showNumberLengthCheck,
                    ResManager.loadKDString("编码过长。", "MemberValidator_8",
                            "epm-eb-olap", new Object[0]));
        }


        // Duplicate checks go one of three ways: against all dimension members for EB models or
        // dimensions without views, by direct queries when singleDbCheck is on, or against the
        // view members loaded in memory.
        if (View.NoViewDimNums.contains(this.dimNumber) || this.modelCache.getModelobj().isModelByEB()) {
            // A stored member found by exact number with the same member id is the member being
            // edited; any other hit falls to the else branch and is rejected.
            DimensionViewMember dbDimMember = this.getDbDimMemberMap().get(number);
            if (dbDimMember != null && this.equals(dbDimMember, saveMember)) {
                if (!StringUtils.equals(dbDimMember.getShowNumber(), showNumber)) { // 修改编码，不能和其他编码冲突
                    // Compares against the show numbers of the other dimension members, since
                    // dbViewShowNumber is filled only when views are used.
                    BizRequire.isFalse(showNumber != null && this.getDbDimMemberMap().values().stream()
                                    .anyMatch(m -> m != dbDimMember && StringUtils.equals(m.getShowNumber(), showNumber)),
                            ResManager.loadKDString("编码不能重复。", "MemberValidator_9",
                                    "epm-eb-olap", new Object[0]));
                }
            } else {
                // New numbers are rejected on an exact match and on a case-only match: with
                // "Sales" stored, a new "SALES" passes containsKey but fails the lower-case check.
                if (this.modelCache.getModelobj().isModelByEB()) {
                    BizRequire.isFalse(this.getDbDimMemberMap().containsKey(number),
                            ResManager.loadKDString("该编码已存在于系统中。", "MemberValidator_6",
                                    "epm-eb-olap", new Object[0]));
                    BizRequire.isFalse(this.getDbDimLowerNumber().contains(lowNumber),
                            ResManager.loadKDString("在系统中已经存在该编码的大写或小写编码，请保持一致。", "MemberValidator_5",
                                    "epm-eb-olap", new Object[0]));
                } else {
                    BizRequire.isFalse(this.getDbDimMemberMap().containsKey(number),
                            ResManager.loadKDString("该内码已存在于系统中。", "MemberValidator_10",
                                    "epm-eb-olap", new Object[0]));
                    BizRequire.isFalse(this.getDbDimLowerNumber().contains(lowNumber),
                            ResManager.loadKDString("在系统中已经存在该内码的大写或小写编码，请保持一致。", "MemberValidator_11",
                                    "epm-eb-olap", new Object[0]));
                }
            }
        } else if (this.singleDbCheck) {
            this.singleDbCheck(saveMember, number, showNumber);
        } else {
            // In the view branch, identity is by view member id: the stored row's view member id
            // must equal saveMember.getId() for the save to count as an edit.
            DimensionViewMember dbViewMember = this.getDbViewMemberMap().get(number);
            if (dbViewMember != null && this.equalsByView(dbViewMember, saveMember)) {
                if (!StringUtils.equals(dbViewMember.getShowNumber(), showNumber)) { // 修改编码，不能和其他编码冲突
                    // This test on show numbers is case-sensitive, and it only runs when the show
                    // number actually changes, so the member's own current show number never
                    // blocks it.
                    BizRequire.isFalse(this.dbViewShowNumber.containsKey(showNumber),
                            ResManager.loadKDString("编码不能重复。", "MemberValidator_9",
                                    "epm-eb-olap", new Object[0]));
                }
            } else {
                // A new view member must not repeat an existing internal number, exactly or by
                // case, nor an existing show number.
                BizRequire.isFalse(this.getDbViewMemberMap().containsKey(number),
                        ResManager.loadKDString("该内码已存在于系统中。", "MemberValidator_10",
                                "epm-eb-olap", new Object[0]));
                BizRequire.isFalse(this.getDbViewLowerNumber().contains(lowNumber),
                        ResManager.loadKDString("在系统中已经存在该内码的大写或小写编码，请保持一致。", "MemberValidator_11",
                                "epm-eb-olap", new Object[0]));
                BizRequire.isFalse(this.dbViewShowNumber.containsKey(showNumber),
                        ResManager.loadKDString("编码不能重复。", "MemberValidator_9",
                                "epm-eb-olap", new Object[0]));
                // The field is read directly here; it is already filled because getDbViewMemberMap
                // was called earlier in this branch and loaded all view maps.
                DimensionViewMember viewMemberParent = this.dbViewMemberIdMap.get(saveMember.getParentId());
                if (viewMemberParent != null) {
                    boolean notAllowAdd = ViewMemberSourceEnum.INNER_REF.getIndex()
                            .equals(viewMemberParent.getViewMembersource());
                    BizRequire.isFalse(notAllowAdd,
                            ResManager.loadKDString("不允许改变引用成员的层级结构。", "MemberValidator_4",
                                    "epm-eb-olap", new Object[0]));
                }
            }
        }
    }

    /**
     * Queries eb_viewmember for the model, view and dimension on each call instead of using the
     * preloaded maps, and stops at the first row whose number equals the given one ignoring case.
     */
    private void singleDbCheck(IMemberVO saveMember, String number, String showNumber) {
        QFBuilder vmQf = new QFBuilder();
        vmQf.add("model", "=", this.modelCache.getModelobj().getId());
        vmQf.add("view", "=", this.viewId);
        vmQf.add("dimension", "=", this.getDimension().getId());
        String field = "id,number,membersource";
        boolean isNew = true;
        try (DataSet ds = QueryServiceHelper.queryDataSet(this.getClass().getName(), "eb_viewmember", field,
                vmQf.toArray(), null)) {
            while (ds.hasNext()) {
                Row row = ds.next();
                if (number.equalsIgnoreCase(row.getString("number"))) {
                    QFBuilder showNumberQf = new QFBuilder();
                    showNumberQf.add("model", "=", this.modelCache.getModelobj().getId());
                    showNumberQf.add("view", "=", this.viewId);
                    showNumberQf.add("dimension", "=", this.getDimension().getId());
                    // The show number matches either as given or in lower case: for "Ab", stored
                    // "Ab" or "ab" match, but "AB" does not.
                    showNumberQf.add(new QFilter("shownumber", "=", showNumber)
                            .or("shownumber", "=", StringUtils.lowerCase(showNumber)));
                    // If the matched row is the member being saved, it is an edit, and that row is
                    // excluded from the show-number search; a match on another row leaves isNew
                    // true, so the checks below also run.
                    if (row.getLong("id").equals(saveMember.getId())) {
                        isNew = false;
                        showNumberQf.and("id", "<>", row.getLong("id"));
                    }
                    if (QueryServiceHelper.exists("eb_viewmember", showNumberQf.toArray())) {
                        throw new KDBizException(ResManager.loadKDString("在系统中已经存在该编码的大写或小写编码，请保持一致。",
                                "MemberValidator_5", "epm-eb-olap", new Object[0]));
                    }
                    break;
                }
            }
        }

        // For new members, the show number must be unused in the view, and the parent, when its id
        // is positive, must not be an INNER_REF member; a null or non-positive parent id skips the
        // parent check.
        if (isNew) {
            QFBuilder builder = new QFBuilder();
            builder.add("model", "=", this.modelCache.getModelobj().getId());
            builder.add("view", "=", this.viewId);
            builder.add("dimension", "=", this.getDimension().getId());
            builder.add(new QFilter("shownumber", "=", showNumber)
                    .or("shownumber", "=", StringUtils.lowerCase(showNumber)));
            BizRequire.isFalse(QueryServiceHelper.exists("eb_viewmember", builder.toArray()),
                    ResManager.loadKDString("编码不能重复。", "MemberValidator_14",
                            "epm-eb-olap", new Object[0]));
            if (saveMember.getParentId() != null && saveMember.getParentId() > 0) {
                DynamicObject viewMemberParent = BusinessDataServiceHelper.loadSingle(saveMember.getParentId(), "eb_viewmember");
                if (viewMemberParent != null) {
                    boolean notAllowAdd = ViewMemberSourceEnum.INNER_REF.getIndex()
                            .equals(viewMemberParent.getString("membersource"));
                    BizRequire.isFalse(notAllowAdd,
                            ResManager.loadKDString("不允许改变引用成员的层级结构。", "MemberValidator_4",
                                    "epm-eb-olap", new Object[0]));
                }
            }
        }
    }

    /**
     * 是否同个对象。
     *
     * @param dbDimMember
     * @param saveMember
     * @return
     */
    protected boolean equals(DimensionViewMember dbDimMember, IMemberVO saveMember) {
        // Identity is by dimension member id, so a stored row with the same number but a different
        // member id counts as another member.
        return dbDimMember.getMemberId().equals(saveMember.getMemberId());
    }

    protected boolean equalsByView(DimensionViewMember dbDimMember, IMemberVO saveMember) {
        // Compares the stored view member id with the saved object's id, which for view members is
        // the eb_viewmember id.
        return dbDimMember.getViewMemberId().equals(saveMember.getId());
    }

    /**
     * 加载所有数据库中的维度成员数据
     */
    private void initDbMember(IModelCacheHelper modelCache, String dimNumber, Long viewId) {
        // The flag is set first, so the lazy getters never call this again, even when the view or
        // dimension has no members and every map stays empty.
        this.hasInitData = true;

        // Dimensions not found in SysDimensionEnum fall back to the project member tree model and
        // table.
        String memberTreemodel = SysDimensionEnum.Project.getMemberTreemodel();
        String memberTreeTable = SysDimensionEnum.Project.getMemberTreetable();
        SysDimensionEnum dimensionEnum = SysDimensionEnum.getEnumByNumber(dimNumber);

        if (dimensionEnum != null) {
            memberTreemodel = dimensionEnum.getMemberTreemodel();
            memberTreeTable = dimensionEnum.getMemberTreetable();

        }
        final boolean hasEntity = kd.epm.eb.common.utils.StringUtils.equals("Entity", dimNumber);
        final boolean hasAccount = kd.epm.eb.common.utils.StringUtils.equals("Account", dimNumber);
        final boolean hasSimpleName = Dimension.hasSimpleName(memberTreemodel);
        // Views are read only for dimensions outside View.NoViewDimNums in non-EB models, the same
        // condition validNumber uses to choose its duplicate check.
        final boolean hasView = !View.NoViewDimNums.contains(this.dimNumber) && !modelCache.getModelobj().isModelByEB();
        // The parameter is read here so that view member names are collected into dbViewNameSet
        // only when the view-name check is switched on.
        final boolean hasVerifyName = this.hasVerifyName();

        ObjectCache cache = ObjectCache.get();
        Long modelId = modelCache.getModelobj().getId();
        Long dimensionId = this.getDimension().getId();
        if (hasView) {
            QFBuilder builder = new QFBuilder();
            builder.add("model", "=", modelId);
            builder.add("view", "=", viewId);
            builder.add("dimension", "=", dimensionId);
            // With refNumbers set, only those view members are loaded, so the view duplicate
            // checks then see only that subset.
            if (CollectionUtils.isNotEmpty(this.getRefNumbers())) {
                builder.add("number", "in", this.getRefNumbers());
            }
            String field = "id,number,name,shownumber,longnumber,aggoprt,level,dseq,membersource,parent.id,parent.number,memberid,disable,refview";
            if (hasEntity) {
                field += ",isoffsetentry";
            }
            DynamicObjectCollection query = QueryServiceHelper.query("eb_viewmember", field,
                    builder.toArrays());
            for (DynamicObject obj : query) {
                // enable is stored inverted from disable: a disabled row gets "0" and an enabled
                // one gets "1".
                DimensionViewMember member = Builder.of(DimensionViewMember::new)
                        .with(DimensionViewMember::setViewMemberId, cache.valueOf(obj.getLong("id")))
                        .with(DimensionViewMember::setMemberId, cache.valueOf(obj.getLong("memberid")))
                        .with(DimensionViewMember::setNumber, cache.valueOf(obj.getString("number")))
                        .with(DimensionViewMember::setShowNumber, cache.valueOf(obj.getString("shownumber")))
                        .with(DimensionViewMember::setLongNumber, obj.getString("longnumber"))
                        .with(DimensionViewMember::setAggoprt, cache.valueOf(obj.getString("aggoprt")))
                        .with(DimensionViewMember::setLevel, cache.valueOf(obj.getInt("level")))
                        .with(DimensionViewMember::setDseq, cache.valueOf(obj.getInt("dseq")))
                        .with(DimensionViewMember::setParentId, cache.valueOf(obj.getLong("parent.id")))
                        .with(DimensionViewMember::setParentNumber, cache.valueOf(obj.getString("parent.number")))
                        .with(DimensionViewMember::setViewMembersource, cache.valueOf(obj.getString("membersource")))
                        .with(DimensionViewMember::setEnable, obj.getBoolean("disable") ? "0" : "1")
                        .with(DimensionViewMember::setRefview, cache.valueOf(obj.getLong("refview"))).build();
                if (hasEntity) {
                    member.setIsoffsetentry(obj.getString("isoffsetentry"));
                }
                // Each view member goes into the lower-case set, the show-number map, and the
                // number and id maps used by validNumber's view branch.
                this.dbViewLowerNumber.add(member.getNumber().toLowerCase());
                this.dbViewShowNumber.put(member.getShowNumber(), member.getNumber());
                this.dbViewMemberMap.put(member.getNumber(), member);
                this.dbViewMemberIdMap.put(member.getViewMemberId(), member);
                Set<String> children = this.dbViewMemberParentMap.computeIfAbsent(member.getParentNumber(), f -> Sets.newLinkedHashSet());
                children.add(member.getNumber());
                if (hasVerifyName) {
                    this.dbViewNameSet.add(obj.getString("name"));
                }
            }
            // Highest dseq per parent id within the view, stored in dbViewSeqMap.
            SqlBuilder sql = new SqlBuilder();
            sql.append("select fparentid, max(fdseq) as fseq from t_eb_viewmember"
                    + " where fmodelid = ? and fviewid = ? and fdimensionid = ? group by fparentid", modelId, viewId,
                    dimensionId);
            try (DataSet ds = DB.queryDataSet("queryDseq", BgBaseConstant.epm, sql)) {
                if (ds != null) {
                    for (Row row : ds) {
                        this.dbViewSeqMap.put(row.getLong("fparentid"), row.getInteger("fseq"));
                    }
                }
            }
        }

        // The other views' data is loaded only when view tables are used and initAllMember was set
        // before loading.
        if (hasView && this.isInitAllMember()) // 含视图，并且加载所有视图下的数据，初始化组与组内成员值关系
        {
            ViewGroupManager viewGroupManager = ViewGroupManager.getInstance();
            DynamicObjectCollection views = viewGroupManager.getViewByDimensionId(modelCache.getModelobj().getId(),
                    this.getDimension().getId());
            // groupViewIds holds the views grouped with viewId; views is every view of this
            // dimension in the model.
            Set<Long> groupViewIds = viewGroupManager.getViewsByViewId(viewId);
            if (views != null && !views.isEmpty()) {
                Set<Long> viewIds = views.stream().map(o -> o.getLong("id")).collect(Collectors.toSet());
                // The current view is removed, so every map filled below describes other views
                // only.
                viewIds.remove(viewId);
                if (!viewIds.isEmpty()) {
                    QFBuilder builder = new QFBuilder();
                    builder.add("model", "=", modelId);
                    builder.add("dimension", "=", dimensionId);
                    builder.add("view", "in", viewIds);
                    String fields = "id,memberid,view.id,name,simplename,number,shownumber,refview,parent.id,parent.number,parent.memberid,parent.refview";
                    Map<Long, Map<Long, DimensionViewMember>> refMember = Maps.newLinkedHashMap();
                    DynamicObjectCollection members = QueryServiceHelper.query("eb_viewmember", fields,
                            builder.toArray(), "level, dseq");
                    for (DynamicObject row : members) {
                        DimensionViewMember member = Builder.of(DimensionViewMember::new)
                                .with(DimensionViewMember::setId, cache.valueOf(row.getLong("id")))
                                .with(DimensionViewMember::setParentId, cache.valueOf(row.getLong("parent.id")))
                                .with(DimensionViewMember::setMemberId, cache.valueOf(row.getLong("memberid")))
                                .with(DimensionViewMember::setName, row.getString("name"))
                                .with(DimensionViewMember::setSimpleName, row.getString("simplename"))
                                .with(DimensionViewMember::setNumber, cache.valueOf(row.getString("number")))
                                .with(DimensionViewMember::setShowNumber, cache.valueOf(row.getString("shownumber")))
                                .with(DimensionViewMember::setParentMemberId,
                                        cache.valueOf(row.getLong("parent.memberid")))
                                .with(DimensionViewMember::setParentNumber,
                                        cache.valueOf(row.getString("parent.number")))
                                .with(DimensionViewMember::setView, cache.valueOf(row.getLong("view.id")))
                                .build();
                        boolean isGroup = groupViewIds.contains(member.getView());
                        if (isGroup) //视图在同组
                        {
                            Set<Long> _viewIds = this.getGroupMemberMap().computeIfAbsent(member.getMemberId(), f -> Sets.newHashSetWithExpectedSize(4));
                            _viewIds.add(member.getView());
                        }

                        // For a row under a referenced parent in a group view, the placement is
                        // kept in refMember under its parent member id; if the row itself is also
                        // referenced, it is left out of every other map.
                        long pRefView = row.getLong("parent.refview");
                        long refView = row.getLong("refview");
                        if (IDUtils.isNotNull(pRefView)) {
                            if (isGroup) {
                                Map<Long, DimensionViewMember> refParentMap = refMember.computeIfAbsent(member.getMemberId(), f -> Maps.newHashMap());
                                refParentMap.put(member.getParentMemberId(), member);
                            }
                            if (IDUtils.isNotNull(refView)) continue;
                        }
                        if (isGroup) //视图在同组
                        {
                            // Non-referenced rows of group views go into allMemberMap,
                            // allMemberNumMap and allMemberParentMap, then the loop moves on.
                            if (refView == 0L) {
                                this.getAllMemberMap().put(member.getMemberId(), member);
                                this.getAllMemberNumMap().put(member.getNumber(), member);
                                Set<String> children = this.getAllMemberParentMap().computeIfAbsent(member.getParentNumber(), f -> Sets.newLinkedHashSet());
                                children.add(member.getNumber());
                                continue;
                            } else {
                                // A referenced row of a group view is kept as a placement:
                                // refMember maps member id to parent member id to row, so one pair
                                // keeps only its last row.
                                Map<Long, DimensionViewMember> refParentMap = refMember.computeIfAbsent(member.getMemberId(), f -> Maps.newHashMap());
                                refParentMap.put(member.getParentMemberId(), member);
                            }
                        } else {
                            //视图-非引用数据
                            if (refView == 0L) {
                                // Rows from views outside the group are kept only when not
                                // referenced; referenced rows there are dropped.
                                this.getOtherGroupMemberMap().put(member.getMemberId(), member);
                                this.getOtherGroupMemberNumMap().put(member.getNumber(), member);
                            }
                        }
                    }
                    if (!this.getAllMemberMap().isEmpty() || !refMember.isEmpty()) {
                        for (DimensionViewMember _member : this.getAllMemberMap().values()) {
                            DimensionViewMember _parent = this.getAllMemberMap().get(_member.getParentMemberId());
                            // A member whose parent member id is not in allMemberMap is filed
                            // under 0L: a member with parent 100, when 100 is not loaded, becomes
                            // a child of 0L.
                            Set<Long> childrenIds = this.getAllMemChildMap().computeIfAbsent(_parent != null ? _parent.getMemberId() : 0L, f -> Sets.newLinkedHashSet());
                            childrenIds.add(_member.getMemberId());
                        }
                        if (!refMember.isEmpty()) {
                            for (Map<Long, DimensionViewMember> _member : refMember.values()) {
                                for (Map.Entry<Long, DimensionViewMember> _entry : _member.entrySet()) {
                                    // Referenced placements add the member id under its parent
                                    // member id, even when that parent is not in allMemberMap.
                                    Set<Long> childrenIds = this.getAllMemChildMap().computeIfAbsent(_entry.getKey(), f -> Sets.newLinkedHashSet());
                                    childrenIds.add(_entry.getValue().getMemberId());
                                }
                            }
                        }
                    }

                }
            }
        }


        // Dimension members are loaded for the whole model and dimension; the refNumbers filter is
        // added to this builder only later, for the multi-language load.
        QFBuilder builder = new QFBuilder();
        builder.add("model", "=", modelId);
        builder.add("dimension", "=", dimensionId);
        if (CollectionUtils.isNotEmpty(this.getRefNumbers())) {
        }
        // Entity rows also read executor, owner and offset-entry fields, and Account rows read
        // dataset, account type and debit/credit direction.
        String field = "id,number,name,shownumber,longnumber,aggoprt,level,dseq,description,parent.id,parent.number,disable";
        if (hasEntity) {
            field += ",executor.id,owner.id,isoffsetentry";
        } else if (hasAccount) {
            field += ",dataset.id,accounttype,drcrdirect";
        }


        // 维度成员自定义属性
        Map<Object, DynamicObject> cusPropValues = null;
        Map<Long, Set<Long>> propValues = null;

        Map<Object, DynamicObject> cusProperties = null;
        // Custom properties are read only when requested and when the member model supports them:
        // first the dimension's properties, then their values, then, if any values exist, each
        // member's assigned value ids.
        if (this.isInitCusPropValue() && CustomPropertyUtils.hasCustomPropertyByEntityNumber(memberTreemodel)) {
            cusProperties = CustomPropertyUtils.getCustomProperty(modelCache.getModelobj().getId(),
                    this.getDimension().getId());
            cusPropValues = CustomPropertyUtils.getCustomPropertyValueByProperty(IDUtils.toLongs(cusProperties.keySet()),
                    "id,number,property.id,property.number");
            if (cusPropValues != null && !cusPropValues.isEmpty()) {
                propValues = CustomPropertyUtils.queryAllPropertyValue(modelCache.getModelobj().getId(),
                        this.getDimension().getId(), this.getDimension().getMemberTable());
            }
        }
        // 科目与关联指标
        Map<Long, Set<String>> accountMap = null;
        // Metrics are loaded only for the Account dimension and only when initMetric is set;
        // accountMap maps member id to metric numbers.
        if (this.isInitMetric() && StringUtils.equals("Account", dimNumber)) {
            accountMap = MetricUtils.queryMetricByAccount(modelCache.getModelobj().getId());
        }

        DynamicObjectCollection members = QueryServiceHelper.query(memberTreemodel, field, builder.toArrays());
        for (DynamicObject obj : members) {
            DimensionViewMember member = Builder.of(DimensionViewMember::new)
                    .with(DimensionViewMember::setMemberId, cache.valueOf(obj.getLong("id")))
                    .with(DimensionViewMember::setNumber, cache.valueOf(obj.getString("number")))
                    .with(DimensionViewMember::setShowNumber, cache.valueOf(obj.getString("shownumber")))
                    .with(DimensionViewMember::setLongNumber, obj.getString("longnumber"))
                    .with(DimensionViewMember::setAggoprt, cache.valueOf(obj.getString("aggoprt")))
                    .with(DimensionViewMember::setLevel, cache.valueOf(obj.getInt("level")))
                    .with(DimensionViewMember::setDseq, cache.valueOf(obj.getInt("dseq")))
                    .with(DimensionViewMember::setParentId, cache.valueOf(obj.getLong("parent.id")))
                    .with(DimensionViewMember::setParentNumber, cache.valueOf(obj.getString("parent.number")))
                    .with(DimensionViewMember::setEnable, obj.getBoolean("disable") ? "0" : "1")
                    .build();
            if (hasAccount) {
                member.setDatasetId(cache.valueOf(obj.getLong("dataset.id")));
                member.setAccountType(cache.valueOf(obj.getString("accounttype")));
                member.setDrcrdirect(cache.valueOf(obj.getString("drcrdirect")));
                if (accountMap != null) {
                    Set<String> metrics = accountMap.get(member.getMemberId());
                    if (CollectionUtils.isNotEmpty(metrics)) {
                        member.setMetrics(metrics);
                    }
                }
            } else if (hasEntity) {
                member.setExecutorId(cache.valueOf(obj.getLong("executor.id")));
                member.setOwnerId(cache.valueOf(obj.getLong("owner.id")));
                member.setIsoffsetentry(cache.valueOf(obj.getString("isoffsetentry")));
            }

            // Each member gets every property number with a null value, then the values assigned
            // to it in propValues are added under their property number.
            if (cusProperties != null && !cusProperties.isEmpty()) {
                for (DynamicObject _property : cusProperties.values()) {
                    member.addPropValue(cache.valueOf(_property.getString("number")), null);
                }
            }
            if (cusPropValues != null && propValues != null) {
                Set<Long> _values = propValues.get(member.getMemberId());
                if (_values != null) {
                    for (Long _propValue : _values) {
                        DynamicObject _cusPropValue = cusPropValues.get(_propValue);
                        if (_cusPropValue != null) {
                            member.addPropValue(cache.valueOf(_cusPropValue.getString("property.number")),
                                    cache.valueOf(_cusPropValue.getString("number")));
                        }
                    }
                }
            }

            // Every dimension member is indexed by lower-cased number, by number and by member id.
            this.dbDimLowerNumber.add(member.getNumber().toLowerCase());
            this.dbDimMemberMap.put(member.getNumber(), member);
            this.dbDimMemberIdMap.put(member.getMemberId(), member);

        }

        // Multi-language names, descriptions and, where the model has them, simple names are
        // loaded only for refNumbers and copied onto both the dimension member and the view member
        // with the same number.
        if (CollectionUtils.isNotEmpty(this.getRefNumbers())) {
            builder.add("number", "in", this.getRefNumbers());
            String langFields = "id,name,description";
            if (hasSimpleName) {
                langFields += ",simpleName";
            }
            DynamicObject[] _langObjs = BusinessDataServiceHelper.load(memberTreemodel, langFields, builder.toArrays());
            for (DynamicObject _langObj : _langObjs) {
                DimensionViewMember member = this.dbDimMemberIdMap.get(_langObj.getLong("id"));
                if (member != null) {
                    this.dealMultiLangData(member, _langObj, hasSimpleName);
                    if (hasView) {
                        this.dealMultiLangData(this.dbViewMemberMap.get(member.getNumber()), _langObj, hasSimpleName);
                    }
                }
            }
        }

        // Highest fseq per parent id in the dimension's member table, stored in dbSeqMap.
        SqlBuilder sql = new SqlBuilder();
        sql.append("select fparentid, max(fseq) as fseq from ").append(memberTreeTable)
                .append(" where fmodelid = ? and fdimensionid = ? group by fparentid", modelId, dimensionId);


        try (DataSet ds = DB.queryDataSet("querySeq", BgBaseConstant.epm, sql)) {
            if (ds != null) {
                for (Row row : ds) {
                    this.dbSeqMap.put(row.getLong("fparentid"), row.getInteger("fseq"));
                }
            }
        }
    }

    /**
     * Either argument may be null, for example when no view member has the number; the call then
     * does nothing.
     */
    protected void dealMultiLangData(DimensionViewMember member, DynamicObject langObj, boolean hasSimpleName) {
        if (member == null || langObj == null) {
            return;
        }
        member.setName(LanguageUtils.filterGLang(langObj.getLocaleString("name")));
        member.setDescription(LanguageUtils.filterGLang(langObj.getLocaleString("description")));
        if (hasSimpleName) {
            member.setSimpleName(LanguageUtils.filterGLang(langObj.getLocaleString("simpleName")));
        }
    }

    /**
     * Every getDb getter triggers the single load while hasInitData is false, whichever getter is
     * called first.
     */
    public Map<String, DimensionViewMember> getDbViewMemberMap() {
        if (this.dbViewMemberMap.isEmpty() && !this.hasInitData) {
            this.initDbMember(this.modelCache, this.dimNumber, this.viewId);
        }
        return dbViewMemberMap;
    }

    public Map<String, DimensionViewMember> getDbDimMemberMap() {
        if (this.dbDimMemberMap.isEmpty() && !this.hasInitData) {
            this.initDbMember(this.modelCache, this.dimNumber, this.viewId);
        }
        return dbDimMemberMap;
    }

    /**
     * The emptiness test uses dbDimMemberMap, but the hasInitData flag is what prevents a second
     * load.
     */
    public Set<String> getDbViewLowerNumber() {
        if (this.dbDimMemberMap.isEmpty() && !this.hasInitData) {
            this.initDbMember(this.modelCache, this.dimNumber, this.viewId);
        }
        return dbViewLowerNumber;
    }

    public Map<Long, DimensionViewMember> getDbViewMemberIdMap() {
        if (this.dbViewMemberIdMap.isEmpty() && !this.hasInitData) {
            this.initDbMember(this.modelCache, this.dimNumber, this.viewId);
        }
        return dbViewMemberIdMap;
    }

    public Map<String, Set<String>> getDbViewMemberParentMap() {
        if (this.dbViewMemberParentMap.isEmpty() && !this.hasInitData) {
            this.initDbMember(this.modelCache, this.dimNumber, this.viewId);
        }
        return dbViewMemberParentMap;
    }

    public Map<Long, DimensionViewMember> getDbDimMemberIdMap() {
        if (this.dbDimMemberIdMap.isEmpty() && !this.hasInitData) {
            this.initDbMember(this.modelCache, this.dimNumber, this.viewId);
        }
        return dbDimMemberIdMap;
    }

    public Set<String> getDbDimLowerNumber() {
        if (this.dbDimMemberMap.isEmpty() && !this.hasInitData) {
            this.initDbMember(this.modelCache, this.dimNumber, this.viewId);
        }
        return dbDimLowerNumber;
    }

    public Map<Long, Integer> getDbSeqMap() {
        if (this.dbSeqMap.isEmpty() && !this.hasInitData) {
            this.initDbMember(this.modelCache, this.dimNumber, this.viewId);
        }
        return dbSeqMap;
    }

    public Map<Long, Integer> getDbViewSeqMap() {
        if (this.dbViewSeqMap.isEmpty() && !this.hasInitData) {
            this.initDbMember(this.modelCache, this.dimNumber, this.viewId);
        }
        return dbViewSeqMap;
    }

    /**
     * 标记是否启动单个数据库check
     */
    public void setSingleDbCheck(boolean singleDbCheck) {
        // Only affects validNumber's view branch, that is, dimensions with views in non-EB models,
        // where it replaces the in-memory maps with direct queries.
        this.singleDbCheck = singleDbCheck;
    }

    /*
     * 系统保留字
     */
    protected boolean checkReservedWordNumber(String lowerNumber) {
        // Expects an already lower-cased number, since the reserved set holds lower-case words and
        // the lookup is case-sensitive.
        return EXCLUDE_NUMBERS.contains(lowerNumber);
    }

    private static final Set<String> EXCLUDE_NUMBERS = new HashSet<>();

    /**
     * Member entity type, resolved on first use by getMemberDT and then reused for every length
     * check.
     */
    private DynamicObjectType dt = null;

    static {
        EXCLUDE_NUMBERS.add("other");
        EXCLUDE_NUMBERS.add("all");
        EXCLUDE_NUMBERS.add("none");
        EXCLUDE_NUMBERS.add("null");
    }

    /**
     * Resolves the metadata of the dimension's member model once; verifyMetaLength uses it to read
     * field length limits.
     */
    private DynamicObjectType getMemberDT() {
        if (this.dt == null) {
            this.dt = EntityMetadataCache.getDataEntityType(this.getDimension().getMemberModel());
        }
        return dt;
    }

    /**
     * 校验数据是否有循环引用。
     *
     * @param members
     * @return
     */
    public ValidResult<String> batchValid(Map<String, IMemberVO> members) {
        // Builds a directed graph of parent number to child number from the stored tree, with
        // incoming members overriding their stored parent, then reports the first cycle found and
        // runs the plugins' batch checks.
        ValidResult<String> valid = new ValidResult<>();
        try {
            // Guava graphs reject null nodes, so a stored member without a parent number is hung
            // under the empty-string node.
            MutableGraph<String> graph = GraphBuilder.directed().build();
            if (IDUtils.isNotNull(this.getViewId())) {
                // 有视图
                for (DimensionViewMember _vo : this.getDbViewMemberMap().values()) {
                    IMemberVO _member = members.get(_vo.getNumber());
                    if (_member == null) {
                        graph.putEdge(_vo.getParentNumber() != null ? _vo.getParentNumber() : "", _vo.getNumber());
                        continue;
                    }
                    // A stored member that is also incoming uses the incoming parent number, so a
                    // re-parenting in the import is checked instead of the stored edge.
                    graph.putEdge(_member.getParentNumber(), _member.getNumber());
                }
                for (IMemberVO _import : members.values()) {
                    if (!this.getDbViewMemberMap().containsKey(_import.getNumber())) {
                        graph.putEdge(_import.getParentNumber(), _import.getNumber());
                    }
                }
            } else {
                // Without a view, the stored tree is the dimension member tree, with the same
                // override rules as for views.
                for (DimensionViewMember _vo : this.getDbDimMemberMap().values()) {
                    IMemberVO _member = members.get(_vo.getNumber());
                    if (_member == null) {
                        graph.putEdge(_vo.getParentNumber() != null ? _vo.getParentNumber() : "", _vo.getNumber());
                        continue;
                    }
                    graph.putEdge(_member.getParentNumber(), _member.getNumber());
                }
                for (IMemberVO _import : members.values()) {
                    if (!this.getDbDimMemberMap().containsKey(_import.getNumber())) {
                        graph.putEdge(_import.getParentNumber(), _import.getNumber());
                    }
                }
            }
            // Finds a node that lies on a cycle: a node X with another reachable node Y that can
            // reach X back. With A→B and B→A, node A and reach node B qualify.
            if (Graphs.hasCycle(graph)) {
                Set<String> nodePath = new LinkedHashSet<>();
                for (String node : graph.nodes()) {
                    Set<String> reachNodes = Graphs.reachableNodes(graph, node);
                    for (String reachNode : reachNodes) {
                        // Guava's reachableNodes includes the start node itself, so it is skipped
                        // here.
                        if (reachNode.equals(node)) continue;
                        Set<String> subReachNodes = Graphs.reachableNodes(graph, reachNode);
                        if (!subReachNodes.contains(node)) continue;
                        // Only the first cycle is traced; the two breaks below end both loops once
                        // nodePath holds it.
                        this.getCyclePath(graph, node, node, nodePath);
                        // nodePath is a LinkedHashSet, so the origin added again at the end of the
                        // trace is not repeated: A→B→A is reported as A and B.
                        for (String _node : nodePath) {
                            // Incoming members are cast to MemberExcelVO to report their row;
                            // stored-only members get row 0 with their number in the message.
                            MemberExcelVO member = (MemberExcelVO) members.get(_node);
                            if (member != null) {
                                valid.addValidResult(member.getRowIndex(), ResManager.loadKDString("维度成员树形结构存在循环引用。",
                                        "MemberValidator_7", "epm-eb-olap", new Object[0]));
                            } else {
                                valid.addValidResult(0, ResManager.loadResFormat("编码为%1维度成员树形结构存在循环引用。",
                                        "MemberValidator_71", "epm-eb-olap", new Object[]{_node}));
                            }
                        }
                        break;
                    }
                    if (!nodePath.isEmpty()) break;
                }
            }
            // Plugin batch checks run only when no cycle was found, and their errors are merged
            // into the same result.
            if (valid.isOk() && !this.getValidators().isEmpty()) {
                for (IMemberValidator _validator : this.getValidators()) {
                    ValidResult<?> _tmpValid = _validator.batchValid(members);
                    if (!_tmpValid.isOk()) {
                        valid.mergeErrorValidResult(_tmpValid);
                    }
                }
            }
        } catch (Throwable ex) {
            // Any failure, including a null parent number passed to putEdge, replaces the whole
            // result with a stack trace message, dropping errors collected before it.
            valid = new ValidResult<>(CommonServiceHelper.getStackTraceStr(ex));
        }
        return valid;
    }

    /**
     * Depth-first trace from originNode: it adds the current node, stops when a direct successor
     * is the origin, and otherwise follows the first successor that can reach the origin and is
     * not yet in the path. With A→B→C→A it records A, B, C, then A.
     */
    private void getCyclePath(MutableGraph<String> graph, String originNode,
            String nextStartNode, Collection<String> pathList) {
        pathList.add(nextStartNode);
        Set<String> successors = graph.successors(nextStartNode);
        if (successors.contains(originNode)) {
            pathList.add(originNode);
            return;
        } else {
            for (String successor : successors) {
                Set<String> reachNodes = Graphs.reachableNodes(graph, successor);
                if (reachNodes.contains(originNode) && !pathList.contains(successor)) {
                    this.getCyclePath(graph, originNode, successor, pathList);
                    break;
                }
            }
        }
    }
}
