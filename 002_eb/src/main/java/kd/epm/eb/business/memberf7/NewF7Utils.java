/*
 * Builds member-selection parameters for one dimension of a model, opens the selection forms for
 * them, and converts what a form sends back into the value type the caller asked for. Callers
 * first get a MemberF7Parameter from singleF7, multipleF7 or multipleF8, which read the dimension
 * record and the cached model settings. They then pass it to an openF7, openF8 or openVirtualF7
 * entry point, which hands off to the shared F7, F8, F8Float and VirtualF7 openers. Each opener
 * validates the parameter, sends it to the form as JSON, sets the preselected rows and rebuilds
 * the list filters. When the form closes, returnData or returnVirtualData turns the map of
 * selected rows, keyed by short codes such as id, nu, na, sc and ty, into Member lists,
 * ListSelectedRow collections, DynamicObjects or a RowColDimMember, using the dimension cache and
 * property cache that the parameter holds.
 */
package kd.epm.eb.business.memberf7;

import com.alibaba.fastjson.JSON;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.entity.memberF7.RangeF7Param;
import kd.epm.eb.common.entity.property.CustomPropertyValue;
import kd.epm.eb.common.enums.RangeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.enums.dimensionEnums.RangeF7PropertyCataEnum;
import kd.epm.eb.common.member.f7.F7Constant;
import kd.epm.eb.common.member.f7.InContainerF7Param;
import kd.epm.eb.common.member.f7.MemberF7Parameter;
import kd.epm.eb.common.member.f7.MemberParamsUtils;
import kd.epm.eb.common.model.Member;
import kd.epm.eb.common.utils.CommonServiceHelper;
import kd.epm.eb.common.utils.CommonUtils;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.QFBuilder;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.spread.template.dimension.DefaultDimMember;
import kd.epm.eb.spread.template.dimension.IDimensionMember;
import kd.epm.eb.spread.template.dimension.RowColDimMember;
import kd.sdk.annotation.SdkDeprecated;

import org.jetbrains.annotations.NotNull;

/**
 * @description F7工具类
 */
public class NewF7Utils {

    /**
     * Shared logger. It records the serialized parameter each time a form is prepared, and it
     * records parse failures in the scope, level and exclude helpers, which are logged rather than
     * rethrown.
     */
    private final static Log log = LogFactory.getLog(NewF7Utils.class);

    private final static String DEFAULT_LEAF_LIST = "eb_memberf7";
    /**
     * Form id that the plain F7 opener shows. It is public so that other code can refer to the
     * same list form.
     */
    public final static String DEFAULT_LEAF_LIST_VIEW = "eb_memberf7_view";
    /**
     * Form id that the range-selection opener F8 shows. F8 opens it as a plain form, not as a
     * list.
     */
    public final static String DEFAULT_LEAF_RANGE = "eb_memberf8";
    /**
     * Form id that F8Float shows. It differs from F8 only in this id.
     */
    private final static String DEFAULT_LEAF_RANGE_TEMPLATE = "eb_memberf8_template";

    //虚拟F7
    private final static String DEFAULT_LEAF_VIRTUAL_TREE = "eb_virtualf7";

    //F7事件名
    private final static String F7_LOOKUP_LIST = "getLookUpList";
    //根据id设置F7
    private final static String F7_SET_BY_ID = "setItemByIdFromClient";
    //根据number设置F7
    private final static String F7_SET_BY_NUM = "setItemByNumber";

    /**
     * Shared, stateless opener instances. The field named F7 has the same name as the nested
     * class, so in the static methods below, F7.open(...) resolves to this field.
     */
    private final static F7 F7 = new F7();
    private final static F8 F8 = new F8();
    private final static F8Float F8Float = new F8Float();
    private final static VirtualF7 VIRTUALF7 = new VirtualF7();



    /**
     * Public size constant of 15, exposed for callers that show the lookup list.
     */
    public static final int F7_LOOKUP_LIST_SIZE = 15;


    /**
     * 打开F7
     * @param evt 事件
     * @param modelId 主题模型id
     * @param dimensionNumber 维度编码
     * @param isMultipleF7 多选F7
     * @param returnClassName 返回值类名
     */
    public static void openF7(@NotNull BeforeF7SelectEvent evt, @NotNull Long modelId, @NotNull String dimensionNumber,
                              Boolean isMultipleF7, String returnClassName) {
        // The dimension is found by number within the model, and the return class name is
        // attached. createDefaultParam throws if no dimension record matches. singleF7 forces
        // single selection, and the flag below can switch it back to multiple.
        MemberF7Parameter f7Parameter = singleF7(modelId, getDimension(modelId,dimensionNumber), returnClassName);
        if(isMultipleF7) {
            //多选
            f7Parameter.setMultiSelect(true);
        }
        openF7(evt,f7Parameter);
    }

    @SdkDeprecated
    public static void openF7(@NotNull BeforeF7SelectEvent evt, @NotNull MemberF7Parameter f7Param) {
        // Same as the three-argument form with no close callback. The form's result then reaches
        // the caller only through the F7 event flow.
        F7.open(evt,f7Param,null);
    }

    public static void openF7(@NotNull BeforeF7SelectEvent evt, @NotNull MemberF7Parameter f7Param,
                              CloseCallBack closeCallBack) {
        F7.open(evt,f7Param,closeCallBack);
    }

    public static void openF7(@NotNull IFormView view, @NotNull MemberF7Parameter f7Param,
                              @NotNull CloseCallBack closeCallBack) {
        // This view-based variant shows a new form directly. It does not adjust a form that an F7
        // event has already prepared.
        F7.open(view,f7Param,closeCallBack);
    }

    public static void openF8(@NotNull BeforeF7SelectEvent evt, @NotNull MemberF7Parameter f7Param) {
        // F8 opens a plain FormShowParameter, so the list-only steps in the shared opener are
        // skipped. In this event variant nothing is shown, because the event source must be a
        // BasedataEdit, and the event then supplies a list show parameter.
        F8.open(evt,f7Param,null);
    }

    public static void openF8(@NotNull IFormView view, @NotNull MemberF7Parameter f7Param,
                              @NotNull CloseCallBack closeCallBack) {
        F8.open(view,f7Param,closeCallBack);
    }

    public static void openF8Float(@NotNull IFormView view, @NotNull MemberF7Parameter f7Param,
                                   @NotNull CloseCallBack closeCallBack) {
        // Same flow as openF8, but the form shown is the float template form.
        F8Float.open(view,f7Param,closeCallBack);
    }


    public static void openVirtualF7(@NotNull BeforeF7SelectEvent evt, @NotNull MemberF7Parameter f7Param) {
        // The virtual opener disables permission checks on the parameter and sets function type 2
        // before it shows the form.
        VIRTUALF7.open(evt,f7Param);
    }

    public static void openVirtualF7(@NotNull BeforeF7SelectEvent evt, @NotNull MemberF7Parameter f7Param,
                                     CloseCallBack closeCallBack) {
        VIRTUALF7.open(evt,f7Param,closeCallBack);
    }

    public static void openVirtualF7(@NotNull IFormView view, @NotNull MemberF7Parameter f7Param,
                                     @NotNull CloseCallBack closeCallBack) {
        VIRTUALF7.open(view,f7Param,closeCallBack);
    }

    public static void openVirtualF74JC(@NotNull IFormView view, @NotNull MemberF7Parameter f7Param,
                                     @NotNull CloseCallBack closeCallBack) {

        // The permission check decides the permission type. If the check fails, the type is always
        // overwritten. If it passes, a type the caller already set is kept, and only a null type
        // gets the default.
        if (!CommonUtils.checkBcmJCDataPerm(f7Param.getEbModelId(), true)) {
            f7Param.setPermissionType("A");//无权
        } else  {
            if(f7Param.getPermissionType() == null) {
                f7Param.setPermissionType("R");//授权
            }
        }

        VIRTUALF7.open(view,f7Param,closeCallBack);
    }


