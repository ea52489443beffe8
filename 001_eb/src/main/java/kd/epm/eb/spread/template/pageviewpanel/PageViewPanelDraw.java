/*
 * Fills the page-view panel of a spreadsheet template form by choosing one member for each
 * viewpoint dimension and each page dimension of the template. Each choice is recorded in the
 * spread manager's current-member maps and, when a form view is attached and needUpdateView is
 * set, written into the matching F7 control, along with its visibility, enablement and base-data
 * filter. build() drives everything in a fixed order: hide all F7 items, viewpoint dims, page
 * dims, budget-form org default, filter dims, F7 mapping cache, locked dims, and business
 * environment variable dims. These steps share the dim_f7Key and needlockDims state, and several
 * results are serialized into the page cache under the public key constants.
 */
package kd.epm.eb.spread.template.pageviewpanel;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.control.Label;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.BaseCache;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.constant.BgTaskConstant;
import kd.epm.eb.common.dao.formula.MemberCondition;
import kd.epm.eb.common.dimension.dimensionrelation.DimensionRelationUtils;
import kd.epm.eb.common.ebcommon.common.enums.RangeEnum;
import kd.epm.eb.common.ebcommon.common.json.JSONObject;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.utils.CollectionUtils;
import kd.epm.eb.common.utils.EntityUtils;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.ObjectSerialUtil;
import kd.epm.eb.spread.template.ITemplateModel;
import kd.epm.eb.spread.template.TemplateModelHelper;
import kd.epm.eb.spread.template.TemplateSetBaseVarUtil;
import kd.epm.eb.spread.template.dimension.PageViewDimMember;
import kd.epm.eb.spread.template.pagedim.IPageDimensionEntry;
import kd.epm.eb.spread.template.spreadmanager.IEbSpreadManager;
import kd.epm.eb.spread.template.spreadmanager.dynamic.EbSpreadManagerHelper;
import kd.epm.eb.spread.template.viewpointdim.IViewPointDimensionEntry;
import kd.epm.eb.spread.utils.ReportHelper;
import kd.epm.eb.spread.utils.ReportVar.ReportVarUtil;
import kd.epm.eb.spread.utils.ReportVar.TemplateVarCommonUtil;
import kd.epm.eb.spread.utils.ReportVar.TemplateVarUtil;

import org.apache.commons.lang.StringUtils;

/**
 * Built with or without a form view; without one, only the spread manager is updated and every
 * control write is skipped.
 */
public class PageViewPanelDraw {
    private static final Log log = LogFactory.getLog(PageViewPanelDraw.class);
    /**
     * Null when the two-argument constructor is used; build() then clears needUpdateView so no
     * control is touched.
     */
    private IFormView view;
    private final ITemplateModel templateModel;
    private final IEbSpreadManager spreadManager;
    /**
     * When true, initDimensinMapping disables every page-dimension F7 instead of enabling it.
     */
    private boolean needlockpage;//锁页面视图设置，此时不是查询界面了
    /**
     * Handed to the spread manager before the page member scope is resolved, so the scope is
     * permission-filtered only when this is set.
     */
    private boolean needCheckPerm;//检查维度权限

    /**
     * F7 keys are this prefix plus the lower-cased dimension number, or this prefix plus
     * userdefined_F7_Key_prefix plus a running index for user-defined dimensions.
     */
    public static final String all_f7_key_prefix = "ebf7_";
    public static final String userdefined_F7_Key_prefix = "customize";
    //页面维度f7组映射
    public static final String F7_MAPPING_CACHE = "f7_mapping_cache";
    /**
     * Page cache key whose value is the serialized dim_f7Key map, or null when the map is empty.
     */
    public static final String F7_BASEMAPPING_CACHE = "f7_basemapping_cache";
    /**
     * Page cache key holding the page id of the floating page-dimension form; cacheNeedLockDim
     * closes that form when it belongs to another report process.
     */
    public static final String CACHE_PAGE_DIM_PAGE_ID = "floatPageDimPageId";
    /**
     * Suffixed with the report process id; its value is the Base64-serialized set of F7 keys
     * grouped under the show/hide detail toggle.
     */
    public static final String CACHE_NEED_LOCK_DIM_F7KEYS = "cache_need_lock_dimF7Keys";
    /**
     * Suffixed with the report process id; the value "true" means the hidden dimension details are
     * currently expanded.
     */
    public static final String CACHE_LOCK_DIM_VISIBLE = "cache_lock_dim_visible";

    /**
     * When false, initViewDims leaves viewpoint F7s in the hidden state set by hideAllF7Items
     * instead of showing them disabled.
     */
    private boolean showHideDim = true;
    /**
     * Dimension number to member id; second source for a page member after cellMember, and for
     * data type or version a value outside the scope makes initPageDims fail.
     */
    private Map<String, Long> defaultDimMember;
    /**
     * Dimension number that setValueIntoSpread skips, so the spread manager keeps its current
     * member for that dimension.
     */
    private String drillthrough_key;
    /**
     * Per-dimension filter ANDed onto the F7 filter built in setValueIntoView.
     */
    private Map<String, QFilter> extraQfilter = new HashMap<>();
    // maping cache, k——f7Key
    private final Map<String, String> dim_f7Key = new HashMap<>();
    /**
     * Dimension numbers whose F7 is disabled and grouped under the show/hide detail toggle:
     * empty-scope dims and dims whose member was replaced by the control check.
     */
    private final Set<String> needlockDims = new HashSet<>();
    /**
     * Guards all control writes; set false by build() when there is no view and by
     * buildWithOutView().
     */
    private boolean needUpdateView = true;
    private final IModelCacheHelper modelCacheHelper;

    public PageViewPanelDraw(IFormView view, ITemplateModel templateModel, IEbSpreadManager spreadManager) {
        this.view = view;
        this.templateModel = templateModel;
        this.spreadManager = spreadManager;
        this.modelCacheHelper = ModelCacheContext.getOrCreate(templateModel.getModelId());
    }

    /**
     * Leaves view null, so build() runs in spread-only mode.
     */
    public PageViewPanelDraw(ITemplateModel templateModel, IEbSpreadManager spreadManager) {
        this.templateModel = templateModel;
        this.spreadManager = spreadManager;
        this.modelCacheHelper = ModelCacheContext.getOrCreate(templateModel.getModelId());
    }

