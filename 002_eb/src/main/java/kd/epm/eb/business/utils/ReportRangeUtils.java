/*
 * Builds the ReportCheckRange that tells an examination which dimension members of a report it
 * must cover. The three public entry points get variable values, every dimension's members and the
 * page members from a live spread manager, from explicit report ids, or from the caller, and they
 * may narrow the Entity members. All three then call the private getReportRange. That method fixes
 * one member per viewpoint dimension, can filter page members by dimension relations, and then
 * builds either one CheckRange for a dynamic template or one per float area for a fixed template.
 * The allDimMems and pageDims maps are changed in place along the way, so in the list entry point
 * the caller's own maps are changed.
 */
package kd.epm.eb.business.utils;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

import kd.bos.form.IPageCache;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.BaseCache;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.cache.propertycache.MemberPropCacheService;
import kd.epm.eb.common.cache.propertycache.entity.MemberPropCache;
import kd.epm.eb.common.dao.formula.MemberCondition;
import kd.epm.eb.common.dimension.dimensionrelation.DimensionRelationUtils;
import kd.epm.eb.common.enums.RangeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.enums.dimensionEnums.RangeF7PropertyCataEnum;
import kd.epm.eb.common.examine.request.CheckRange;
import kd.epm.eb.common.examine.request.ReportCheckRange;
import kd.epm.eb.common.examine.request.ReportRelation;
import kd.epm.eb.common.orm.EbTemplateVersionEnum;
import kd.epm.eb.common.utils.DimensionViewServiceHelper;
import kd.epm.eb.common.utils.ObjectSerialUtil;
import kd.epm.eb.spread.template.DefaultTemplateModel;
import kd.epm.eb.spread.template.ITemplateModel;
import kd.epm.eb.spread.template.TemplateModelHelper;
import kd.epm.eb.spread.template.afix.FixTemplateModel;
import kd.epm.eb.spread.template.afix.multisetting.IMultiAreaSetting;
import kd.epm.eb.spread.template.dimension.PageViewDimMember;
import kd.epm.eb.spread.template.pagedim.IPageDimensionEntry;
import kd.epm.eb.spread.template.spreadmanager.CellDimMember;
import kd.epm.eb.spread.template.spreadmanager.IEbSpreadManager;
import kd.epm.eb.spread.template.spreadmanager.book.EBook;
import kd.epm.eb.spread.template.spreadmanager.book.IEBook;
import kd.epm.eb.spread.template.spreadmanager.dynamic.EbSpreadManagerHelper;
import kd.epm.eb.spread.template.spreadmanager.dynamic.EbSpreadManagerV2;
import kd.epm.eb.spread.template.viewpointdim.IViewPointDimensionEntry;
import kd.epm.eb.spread.utils.ReportDimFilterUtils;
import kd.epm.eb.spread.utils.ReportVar.ReportVarUtil;
import kd.epm.eb.spread.utils.SpreadConfigUtils;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang.StringUtils;

/**
 * Holds only static helpers. The one shared state is the constant set of dimensions whose page
 * members getPageMems takes from the report's own org, period, data type and version ids instead
 * of from the template.
 */
public class ReportRangeUtils {

    // 这些维度 自动使用 报表页面的成员
    private static final Set<String> replaceDimSets = Sets.newHashSet(SysDimensionEnum.Entity.getNumber(),
            SysDimensionEnum.BudgetPeriod.getNumber(),
            SysDimensionEnum.DataType.getNumber(),
            SysDimensionEnum.Version.getNumber());


    /**
     * 此接口是 模板级校验 范围
     * @param modelId
     * @param reportProcessId 报表流程id
     * @param reportOrgId 当前组织id
     * @param reportOrgViewId  当前组织视图id
     * @param reportPeriodId 当前期间id
     * @return
     */
    public static ReportCheckRange getReportRange(long modelId, long reportProcessId, long reportOrgId, long reportOrgViewId,
                                                  long reportPeriodId, ITemplateModel templateModel,
                                                  IEbSpreadManager spreadManager, IPageCache pageCache) {
        // 报表 全局变量结果
        String processType = spreadManager.getProcessType();
        Long taskProcessId = spreadManager.getProcessId();
        // These resolved variable values are passed down to the range builders. There
        // ReportVarUtil.getRealDimByVar uses them to turn a variable member of a template scope
        // into a real member number, and templateModel.getReportRelationList uses them too.
        Map<String, Map<String, String>> varValues = ReportVarUtil.getVarValues(processType, modelId, taskProcessId, "1");

        Map<String, PageViewDimMember> pageViewDims = spreadManager.getPageViewDims();
        // Each page view dimension gives a one-element list holding the member number it currently
        // shows. The merge function only keeps the later value, and it never runs here because
        // entrySet keys are already unique.
        Map<String, Collection<String>> pageDims = pageViewDims.entrySet().stream()
                .collect(Collectors.toMap(Map.Entry::getKey,
                        v -> Lists.newArrayList(v.getValue().getNumber()),
                        (o1, o2) -> o2));
        Map<String, Collection<String>> allDimMems = new HashMap<>(32);
        // The manager's members are copied into new HashSets. Later steps call retainAll and add
        // on these collections, and the copy keeps those changes off the spread manager's own
        // collections.
        spreadManager.getAlldimensionWithMembers().forEach((key, value) -> {
            Collection<String> memSet = allDimMems.computeIfAbsent(key, k -> new HashSet<>(16));
            memSet.addAll(value);
        });
        // 处理实体维的过滤条件成员
        if (templateModel instanceof DefaultTemplateModel) {
            // This runs only for DefaultTemplateModel and only after the copy above. It may
            // overwrite the whole Entity entry of allDimMems with the org's members or with
            // filtered members.
            processEntityFilter(modelId, reportOrgId, reportOrgViewId, templateModel, spreadManager, pageCache, allDimMems);
        }
        // 动态模板和浮动区域的报表 应该都要动态和浮动区域成员的交集才可以
        return getReportRange(modelId, templateModel, spreadManager, processType, taskProcessId, reportProcessId, reportOrgViewId, reportOrgId, reportPeriodId, varValues, allDimMems, pageDims, false);
    }