    protected static void dealListShowParameter(@NotNull FormShowParameter showParameter, @NotNull MemberF7Parameter f7Param,
                                                CloseCallBack closeCallBack, boolean transMemberId) {
        // The whole parameter goes to the opened form as a JSON string under the key
        // Member_F7_Param. Any field set on f7Param after this line is not seen by the form.
        String _f7ParamStr = JSON.toJSONString(f7Param);
        log.info("f7Parameter-" + _f7ParamStr);
        showParameter.setCustomParam("Member_F7_Param", _f7ParamStr);
        // Defaults are a modal window of 1200 by 750 pixels. An in-container parameter replaces
        // the show type, the target key and the page id, and it replaces the size only when it
        // carries its own StyleCss.
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        StyleCss css = new StyleCss();
        css.setWidth("1200px");
        css.setHeight("750px");
        InContainerF7Param inContainerF7Param = f7Param.getInContainerF7Param();
        if(inContainerF7Param != null) {
            showParameter.getOpenStyle().setShowType(ShowType.InContainer);
            showParameter.getOpenStyle().setTargetKey(inContainerF7Param.getTargetKey());
            if(inContainerF7Param.getStyleCss() != null) {
                css = inContainerF7Param.getStyleCss();
            }
            // The page id is overwritten here. The view-based openers set their own generated page
            // id before calling this method, so an in-container page id takes precedence over it.
            showParameter.setPageId(inContainerF7Param.getPageId());
        }
        showParameter.getOpenStyle().setInlineStyleCss(css);
        showParameter.setShowTitle(false);
        // The lookup, used and approved flags and the multi-select flag exist only on list
        // parameters. The plain FormShowParameter that F8 uses passes through without them.
        if(showParameter instanceof ListShowParameter) {
            ((ListShowParameter) showParameter).setLookUp(true);
            ((ListShowParameter) showParameter).setShowUsed(false);
            ((ListShowParameter) showParameter).setShowApproved(false);
            ((ListShowParameter) showParameter).setMultiSelect(f7Param.isMultiSelect());
        }
        // A null callback leaves any callback already on the show parameter in place.
        if(closeCallBack != null) {
            showParameter.setCloseCallBack(closeCallBack);
        }
        if(showParameter instanceof ListShowParameter) {
            // Preselection depends on the list's selected-row collection, so it runs only for list
            // parameters, after the list flags have been set.
            dealSelectRows((ListShowParameter) showParameter,f7Param,transMemberId);
        }
    }


    /**
     * Lighter public variant. It only hides the title and applies the default 1200 by 750 size. It
     * does not change the show type, the callback or the selection.
     */
    public static void dealListShowParameter(@NotNull FormShowParameter parameter) {
        parameter.setShowTitle(false);
        StyleCss css = new StyleCss();
        css.setWidth("1200px");
        css.setHeight("750px");
        parameter.getOpenStyle().setInlineStyleCss(css);
    }

    protected static void dealSelectRows(ListShowParameter showParameter,MemberF7Parameter f7Param, boolean transMemberId) {
        // The current selection is cleared first, so rows from an earlier open never carry over.
        // With no select ids, the form opens with nothing selected.
        ListSelectedRowCollection selectedRows = showParameter.getListSelectedRowCollection();
        selectedRows.clear();
        if(f7Param.getSelectIds() != null && !f7Param.getSelectIds().isEmpty()) {
            // In single-select mode only the first row from selectedListRows is used, even when
            // several ids were given.
            if(f7Param.isMultiSelect()) {
                selectedRows.addAll(f7Param.selectedListRows());
            } else {
                //单选
                selectedRows.add(f7Param.selectedListRows().get(0));
            }
        }
        // In view mode the list shows view rows, not members, so each selected member id is
        // matched to the id of its view row. Example: members 101 and 102 selected in view 7 lead
        // to a query on the view entity for model, dimension, view 7 and memberid in {101, 102}.
        // The view-row ids found are then added to the selection.
        if(transMemberId && !selectedRows.isEmpty() && f7Param.isView()) {
            //处理成员id
            Set<Long> memberIds = Sets.newLinkedHashSet();
            selectedRows.forEach(row -> {
                memberIds.add(IDUtils.toLong(row.getPrimaryKeyValue()));
            });
            QFBuilder builder = new QFBuilder();
            builder.add("model", "=", f7Param.getModelId());
            builder.add("dimension", "=", f7Param.getDimensionId());
            // With no view id, the query matches view rows of every view for this model and
            // dimension.
            if(IDUtils.isNotNull(f7Param.getViewId())) {
                builder.add("view", "=", f7Param.getViewId());
            }
            builder.add("memberid", "in", memberIds);

            List<Long> vIds = Lists.newArrayListWithExpectedSize(memberIds.size());
            // The DataSet is closed by try-with-resources, and a null result simply adds nothing.
            try(DataSet ds = QueryServiceHelper.queryDataSet("queryId", f7Param.entityNumber(),
                    "id", builder.toArray(), null)) {
                if(ds != null) {
                    for(Row row : ds) {
                        vIds.add(row.getLong("id"));
                    }
                }
            }
            //重新设置id
            if(!vIds.isEmpty()) {
                vIds.forEach(vid -> {
                    selectedRows.add(new ListSelectedRow(vid));
                });
            }
        }
    }


    /**
     * Only a single DynamicObject original value becomes a preselected row. A collection or any
     * other value leaves the selection empty after the clear.
     */
    public static void dealSelectRows(ListShowParameter showParameter, BeforeF7SelectEvent event) {
        ListSelectedRowCollection selectedRows = showParameter.getListSelectedRowCollection();
        selectedRows.clear();
        if(event.getOriginalValue() instanceof DynamicObject) {
            DynamicObject _obj = (DynamicObject) event.getOriginalValue();
            selectedRows.add(new ListSelectedRow(_obj.getLong("id")));
        }
    }


    /**
     * The filter treats the member whose number equals the dimension number as the root. That
     * member is removed from the list unless the parameter allows root selection.
     */
    public static void cantSelectRoot(@NotNull List<QFilter> filters, @NotNull MemberF7Parameter f7Param) {
        if(!f7Param.isCanSelectRoot()) {
            filters.add(new QFilter("number","!=",f7Param.getDimensionNumber()));
        }
    }

    /**
     * The action id is what the plugin's close handler receives to tell this selection apart from
     * others.
     */
    public static CloseCallBack closeCallBack(IFormPlugin plugin, String actionId) {
        return new CloseCallBack(plugin,actionId);
    }

    /**
     * 单选维度F7
     * @param modelId 主题id
     * @param dimensionId 维度id
     * @return
     */
    public static MemberF7Parameter singleF7(@NotNull Long modelId, @NotNull Long dimensionId) {
        // Single-select variant that looks up the dimension by id. It throws through
        // createDefaultParam when no dimension record is found.
        MemberF7Parameter f7Param = createDefaultParam(modelId,dimensionId);
        f7Param.setMultiSelect(false);
        return f7Param;
    }

    public static MemberF7Parameter singleF7(@NotNull Long modelId, @NotNull String dimensionNumber) {
        // This overload first looks up the dimension record by model and number.
        MemberF7Parameter f7Param = createDefaultParam(modelId,getDimension(modelId,dimensionNumber));
        f7Param.setMultiSelect(false);
        return f7Param;
    }

    public static MemberF7Parameter singleF7(@NotNull Long modelId, @NotNull DynamicObject dimension) {
        MemberF7Parameter f7Param = createDefaultParam(modelId,dimension);
        f7Param.setMultiSelect(false);
        return f7Param;
    }

    /**
     * This variant also sets the class name that returnData should produce. That class name picks
     * the conversion branch there.
     */
    public static MemberF7Parameter singleF7(@NotNull Long modelId, @NotNull DynamicObject dimension, @NotNull String returnClassName) {
        MemberF7Parameter f7Param = createDefaultParam(modelId,dimension);
        f7Param.setMultiSelect(false);
        f7Param.setReturnClassName(returnClassName);
        return f7Param;
    }

    /**
     * 多选维度F7
     * @param modelId 主题id
     * @param dimensionId 维度id
     * @return
     */
    public static MemberF7Parameter multipleF7(@NotNull Long modelId, @NotNull Long dimensionId) {
        // No multi-select flag is set here. Multiple selection relies on the MemberF7Parameter
        // default, which the single variants turn off explicitly.
        return createDefaultParam(modelId,dimensionId);
    }