    public boolean isShowHideDim() {
        return showHideDim;
    }

    public void setShowHideDim(boolean showHideDim) {
        this.showHideDim = showHideDim;
    }

    public IFormView getView() {
        return view;
    }

    public ITemplateModel getTemplateModel() {
        return templateModel;
    }

    public boolean isNeedlockpage() {
        return needlockpage;
    }

    public void setNeedlockpage(boolean needlockpage) {
        this.needlockpage = needlockpage;
    }

    public boolean isNeedCheckPerm() {
        return needCheckPerm;
    }

    public void setNeedCheckPerm(boolean needCheckPerm) {
        this.needCheckPerm = needCheckPerm;
    }

    /**
     * The steps must run in this order: cacheF7MappingKey and cacheNeedLockDim read dim_f7Key and
     * needlockDims filled by the earlier steps, and initPageDims reads the page view members
     * written by initViewDims when filtering by dimension relations.
     */
    public void build() {
        if (view == null) {
            this.needUpdateView = false;
        } else {
            hideAllF7Items();
        }
        // Shared counter so viewpoint dims are numbered first and page dims continue from there;
        // two user-defined viewpoint dims and one user-defined page dim get ebf7_customize1,
        // ebf7_customize2 and ebf7_customize3.
        AtomicInteger userdefined_index = new AtomicInteger(1);
        // 1、初始化 查看维度、页面维度
        initViewDims(userdefined_index);
        initPageDims(userdefined_index);

        // 预算主单，从子单打开携带归属组织
        if (isBudgetForm()){
            IFormView parentView = view.getParentView();
            if (parentView != null) {
                Long defaultOrgId = IDUtils.toLong(parentView.getPageCache().get("defaultOrgId"));
                Long orgViewId = spreadManager.getDimemsionViews().getOrDefault(SysDimensionEnum.Entity.getNumber(), 0L);
                Member member = this.modelCacheHelper.getMember( SysDimensionEnum.Entity.getNumber(), orgViewId, defaultOrgId);
                // A default org that cannot be found in the entity dimension view is dropped.
                if(null == member){
                    defaultOrgId = 0L;
                } else if(!isEntityPageDim()){
                    String orgIdCache = parentView.getPageCache().get("orgIdsCache");
                    if (StringUtils.isNotEmpty(orgIdCache)) {
                        List<Long> orgIds = (List<Long>) SerializationUtils.deSerializeFromBase64(orgIdCache);
                        if (!orgIds.contains(defaultOrgId)) {
                            defaultOrgId = 0L;
                        }
                    }
                }

                // The parent's defaultOrgId is cleared after it is applied so that a later build
                // does not apply it again.
                if(IDUtils.isNotNull(defaultOrgId)){
                    EntityUtils.setDataWithOutPropertychanged(this.getView().getModel(), "ebf7_entity", defaultOrgId);
                    parentView.getPageCache().put("defaultOrgId","");
                    this.getView().updateView("ebf7_entity");
                }
                // Mapped even when the entity is not a page dimension, so the budget-form entity
                // F7 is part of the cached F7 mapping.
                dim_f7Key.put("ebf7_entity", SysDimensionEnum.Entity.getNumber());
            }

        }
        if (view != null) {
            initFilterDims();
            cacheF7MappingKey();
            //初始化锁定的维度
            cacheNeedLockDim();
        }
        //报表的场景，需要初始化系统业务环境变量的维度
        if(IDUtils.isNotNull(spreadManager.getProcessId())){
            initSysCurVarDims();
        }
    }

    /**
     * Because build() never sets needUpdateView back to true, the view stays untouched even if one
     * is attached; only the spread manager is filled.
     */
    public void buildWithOutView() {
        this.needUpdateView = false;
        this.build();
    }

    /**
     * Stores the F7-key-to-dimension map so that the dimension behind a page cache F7 key can be
     * found from the cache.
     */
    private void cacheF7MappingKey() {
        if (needUpdateView) {
            IPageCache pageCache = getView().getService(IPageCache.class);
            pageCache.put(F7_MAPPING_CACHE, dim_f7Key == null || dim_f7Key.size() == 0 ? null : ObjectSerialUtil.toByteSerialized(dim_f7Key));
        }
    }