    /**
     * This is the examine entry point used from an open report. Unlike getReportRange, it derives
     * the page members from the passed org, period, data type and version ids through getPageMems
     * and not from the page view members of the spread manager.
     */
    public static ReportCheckRange getReportRangeForExamineInReport(long modelId, long reportProcessId, long reportOrgId, long reportOrgViewId,
                                                  long reportPeriodId, long reportDatatypeId, long reportVersionId, ITemplateModel templateModel,
                                                  IEbSpreadManager spreadManager, IPageCache pageCache) {
        // 报表 全局变量结果
        String processType = spreadManager.getProcessType();
        Long taskProcessId = spreadManager.getProcessId();
        // The variable values are looked up the same way as in getReportRange, so both report-side
        // entry points resolve variable members in the same way.
        Map<String, Map<String, String>> varValues = ReportVarUtil.getVarValues(processType, modelId, taskProcessId, "1");

        Map<String, Collection<String>> allDimMems = new HashMap<>(32);
        // allDimMems starts as a copy of the spread manager's members. For page dimensions outside
        // replaceDimSets, getPageMems then stores these same collection objects into the page map.
        spreadManager.getAlldimensionWithMembers().forEach((key, value) -> {
            Collection<String> memSet = allDimMems.computeIfAbsent(key, k -> new HashSet<>(16));
            memSet.addAll(value);
        });
        // Because non-replaced page dimensions share collection objects with allDimMems, a later
        // in-place retainAll on allDimMems (in dynTemplateRangeV2) also narrows the matching page
        // members. Entity, BudgetPeriod, DataType and Version get new sets and are not shared.
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);
        // 页面成员
        Map<String, Collection<String>> pageDims = getPageMems(reportOrgViewId, reportOrgId, reportPeriodId, reportDatatypeId, reportVersionId,
                modelCache, allDimMems, templateModel);
        // 处理实体维的过滤条件成员
        if (templateModel instanceof DefaultTemplateModel) {
            // Entity is one of the replaced page dimensions, so when this replaces the Entity
            // entry of allDimMems, the Entity page members built just above stay unchanged.
            processEntityFilter(modelId, reportOrgId, reportOrgViewId, templateModel, spreadManager, pageCache, allDimMems);
        }
        // 动态模板和浮动区域的报表 应该都要动态和浮动区域成员的交集才可以
        return getReportRange(modelId, templateModel, spreadManager, processType, taskProcessId, reportProcessId, reportOrgViewId, reportOrgId, reportPeriodId, varValues, allDimMems, pageDims, false);
    }

    /**
     * 列表中触发的校验范围，页面成员按维度关系过滤
     */
    public static ReportCheckRange getReportRangeForExamineInList(Long modelId, ITemplateModel templateModel,
                                                                  String processType, Long taskProcessId,  long reportProcessId, Long reportOrgViewId,
                                                                  Long reportOrgId, Long reportPeriodId,
                                                                  Map<String, Map<String, String>> varValues,
                                                                  Map<String, Collection<String>> allDimMems,
                                                                  Map<String, Collection<String>> pageDims) {

        // For default templates that filter on Entity, the Entity members become every member
        // returned by the report org's getAllMembers. There is no page-cache filter condition
        // here, unlike processEntityFilter.
        if (templateModel instanceof DefaultTemplateModel) {
            IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);
            Member orgMember = modelCache.getMember(SysDimensionEnum.Entity.getNumber(), reportOrgViewId, reportOrgId);
            List<Member> allMembers = orgMember.getAllMembers();
            Set<String> entityNumberSet = allMembers.stream().map(BaseCache::getNumber).collect(Collectors.toSet());
            List<String> filterDims = templateModel.getFilterDims();
            // The caller's allDimMems is changed here. If Entity is not a filter dimension, the
            // caller's Entity members are left as given.
            if(CollectionUtils.isNotEmpty(filterDims) && filterDims.contains(SysDimensionEnum.Entity.getNumber())){
                allDimMems.put(SysDimensionEnum.Entity.getNumber(),entityNumberSet);
            }
        }
        // This stays null unless the template has a system current variable, and getReportRange
        // passes it through as the nullable manager. dynTemplateRangeV2 then skips both the copy
        // of the variable maps and the later view update.
        IEbSpreadManager currSpreadManager = null;
        if(TemplateModelHelper.hasSysCur(templateModel)){
            IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);
            Member orgMember = modelCache.getMember(SysDimensionEnum.Entity.getNumber(), reportOrgViewId, reportOrgId);
            currSpreadManager = new EbSpreadManagerV2();
            // The variable's view is the report org view and its value is the single report org
            // number. dynTemplateRangeV2 copies both maps into the manager it builds.
            currSpreadManager.setSysCurVarViewMap(ImmutableMap.of(SysDimensionEnum.Entity.getNumber(), reportOrgViewId));
            currSpreadManager.setSysCurVarValueMap(ImmutableMap.of(SysDimensionEnum.Entity.getNumber(), Sets.newHashSet(orgMember.getNumber())));
            Collection<String> entityMemSet = allDimMems.computeIfAbsent(SysDimensionEnum.Entity.getNumber(), k -> new HashSet<>(16));
            // The report org is also added to the Entity members. The Entity entry is created if
            // the caller had none, so any range built later includes the org.
            entityMemSet.add(orgMember.getNumber());
        }
        // 动态模板和浮动区域的报表 应该都要动态和浮动区域成员的交集才可以
        return getReportRange(modelId, templateModel, currSpreadManager, processType, taskProcessId, reportProcessId, reportOrgViewId, reportOrgId, reportPeriodId, varValues, allDimMems, pageDims, true);
    }

    /**
     * 增加实体维的成员
     * @param modelId  模型id
     * @param reportOrgId  报表组织成员id
     * @param reportOrgViewId  组织视图id
     * @param templateModel  模板
     * @param spreadManager  spreadManager
     * @param pageCache  页面缓存
     * @param allDimMems 返回值
     */
    private static void processEntityFilter(long modelId, long reportOrgId, long reportOrgViewId, ITemplateModel templateModel, IEbSpreadManager spreadManager, IPageCache pageCache, Map<String, Collection<String>> allDimMems) {
        // Nothing happens unless Entity is one of the template's filter dimensions. Otherwise
        // allDimMems keeps the Entity members copied from the spread manager.
        List<String> filterDims = templateModel.getFilterDims();
        if(CollectionUtils.isNotEmpty(filterDims) && filterDims.contains(SysDimensionEnum.Entity.getNumber())){
            List<MemberCondition> entityCondition = new ArrayList<>(16);
            // The cache key is the value stored under current_report_id with filterMemberCache
            // appended. So the conditions come from the report that the page currently has open.
            String filterMemberCacheStr = pageCache.get(pageCache.get("current_report_id") + "filterMemberCache");
            if(StringUtils.isNotEmpty(filterMemberCacheStr)){
                // Only a deserialized HashMap is used. Any other result, like an empty cache
                // entry, leaves entityCondition empty, and that takes the no-filter branch below.
                Object result = ObjectSerialUtil.deSerializedBytes(filterMemberCacheStr);
                // 需要过滤条件
                if(result instanceof HashMap){
                    Map<String, List<MemberCondition>> map = (Map<String, List<MemberCondition>>)result;
                    for(Map.Entry<String, List<MemberCondition>> entry : map.entrySet()){
                        // 模板过滤和实体默认条件不参与计算
                        if(entry.getKey().equals("templateFilter") || entry.getKey().equals(SysDimensionEnum.Entity.getNumber() + "$default")){
                            // 跳过
                            continue;
                        }
                        // Only the entry whose key is exactly the Entity number adds conditions.
                        // Entries for other dimensions are ignored.
                        if(SysDimensionEnum.Entity.getNumber().equals(entry.getKey())) {
                            entityCondition.addAll(entry.getValue());
                        }
                    }
                }
            }
            IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);
            Member orgMember = modelCache.getMember(SysDimensionEnum.Entity.getNumber(), reportOrgViewId, reportOrgId);
            String entityNumber = orgMember.getNumber();
            // The org member's getAllMembers result is the fallback Entity set when no filter
            // condition exists.
            List<Member> allMembers = orgMember.getAllMembers();
            Set<String> entityNumberSet = allMembers.stream().map(BaseCache::getNumber).collect(Collectors.toSet());
            // With no conditions, Entity becomes the org's full getAllMembers set. This replaces
            // whatever the spread manager had listed.
            if(CollectionUtils.isEmpty(entityCondition)) {// 没有过滤条件的情况下 就是默认的 全父级
                allDimMems.put(SysDimensionEnum.Entity.getNumber(),entityNumberSet);
            } else { // 有实体维的过滤情况下，要进行转换成员
                // resolveFilterMember takes a list of dimension-to-condition maps, so the Entity
                // conditions are wrapped in one single-entry map inside a one-element list.
                Map<String, List<MemberCondition>> map = new HashMap<>(1);
                map.put(SysDimensionEnum.Entity.getNumber(), entityCondition);
                List<Map<String, List<MemberCondition>>> list = Lists.newArrayList(map);
                // The property cache is looked up by the spread manager's model object id, not by
                // the modelId parameter.
                MemberPropCache memberPropCache = MemberPropCacheService.getOrCreate(spreadManager.getModelobj().getId());
                List<Map<String, Set<String>>> filterMemberNumberList = new ArrayList<>(list.size());
                // This call fills filterMemberNumberList with one map of dimension to member
                // numbers per input map. The report org number is passed as entityNumber for
                // conditions that depend on the current org.
                ReportDimFilterUtils.resolveFilterMember(list, memberPropCache, modelCache, filterMemberNumberList, templateModel.getTemplateBaseInfo().getBizModel(), entityNumber, spreadManager);
                Set<String> filterEntitySet = new HashSet<>(16);
                // The Entity numbers from every result map are combined, so the final set is the
                // union of what each condition map resolved to.
                for (Map<String, Set<String>> stringSetMap : filterMemberNumberList) {
                    filterEntitySet.addAll(stringSetMap.get(SysDimensionEnum.Entity.getNumber()));
                }
                // The filtered set fully replaces the Entity entry, so Entity members that came
                // from the spread manager and are not in the filter result are dropped.
                allDimMems.put(SysDimensionEnum.Entity.getNumber(),filterEntitySet);
            }
        }
    }

    /**
     * 组装报表校验范围
     * @param filterPageMemByDimRel  是否按维度关系过滤页面成员（列表中触发的校验）
     * @return
     */
    private static ReportCheckRange getReportRange(Long modelId, ITemplateModel templateModel,
                                                   @Nullable IEbSpreadManager currSpreadManager, String processType, Long taskProcessId, long reportProcessId, Long orgViewId,
                                                   Long reportOrgId, Long reportPeriodId,
                                                   Map<String, Map<String, String>> varValues,
                                                   Map<String, Collection<String>> allDimMems,
                                                   Map<String, Collection<String>> pageDims,
                                                   boolean filterPageMemByDimRel) {

        Long bizModelId = templateModel.getTemplateBaseInfo().getBizModel();
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);
        MemberPropCache memberPropCache = MemberPropCacheService.getOrCreate(modelId);

        // 视点维度 成员获取 如果没有 使用 none成员
        List<IViewPointDimensionEntry> viewMemEntry = templateModel.getViewpointmembentry();
        // Each viewpoint dimension gets one fixed member. This is whichever member its allDimMems
        // collection yields first, or the dimension's none member when it has none. The map is
        // only used as the base context for relation filtering below.
        Map<String, String> fixMemberMap = new HashMap<>(viewMemEntry.size());
        for (IViewPointDimensionEntry entry : viewMemEntry) {
            String dimNum = entry.getDimension().getNumber();
            Collection<String> memSet = allDimMems.get(dimNum);
            if (CollectionUtils.isEmpty(memSet)) {
                Dimension dimension = modelCache.getDimension(dimNum);
                fixMemberMap.put(dimNum, dimension.getNoneNumber());
            } else {
                // With several members, the first one iterated is taken. For example, allDimMems
                // Currency = {CNY} makes Currency fixed to CNY.
                fixMemberMap.put(dimNum, memSet.iterator().next());
            }
        }

        /*组装动态区域和浮动区域用到的 范围网格*/

        // 维度关系: 维度表 -> 主表
        List<Long> dimRelList = templateModel.getTemplateBaseInfo().getDimRelations();
        // 维度关系: 主表 -> 维度表
        Map<String, Set<String>> dimRelMap = DimensionRelationUtils.getRelationMap(modelId, bizModelId, dimRelList);

        // 页面成员按照维度关系过滤
        if (filterPageMemByDimRel && CollectionUtils.isNotEmpty(dimRelList) && MapUtils.isNotEmpty(dimRelMap)) {
            // 有维度关系的页面成员过滤
            pageDims.forEach((dim, memSet) -> {
                // First pass: a page dimension that is a key of dimRelMap and has more than one
                // member is cut to the members its relations allow when no other member is fixed,
                // shown by the empty context map. Single-member dimensions are handled in the
                // second pass.
                if (!dimRelMap.containsKey(dim) || memSet.size() == 1) {
                    return; // 无关系 或 只有 1 个成员，不需要过滤
                }
                Set<String> relationMemNum = DimensionRelationUtils.getRelationMemNum(modelCache, bizModelId, dim, reportPeriodId, Collections.emptyMap(), dimRelMap, dimRelList);
                // The page members are copied before the intersection. The stored SetView is then
                // a live view over that copy and the relation set, not over the caller's original
                // collection.
                Sets.SetView<String> validMemSet = Sets.intersection(Sets.newHashSet(memSet), relationMemNum); // 取交集
                // put only replaces the value of a key that is already being iterated. No key is
                // added or removed, so iterating the map is not disturbed structurally.
                pageDims.put(dim, validMemSet);
            });

            // 关联维度的过滤
            pageDims.forEach((dim, memSet) -> {
                // Second pass: only a related page dimension left with exactly one member can
                // narrow the dimensions it relates to. Dimensions with zero or many members are
                // skipped.
                if (!dimRelMap.containsKey(dim) || memSet.size() != 1) {
                    return;
                }

                // 只有 1 个业务成员才能影响其他维度成员的范围
                Map<String, String> preDimMem = new HashMap<>(fixMemberMap);
                // The context starts from the fixed viewpoint members and is then overridden with
                // this page dimension's single member. For example, Account = A1 with dimRelMap
                // Account -> {Product} and Product page members {P1,P2,P3}: if the relation allows
                // {P1,P3}, Product becomes {P1,P3}.
                preDimMem.put(dim, memSet.iterator().next());

                // 维度关系依赖于当前成员，过滤它关联的维度成员
                Set<String> relDim = dimRelMap.get(dim);
                for (String targetDim : relDim) {
                    Collection<String> targetMem = pageDims.get(targetDim);
                    // A related dimension with no page members gets no new entry here. Its members
                    // come later from allDimMems instead.
                    if (CollectionUtils.isEmpty(targetMem)) {
                        continue;   // 没有设置成员的维度，不需要过滤
                    }
                    Set<String> relationMemNum = DimensionRelationUtils.getRelationMemNum(modelCache, bizModelId, targetDim, reportPeriodId, preDimMem, dimRelMap, dimRelList); // 关联成员
                    Sets.SetView<String> validMemSet = Sets.intersection(Sets.newHashSet(targetMem), relationMemNum); // 取交集
                    // The narrowed set replaces the target's page members. A target narrowed to
                    // one member here can then constrain others if this pass reaches it later.
                    pageDims.put(targetDim, validMemSet);
                }
            });
        }

        // seq is shared with the range builders. Fixed templates take getAndIncrement per accepted
        // area, giving ids 0,1,2 and so on. Dynamic templates read seq.get() once, so their single
        // range gets id 0.
        List<CheckRange> mapList = new ArrayList<>(16);
        AtomicInteger seq = new AtomicInteger(0);
        // 固定模板
        if (templateModel instanceof FixTemplateModel) {
            List<CheckRange> checkRangeList = fixTemplateRange(seq, allDimMems, pageDims, varValues, reportOrgId, orgViewId, templateModel, modelCache, memberPropCache);
            if (CollectionUtils.isNotEmpty(checkRangeList)) {
                mapList.addAll(checkRangeList);
            }
        } else {
            List<CheckRange> checkRangeList;
            String tempVersion = templateModel.getTemplateBaseInfo().getTempversionString();
            // Only templates whose version string equals V2 rebuild the layout through
            // dynTemplateRangeV2. Other dynamic templates pass a null relation map, so
            // dynTemplateRange asks the template for its relations.
            if (EbTemplateVersionEnum.V2.name().equals(tempVersion)) {
                checkRangeList = dynTemplateRangeV2(seq, allDimMems, pageDims, orgViewId, reportPeriodId, taskProcessId, processType, varValues, templateModel, modelCache, memberPropCache, currSpreadManager);// 动态模板报表范围
            } else {
                checkRangeList = dynTemplateRange(seq, allDimMems, pageDims, null, orgViewId, varValues, templateModel, modelCache, memberPropCache); // 动态模板报表范围
            }
            if (CollectionUtils.isNotEmpty(checkRangeList)) {
                mapList.addAll(checkRangeList);
            }
        }
        // The caller gets null, not an empty range, when nothing was built. For example, this
        // happens for a fixed template where every area was skipped or had no valid relations.
        if (CollectionUtils.isEmpty(mapList)) {
            return null;
        }

        ReportCheckRange reportCheckRange = new ReportCheckRange();
        reportCheckRange.setDatasetId(templateModel.getTemplateBaseInfo().getDatasetID());
        reportCheckRange.setTemplateId(templateModel.getTemplateBaseInfo().getId());
        reportCheckRange.setReportProcessId(reportProcessId);
        reportCheckRange.setCartesian(Boolean.TRUE);
        reportCheckRange.setCheckRangeList(mapList);
        reportCheckRange.setBizModelId(bizModelId);
        reportCheckRange.setCurrPeriodId(reportPeriodId);
        reportCheckRange.setDimRelList(dimRelList);
        reportCheckRange.setDimRelMap(dimRelMap);
        // Only the names of the page dimensions are stored here. Their members are already inside
        // each CheckRange's member map built above.
        if (MapUtils.isNotEmpty(pageDims)) {
            // 页面过滤维度
            reportCheckRange.setPageDims(new ArrayList<>(pageDims.keySet()));
        }
        return reportCheckRange;
    }

    /**
     * eb2.0模板的动态值范围
     */
    private static List<CheckRange> dynTemplateRangeV2(AtomicInteger seq, Map<String, Collection<String>> allDimMems, Map<String, Collection<String>> pageDims, Long orgViewId, Long reportPeriodId, Long taskProcessId, String processType, Map<String, Map<String, String>> varValues, ITemplateModel templateModel, IModelCacheHelper modelCache, MemberPropCache memberPropCache, IEbSpreadManager currSpreadManager) {
        // A separate V2 manager is built from the template, period and process. It only computes
        // the row and column partition members and does not touch any manager the caller holds.
        EbSpreadManagerV2 spreadManager = new EbSpreadManagerV2();
        spreadManager.setBizModelId(templateModel.getTemplateBaseInfo().getBizModel());
        spreadManager.setCurrPeriodId(reportPeriodId);
        spreadManager.setProcessId(taskProcessId);
        spreadManager.setProcessType(processType);
        spreadManager.initModelObj(templateModel);
        // 获取表格范围网格，这里需要一个假的 ieBook
        IEBook ieBook = new EBook("Sheet1");
        // The EBook named Sheet1 is a placeholder workbook that the manager needs before
        // buildReportManager can run.
        spreadManager.setEbook(ieBook);

        if(currSpreadManager != null) {
            // The current-variable value and view maps are copied in before buildReportManager is
            // called, so the build works with the report org as the variable value.
            spreadManager.setSysCurVarValueMap(currSpreadManager.getSysCurVarValueMap());
            spreadManager.setSysCurVarViewMap(currSpreadManager.getSysCurVarViewMap());
        }
        spreadManager.buildReportManager(templateModel);

        Set<String> filterDims = new HashSet<>(templateModel.getFilterDims());
        Set<String> rowDims = new HashSet<>(spreadManager.getRowpartitionDims());
        Set<String> colDims = new HashSet<>(spreadManager.getColpartitionDims());
        // Merge rule per dimension: an unseen dimension is copied. A filter dimension, or one on
        // neither rows nor columns, is intersected in place. A row or column dimension is replaced
        // by the built manager's own collection. For example, filter Entity {E1,E2,E3} merged with
        // a built {E2,E3,E4} gives {E2,E3}.
        spreadManager.getAlldimensionWithMembers().forEach((key, value) -> {
            Collection<String> memSet = allDimMems.get(key);
            if (memSet == null) {
                memSet = new HashSet<>(value);
                allDimMems.put(key, memSet);
            } else if ((!CollectionUtils.isEmpty(filterDims) && filterDims.contains(key)) || (!rowDims.contains(key) && !colDims.contains(key))
            ) { // 筛选维度或者(行维度和列维度都没有)是取交集
                // retainAll changes the existing collection. If getPageMems put this same object
                // into pageDims, the page members are narrowed as well.
                memSet.retainAll(value);
            } else {
                // 否则是全量替换
                allDimMems.put(key, value);
            }
        });

        // 计算行维度和列维度的成员关系
        Map<String, List<ReportRelation>> reportRelationMap = getReportRelationMap(spreadManager, allDimMems);
        // The relations computed from the rebuilt layout are passed in, so dynTemplateRange does
        // not fetch them from the template.
        List<CheckRange> checkRangeList = dynTemplateRange(seq, allDimMems, pageDims, reportRelationMap, orgViewId, varValues, templateModel, modelCache, memberPropCache);// 动态模板报表范围

        // 有整体范围为本期维度的重新更新viewId
        if(currSpreadManager != null && TemplateModelHelper.hasSysCur(templateModel)){
            // For templates with a system current variable, the built manager's dimension views
            // are updated from the report's view map. Then every range's viewMap is overwritten
            // with them, and those views win over the template and dataset views.
            EbSpreadManagerHelper.updateSysCurDimView(templateModel, spreadManager, currSpreadManager.getSysCurVarViewMap()
                    );
            checkRangeList.forEach(checkRange -> checkRange.getViewMap().putAll(spreadManager.getDimemsionViews()));
        }
        return checkRangeList;
    }

    /**
     * Returns a map with the single key dynamic. Its value is a two-element list: index 0 holds
     * the row relation and index 1 the column relation. A side with no partition members keeps an
     * empty ReportRelation with no dimension numbers or member tuples set.
     */
    private static Map<String, List<ReportRelation>> getReportRelationMap(EbSpreadManagerV2 spreadManager, Map<String, Collection<String>> allDimMems) {
        // 设置 dimNumbers，和 memberRelationList,relationList是List<ReportRelation>，第一个元素是行维度，第二个元素是列维度
        // 计算行维度和列维度的成员关系
        List<String> rowPartDims = spreadManager.getRowpartitionDims();
        List<String> colPartDims = spreadManager.getColpartitionDims();
        // Each inner list is one partition tuple. Position i holds the member of the i-th
        // partition dimension on that axis.
        List<List<CellDimMember>> rowPartDimMems = spreadManager.getRowpartitionDimMems();
        List<List<CellDimMember>> colPartDimMems = spreadManager.getColpartitionDimMems();
        ReportRelation rowReportRelation = new ReportRelation();
        ReportRelation colReportRelation = new ReportRelation();
        if (CollectionUtils.isNotEmpty(rowPartDimMems)) {
            List<String[]> numbers = new ArrayList<>(rowPartDimMems.size());
            for (List<CellDimMember> rowPartDimMem : rowPartDimMems) {
                if (rowPartDimMem == null) {
                    continue;
                }
                boolean skip = false;
                // Only positions present in both the tuple and the dimension list are checked, so
                // a longer tuple is compared just up to the number of partition dimensions.
                for (int i = 0; i < rowPartDimMem.size() && i < rowPartDims.size(); i++) {
                    String dimNum = rowPartDims.get(i);
                    CellDimMember cellDimMember = rowPartDimMem.get(i);
                    // A tuple is dropped when any checked member is null or was removed from
                    // allDimMems by the earlier merge. For example, with row dimensions [Account,
                    // Product] and Account members {A1}, [A1,P1] is kept and [A2,P1] is dropped.
                    if (cellDimMember == null || !(allDimMems.get(dimNum).contains(cellDimMember.getDimMemberNumber()))) {
                        // 不存在在记录里，跳过这个分割网格
                        skip = true;
                        break;
                    }
                }
                if (skip) {
                    continue;
                }
                // The kept tuple stores every member number of the partition, in the same order as
                // the dimension numbers set below.
                numbers.add(rowPartDimMem.stream().map(CellDimMember::getDimMemberNumber).toArray(String[]::new));
            }
            rowReportRelation.setDimNumbers(rowPartDims.toArray(new String[0]));
            rowReportRelation.setMemberRelationList(numbers);
        }
        // The column side follows the same rule as the rows, checking each column tuple against
        // allDimMems and keeping only those whose members all remain.
        if (CollectionUtils.isNotEmpty(colPartDimMems)) {
            List<String[]> numbers = new ArrayList<>(colPartDimMems.size());
            for (List<CellDimMember> colPartDimMem : colPartDimMems) {
                if (colPartDimMem == null) {
                    continue;
                }
                boolean skip = false;
                for (int i = 0; i < colPartDimMem.size() && i < colPartDims.size(); i++) {
                    String dimNum = colPartDims.get(i);
                    CellDimMember cellDimMember = colPartDimMem.get(i);
                    if (cellDimMember == null || !(allDimMems.get(dimNum).contains(cellDimMember.getDimMemberNumber()))) {
                        // 不存在在记录里，跳过这个分割网格
                        skip = true;
                        break;
                    }
                }
                if (skip) {
                    continue;
                }
                numbers.add(colPartDimMem.stream().map(CellDimMember::getDimMemberNumber).toArray(String[]::new));
            }
            colReportRelation.setDimNumbers(colPartDims.toArray(new String[0]));
            colReportRelation.setMemberRelationList(numbers);
        }

        // The order matters: consumers read the row relation at index 0 and the column relation at
        // index 1.
        List<ReportRelation> relationList = new ArrayList<>(2);
        relationList.add(rowReportRelation);
        relationList.add(colReportRelation);
        Map<String, List<ReportRelation>> reportRelationMap = new HashMap<>(1);
        reportRelationMap.put("dynamic", relationList);
        return reportRelationMap;
    }

    /**
     * 动态模板的动态范围
     */
    private static List<CheckRange> dynTemplateRange(AtomicInteger seq, Map<String, Collection<String>> allDimMems,
                                                     Map<String, Collection<String>> pageDims, Map<String, List<ReportRelation>> reportRelationMap,
                                                     Long orgViewId,
                                                     Map<String, Map<String, String>> varValues,
                                                     ITemplateModel templateModel, IModelCacheHelper modelCache,
                                                     MemberPropCache memberPropCache) {
        // A single range covers every dimension of the template's dataset. Dimensions that are
        // only in allDimMems and not in the dataset are dropped.
        Long datasetID = templateModel.getTemplateBaseInfo().getDatasetID();
        List<Dimension> dimensionList = modelCache.getDimensionList(datasetID);
        // A null or empty map, like the null passed for older templates, makes the template supply
        // its own relations, resolved with the variable values.
        if (MapUtils.isEmpty(reportRelationMap)) {
            reportRelationMap = templateModel.getReportRelationList(modelCache.getModelobj().getId(), memberPropCache, varValues);
        }

        // 动态模板的动态成员
        Map<String, Set<String>> areaMemberMap = Maps.newHashMapWithExpectedSize(allDimMems.size());
        for (Dimension dimension : dimensionList) {
            String dimNumber = dimension.getNumber();
            // Member source precedence per dimension: page members first, then allDimMems, then
            // the none member. An empty but non-null allDimMems collection stays an empty set and
            // is not replaced by the none member.
            if (pageDims.containsKey(dimNumber)) {
                // 页面维度使用页面成员
                areaMemberMap.put(dimNumber, new HashSet<>(pageDims.get(dimNumber)));
                continue;
            }
            Collection<String> memNumList = allDimMems.get(dimNumber);
            if (memNumList == null) {
                // A dataset dimension the report never listed gets the none member, so every
                // dimension in the range has at least one member.
                areaMemberMap.put(dimNumber, Sets.newHashSet(dimension.getNoneNumber()));
            } else {
                areaMemberMap.put(dimNumber, new HashSet<>(memNumList));
            }
        }
        // 动态模板的动态成员对应的视图id
        Map<String, Long> viewMap = getTemplateDimViews(datasetID, templateModel, modelCache);
        // When Entity is a page dimension, its view becomes the report org view, so the page
        // Entity members resolve in the same view as the org.
        if (pageDims.containsKey(SysDimensionEnum.Entity.getNumber())) {
            viewMap.put(SysDimensionEnum.Entity.getNumber(), orgViewId);
        }
        CheckRange checkRange = new CheckRange(seq.get(), viewMap, areaMemberMap);
        // Only the dynamic entry of the relation map is attached. If the map has no such key, the
        // range has no relation list.
        checkRange.setRelationList(reportRelationMap == null ? null : reportRelationMap.get("dynamic"));
        return Lists.newArrayList(checkRange);
    }

    /**
     * Builds one CheckRange per area of a fixed template. The members of each area come from its
     * own row and column scope, narrowed by float members when floatOnWhere is 0 and filled out
     * with page, recorded or none members. Only areas with a usable relation list are returned.
     */
    private static List<CheckRange> fixTemplateRange(AtomicInteger seq,
                                                     Map<String, Collection<String>> allDimMems,
                                                     Map<String, Collection<String>> pageDims,
                                                     Map<String, Map<String, String>> varValues,
                                                     Long reportOrgId, Long orgViewId,
                                                     ITemplateModel templateModel,
                                                     IModelCacheHelper modelCache,
                                                     MemberPropCache memberPropCache) {
        List<CheckRange> checkRangeList = new ArrayList<>(16);

        // 按照当前模型数据集计算
        Long datasetID = templateModel.getTemplateBaseInfo().getDatasetID();
        List<Dimension> dimensionList = modelCache.getDimensionList(datasetID);
        // 获取报表组织成员
        Member orgMember = modelCache.getMember(SysDimensionEnum.Entity.getNumber(), orgViewId, reportOrgId);
        List<Member> allMembers = orgMember.getAllMembers();
        // By default the Entity set handed to the float relation step is the report org's
        // getAllMembers result.
        Set<String> entityNumberSet = allMembers.stream().map(BaseCache::getNumber).collect(Collectors.toSet());

        // 开关打开时 在上报实体的基础上按照过滤实体进行过滤
        boolean floatReportNeedFilterCurrentEntity = SpreadConfigUtils.getFloatReportNeedFilterCurrentEntity();
        // When this switch is on, the Entity set is replaced by the Entity members already in
        // allDimMems. These may be the filtered set that processEntityFilter stored.
        if (floatReportNeedFilterCurrentEntity) {
            // 实体维的过滤条件
            entityNumberSet = new HashSet<>(allDimMems.get(SysDimensionEnum.Entity.getNumber()));
        }

        // 固定模板，浮动区域的模板成员。
        FixTemplateModel fixTemplateModel = (FixTemplateModel) templateModel;
        Map<String, Long> templateDimView = getTemplateDimViews(datasetID, templateModel, modelCache);
        // 浮动区域按照动态模板处理时,增加浮动区域的动态关系
        Map<String, List<ReportRelation>> reportRelationMap = templateModel.getReportRelationList(modelCache.getModelobj().getId(), memberPropCache, varValues);
        FixReportUtils fixReportUtils = new FixReportUtils();
        // The helper is given the report org's number and long number before the float members and
        // relations are computed.
        fixReportUtils.setCurrentOrgNumber(orgMember.getNumber());
        fixReportUtils.setCurrentOrgLongNumber(orgMember.getLongNumber());
        // floatMemberMap holds, per dimension, the members the template's float scope allows under
        // the current page members and variable values. Areas with floatOnWhere 0 are intersected
        // with it below.
        Map<String, Set<String>> floatMemberMap = fixReportUtils.getMemberByTemplateScope(null,templateModel, memberPropCache, pageDims, varValues, true, true);
        // The relation map and the Entity set are passed in here, before reportRelationMap is read
        // per area further down.
        fixReportUtils.addFloatRelationList(null, fixTemplateModel, reportRelationMap,entityNumberSet);

        // 固定模板按照多区域的方式处理
        for (IMultiAreaSetting multiAreaSetting : fixTemplateModel.getAreaRanges()) {
            // The area's start cell serves as its key both for its row and column scope members
            // and for its per-area view lookup.
            String areaIndex = multiAreaSetting.getAreaRangeStart();
            Map<String, Set<String>> areaMemberMap = Maps.newHashMapWithExpectedSize(allDimMems.size());
            Map<String, Collection<kd.epm.eb.common.model.Member>> areaRowColMembers = fixTemplateModel.retrieveRowColMembersWithScope(areaIndex);
            // An area with no row or column scope members yields no range and does not use a
            // sequence id.
            if (MapUtils.isEmpty(areaRowColMembers)) {
                continue;
            }
            for (Map.Entry<String, Collection<kd.epm.eb.common.model.Member>> entry : areaRowColMembers.entrySet()) {
                Set<String> areaMembers = new HashSet<>(16);
                Set<String> exMembers = new HashSet<>(16);
                for (kd.epm.eb.common.model.Member member : entry.getValue()) {
                    boolean exclude = member.isExclude();
                    // A property-type member adds every member that references it by long number.
                    // An exclude flag sends them to the exclusion set instead, and no range or
                    // variable handling applies.
                    if (RangeF7PropertyCataEnum.Property.getIndex().equals(member.getType())) {
                        Set<String> refMembers = memberPropCache.getRefMembersByLongNumber(entry.getKey(), member.getLongNumber());
                        if (CollectionUtils.isNotEmpty(refMembers)) {
                            if (exclude) {
                                exMembers.addAll(refMembers);
                            } else {
                                areaMembers.addAll(refMembers);
                            }
                        }
                        continue;
                    }

                    // 对与 变量成员的动态化处理
                    String realDimByVar = ReportVarUtil.getRealDimByVar(templateModel.getModelId(), member.getNumber(), entry.getKey(), varValues);
                    // A range other than ONLY is expanded through the model cache in this area's
                    // dimension view, for example into a member and its descendants according to
                    // the range code. ONLY keeps just the resolved number.
                    if (RangeEnum.ONLY.getIndex() != member.getRange()) { // 排除 指定成员以外的 其他类型成员
                        // 获得维度视图维度
                        Long dimensionViewId = DimensionViewServiceHelper.getViewId(templateModel.getDimemsionViews(), datasetID, entry.getKey(), areaIndex);
                        List<Member> cacheMems = modelCache.getMember(entry.getKey(),
                                dimensionViewId, realDimByVar, member.getRange());
                        // When the cache returns null, the member adds nothing to either set.
                        if (cacheMems != null) {
                            Set<String> collect = cacheMems.stream().map(BaseCache::getNumber).collect(Collectors.toSet());
                            if (exclude) {
                                exMembers.addAll(collect);
                            } else {
                                areaMembers.addAll(collect);
                            }
                        }
                    } else {
                        if (exclude) {
                            exMembers.add(realDimByVar);
                        } else {
                            areaMembers.add(realDimByVar);
                        }
                    }
                }
                // A member that is both included and excluded is removed. Exclusions that do not
                // overlap have no effect. For example, include {A,B,C} and exclude {B,D}
                // gives {A,C}.
                if (CollectionUtils.isNotEmpty(exMembers)) {
                    // 排除成员处理情况
                    exMembers.retainAll(areaMembers);
                    if (CollectionUtils.isNotEmpty(exMembers)) {
                        areaMembers.removeAll(exMembers);
                    }
                }
                // Every dimension in the area scope gets its final included set, even when
                // exclusions empty it.
                areaMemberMap.put(entry.getKey(), areaMembers);
            }
            // Areas whose floatOnWhere is 0 must also match the float scope. If no float members
            // were resolved at all, the area is skipped.
            if (multiAreaSetting.getFloatOnWhere() == 0) {
                if (MapUtils.isEmpty(floatMemberMap)) {
                    continue;
                }
                boolean hasEmpty = false;
                for (Map.Entry<String, Set<String>> dim : areaMemberMap.entrySet()) {
                    Set<String> _members = floatMemberMap.get(dim.getKey());
                    Set<String> memNumbers = dim.getValue();
                    // A dimension the float scope does not mention keeps its area members
                    // unchanged.
                    if(_members == null) {
                        continue;
                    }

                    // 这里需要考虑 区域成员和浮动成员同时一致情况
                    Set<String> temp = new HashSet<>(_members.size());
                    temp.addAll(_members);

                    // The area's set is narrowed in place. For example, area Product {P1,P2} with
                    // float {P2,P3} gives {P2}. An empty result for any dimension drops the whole
                    // area.
                    memNumbers.retainAll(temp);
                    if (memNumbers.isEmpty()) { // 只要有一个维度的成员为空，这个区域就是空的
                        hasEmpty = true;
                        break;
                    }
                }
                if (hasEmpty) {
                    continue;
                }
            }
            // Views and members are filled for every dataset dimension. Area scope members win,
            // then page members, then the recorded members, then the none member when nothing or
            // an empty collection is recorded.
            Map<String, Long> viewMap = new HashMap<>(16);
            for (Dimension dimension : dimensionList) {
                String dimNumber = dimension.getNumber();
                // A dimension with no view for this area gets no entry in viewMap.
                Long viewId = DimensionViewServiceHelper.getViewId(templateDimView, dimNumber, areaIndex);
                if (viewId != null) {
                    viewMap.put(dimNumber, viewId);
                }
                // 存在于多区域网格设置的成员，优先使用
                if (areaMemberMap.containsKey(dimNumber)) {
                    continue;
                }
                // 页面过滤成员
                if (pageDims.containsKey(dimNumber)) {
                    areaMemberMap.put(dimNumber, new HashSet<>(pageDims.get(dimNumber)));
                    continue;
                }
                // 否则将该维度记录的全部成员替换成员
                Collection<String> memNumList = allDimMems.get(dimNumber);
                // 维度记录的成员可能没有了，就用 none成员填充
                if (CollectionUtils.isEmpty(memNumList)) {
                    areaMemberMap.put(dimNumber, Sets.newHashSet(dimension.getNoneNumber()));
                } else {
                    areaMemberMap.put(dimNumber, new HashSet<>(memNumList));
                }
            }
            // An Entity page dimension always uses the report org view, overriding any per-area
            // Entity view.
            if (pageDims.containsKey(SysDimensionEnum.Entity.getNumber())) {
                viewMap.put(SysDimensionEnum.Entity.getNumber(), orgViewId);
            }

            // 获取浮动区域的行列分割特征行和分割行特征列
            List<ReportRelation> relationList = reportRelationMap == null ? null : reportRelationMap.get(multiAreaSetting.getAreaRange());

            // 关系特征不正确，过滤出去
            if (relationList != null) {
                // An area with a relation list is kept only if every relation in it names at least
                // one dimension. Areas with no relation entry for their range key yield no range.
                boolean isValid = true;
                for (ReportRelation relation : relationList) {
                    if (relation.getDimNumbers() == null || relation.getDimNumbers().length == 0) {
                        isValid = false;
                        break;
                    }
                }
                if (isValid) {
                    // The sequence advances only for areas that are added, so the ids of the
                    // returned ranges are consecutive.
                    checkRangeList.add(new CheckRange(seq.getAndIncrement(), viewMap, areaMemberMap, relationList));
                }
            }
        }
        return checkRangeList;
    }


    /**
     * 模板的视图Map
     * @param datesetId 数据集id
     * @param templateModel 模板
     * @return
     */
    private static Map<String, Long> getTemplateDimViews(Long datesetId, ITemplateModel templateModel, IModelCacheHelper modelCache) {
        // Dataset views are loaded first and template views are then put over them. For example,
        // dataset Entity -> v1 with template Entity -> v2 gives Entity -> v2.
        Map<String, Long> dimensionViews = new HashMap<>(16);
        Map<String, Long> viewsByDataSet = modelCache.getViewsByDataSet(datesetId);
        if (viewsByDataSet != null) {
            dimensionViews.putAll(viewsByDataSet);
        }
        Map<String, Long> templateDimViews = templateModel.getDimemsionViews();
        if (templateDimViews != null && templateDimViews.size() > 0) {
            dimensionViews.putAll(templateDimViews);
        }
        return dimensionViews;
    }

    /**
     * 界面报表 页面成员
     */
    public static Map<String, Collection<String>> getPageMems(Long orgViewId, Long orgId, Long yearPeriodId, Long dataTypeId, Long versionId, IModelCacheHelper modelCache, Map<String, Collection<String>> allDimMems, ITemplateModel templateModel) {

        // 界面报表，从界面中获 页面成员
        Map<String, Collection<String>> pageMembers = new HashMap<>(16);
        // A template without page dimensions gives an empty map, so no dimension is treated as a
        // page dimension later.
        List<IPageDimensionEntry> pageMems = templateModel.getPagemembentry();
        if (pageMems == null || pageMems.size() == 0) {
            return pageMembers;
        }
        Set<String> members = null;
        for (IPageDimensionEntry pageMem : pageMems) {
            String dimKey = pageMem.getDimension().getNumber();
            // The four dimensions in replaceDimSets take members from the report ids. Every other
            // page dimension reuses its recorded allDimMems collection.
            if (replaceDimSets.contains(dimKey)) {
                switch (dimKey) {
                    case "Entity":
                        Member member = modelCache.getMember(dimKey, orgViewId, orgId);
                        if (member != null) {
                            // Entity is looked up by the org id in the org view and expanded with
                            // range ONLY.
                            members = modelCache.getMember(dimKey, orgViewId, member.getNumber(), RangeEnum.ONLY.getIndex()).stream().map(BaseCache::getNumber).collect(Collectors.toSet());
                        }
                        pageMembers.put(dimKey, members);
                        break;
                    case "BudgetPeriod":
                        member = modelCache.getMember(dimKey, null, yearPeriodId);
                        // BudgetPeriod starts from the period member found by id and is expanded
                        // with range ALL, so the page period may hold several members.
                        members = modelCache.getMember(dimKey, null, member.getNumber(), RangeEnum.ALL.getIndex()).stream().map(BaseCache::getNumber).collect(Collectors.toSet());
                        pageMembers.put(dimKey, members);
                        break;
                    case "DataType":
                        member = modelCache.getMember(dimKey, null, dataTypeId);
                        // DataType and Version each hold just the single member found by its id.
                        pageMembers.put(dimKey, Sets.newHashSet(member.getNumber()));
                        break;
                    case "Version":
                        member = modelCache.getMember(dimKey, null, versionId);
                        pageMembers.put(dimKey, Sets.newHashSet(member.getNumber()));
                        break;
                    default:
                }
            } else {
                // The stored value is the same collection object as in allDimMems and is not
                // copied. It is null if the dimension was never recorded.
                pageMembers.put(dimKey, allDimMems.get(dimKey));
            }
        }
        return pageMembers;
    }
}