    @SdkDeprecated
    public static MemberF7Parameter multipleF7(@NotNull Long modelId, @NotNull DynamicObject dimension, @NotNull String returnClassName) {
        MemberF7Parameter f7Param = createDefaultParam(modelId,dimension);
        f7Param.setReturnClassName(returnClassName);
        return f7Param;
    }

    public static MemberF7Parameter multipleF7(@NotNull Long modelId, @NotNull DynamicObject dimension) {
        return createDefaultParam(modelId,dimension);
    }

    /**
     * Builds the standard F8 parameter first, then records the requested return class.
     */
    public static MemberF7Parameter multipleF8(@NotNull Long modelId, @NotNull DynamicObject dimension, @NotNull String returnClassName) {
        MemberF7Parameter f8Param = multipleF8(modelId, dimension);
        f8Param.setReturnClassName(returnClassName);
        return f8Param;
    }

    public static MemberF7Parameter multipleF8(@NotNull Long modelId, @NotNull String dimensionNumber, @NotNull String returnClassName) {
        DynamicObject dimension = getDimension(modelId, dimensionNumber);
        return multipleF8(modelId, dimension, returnClassName);
    }

    public static MemberF7Parameter multipleF8(@NotNull Long modelId, @NotNull String dimensionNumber) {
        DynamicObject dimension = getDimension(modelId, dimensionNumber);
        return multipleF8(modelId, dimension);
    }

    /**
     * F8 parameters use function type 1, the range-F8 code named in VirtualF7's note. They always
     * show leaves, hide analyse members and keep the tree uncut, whatever the cached settings
     * chose in createDefaultParam.
     */
    public static MemberF7Parameter multipleF8(@NotNull Long modelId, @NotNull DynamicObject dimension) {
        MemberF7Parameter f8Param = createDefaultParam(modelId, dimension);
        f8Param.setFunctionType(1);
        f8Param.setShowLeaf(true);
        f8Param.setShowAnalyseMember(false);
        f8Param.setCutTree(false);
        return f8Param;
    }

    private static MemberF7Parameter createDefaultParam(@NotNull Long modelId, @NotNull Long dimensionId) {
        // The dimension record is loaded by id from the cache before the shared builder runs.
        return createDefaultParam(modelId,getDimension(dimensionId));
    }

    private static MemberF7Parameter createDefaultParam(@NotNull Long modelId, DynamicObject dimension) {

        // A missing dimension stops the build with a localized business exception. Without this
        // check, the id and number reads below would fail on null.
        if(dimension == null) {
            throw new KDBizException(ResManager.loadKDString("维度信息不能为空","NewF7Utils_0",
                    "epm-eb-business"));
        }
        MemberF7Parameter f7Param = new MemberF7Parameter();
        f7Param.setModelId(modelId);
        f7Param.setDimensionId(dimension.getLong("id"));
        f7Param.setDimensionNumber(dimension.getString("number"));
        f7Param.setDimensionName(dimension.getString("name"));
        // The membermodel column of the dimension record names the entity that lists the members.
        // The openers later query that entity.
        f7Param.setEntityNumber(dimension.getString("membermodel"));

        setCanSelectRoot(f7Param);
        // With a null range parameter this call leaves the custom-property flag unchanged. See
        // setShowCusProperty.
        setShowCusProperty(f7Param,null);
        //展示所有层级的数据根据参数控制
        MemberParamsUtils.F7Params f7SetParams = MemberParamsUtils.getF7ParamsByCache(modelId);
        if(f7SetParams != null && f7SetParams.getSelectedDims() != null) {
            f7Param.setShowLeaf(f7SetParams.getSelectedDims().contains(f7Param.getDimensionId()));
        }
        return f7Param;
    }

    /**
     * 设置可以选择根成员
     * @param f7Param 过滤页信息
     */
    public static void setCanSelectRoot(MemberF7Parameter f7Param) {
        // All of the root rule is inside MemberF7Parameter. This is only a public entry point to
        // it.
        f7Param.resolveCanSelectRoot();
    }

    public static void setShowCusProperty(MemberF7Parameter f7Param, RangeF7Param rangeF7) {
        // The custom-property flag comes from the range parameter only for the entity,
        // internal-company and audit-trail system dimensions and for user-defined member trees,
        // and only when rangeF7 is non-null. Every other case leaves the flag unchanged.
        if((SysDimensionEnum.Entity.getNumber().equals(f7Param.getDimensionNumber())
                || SysDimensionEnum.InternalCompany.getNumber().equals(f7Param.getDimensionNumber())
                || SysDimensionEnum.AuditTrail.getNumber().equals(f7Param.getDimensionNumber())
                || "epm_userdefinedmembertree".equals(f7Param.baseEntityNumber())) && rangeF7 !=null ) {
            f7Param.setShowCustomProperty(rangeF7.isOpenProperty());
        }
    }

    /**
     * Turns a BasedataEdit's current value into select ids, so that the form opens with the
     * field's value preselected.
     */
    private static void loadFromBaseDataEdit(MemberF7Parameter f7Param, Object value) {
        if(f7Param == null || value == null) {
            return;
        }
        // A linked set keeps the field's order and merges duplicate ids.
        Set<Long> ids = Sets.newLinkedHashSet();
        if(value instanceof ListSelectedRowCollection) {
            ListSelectedRowCollection _rows = (ListSelectedRowCollection) value;
            for(ListSelectedRow _row : _rows) {
                ids.add(IDUtils.toLong(_row.getPrimaryKeyValue()));
            }
        } else if(value instanceof DynamicObject) {
            ids.add(((DynamicObject) value).getLong("id"));
        } else if(value instanceof DynamicObjectCollection) {
            DynamicObjectCollection _objs = (DynamicObjectCollection) value;
            for(DynamicObject _obj : _objs) {
                ids.add(_obj.getLong("fbasedataid_id"));
            }
        } else if(value instanceof Long) {
            ids.add((Long) value);
        }
        // An empty or unrecognised value leaves any select ids already on the parameter in place.
        if(!ids.isEmpty()) {
            f7Param.setSelectIds(ids);
        }
    }


    /**
     * Converts a list of members to className. Elements that already fit pass through unchanged,
     * and Member elements are copied into the target type. Null elements and any other element
     * type are dropped. A null list returns null.
     */
    public static <T> List<?> to(List<?> members, @NotNull Class<?> className) {
        if(members == null) {
            return null;
        }
        List _members = createList(className,members.size());
        for(Object srcMember : members) {
            if(srcMember == null) {
                continue;
            }
            // The test is the element's class against className, so an element whose class is
            // className itself, or a supertype of it, is kept as it is.
            if(srcMember.getClass().isAssignableFrom(className)) {
                _members.add(srcMember);
            } else if(srcMember.getClass().isAssignableFrom(Member.class)) {
                T _member = toMember((Member) srcMember,className);
                if(_member != null) {
                    _members.add(_member);
                }
            }
        }

        return _members;
    }


    /**
     * A ListSelectedRow target, or any supertype of it, gets a ListSelectedRowCollection, which
     * list forms accept directly. Every other target gets a plain ArrayList sized to the input.
     */
    private static List<?> createList(@NotNull Class<?> className, int intiSize) {
        if(className.isAssignableFrom(ListSelectedRow.class)) {
            return new ListSelectedRowCollection();
        }
        return new ArrayList(intiSize);
    }


    /**
     * Only two targets are supported: ListSelectedRow and the cache Member. Any other className
     * throws IllegalStateException, which ends the whole conversion in to().
     */
    private static <T> T toMember(Member member, @NotNull Class<?> className) {
        T _member;
        if(className.isAssignableFrom(ListSelectedRow.class)) {
            _member = (T) toListSelectedRow(member);
        } else if(className.isAssignableFrom(kd.epm.eb.common.cache.impl.Member.class)) {
            _member = (T) toMember(member);
        } else {
            throw new IllegalStateException();
        }
        return _member;
    }

    /**
     * Copies only id, number and name. The row has no data map.
     */
    private static ListSelectedRow toListSelectedRow(Member member) {
        ListSelectedRow row = new ListSelectedRow();
        row.setPrimaryKeyValue(member.getId());
        row.setNumber(member.getNumber());
        row.setName(member.getName());
        return row;
    }