    /**
     * For each page dimension, picks one member from its allowed scope, pushes it into the spread
     * manager and the F7, and collects data type and version conflicts that abort opening after
     * the loop.
     */
    private void initPageDims(AtomicInteger userdefined_index){
        this.spreadManager.setNeedCheckPerm(isNeedCheckPerm());
        // Dimension number to the set of members the user may pick; a missing or empty set means
        // no member is available.
        Map<String, Set<Member>> pagedim_boundary = this.spreadManager.resolvePageMemberScope(this.templateModel);

        IFormView view = this.getView();
        Long reportProcessId = this.spreadManager.getReportProcessId();
        List<Long> dimRelationList = ReportHelper.getDimRelation(view, reportProcessId);
        Map<String, Set<String>> dimRelationMap = ReportHelper.getDimRelationMap(view, reportProcessId);
        // The clicked dimension key is read once and removed so a later build does not reuse it;
        // approveAdjust is removed from the cache at the same time.
        String clickdimkey = "";
        if(view != null) {
            IPageCache pageCache = view.getPageCache();
            if (pageCache != null) {
                clickdimkey = pageCache.get("clickdimkey");
                pageCache.remove("clickdimkey");
                pageCache.remove("approveAdjust");
            }
        }
        // Relation filtering applies only to dims after the clicked one in entry order, because
        // the flag is set at the end of the clicked dim's iteration; with page dims A, B, C and a
        // click on B, only C is filtered. With no click every dim is filtered.
        boolean isAfterClickDim = false;
        Set<String> notInTemplateScopeAssignDimNum = new HashSet<>(16);
        Set<String> notPermAssignDimNum = new HashSet<>(16);
        Set<String> notInRelationAssignDimNum=new HashSet<>(16);
        // Each entry's result feeds the page view members that mergeRelation reads for later
        // entries.
        for (IPageDimensionEntry pagemem : this.templateModel.getPagemembentry()) {
            String dimnumber = pagemem.getDimension().getNumber();
            Long viewId = this.spreadManager.getDimemsionViews().getOrDefault(dimnumber, 0L);

            String f7key = initDimensinMapping(pagemem, userdefined_index);

            //没有点击过的维度时，所有维度都按维度关系处理
            if(StringUtils.isEmpty(clickdimkey)){
                isAfterClickDim = true;
            }
            Set<Member> members = pagedim_boundary.get(dimnumber);
            if (members != null && members.size() > 0) {
                List<Long> filterids = new ArrayList<>(10);
                List<String> filterNumbers = new ArrayList<>(10);
                for (Member mem : members) {
                    filterids.add(mem.getId());
                    filterNumbers.add(mem.getNumber());
                }

                // Zero means not chosen yet; sources are tried in order: cellMember,
                // defaultDimMember, dimension relations, the current org for the entity, then the
                // first scope member.
                Long finalmemberId = 0L;
                //{cellmember}
                if (this.cellMember != null && this.cellMember.containsKey(dimnumber)){
                    Member member = modelCacheHelper.getMember(dimnumber, viewId, this.cellMember.get(dimnumber));
                    if (member != null && filterids.contains(member.getId())) {
                        finalmemberId = member.getId();
                        log.info("initPageDims fromCellMember dim:{} mem:{} isLeaf:{}",dimnumber, member.getNumber(),member.isLeaf());
                    }
                }
                //{defaultdimmember}
                if(finalmemberId == 0 && defaultDimMember != null && defaultDimMember.containsKey(dimnumber) && filterids.contains(defaultDimMember.get(dimnumber))){
                    finalmemberId = defaultDimMember.get(dimnumber);
                    Member defaultMember = modelCacheHelper.getMember(dimnumber, viewId, finalmemberId);
                    log.info("initPageDims fromDefault dim:{} mem:{} isLeaf:{}",dimnumber, defaultMember == null ? null : defaultMember.getNumber(),defaultMember == null ? null :defaultMember.isLeaf());
                }
                Set<Long> collect = members.stream().map(x -> x.getId()).collect(Collectors.toSet());
                // A data type or version default outside the scope disables the F7 and skips this
                // dimension, leaving its spread manager entry unset; the error is thrown after the
                // loop.
                if(getAssignDimName(dimnumber) != null && defaultDimMember != null && defaultDimMember.get(dimnumber) != null){
                    if(!filterids.contains(defaultDimMember.get(dimnumber))){
                        log.info("initPageDims notInTemplateScopeAssignDimNum dim:{} defaultDimMember:{} filterids:{},members:{}",dimnumber, JSONObject.toJSONString(defaultDimMember),JSONObject.toJSONString(filterids),JSONObject.toJSONString(collect));
                        notInTemplateScopeAssignDimNum.add(getAssignDimName(dimnumber));
                        if (getView() != null){
                            getView().setEnable(Boolean.FALSE, f7key);
                        }
                        continue;
                    }
                }
                // With only one scope member there is nothing to filter, so relations are applied
                // only to larger scopes.
                if(members.size() > 1 && isAfterClickDim && dimRelationMap.containsKey(dimnumber)) {
                    //按维度关系过滤成员
                    Set<Member> mergeRelationMembers = mergeRelation(view, dimnumber, viewId, members, dimRelationMap, dimRelationList);
                    //如果，已经选中或上一次操作的成员在合并的维度关系成员中，不在重新查询
                    List<Long> mergeRelationMemberIds = mergeRelationMembers.stream().map(BaseCache::getId).collect(Collectors.toList());
                    // The entity keeps its chosen member even outside the relation set; other dims
                    // need a replacement.
                    if(!mergeRelationMemberIds.contains(finalmemberId) && !SysDimensionEnum.Entity.getNumber().equals(dimnumber)){
                        //如果都不在，则取一个
                        if(getAssignDimName(dimnumber)!=null){
                            notInRelationAssignDimNum.add(getAssignDimName(dimnumber));
                            continue;
                        }
                        Member finalMember = null;
                        // Candidates are ordered by disableToInt and then by seq, and the first is
                        // taken; an empty relation set leaves finalmemberId unchanged.
                        List<Member> members1 = mergeRelationMembers.stream().sorted(Comparator.comparing(Member::disableToInt).thenComparing(BaseCache::getSeq)).collect(Collectors.toList());
                        if (!members1.isEmpty()) {
                            finalMember = members1.get(0);
                            finalmemberId = finalMember.getId();//第一个默认选中
                        }
                        log.info("initPageDims fromDimRel dim:{} mem:{} isLeaf:{}",dimnumber, finalMember == null ? null : finalMember.getNumber(), finalMember == null ? null :finalMember.isLeaf());
                    }
                    // If the chosen id cannot be resolved in the dimension view, the first
                    // non-leaf scope member by the same ordering is used instead.
                    if(finalmemberId!=0L){
                        Member defaultMember = modelCacheHelper.getMember(dimnumber, viewId, finalmemberId);
                        if (null == defaultMember){
                            List<Member> members1 = members.stream().filter(e -> !e.isLeaf()).sorted(Comparator.comparing(Member::disableToInt).thenComparing(BaseCache::getSeq)).collect(Collectors.toList());
                            if (!members1.isEmpty()) {
                                defaultMember  = members1.get(0);
                                finalmemberId = defaultMember.getId();
                            }
                            log.info("initPageDims finalMember null fromPageRange dim:{} mem:{} isLeaf:{}",dimnumber, defaultMember == null ? null : defaultMember.getNumber(), defaultMember == null ? null :defaultMember.isLeaf());
                        }
                    }
                }

                // Final fallback: the entity dimension tries the current_org id from the page
                // cache, and anything else takes the first scope member, so the result depends on
                // the iteration order of the scope set.
                if (finalmemberId == 0L) {
                    //组织维度下的当前组织
                    Long currentorg = 0L;
                    if (SysDimensionEnum.Entity.getNumber().equals(dimnumber) && view != null) {
                        IPageCache pageCache = view.getPageCache();
                        String cacheOrg = pageCache.get("current_org");
                        if (StringUtils.isNotEmpty(cacheOrg)) {
                            currentorg = IDUtils.toLong(cacheOrg);
                        }
                    }
                    if (IDUtils.isNotNull(currentorg) && filterids.contains(currentorg)) {
                        finalmemberId = currentorg;
                    } else {
                        //如果当前组织取不到或者当前组织不在范围内则取第一个成员
                        finalmemberId = filterids.get(0);
                    }
                    log.info("initPageDims finalmemberId=0 getPageRange first dim:{} finalmemberId:{}",dimnumber, finalmemberId);
                }


                // 绩效参数控制逻辑校验，设置校验后的成员
                Long newMemberID = TemplateSetBaseVarUtil.doPageDimControlInValid(templateModel, dimnumber, finalmemberId, filterids);
                boolean bolIsValiad = finalmemberId.equals(newMemberID);
                if (!bolIsValiad) {
                    this.getNeedlockDims().add(dimnumber);
                }
                finalmemberId = bolIsValiad ? finalmemberId : newMemberID;
                // Returns null when the member cannot be found in the cache or the database, and
                // that null is then written into the F7.
                finalmemberId = setValueIntoSpread(finalmemberId, dimnumber);

                setValueIntoView(finalmemberId, dimnumber, f7key, filterNumbers);

                // Remembers the last selection under a key built from the current report id and
                // the dimension number.
                if (view != null) {
                    view.getPageCache().put(view.getPageCache().get("current_report_id") + "lastselect_" + dimnumber, "1");
                    view.getPageCache().put(view.getPageCache().get("current_report_id") + "lastselect_" + dimnumber, finalmemberId + "");
                }
                if (StringUtils.equals(f7key, clickdimkey)) {
                    isAfterClickDim = true;
                }
            } else {
                if (this.needUpdateView) {
                    setValueIntoView(null, dimnumber, f7key, null);
                    getView().setEnable(false, f7key);
                    this.getNeedlockDims().add(dimnumber);
                }
                this.spreadManager.getAlldimensionWithMembers().put(dimnumber, Collections.emptySet());
            }
            // A data type or version with no scope means the user lacks permission; this is
            // checked even after the continue paths above do not reach it.
            if(getAssignDimName(dimnumber)!=null && (members == null || members.size() == 0)){
                notPermAssignDimNum.add(getAssignDimName(dimnumber));
            }
        }

        //如果存在给定维度，且该维度没有权限，需要报错提示
        if (CollectionUtils.isNotEmpty(notPermAssignDimNum)){
            throw new KDBizException(ResManager.loadResFormat("维度“%1”没有权限，无法打开报表，请联系管理员。", "PageViewPanelDraw_01","epm-eb-spread", String.join("、",notPermAssignDimNum)));
        }
        //如果存在分配维度，且该维度不在模板范围内，需要报错提示
        if(CollectionUtils.isNotEmpty(notInTemplateScopeAssignDimNum)){
            throw new KDBizException(ResManager.loadResFormat("下达的“%1”在模板中不存在，请联系管理员。", "PageViewPanelDraw_02","epm-eb-spread", String.join("、",notInTemplateScopeAssignDimNum)));
        }
        if (CollectionUtils.isNotEmpty(notInRelationAssignDimNum)){
            throw new KDBizException(ResManager.loadResFormat("下达的“%1”与维度成员关系存在冲突，请联系管理员。", "PageViewPanelDraw_03","epm-eb-spread", String.join("、",notInRelationAssignDimNum)));
        }
    }