    /**
     * Copies only id, number and name into the cache-side Member type. Other fields stay at their
     * defaults.
     */
    private static kd.epm.eb.common.cache.impl.Member toMember(Member member) {
        kd.epm.eb.common.cache.impl.Member _member = new kd.epm.eb.common.cache.impl.Member();
        _member.setId(member.getId());
        _member.setNumber(member.getNumber());
        _member.setName(member.getName());
        return _member;
    }

    /**
     * Uses the enum's canonical number for the lookup, for example the number of
     * SysDimensionEnum.Entity.
     */
    public static DynamicObject getDimension(@NotNull Long modelId, @NotNull SysDimensionEnum dimension) {
        return getDimension(modelId,dimension.getNumber());
    }

    @SdkDeprecated
    public static DynamicObject getDimension(@NotNull Long modelId, @NotNull String dimensionNumber) {
        QFBuilder builder = new QFBuilder();
        builder.add("model","=",modelId);
        builder.add("number","=",dimensionNumber);

        //查询维度信息
        return BusinessDataServiceHelper.loadSingleFromCache("epm_dimension","id,name,number,membermodel,shortnumber",
                builder.toArray());
    }


    /**
     * Cache read by primary key, with the same five fields as the number-based lookup.
     */
    public static DynamicObject getDimension(@NotNull Long dimensionId) {
        //查询维度信息
        return BusinessDataServiceHelper.loadSingleFromCache(dimensionId, "epm_dimension","id,name,number,membermodel,shortnumber");
    }

    /**
     * Matches a key such as a lower-case dimension number to a system dimension, ignoring case,
     * and returns that dimension's canonical number. Custom dimensions return null.
     */
    public static String getDimNumber(String dimKey) {
        SysDimensionEnum dimEnum = SysDimensionEnum.getEnumByNumberIgnoreCase(dimKey);
        if(dimEnum != null) {
            return dimEnum.getNumber();
        }
        return null;
    }


    /**
     * Maps member numbers to ids in one view through the model cache. A null number collection or
     * a null cache helper gives null. An empty collection, an unknown dimension or a null id list
     * gives an empty set.
     */
    public static Set<Long> transMemberNumber(String dimNumber, Long viewId, Collection<String> memberNumbers,
                                              IModelCacheHelper modelCacheHelper) {
        if(memberNumbers == null || modelCacheHelper == null) {
            return null;
        }
        Set<Long> _selectRangeIds = Sets.newHashSetWithExpectedSize(memberNumbers.size());
        if(!memberNumbers.isEmpty()) {
            Dimension _dimension = modelCacheHelper.getDimension(dimNumber);
            if(_dimension != null) {
                List<Long> _memberIds = _dimension.getMemberId(viewId,memberNumbers);
                if(_memberIds != null) {
                    _selectRangeIds.addAll(_memberIds);
                }
            }
        }
        return _selectRangeIds;
    }

    /**
     * 返回数据
     * @param f7Param 过滤页信息
     * @param selectDatas 选中的数据
     * @param dataParams 参数
     * @return Object
     */
    public static Object returnData(@NotNull MemberF7Parameter f7Param, Map<String,Map<String,String>> selectDatas, @NotNull Map<String,Object> dataParams) {
        if(selectDatas == null) {
            return null;
        }
        IModelCacheHelper modelCacheHelper = f7Param.getModelCacheHelper();
        // The dimension cache object found by id is passed to every converter below for member
        // lookups by view.
        Dimension dimension = modelCacheHelper.getDimension(f7Param.getDimensionId());
        Object returnData = null;
        // With no return class, the result is a list of Member built only from the row map. No
        // dimension lookup is done in this branch.
        if(StringUtils.isEmpty(f7Param.getReturnClassName())) {
            List<Member> _returnData = new ArrayList<Member>(selectDatas.size());
            for(Map<String,String> select : selectDatas.values()) {
                Member _member = new Member(IDUtils.toLong(select.get("id")), select.get("na"), select.get("nu"));
                // A missing or non-numeric sc is logged as a warning, and the member keeps its
                // default range. The row is still returned.
                try {
                    _member.setRange(Integer.parseInt(select.get("sc")));
                } catch (Exception ex) {
                    log.warn(ex.getMessage());
                }
                _member.setShowNumber(select.get("snu"));
                if(f7Param.isView()) {
                    _member.setViewId(f7Param.getViewId());
                }
                // Rows of kind C are custom-property values, so the returned Member is flagged as
                // a property.
                if("C".equals(select.get("ty"))) {
                    _member.setIsProperty(true);
                }
                _returnData.add(_member);
            }
            returnData = _returnData;
        } else {
            try {
                // Branches are tried in order, and each test asks whether the requested class is
                // the branch type or a supertype of it. A class that fits none of them returns
                // null. An unknown class name is logged and also returns null.
                Class<?> _className = Class.forName(f7Param.getReturnClassName());
                if(_className.isAssignableFrom(ListSelectedRow.class)) {
                    //ListSelectedRowCollection
                    ListSelectedRowCollection _returnData = new ListSelectedRowCollection();
                    for(Map<String,String> select : selectDatas.values()) {
                        ListSelectedRow _data = transSelectedRow(select,dimension,f7Param);
                        if(_data != null) {
                            _returnData.add(_data);
                        }
                    }
                    // An empty collection is flagged for clearing, which is how an empty confirmed
                    // selection reaches the field.
                    if(_returnData.isEmpty()) {
                        _returnData.setClearFlag(true);
                    }
                    returnData = _returnData;
                } else if(_className.isAssignableFrom(DynamicObject.class)) {
                    //DynamicObject
                    DynamicObjectType dt = new DynamicObjectType("PlainObject");
                    registerProperty(dt,f7Param);
                    // In single mode only the first entry of the selection map is converted. An
                    // empty map leaves the result null.
                    if(f7Param.isMultiSelect()) {
                        DynamicObjectCollection objects = new DynamicObjectCollection();
                        for(Map<String,String> select : selectDatas.values()) {
                            DynamicObject object = transObject(dt,select,dimension,f7Param);
                            if(object != null) {
                                objects.add(object);
                            }
                        }
                        returnData = objects;
                    } else if(!selectDatas.isEmpty()) {
                        returnData = transObject(dt,selectDatas.values().iterator().next(),dimension,f7Param);
                    }
                } else if(_className.isAssignableFrom(DynamicObjectCollection.class )){
                    //DynamicObjectCollection
                    DynamicObjectType dt = new DynamicObjectType("PlainObject");
                    registerProperty(dt,f7Param);
                    DynamicObjectCollection objects = new DynamicObjectCollection();
                    for(Map<String,String> select : selectDatas.values()) {
                        DynamicObject object = transObject(dt,select,dimension,f7Param);
                        if(object == null) {
                            continue;
                        }
                        objects.add(object);
                        // Asking for a collection in single mode stops after the first row that
                        // converts, so the collection holds at most one object. Rows whose member
                        // is missing are skipped before that check.
                        if(!f7Param.isMultiSelect() && !objects.isEmpty()) {
                            break;
                        }
                    }
                    returnData = objects;
                } else if(_className.isAssignableFrom(RowColDimMember.class)) {
                    RowColDimMember members = new RowColDimMember();

                    // Only Boolean values for chkfloat and chkaddnew are used. A missing value or
                    // any other type counts as false.
                    Object value = dataParams.get("chkfloat");
                    if(value instanceof Boolean) {
                        members.setFloat((Boolean) value);
                    } else {
                        members.setFloat(false);
                    }
                    value = dataParams.get("chkaddnew");
                    if(value instanceof Boolean) {
                        members.setQuickAddNew((Boolean) value);
                    } else {
                        members.setQuickAddNew(false);
                    }
                    //parent
                    Object _parent = dataParams.get("parent");
                    // A DynamicObject parent becomes the default parent of the returned members.
                    // Any other parent value is ignored.
                    if(_parent instanceof DynamicObject) {
                        DynamicObject parent = (DynamicObject) _parent;
                        IDimensionMember defaultMember = new DefaultDimMember();
                        defaultMember.setId(parent.getLong("id"));
                        defaultMember.setNumber(parent.getString("number"));
                        defaultMember.setName(parent.getString("name"));
                        members.setDefaultParent(defaultMember);
                    }
                    // Rows that cannot be resolved to a member, property value, variable or system
                    // variable are left out.
                    for(Map<String,String> select : selectDatas.values()) {
                        IDimensionMember object = transMember(select,dimension,f7Param);
                        if(object != null) {
                            members.getMembers().add(object);
                        }
                    }
                    returnData = members;
                }
            } catch (ClassNotFoundException ex) {
                log.error(CommonServiceHelper.getStackTraceStr(ex));
            }
        }
        return returnData;
    }

    /**
     * Builds a selected row plus a data map that describes the row for range use. id, number,
     * name, memberid and viewid are always in the map. Other keys depend on the row kind in ty. An
     * unknown kind gets no type and no scope.
     */
    protected static ListSelectedRow transSelectedRow(Map<String,String> selectData,
                                                      @NotNull Dimension dimension,@NotNull MemberF7Parameter f7Param) {
        if(selectData == null || selectData.isEmpty()) {
            return null;
        }
        ListSelectedRow selectedRow = new ListSelectedRow();
        String _obj = selectData.get("id");
        if(_obj != null) {
            selectedRow.setPrimaryKeyValue(IDUtils.toLong(_obj));
        }
        _obj = selectData.get("nu");
        if(_obj != null) {
            selectedRow.setNumber(_obj);
        }
        _obj = selectData.get("na");
        if(_obj != null) {
            selectedRow.setName(_obj);
        }
        // memberid repeats the primary key, so readers of the map can use either key.
        Map<String, Object> dataMap = new HashMap<>(32);
        dataMap.put("id",selectedRow.getPrimaryKeyValue());
        dataMap.put("number",selectedRow.getNumber());
        dataMap.put("name",selectedRow.getName());
        dataMap.put("memberid", selectedRow.getPrimaryKeyValue());
        dataMap.put("viewid", f7Param.getViewId());
        _obj = selectData.get("ty");
        if(StringUtils.equals("A", _obj)) {
            //成员
            dataMap.put("type",RangeF7PropertyCataEnum.Member.getIndex());
            // Member rows are looked up in the dimension cache for the parameter's view. Blank
            // number and name fields are filled from the cache. The hierarchy, scope, level and
            // exclude keys are added only when the member is found.
            kd.epm.eb.common.cache.impl.Member _member = dimension.getMember(f7Param.getViewId(),(Long) selectedRow.getPrimaryKeyValue());
            if(_member != null) {
                if(StringUtils.isEmpty(selectedRow.getNumber())) {
                    selectedRow.setNumber(_member.getNumber());
                }
                if(StringUtils.isEmpty(selectedRow.getName())) {
                    selectedRow.setName(_member.getName());
                }
                dataMap.put("shownumber", _member.getShowNumber());
                dataMap.put("pid", _member.getParentId());
                dataMap.put("longnumber", _member.getLongNumber());
                dataMap.put("level", _member.getLevel());
                dataMap.put("isleaf", _member.isLeaf());
                dataMap.put("aggoprt", _member.getAggType());
                // isagg is stored as the text "1" or "0", and use is stored only for the metric
                // dimension.
                if(SysDimensionEnum.Metric.getNumber().equals(f7Param.getDimensionNumber())) {
                    dataMap.put("isagg",_member.hasAgg() ? "1" : "0");
                    dataMap.put("use",_member.getUse());
                }
                dataMap.put("scope", getScopeStr(selectData.get("sc")));
                dataMap.put("dimNumber",f7Param.getDimensionNumber());
                dealLevel(selectData, dataMap);
                dealExclude(selectData, dataMap);
            }
        } else if(StringUtils.equals("B", _obj)) {
            //变量
            dataMap.put("type",RangeF7PropertyCataEnum.Var.getIndex());
            dataMap.put("shownumber",selectedRow.getNumber());
            dataMap.put("scope",getScopeStr(selectData.get("sc")));
            dealExclude(selectData, dataMap);
        } else if(StringUtils.equals("C", _obj)) {
            //属性
            dataMap.put("type",RangeF7PropertyCataEnum.Property.getIndex());
            dataMap.put("shownumber",selectedRow.getNumber());
            // Property rows always get the ONLY scope index, whatever sc says. Their long number
            // comes from ln.
            dataMap.put("scope", String.valueOf(RangeEnum.ONLY.getIndex()));
            dataMap.put("longnumber", selectData.get("ln"));
            // The property cache links this value id to its owning property. The prop keys stay
            // absent when the value or its property cannot be found.
            CustomPropertyValue propertyValue = f7Param.getPropCache().getPropertyValue(dimension.getNumber(),IDUtils.toLong(selectedRow.getPrimaryKeyValue()));
            if(propertyValue != null && propertyValue.getProp() != null) {
                dataMap.put("propid",propertyValue.getProp().getId());
                dataMap.put("propnumber",propertyValue.getProp().getNumber());
                dataMap.put("propname",propertyValue.getProp().getName());
            }
            dealExclude(selectData, dataMap);
        } else if(StringUtils.equals("E", _obj)) {
            //系统变量
            dataMap.put("shownumber",selectData.get("snu"));
            dataMap.put("scope", getScopeStr(selectData.get("sc")));
            dataMap.put("type",RangeF7PropertyCataEnum.SysVar.getIndex());
            dealExclude(selectData, dataMap);
        }
        selectedRow.setDataMap(dataMap);
        return selectedRow;
    }

    /**
     * Light conversion for virtual selections. It takes only id, number and name and builds no
     * data map.
     */
    private static ListSelectedRow transSelectedRow(Map<String,String> selectData) {
        if(selectData == null || selectData.isEmpty()) {
            return null;
        }
        ListSelectedRow selectedRow = new ListSelectedRow();
        String _obj = selectData.get("id");
        if(_obj != null) {
            selectedRow.setPrimaryKeyValue(IDUtils.toLong(_obj));
        }
        _obj = selectData.get("nu");
        if(_obj != null) {
            selectedRow.setNumber(_obj);
        }
        _obj = selectData.get("na");
        if(_obj != null) {
            selectedRow.setName(_obj);
        }
        return selectedRow;
    }


    /**
     * parseInt on a missing or non-numeric le throws. The throw is logged as a warning, and
     * scopelevel is then left out of the map.
     */
    private static void dealLevel(Map<String,String> selectData, Map<String,Object> dataMap) {
        try {
            dataMap.put("scopelevel", Integer.parseInt(selectData.get("le")));
        } catch (Exception ex) {
            log.warn(ex.getMessage());
        }
    }

    /**
     * Blank values are skipped before parsing, so only a non-numeric le reaches the catch. The
     * column then keeps its registered default of 0.
     */
    private static void dealLevel(Map<String,String> selectData, DynamicObject object) {
        try {
            String _value = selectData.get("le");
            if(StringUtils.isNotEmpty(_value)) {
                object.set("scopelevel", Integer.parseInt(_value));
            }
        } catch (Exception ex) {
            log.info("dealLevel-error:", ex);
        }
    }

    /**
     * Writes the exclude flag as an int, for example ex "1" gives 1. Blank and non-numeric values
     * leave the key out.
     */
    private static void dealExclude(Map<String,String> selectData, Map<String,Object> dataMap) {
        try {
            String _value = selectData.get("ex");
            if(StringUtils.isNotEmpty(_value)) {
                dataMap.put("exclude", Integer.parseInt(_value));
            }
        } catch (Exception ex) {
            log.info("dealExclude-error:", ex);
        }
    }

    /**
     * Same parse as the map version, written into the object's exclude column. A blank or bad ex
     * leaves the column null.
     */
    private static void dealExclude(Map<String,String> selectData, DynamicObject object) {
        try {
            String _value = selectData.get("ex");
            if(StringUtils.isNotEmpty(_value)) {
                object.set("exclude", Integer.parseInt(_value));
            }
        } catch (Exception ex) {
            log.info("dealExclude-error:", ex);
        }
    }