    /**
     * 返回下达维度（数据类型、版本）的中文名称，其他维度返回null
     */
    private String getAssignDimName(String dimNumber){
        if(SysDimensionEnum.DataType.getNumber().equals(dimNumber)){
            return SysDimensionEnum.DataType.getChineseName();
        }else if(SysDimensionEnum.Version.getNumber().equals(dimNumber)){
            return SysDimensionEnum.Version.getChineseName();
        }
        return null;
    }

    /**
     * 合并维度关系，获取维度关系成员
     */
    public Set<Member> mergeRelation(IFormView view,String dimNumber,Long viewId,Set<Member> members,Map<String, Set<String>> dimRelationMap,List<Long> dimRelationList) {
        if (view == null) {
            return Collections.emptySet();
        }
        Long modelId = this.templateModel.getModelId();
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);
        // Relation data is looked up per business model, which is taken from the template's
        // dataset.
        Long bizModelId = modelCache.getBusModelByDataSet(this.templateModel.getTemplateBaseInfo().getDatasetID());

        // The current period from the page cache is part of the relation lookup.
        Long periodId = IDUtils.toLong(view.getPageCache().get("CURRENT_PERIOD"));

        //获取页面上方所有维度最新的值
        Map<String, PageViewDimMember> pageViewDims = this.getSpreadManager().getPageViewDims();

        if (!dimRelationMap.isEmpty() && dimRelationMap.containsKey(dimNumber)) {
            // Dimension number to the current member number of each page view dim; on a duplicate
            // key the later value wins.
            Map<String, String> preDimMap = pageViewDims.entrySet().stream().collect(Collectors.toMap(Map.Entry::getKey, v -> v.getValue().getNumber(),(o1, o2)->o2));
            Set<String> dimRelMemSet = DimensionRelationUtils.getRelationMemNum(modelCache, bizModelId, dimNumber, periodId, preDimMap, dimRelationMap, dimRelationList);

            // If no related members are found, only non-leaf scope members remain rather than an
            // empty set.
            if (CollectionUtils.isNotEmpty(dimRelMemSet)) {
                members = members.stream().filter(e -> dimRelMemSet.contains(e.getNumber())).collect(Collectors.toSet());
            } else {
                members = members.stream().filter(e -> !e.isLeaf()).collect(Collectors.toSet());
            }

        }