    /**
     * Schema for the objects built by transObject. The metric-only use column and the return-all
     * columns longnumber, level, aggoprt and isagg are registered under the same conditions that
     * transObject writes them.
     */
    protected static void registerProperty(@NotNull DynamicObjectType dt, @NotNull MemberF7Parameter f7Param) {
        dt.registerSimpleProperty(new DynamicSimpleProperty("id", Long.class , null));
        dt.registerSimpleProperty(new DynamicSimpleProperty("memberid", Long.class , null));
        dt.registerSimpleProperty(new DynamicSimpleProperty("mid", Long.class , null));
        dt.registerSimpleProperty(new DynamicSimpleProperty("dimNum", String.class , null));
        dt.registerSimpleProperty(new DynamicSimpleProperty("number", String.class , null));
        dt.registerSimpleProperty(new DynamicSimpleProperty("shownumber", String.class , null));
        dt.registerSimpleProperty(new DynamicSimpleProperty("name", String.class , null));
        dt.registerSimpleProperty(new DynamicSimpleProperty("scope", String.class , null));
        dt.registerSimpleProperty(new DynamicSimpleProperty("scopelevel", Integer.class , 0));
        dt.registerSimpleProperty(new DynamicSimpleProperty("pid", Long.class , null));
        dt.registerSimpleProperty(new DynamicSimpleProperty("viewid", Long.class , null));
        dt.registerSimpleProperty(new DynamicSimpleProperty("type", String.class , null));
        dt.registerSimpleProperty(new DynamicSimpleProperty("exclude", String.class , null));
        dt.registerSimpleProperty(new DynamicSimpleProperty("propid", Long.class , null));
        dt.registerSimpleProperty(new DynamicSimpleProperty("propnumber", Long.class , null));
        dt.registerSimpleProperty(new DynamicSimpleProperty("propname", Long.class , null));
        boolean isMetric = SysDimensionEnum.Metric.getNumber().equals(f7Param.getDimensionNumber());
        if(isMetric) {
            dt.registerSimpleProperty(new DynamicSimpleProperty("use", String.class , null));
        }
        if(f7Param.isReturnAllData()) {
            dt.registerSimpleProperty(new DynamicSimpleProperty("longnumber", String.class , null));
            dt.registerSimpleProperty(new DynamicSimpleProperty("level", Integer.class , null));
            dt.registerSimpleProperty(new DynamicSimpleProperty("aggoprt", String.class , null));
            if(isMetric) {
                dt.registerSimpleProperty(new DynamicSimpleProperty("isagg",String.class , null));
            }
        }

    }

    /**
     * Minimal schema with id, number and name, used for objects converted from virtual selections.
     */
    private static void registerProperty(@NotNull DynamicObjectType dt) {
        dt.registerSimpleProperty(new DynamicSimpleProperty("id", Long.class , null));
        dt.registerSimpleProperty(new DynamicSimpleProperty("number", String.class , null));
        dt.registerSimpleProperty(new DynamicSimpleProperty("name", String.class , null));
    }

    /**
     * Converts one row map into an object of the given schema. A missing id becomes 0. For member
     * rows whose member is not in the cache for the view, the whole row is dropped by returning
     * null.
     */
    protected static DynamicObject transObject(@NotNull DynamicObjectType dt,Map<String,String> selectData, @NotNull Dimension dimension,
                                               @NotNull MemberF7Parameter f7Param) {
        if(selectData == null) {
            return null;
        }
        String _obj = selectData.get("id");
        // IDUtils converts the id text. For example, "123" becomes 123, and a map with no id key
        // gives 0.
        Long _id = _obj != null ? IDUtils.toLong(_obj) : 0L;
        DynamicObject _object = new DynamicObject(dt);
        _object.set("id", _id);
        _object.set("mid", _id);
        _object.set("number", selectData.get("nu"));
        _object.set("name", selectData.get("na"));
        _object.set("memberid", _id);
        _object.set("viewid", f7Param.getViewId());
        _object.set("dimNum",dimension.getNumber());
        _obj = selectData.get("ty");
        if(StringUtils.equals("A", _obj)) {
            //成员
            _object.set("type",RangeF7PropertyCataEnum.Member.getIndex());
            kd.epm.eb.common.cache.impl.Member _member = dimension.getMember(f7Param.getViewId(),_id);
            if(_member == null) {
                _member = dimension.getMember(f7Param.getViewId(), _id);
            }
            if(_member == null) {
                return null;
            }
            _object.set("shownumber", selectData.get("snu"));
            _object.set("scope", getScopeStr(selectData.get("sc")));
            dealLevel(selectData, _object);
            dealExclude(selectData, _object);
            _object.set("pid", _member.getParentId());
            boolean isMetric = SysDimensionEnum.Metric.getNumber().equals(f7Param.getDimensionNumber());
            if(isMetric) {
                _object.set("use",_member.getUse());
            }
            // Hierarchy details are written only when all data is requested, which matches the
            // columns registered for that case.
            if(f7Param.isReturnAllData()) {
                _object.set("longnumber", _member.getLongNumber());
                _object.set("level", _member.getLevel());
                _object.set("aggoprt", _member.getAggType());
                if(isMetric) {
                    _object.set("isagg",_member.hasAgg() ? "1" : "0");
                }
            }
        } else if(StringUtils.equals("B", _obj)) {
            //变量
            _object.set("type",RangeF7PropertyCataEnum.Var.getIndex());
            _object.set("shownumber",selectData.get("nu"));
            _object.set("scope", getScopeStr(selectData.get("sc")));
            dealExclude(selectData, _object);
        } else if(StringUtils.equals("C", _obj)) {
            //属性
            _object.set("type",RangeF7PropertyCataEnum.Property.getIndex());
            _object.set("shownumber",selectData.get("nu"));
            _object.set("scope", String.valueOf(RangeEnum.ONLY.getIndex()));
            _object.set("longnumber", selectData.get("ln"));
            CustomPropertyValue propertyValue = f7Param.getPropCache().getPropertyValue(dimension.getNumber(),_id);
            if(propertyValue != null && propertyValue.getProp() != null) {
                //属性对应的成员属性
                _object.set("propid", propertyValue.getProp().getId());
                _object.set("propnumber", propertyValue.getProp().getNumber());
                _object.set("propname", propertyValue.getProp().getName());
            }
            dealExclude(selectData, _object);
        } else if(StringUtils.equals("E", _obj)) {
            //系统变量
            _object.set("shownumber",selectData.get("snu"));
            _object.set("scope", getScopeStr(selectData.get("sc")));
            _object.set("type",RangeF7PropertyCataEnum.SysVar.getIndex());
            dealExclude(selectData, _object);
        } else {
            _object.set("type", "");
        }
        return _object;
    }

    /**
     * Basic conversion for virtual selections. It uses the three-column schema, and a missing id
     * becomes 0.
     */
    private static DynamicObject transObject(@NotNull DynamicObjectType dt, Map<String,String> selectData) {
        if(selectData == null) {
            return null;
        }
        String _obj = selectData.get("id");
        Long _id = _obj != null ? IDUtils.toLong(_obj) : 0L;
        DynamicObject _object = new DynamicObject(dt);

        _object.set("id", _id);
        _object.set("number", selectData.get("nu"));
        _object.set("name", selectData.get("na"));
        return _object;
    }

    /**
     * Text form of getScope, which the data maps and objects store as a string.
     */
    public static String getScopeStr(String scopeVal) {
        return String.valueOf(getScope(scopeVal));
    }

    /**
     * Maps the numeric sc value to a range index. Null, non-numeric text and values with no
     * matching range all fall back to the ONLY index. For example, "abc" is logged and gives the
     * ONLY index.
     */
    public static int getScope(String scopeVal) {
        RangeEnum range = null;
        try {
            if (scopeVal != null) {
                range = RangeEnum.getRangeByVal(Integer.parseInt(scopeVal));
            }
        } catch (Exception ex) {
            log.info("getScope-error:", ex);
        }
        return range != null ? range.getIndex() : RangeEnum.ONLY.getIndex();
    }

    /**
     * Resolves a row to a dimension member for RowColDimMember, trying in order: a cached member
     * in the view, then a custom property value, then a period variable record, then the entity
     * system variable id. If none matches, it returns null.
     */
    protected static IDimensionMember transMember(Map<String,String> selectData,
                                                  @NotNull Dimension dimension,@NotNull MemberF7Parameter f7Param) {
        if(selectData == null || selectData.isEmpty()) {
            return null;
        }
        DefaultDimMember member = null;
        Long _id = IDUtils.toLong(selectData.get("id"));
        kd.epm.eb.common.cache.impl.Member _member = dimension.getMember(f7Param.getViewId(),_id);
        if(_member != null) {
            member = new DefaultDimMember();
            member.setId(_id);
            member.setNumber(selectData.get("nu"));
            member.setShowNumber(selectData.get("snu"));
            member.setName(selectData.get("na"));
            member.setScope(getScope(selectData.get("sc")));
            // Leaf status and long number come from the cache, while number, shown number and name
            // come from the form's row map.
            member.setLeaf(_member.isLeaf());
            member.setLongNumber(_member.getLongNumber());
            member.setType(RangeF7PropertyCataEnum.Member.getIndex());
            // Exclude is true only when ex is exactly "1". Any other value, or a missing ex, means
            // include.
            member.setExclude("1".equals(selectData.get("ex")));
        } else {
            CustomPropertyValue propValue = f7Param.getPropCache().getPropertyValue(dimension.getNumber(),_id);
            if(propValue != null) {
                member = new DefaultDimMember();
                member.setId(propValue.getId());
                member.setNumber(propValue.getNumber());
                member.setShowNumber(propValue.getNumber());
                member.setName(propValue.getName());
                member.setScope(RangeEnum.ONLY.getIndex());
                // A property's long number joins the property number and the value number with
                // "!". For example, property P1 and value V1 give "P1!V1".
                member.setLongNumber(propValue.getProp().getNumber() + '!' + propValue.getNumber());
                member.setType(RangeF7PropertyCataEnum.Property.getIndex());
                member.setExclude("1".equals(selectData.get("ex")));
            } else {
                //判断是否是系统变量or变量
                DynamicObject varObj = BusinessDataServiceHelper.loadSingleFromCache(_id, "eb_periodvariable",
                        "id,number,name");
                if(varObj != null) {
                    member = new DefaultDimMember();
                    member.setId(varObj.getLong("id"));
                    member.setNumber(varObj.getString("number"));
                    member.setShowNumber(varObj.getString("number"));
                    member.setName(varObj.getString("name"));
                    member.setScope(getScope(selectData.get("sc")));
                    // A variable's long number is prefixed with the dimension number, in the form
                    // dimension!variable.
                    member.setLongNumber(dimension.getNumber() + '!' + member.getNumber());
                    member.setType(RangeF7PropertyCataEnum.Var.getIndex());
                    member.setExclude("1".equals(selectData.get("ex")));
                } else if(_id.compareTo(F7Constant.ENTITY_SYSTEM_VAR_ID) == 0) {
                    member = new DefaultDimMember();
                    member.setId(_id);
                    member.setNumber(selectData.get("nu"));
                    member.setShowNumber(selectData.get("snu"));
                    member.setName(selectData.get("na"));
                    member.setScope(getScope(selectData.get("sc")));
                    member.setLeaf(true);
                    member.setType(RangeF7PropertyCataEnum.SysVar.getIndex());
                    member.setExclude("1".equals(selectData.get("ex")));
                }
            }

        }
        return member;
    }


    /**
     * 过滤前端传后端的一些前端过滤条件
     * @param filters 过滤条件
     * @return List<QFilter>
     */
    public static List<QFilter> filterF7Param(List<QFilter> filters) {
        if(filters == null || filters.isEmpty()) {
            return null;
        }
        List<QFilter> after = new ArrayList<QFilter>(filters.size());
        for(QFilter _filter : filters) {
            if(_filter.getProperty().equalsIgnoreCase("model")
                    || _filter.getProperty().equalsIgnoreCase("dimension")) {
                continue;
            }

            if(_filter.getProperty().equalsIgnoreCase("dataset")) {
                if(_filter.getValue() instanceof Collection) {
                    ((Collection) _filter.getValue()).add(0L);
                }
                return after;
            }

            after.add(_filter);
        }
        return after;
    }


    /**
     * 处理虚拟F7返回的数据
     * @param f7Param 过滤页信息
     * @param selectDatas 选中的数据
     * @return Object
     */
    public static Object returnVirtualData(MemberF7Parameter f7Param, Map<String,Map<String,String>> selectDatas) {
        if (selectDatas == null) {
            return null;
        }
        Object result = null;
        // Multi-select supports only collection results. A DynamicObject or ListSelectedRow class
        // name then gives null.
        if (f7Param.isMultiSelect()) {
            if (StringUtils.equals(DynamicObjectCollection.class.getName(), f7Param.getReturnClassName())) {
                //DynamicObjectCollection
                result = getVirtualDataByDynamicObjects(selectDatas);
            } else if (StringUtils.equals(ListSelectedRowCollection.class.getName(), f7Param.getReturnClassName())) {
                //ListSelectedRowCollection
                result = getVirtualDataByListSelectedRows(selectDatas);
            }
        } else if (!selectDatas.isEmpty()) {
            if (StringUtils.equals(DynamicObject.class.getName(), f7Param.getReturnClassName())) {
                //DynamicObject
                DynamicObjectCollection objects = getVirtualDataByDynamicObjects(selectDatas);
                // Single-select converts every row, then keeps the first. An empty result gives
                // null.
                result = objects.isEmpty() ? null : objects.get(0);
            } else if (StringUtils.equals(ListSelectedRowCollection.class.getName(), f7Param.getReturnClassName())) {
                //ListSelectedRowCollection
                result = getVirtualDataByListSelectedRows(selectDatas);
            } else if (StringUtils.equals(ListSelectedRow.class.getName(), f7Param.getReturnClassName())) {
                //ListSelectedRow
                ListSelectedRowCollection rows = getVirtualDataByListSelectedRows(selectDatas);
                result = rows.isEmpty() ? null : rows.get(0);
            }
        }
        return result;
    }

    /**
     * 虚拟数据转换为ListSelectedRowCollection
     *
     * @param selectDatas 选中的数据
     * @return ListSelectedRowCollection
     */
    private static ListSelectedRowCollection getVirtualDataByListSelectedRows(Map<String,Map<String,String>> selectDatas) {
        ListSelectedRowCollection selectedRows = new ListSelectedRowCollection();
        for (Map<String, String> _select : selectDatas.values()) {
            ListSelectedRow selectedRow = NewF7Utils.transSelectedRow(_select);
            if (selectedRow != null) {
                selectedRows.add(selectedRow);
            }
        }
        return selectedRows;
    }

    /**
     * 虚拟数据转换为DynamicObjectCollection
     *
     * @param selectDatas 选中的数据
     * @return DynamicObjectCollection
     */
    private static DynamicObjectCollection getVirtualDataByDynamicObjects(Map<String,Map<String,String>> selectDatas) {
        // All objects share one three-column schema, built once per call.
        DynamicObjectCollection objects = new DynamicObjectCollection();
        DynamicObjectType dt = new DynamicObjectType("PlainObject");
        NewF7Utils.registerProperty(dt);
        for (Map<String, String> select : selectDatas.values()) {
            DynamicObject object = NewF7Utils.transObject(dt, select);
            if (object != null) {
                objects.add(object);
            }
        }
        return objects;
    }



    /**
     * Base opener for member F7 lists. Subclasses change only the show parameter type and the form
     * id. The validation, preselection and filter logic stay in these open methods.
     */
    public static class F7 {

        public F7() {

        }

        /**
         * 打开F7
         * @param evt 事件
         * @param f7Param F7参数
         */
        public void open(@NotNull BeforeF7SelectEvent evt, @NotNull MemberF7Parameter f7Param) {
            this.open(evt, f7Param,null);
        }