        return members;
    }

    /**
     * Records the member as the single current member of the dimension and as its page view
     * member; returns the id unchanged, or null when the member cannot be found.
     */
    private Long setValueIntoSpread(Long finalMemberId, String dimnumber) {
        if (spreadManager != null && !dimnumber.equals(this.getDrillthrough_key())) {
            Long viewId = this.spreadManager.getDimemsionViews().getOrDefault(dimnumber, 0L);
            // The dimension object is only needed for the database lookup fallback.
            Dimension dimension = modelCacheHelper.getModelobj().getDimension(dimnumber);
            Member finalmember = modelCacheHelper.getMember(dimnumber, viewId, finalMemberId);
            // Falls back to the database when the member is not in the cached dimension view.
            if (finalmember == null) {
                finalmember = getMemberFromDb(dimension, finalMemberId);
            }
            if (finalmember == null) {
                return null;
            }

            this.spreadManager
                    .getAlldimensionWithMembers().put(dimnumber, Sets.newHashSet(finalmember.getNumber()));

            PageViewDimMember pageViewDimMember = new PageViewDimMember(finalmember.getNumber(), finalmember.isLeaf());
            // Only metric members carry their use value into the page view member.
            if (SysDimensionEnum.Metric.getNumber().equals(dimnumber) && StringUtils.isNotEmpty(finalmember.getUse())) {
                pageViewDimMember.setUse(finalmember.getUse());
            }
            this.spreadManager.getPageViewDims().put(dimnumber, pageViewDimMember);
        }

        return finalMemberId;
    }

    /**
     * Loads name, number and leaf flag of one member from the dimension's member tree entity;
     * returns null when no row matches, and if several rows match the last one wins.
     */
    private Member getMemberFromDb(Dimension dimension, Long finalmemberId) {
        String dimnumber = dimension.getNumber();
        String membermodel = SysDimensionEnum.getMemberTreemodelByNumber(dimnumber);

        Member member = null;
        try (DataSet dataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), membermodel, "name, number, isleaf",
                new QFilter[]{new QFilter("id", "=", finalmemberId)}, null)) {
            while (dataSet.hasNext()) {
                Row row = dataSet.next();
                member = new Member();
                member.setId(finalmemberId);
                member.setName(row.getString("name"));
                member.setNumber(row.getString("number"));
                // The loaded member has no real children, so a placeholder child with the same id
                // marks it as having children.
                if (!row.getBoolean("isleaf")) {//非叶子节点，设置个子节点来表示有子节点的意思
                    Member mem = new Member();
                    mem.setId(finalmemberId);
                    mem.setParentId(finalmemberId);
                    member.addChild(mem);
                }
            }
        }
        return member;
    }

    /**
     * Writes the member id into the F7 without firing a property-changed event and limits its
     * lookup to the scope numbers, exchange-rate orgs excluded for the entity, plus any extra
     * filter.
     */
    private void setValueIntoView(Long finalmemberId, String dimnumber, String f7key, List<String> filterNumbers) {
        if (needUpdateView) {
            // A dim locked by an earlier step stays disabled even though initDimensinMapping may
            // have enabled it.
            if (this.needlockDims.contains(dimnumber)) {
                getView().setEnable(false, f7key);
            }
            EntityUtils.setDataWithOutPropertychanged(this.getView().getModel(), f7key, finalmemberId);
            this.getView().updateView(f7key);

            QFilter qFilter = null;
            // With null or empty scope numbers no scope filter is set, so only the entity and
            // extra filters can apply.
            if (CollectionUtils.isNotEmpty(filterNumbers)) {
                qFilter = new QFilter("number", "in", filterNumbers);
            }
            // The exchange-rate org numbers are queried on every call for the entity dimension.
            if ("Entity".equals(dimnumber)) {
                if (qFilter == null) {
                    qFilter = new QFilter("number", "not in", getEntityExchangeRateNumbers(templateModel.getModelId()));
                } else {
                    qFilter.and("number", "not in", getEntityExchangeRateNumbers(templateModel.getModelId()));
                }
            }
            if (this.getExtraQfilter() != null && this.getExtraQfilter().containsKey(dimnumber)) {
                if (qFilter == null) {
                    qFilter = this.getExtraQfilter().get(dimnumber);
                } else {
                    qFilter.and(this.getExtraQfilter().get(dimnumber));
                }
            }
            BasedataEdit basedataEdit = (BasedataEdit) this.getView().getControl(f7key);
            // The filter is set only when the control exists and some filter was built; otherwise
            // the F7 keeps its previous filters.
            if (basedataEdit != null && qFilter != null) {
                basedataEdit.setQFilters(Lists.newArrayList(qFilter));
            }
        }
    }

    /**
     * Builds the F7 key for a page dimension with the same scheme as initViewDims, records it in
     * dim_f7Key and shows the control, enabled unless the page is locked.
     */
    private String initDimensinMapping(IPageDimensionEntry pagemem, AtomicInteger userdefined_index){
        String dimnumber = pagemem.getDimension().getNumber();
        String memberTreemodel = SysDimensionEnum.getMemberTreemodelByNumber(dimnumber);
        //自定义维度使用按序号分配的F7键
        boolean isuserdefined = false;
        if ("epm_userdefinedmembertree".equals(memberTreemodel)
                || "bcm_mycompanymembertree".equals(memberTreemodel)) {
            isuserdefined = true;
        }
        // Example: a dimension numbered Account gets ebf7_account.
        String f7key = all_f7_key_prefix + dimnumber.toLowerCase();
        if (isuserdefined) {
            f7key = all_f7_key_prefix + userdefined_F7_Key_prefix + userdefined_index.get();
            userdefined_index.incrementAndGet();
        }
        this.dim_f7Key.put(f7key, dimnumber);
        if (this.needUpdateView) {
            getView().setVisible(true, f7key);
            if (this.isNeedlockpage()) {
                getView().setEnable(false, f7key);
            }else{
                getView().setEnable(true, f7key);
            }

            BasedataEdit basedataEdit = (BasedataEdit) this.getView().getControl(f7key);
            //自定义维度的F7需要显示维度名称
            if (basedataEdit != null && isuserdefined) {
                String dimName = pagemem.getDimension().getName();
                if (dimName == null) {
                    dimName = modelCacheHelper.getDimension(pagemem.getDimension().getNumber()).getName();
                }
                basedataEdit.setCaption(new LocaleString(dimName));
            }
        }
        return f7key;
    }
    
	/**
	 * Puts each viewpoint dimension's fixed member into the spread manager and shows it in a
	 * disabled F7, resolving template variables first.
	 */
	private void initViewDims(AtomicInteger userdefined_index){
        Map<String, Map<String, String>> varValus = null;
        // Variable values are fetched only for reports with a process id; otherwise varValus stays
        // null.
        if(TemplateVarUtil.isReport(templateModel) && this.spreadManager.getProcessId() != null) {
            varValus = ReportVarUtil.getVarValues(this.spreadManager.getProcessType(), templateModel.getModelId(), IDUtils.toLong(this.spreadManager.getProcessId()), templateModel.getTemplateBaseInfo().getVarBase());
        }

        for (IViewPointDimensionEntry viewmem : this.templateModel.getViewpointmembentry()) {
            String dimnumber = viewmem.getDimension().getNumber();
            Long viewId = this.spreadManager.getDimemsionViews().getOrDefault(dimnumber, 0L);
            String memberTreemodel = SysDimensionEnum.getMemberTreemodelByNumber(dimnumber);
            // 自定义维度使用按序号分配的F7键
            boolean isuserdefined = false;
            if ("epm_userdefinedmembertree".equals(memberTreemodel) || "bcm_mycompanymembertree".equals(memberTreemodel))
                isuserdefined = true;
            String f7key = all_f7_key_prefix + dimnumber.toLowerCase();
            if (isuserdefined) {
                f7key = all_f7_key_prefix + userdefined_F7_Key_prefix + userdefined_index.get();
                userdefined_index.incrementAndGet();
            }
            dim_f7Key.put(f7key, dimnumber);

            Long finalid = viewmem.getMember().getId();
            // A variable member's stored id is discarded so the member is looked up by the number
            // resolved from the variable.
            if(TemplateVarCommonUtil.checkIsVar(viewmem.getMember().getNumber(), dimnumber))
                finalid = null;
            // Overwrites the member number inside the template model entry with the resolved
            // value.
            viewmem.getMember().setNumber(ReportVarUtil.getRealDimByVar(this.templateModel.getModelId(), viewmem.getMember().getNumber(), dimnumber, varValus));
            // A null or zero id is resolved by number in the dimension view; if that fails the id
            // stays as is and setValueIntoSpread may return null.
            if(finalid == null || finalid == 0L){
                Member member = modelCacheHelper.getMember(dimnumber, viewId, viewmem.getMember().getNumber());
                if(member != null)
                    finalid = member.getId();
            }
            Long finalmemberid = setValueIntoSpread(finalid, dimnumber);
            if (this.needUpdateView ) {
            	if(this.showHideDim) {
                    getView().setVisible(true, f7key);
                    getView().setEnable(false, f7key);
            	}
                if (isuserdefined) {
                    BasedataEdit basedataEdit = (BasedataEdit) this.getView().getControl(f7key);
                    if (basedataEdit == null) {
                        // Without a control the value is not written to the view, but the spread
                        // manager was already updated above.
                        continue;
                    }
                    String dimName = viewmem.getDimension().getName();
                    if (dimName == null) {
                        dimName = modelCacheHelper.getDimension(viewmem.getDimension().getNumber()).getName();
                    }
                    basedataEdit.setCaption(new LocaleString(dimName));
                }
                EntityUtils.setDataWithOutPropertychanged(this.getView().getModel(), f7key, finalmemberid);
                this.getView().updateView(f7key);
            }
        }
	}
    /**
     * Starts from a blank panel so only dims configured on this template become visible; called by
     * build() only when a view exists.
     */
    private void hideAllF7Items(){
        if (this.needUpdateView) {
            getView().setVisible(false, BgTaskConstant.getInstance().getF7Keys());
            getView().setVisible(false, BgTaskConstant.getInstance().getFilterKeys());
            getView().setVisible(false, BgTaskConstant.getInstance().getSysCurVarKeys());
        }
        //预算主单，始终显示归属组织
        if (isBudgetForm()) {
            getView().setVisible(true, "ebf7_entity");
            getView().setEnable(true, "ebf7_entity");
        }
    }
    /**
     * 查询汇率体系的组织编码，用于排除
     */
    private Set<String> getEntityExchangeRateNumbers(Long modelid) {
    	QFilter model_qfilter = new QFilter("model", "=", modelid);
    	QFilter exchange_qFilter = new QFilter("isexchangerate", "=", true);
    	long st = System.currentTimeMillis();
    	DynamicObjectCollection collection = QueryServiceHelper.query("epm_entitymembertree", "number", new QFilter[]{model_qfilter,exchange_qFilter});
    	Set<String> numbers = new HashSet<>();
    	if(collection != null && collection.size() > 0) {
    		collection.forEach(obj -> numbers.add(obj.getString("number")));
    	}
        log.info("getEntityExchangeRateNumbers-user = " + (System.currentTimeMillis() - st));
        return numbers;
    }

    public Map<String, Long> getDefaultDimMember() {
        return defaultDimMember;
    }
    public void setDefaultDimMember(Map<String, Long> defaultDimMember) {
        this.defaultDimMember = defaultDimMember;
    }

    public String getDrillthrough_key() {
        return drillthrough_key;
    }

    public void setDrillthrough_key(String drillthrough_key) {
        this.drillthrough_key = drillthrough_key;
    }

    public Map<String, QFilter> getExtraQfilter() {
        return extraQfilter;
    }

    public void setExtraQfilter(Map<String, QFilter> extraQfilter) {
        this.extraQfilter = extraQfilter;
    }

    public IEbSpreadManager getSpreadManager() {
        return spreadManager;
    }

    public Set<String> getNeedlockDims() {
        return needlockDims;
    }

    /**
     * 如果有需要锁定的维度，则默认隐藏，点击详情按钮，展开隐藏维度
     */
    private void cacheNeedLockDim() {
        if(!this.needUpdateView){
            return;
        }
        List<IViewPointDimensionEntry> pagemembentry = this.templateModel.getViewpointmembentry();
        Set<String> hideDims = pagemembentry.stream().map(e -> e.getDimension().getNumber()).collect(Collectors.toSet());
        Set<String> initHideDimF7Keys = new HashSet<>(dim_f7Key.size());
        for (Map.Entry<String, String> entry : dim_f7Key.entrySet()) {
            String f7Key = entry.getKey();
            String dimNum = entry.getValue();
            // Viewpoint dims are always grouped because their F7s are read-only.
            if(hideDims.contains(dimNum) || needlockDims.contains(dimNum)){
                initHideDimF7Keys.add(f7Key);
            }
        }
        // The toggle is shown only when at least one F7 is grouped.
        getView().setVisible(initHideDimF7Keys.size() > 0, "showhidedetail");
        if (initHideDimF7Keys.size() > 0) {
            getView().getPageCache().put(CACHE_NEED_LOCK_DIM_F7KEYS + this.spreadManager.getReportProcessId(), SerializationUtils.serializeToBase64(initHideDimF7Keys));
            //是否已经显示过详情
            boolean visible = "true".equals(getView().getPageCache().get(CACHE_LOCK_DIM_VISIBLE + spreadManager.getReportProcessId()));
            //按是否显示过详情，设置要被锁的维度的可见性
            getView().setVisible(visible, initHideDimF7Keys.toArray(new String[0]));
            // Grouped F7s are disabled whether expanded or not.
            getView().setEnable(Boolean.FALSE, initHideDimF7Keys.toArray(new String[0]));
            //预算主单，恢复表示归属组织，不置灰
            if (isBudgetForm()) {
                getView().setVisible(true, "ebf7_entity");
                getView().setEnable(true, "ebf7_entity");
            }
            Label label = (Label)this.getView().getControl("showhidedetail");
            // Without the label control, the up and down buttons show the state instead: up when
            // expanded, down when collapsed.
            if(label != null){
                label.setText(visible?ResManager.loadKDString("隐藏详情", "PageViewPanelDraw_1","epm-eb-spread"):ResManager.loadKDString("显示详情", "PageViewPanelDraw_0","epm-eb-spread"));
            }else{
                this.getView().setVisible(visible, new String[]{"btn_pagedim_up"});
                this.getView().setVisible(!visible, new String[]{"btn_pagedim_down"});
            }
        }
        String cachePageDimPageId = this.getView().getPageCache().get(CACHE_PAGE_DIM_PAGE_ID);
        if(cachePageDimPageId != null){
            //如果当前页面的ID与浮窗的初始化页面ID不相同，则需要被重新初始化界面，关闭浮窗
            IFormView pageDimFormView = this.getView().getView(cachePageDimPageId);
            if(pageDimFormView != null){
                String processId = pageDimFormView.getPageCache().get("processId");
                // A floating form from the same report process is kept open, and the method
                // returns without changing pagedimspanel visibility.
                if(IDUtils.equals(processId,this.spreadManager.getReportProcessId())){
                    return;
                }
                // Closing needs sendFormAction so the close reaches the client.
                pageDimFormView.close();
                this.getView().sendFormAction(pageDimFormView);
            }
        }
        this.getView().setVisible(Boolean.TRUE, "pagedimspanel");
    }
    /**
     * Binds each template filter dimension by position to a filter text field, restoring the
     * earlier selection text from the page cache and recording which field maps to which
     * dimension.
     */
    private void initFilterDims(){
        if(this.needUpdateView){
            //视图上的过滤指标
            List<String> filterDims = this.templateModel.getFilterDims();
            IPageCache pageCache = getView().getService(IPageCache.class);
            // The old field-to-dimension mapping is removed first so an early return leaves no
            // stale entry.
            pageCache.remove(filterToDimCache);
            Long modelId = this.getTemplateModel().getModelId();
            if(IDUtils.isNull(modelId) || CollectionUtils.isEmpty(filterDims)){
                return;
            }
            IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelId);
            String[] filterKeys = BgTaskConstant.getInstance().getFilterKeys();
            List<String> visalbeFilter = new ArrayList<>(16);
            // initFilterChange is set while the fields are written and removed afterwards, marking
            // value changes made during initialization.
            pageCache.put("initFilterChange", "1");

            //从缓存中同名取出已有的成员
            Map<String,List<MemberCondition>> historySelectMap = new HashMap<>(16);

            if(spreadManager!=null && IDUtils.isNotNull(spreadManager.getReportProcessId())){
                // Earlier selections are cached per report process id; without a process id none
                // are restored.
                String filterMemberCacheStr = pageCache.get(spreadManager.getReportProcessId() + filterMemberCache);
                if (StringUtils.isNotEmpty(filterMemberCacheStr)) {
                    historySelectMap = (Map<String, List<MemberCondition>>) ObjectSerialUtil.deSerializedBytes(filterMemberCacheStr);
                }
            }

            for(int i = 0; i < filterDims.size(); i++){
                String dimKey = filterDims.get(i);
                Dimension dimension = modelCacheHelper.getDimension(dimKey);
                // Filter dims beyond the number of available filter fields are ignored.
                if( i < filterKeys.length){
                    String filterKey = filterKeys[i];
                    TextEdit textEdit = (TextEdit)view.getControl(filterKey);
                    if(textEdit != null){
                        List<MemberCondition> conditionList = historySelectMap.get(dimKey);
                        if(CollectionUtils.isNotEmpty(conditionList)){
                            // Example: two saved conditions render as their names joined by a
                            // semicolon.
                            view.getModel().setValue(filterKey, buildFilterMemShowName(conditionList));
                        }else{
                            view.getModel().setValue(filterKey, "");
                        }
                        textEdit.setCaption(new LocaleString(dimension.getName()));
                        filterToDimMap.put(filterKey,dimension.getNumber());
                        visalbeFilter.add(filterKey);
                        view.updateView(filterKey);
                    }
                }
            }
            if(CollectionUtils.isNotEmpty(visalbeFilter)){
                view.setVisible(true, visalbeFilter.toArray(new String[0]));
                pageCache.put(filterToDimCache, ObjectSerialUtil.toByteSerialized(filterToDimMap));
            }else{
                pageCache.remove(filterToDimCache);
            }
            pageCache.remove("initFilterChange");
        }
    }

    /**
     * Filter field key to dimension number; an instance field, so entries from an earlier build
     * stay in it.
     */
    private final Map<String,String> filterToDimMap = new HashMap<>();

    public static final String filter_key_prefix = "filter_";
    public static final String filterToDimCache = "filterToDimCache";
    public static final String filterMemberCache = "filterMemberCache";


    /**
     * System variable field key to dimension number, cached under sysCurVarToDimCache.
     */
    private final  Map<String,String> sysCurVarToDimMap = new HashMap<>(20);

    public static final String sysCurVar_key_prefix = "syscurvar_";
    public static final String sysCurVarToDimCache = "sysCurVarToDimCache";
    public static final String sysCurVarMemberCache = "sysCurVarMemberCache";

    /**
     * Fallback selections per dimension, used when the page cache has none for that dimension.
     */
    private Map<String, List<MemberCondition>> sysCurVarMemberMap;

    /**
     * 初始化业务环境变量
     * 1. 根据模板的业务环境变量配置，给控件设值
     * 2. 记录键-维度的映射及已选成员，存入页面缓存
     * 3. 将选择的成员及视图设置到SpreadManager中
     */
    private void initSysCurVarDims(){
        if(!TemplateModelHelper.hasSysCur(templateModel)){
            return;
        }
        IPageCache pageCache = null;
        // Dimension number to the selected member conditions; filled from the page cache, then
        // from sysCurVarMemberMap.
        Map<String,List<MemberCondition>> selectedMap = new HashMap<>(16);
        if(this.needUpdateView && this.view != null){
            pageCache =  getView().getService(IPageCache.class);
            pageCache.remove(sysCurVarToDimCache);

            String filterMemberCacheStr = pageCache.get(spreadManager.getReportProcessId() + sysCurVarMemberCache);
            if (StringUtils.isNotEmpty(filterMemberCacheStr)) {
                selectedMap = (Map<String, List<MemberCondition>>) ObjectSerialUtil.deSerializedBytes(filterMemberCacheStr);
            }
        }
        Long modelId = this.getTemplateModel().getModelId();
        if(IDUtils.isNull(modelId)){
            return;
        }
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelId);
        String[] sysCurVarKeys = BgTaskConstant.getInstance().getSysCurVarKeys();
        List<String> visAbleKeyList = new ArrayList<>(16);
        List<String> sysCurVarDims = templateModel.getSysCurVarDims();
        // Variable dims are bound by position to the system variable fields; extra dims beyond the
        // number of fields are ignored.
        for(int i = 0; i < sysCurVarDims.size(); i++){
            String dimNum = sysCurVarDims.get(i);
            Dimension dimension = modelCacheHelper.getDimension(dimNum);

            if(i < sysCurVarKeys.length){
                List<MemberCondition> conditionList = selectedMap.get(dimNum);

                if(CollectionUtils.isEmpty(conditionList)){
                    if(sysCurVarMemberMap!=null){
                        conditionList = sysCurVarMemberMap.get(dimNum);
                    }
                    // May store a null list when no fallback exists; such entries are skipped when
                    // the spread manager is filled.
                    selectedMap.put(dimNum, conditionList);
                }
                if(this.needUpdateView && this.view!=null){
                    String sysCurVarKey = sysCurVarKeys[i];
                    TextEdit textEdit = (TextEdit)view.getControl(sysCurVarKey);
                    if(textEdit != null){
                        view.getModel().setValue(sysCurVarKey, CollectionUtils.isEmpty(conditionList) ? "" : buildFilterMemShowName(conditionList));
                        textEdit.setCaption(new LocaleString(dimension.getName()));
                        sysCurVarToDimMap.put(sysCurVarKey,dimension.getNumber());
                        visAbleKeyList.add(sysCurVarKey);
                        view.updateView(sysCurVarKey);
                    }
                }
            }
        }
        if(this.needUpdateView && this.view!=null && pageCache!=null){
            //预算主单不显示业务环境变量
            if (!isBudgetForm()) {
                view.setVisible(true, visAbleKeyList.toArray(new String[0]));
            }
            pageCache.put(sysCurVarToDimCache, ObjectSerialUtil.toByteSerialized(sysCurVarToDimMap));
            // The merged selections are written back so fallback values are kept for the next
            // build.
            pageCache.put(spreadManager.getReportProcessId() + sysCurVarMemberCache,
                    ObjectSerialUtil.toByteSerialized(selectedMap));
        }
        //设置到SpreadManager中
        Map<String,Set<String>> sysCurVarValueMap = new HashMap<>(16);
        Map<String,Long> sysCurVarViewMap = new HashMap<>(16);
        for(Map.Entry<String,List<MemberCondition>> entry : selectedMap.entrySet()){
            String dimNum = entry.getKey();
            List<MemberCondition> memberConditions = entry.getValue();
            if (CollectionUtils.isEmpty(memberConditions)) {
                continue;
            }
            // A LinkedHashSet keeps the member numbers in selection order.
            sysCurVarValueMap.put(dimNum,
                    memberConditions.stream().map(MemberCondition::getNumber).collect(Collectors.toCollection(LinkedHashSet::new)));
            // The view of the first condition is taken as the view for the whole dimension.
            sysCurVarViewMap.put(dimNum, IDUtils.toLong(memberConditions.get(0).getViewId()));
        }
        this.spreadManager.setSysCurVarValueMap(sysCurVarValueMap);
        this.spreadManager.setSysCurVarViewMap(sysCurVarViewMap);
        EbSpreadManagerHelper.updateSysCurDimView(this.templateModel, this.spreadManager, sysCurVarViewMap);
    }



    /**
     * 构建控件展示用的文本，多个成员之间用分号分隔
     *
     * @param returnData 选择的成员条件集合
     */
    private String buildFilterMemShowName(List<MemberCondition> returnData){
        List<String> list = new ArrayList<>(returnData.size());
        for (MemberCondition memberCondition : returnData) {
            String name = memberCondition.getName();
            int scope = Integer.parseInt(memberCondition.getRange());
            String showtext;
            if(RangeEnum.getRangeByVal(scope) == RangeEnum.VALUE_10) {
                showtext = name;
            }else{
                showtext = name + RangeEnum.getRangeByVal(scope).getName();
            }
            list.add(showtext);
        }
        return String.join(";",list);
    }

    /**
     * 是否预算主单，归属组织字段特殊处理
     */
    private boolean isBudgetForm(){
        if (this.view != null) {
            String formId = this.view.getFormShowParameter().getFormId();
            if("bgm_workbench".equals(formId)){
                return false;
            }
            IFormView parentView = this.view.getParentView();
            if(parentView != null){
                return "bgm_adjust_addrow".equals(parentView.getFormShowParameter().getFormId());
            }
        }
        return false;
    }
    /**
     * True when any page dimension entry is the entity dimension.
     */
    private boolean isEntityPageDim(){
        boolean isEntityPageDim = false;
        List<IPageDimensionEntry> pageDimensionEntryList = this.templateModel.getPagemembentry();
        for(IPageDimensionEntry entry : pageDimensionEntryList){
            String dimNumber = entry.getDimension().getNumber();
            if(SysDimensionEnum.Entity.getNumber().equals(dimNumber)){
                isEntityPageDim = true;
                break;
            }
        }
        return isEntityPageDim;
    }

    /**
     * Dimension number to member number taken from a cell; the first source tried when choosing a
     * page member, if it lies in the scope.
     */
    public Map<String, String> cellMember;

    public Map<String, String> getCellMember() {
        return cellMember;
    }

    public void setCellMember(Map<String, String> cellMember) {
        this.cellMember = cellMember;
    }
    public void setSysCurVarMemberMap(Map<String, List<MemberCondition>> sysCurVarMemberMap) {
        this.sysCurVarMemberMap = sysCurVarMemberMap;
    }
}