        /**
         * 打开F7
         * @param evt 事件
         * @param f7Param F7参数
         * @param closeCallBack callback
         */
        public void open(@NotNull BeforeF7SelectEvent evt, @NotNull MemberF7Parameter f7Param,
                         CloseCallBack closeCallBack) {
            // The parameter is validated before anything is prepared. Nothing happens at all
            // unless the event source is a BasedataEdit, because the event's show parameter is
            // cast to a list parameter.
            f7Param.check();
            if(evt.getSource() instanceof BasedataEdit) {
                BasedataEdit basedataEdit = (BasedataEdit) evt.getSource();
                // The field's current value becomes the selection, so it must be loaded before
                // dealListShowParameter sets the preselected rows.
                NewF7Utils.loadFromBaseDataEdit(f7Param,evt.getOriginalValue());
                ListShowParameter showParameter = (ListShowParameter) evt.getFormShowParameter();
                showParameter.setFormId(getShowFormId());
                NewF7Utils.dealListShowParameter(showParameter,f7Param,closeCallBack, true);
                List<QFilter> filters = showParameter.getListFilterParameter().getQFilters();
                // The list's existing filters are replaced by the parameter's filter. The field's
                // own search filter, when present, is added after it.
                filters.clear();
                filters.addAll(f7Param.listFilter().toList());
                if(basedataEdit.getSearchFilter() != null) {
                    filters.add(basedataEdit.getSearchFilter());
                }
                showParameter.getListFilterParameter().setOrderBy(f7Param.orderBy());
                // These three source methods select a value without opening the list: the lookup
                // dropdown and setting by id or number. Their filters must therefore restrict
                // entries to the same rows the list would show.
                if(F7_LOOKUP_LIST.equals(evt.getSourceMethod()) || F7_SET_BY_ID.equals(evt.getSourceMethod())
                        || F7_SET_BY_NUM.equals(evt.getSourceMethod())
                ) {
                    //限制数据只能为列表的数据
                    if(f7Param.isView()) {
                        //特殊处理展示数据
                        DynamicObjectCollection query = QueryServiceHelper.query(f7Param.entityNumber(),
                                "memberid",filters.toArray(new QFilter[0]),f7Param.orderBy());
                        List<Long> memberIds = query.stream().map(e -> {return e.getLong("memberid");}).collect(Collectors.toList());
                        // 0 is added so that an empty result still gives a valid in-filter that
                        // matches no member, instead of an empty in-list.
                        if(memberIds.isEmpty()) {
                            memberIds.add(0L);
                        }
                        filters.clear();
                        filters.add(new QFilter("id","in",memberIds));
                    } else {
                        // Outside view mode the root is excluded here, unless root selection is
                        // allowed.
                        NewF7Utils.cantSelectRoot(filters,f7Param);
                    }
                }
            }
        }

        /**
         * 打开F7
         * @param view 当前页面
         * @param f7Param F7参数
         * @param closeCallBack callback
         */
        public void open(@NotNull IFormView view, @NotNull MemberF7Parameter f7Param,
                         @NotNull CloseCallBack closeCallBack) {
            f7Param.check();
            FormShowParameter showParameter = getShowParameter();
            // The page id joins the caller's page id, the dimension id and a generated id, so each
            // open gets a distinct page. An in-container parameter replaces it inside
            // dealListShowParameter.
            String pageId = view.getPageId() + "_" + f7Param.getDimensionId() + "_" + DBServiceHelper.genStringId();
            showParameter.setPageId(pageId);
            NewF7Utils.dealListShowParameter(showParameter,f7Param,closeCallBack, true);
            // The form id is set after the show parameter is prepared. For F8 this replaces any
            // form id on the new FormShowParameter.
            showParameter.setFormId(getShowFormId());
            if(showParameter instanceof ListShowParameter) {
                List<QFilter> filters = ((ListShowParameter) showParameter).getListFilterParameter().getQFilters();
                filters.clear();
                // Only list parameters get the parameter's filter and order. The plain form used
                // by F8 carries its filters in the JSON parameter instead.
                filters.addAll(f7Param.listFilter().toList());
                ((ListShowParameter) showParameter).getListFilterParameter().setOrderBy(f7Param.orderBy());
            }
            view.showForm(showParameter);
        }

        /**
         * Hook for subclasses. The base class shows a list.
         */
        protected FormShowParameter getShowParameter() {
            return new ListShowParameter();
        }

        protected String getShowFormId() {
            return NewF7Utils.DEFAULT_LEAF_LIST_VIEW;
        }
    }


    /**
     * Range opener. It uses a plain form, so no list filters are set and no rows are preselected,
     * and the event-based open does nothing for it.
     */
    public static class F8 extends F7 {

        public F8() {
            super();
        }

        @Override
        protected FormShowParameter getShowParameter() {
            return new FormShowParameter();
        }

        @Override
        protected String getShowFormId() {
            return NewF7Utils.DEFAULT_LEAF_RANGE;
        }
    }

    /**
     * F8 variant that shows the float template form and changes nothing else.
     */
    public static class F8Float extends F8 {

        public F8Float() {
            super();
        }

        @Override
        protected String getShowFormId() {
            return NewF7Utils.DEFAULT_LEAF_RANGE_TEMPLATE;
        }
    }


    /**
     * Opener for the virtual tree. It sets function type 2 and turns off both permission checks on
     * the parameter before showing the form. Member ids are never translated to view rows.
     */
    public static class VirtualF7 {

        public VirtualF7() {

        }

        /**
         * 打开F7
         *
         * @param evt     事件
         * @param f7Param F7参数
         */
        public void open(@NotNull BeforeF7SelectEvent evt, @NotNull MemberF7Parameter f7Param) {
            this.open(evt, f7Param, null);
        }

        /**
         * 打开F7
         *
         * @param evt           事件
         * @param f7Param       F7参数
         * @param closeCallBack callback
         */
        public void open(@NotNull BeforeF7SelectEvent evt, @NotNull MemberF7Parameter f7Param,
                         CloseCallBack closeCallBack) {
            f7Param.check();
            // These flags are set before dealListShowParameter serializes the parameter, so the
            // form receives them.
            f7Param.setFunctionType(2);
            f7Param.setVerifyPermission(false);
            f7Param.setVerifyManagerPermission(false);
            if (evt.getSource() instanceof BasedataEdit) {
                BasedataEdit basedataEdit = (BasedataEdit) evt.getSource();
                NewF7Utils.loadFromBaseDataEdit(f7Param, evt.getOriginalValue());
                ListShowParameter showParameter = (ListShowParameter) evt.getFormShowParameter();
                showParameter.setFormId(getShowFormId());
                // false skips the view-row id translation in dealSelectRows, so the preselected
                // ids stay as given.
                NewF7Utils.dealListShowParameter(showParameter, f7Param, closeCallBack, false);

                List<QFilter> filters = showParameter.getListFilterParameter().getQFilters();
                filters.clear();
                filters.addAll(f7Param.listFilter().toList());
                if (basedataEdit.getSearchFilter() != null) {
                    filters.add(basedataEdit.getSearchFilter());
                }
                showParameter.getListFilterParameter().setOrderBy(f7Param.orderBy());
                if (F7_LOOKUP_LIST.equals(evt.getSourceMethod()) || F7_SET_BY_ID.equals(evt.getSourceMethod())
                        || F7_SET_BY_NUM.equals(evt.getSourceMethod())
                ) {
                    //不能选择根成员
                    NewF7Utils.cantSelectRoot(filters, f7Param);
                }
            }
        }

        /**
         * 打开F7
         *
         * @param view          当前页面
         * @param f7Param       F7参数
         * @param closeCallBack callback
         */
        public void open(@NotNull IFormView view, @NotNull MemberF7Parameter f7Param,
                         @NotNull CloseCallBack closeCallBack) {
            f7Param.check();
            //占位funType: 0成员F7/1范围F8/2虚拟F7
            f7Param.setFunctionType(2);
            f7Param.setVerifyPermission(false);
            f7Param.setVerifyManagerPermission(false);
            FormShowParameter showParameter = getShowParameter();
            String pageId = view.getPageId() + "_" + f7Param.getDimensionId() + "_" + DBServiceHelper.genStringId();
            showParameter.setPageId(pageId);
            // The parameter already holds function type 2 and the permission flags when it is sent
            // to the form.
            NewF7Utils.dealListShowParameter(showParameter, f7Param, closeCallBack, false);
            showParameter.setFormId(getShowFormId());
            if (showParameter instanceof ListShowParameter) {
                List<QFilter> filters = ((ListShowParameter) showParameter).getListFilterParameter().getQFilters();
                // The view variant starts the list with no filters and no ordering. The
                // parameter's list filter is not applied here.
                filters.clear();
                ((ListShowParameter) showParameter).getListFilterParameter().setOrderBy(null);
            }
            view.showForm(showParameter);
        }

        /**
         * Hook for subclasses. The virtual opener shows a list by default.
         */
        protected FormShowParameter getShowParameter() {
            return new ListShowParameter();
        }

        protected String getShowFormId() {
            return NewF7Utils.DEFAULT_LEAF_VIRTUAL_TREE;
        }
    }


}
