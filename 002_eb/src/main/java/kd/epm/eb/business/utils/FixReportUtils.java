/*
 * Works out, for a fixed-layout report template, which member numbers each dimension covers,
 * joining members written in fixed cells with members that an OLAP float query returns for
 * floating areas. getMemberByTemplateScope hands fixed templates to the private getFloatData,
 * which walks every area: areas whose float position is 0 yield float row partitions, column
 * dimensions and column member combinations, while other areas give their row and column members
 * straight away. The second getFloatData turns the floating pieces into one FloatQueryRequest per
 * float partition, reuses cached rows where a FloatConfig carries them, and sends the rest to
 * OlapReportService. The returned float rows are kept in an instance field that
 * addFloatRelationList reads afterwards, so it must run after getMemberByTemplateScope on the same
 * object, and the current-organization setters must be called first for the entity filter to
 * apply.
 */
package kd.epm.eb.business.utils;

import com.alibaba.fastjson.JSON;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.BaseCache;
import kd.epm.eb.common.cache.propertycache.entity.MemberPropCache;
import kd.epm.eb.common.ebcommon.common.util.ThrowableHelper;
import kd.epm.eb.common.enums.RangeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.enums.dimensionEnums.RangeF7PropertyCataEnum;
import kd.epm.eb.common.examine.request.ReportRelation;
import kd.epm.eb.common.model.Dimension;
import kd.epm.eb.common.model.Member;
import kd.epm.eb.common.olapdao.FloatRows;
import kd.epm.eb.common.olapdao.OlapFloatOption;
import kd.epm.eb.common.utils.DimensionViewServiceHelper;
import kd.epm.eb.common.utils.LogStats;
import kd.epm.eb.common.utils.MemberServiceHelper;
import kd.epm.eb.common.utils.ModelServiceHelper;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.UserUtils;
import kd.epm.eb.common.utils.compress.NewGzipUtils;
import kd.epm.eb.olap.service.OlapReportService;
import kd.epm.eb.olap.service.request.FloatQueryRequest;
import kd.epm.eb.spread.adaptor.OlapQuerySync;
import kd.epm.eb.spread.baseplugin.AbstractReportPlugin;
import kd.epm.eb.spread.template.ITemplateModel;
import kd.epm.eb.spread.template.afix.FixTemplateModel;
import kd.epm.eb.spread.template.afix.multisetting.IMultiAreaSetting;
import kd.epm.eb.spread.template.afix.multisetting.MultiAreaSetting;
import kd.epm.eb.spread.template.arearangedim.IRowColDimensionEntry;
import kd.epm.eb.spread.template.dimension.DefaultDimMember;
import kd.epm.eb.spread.template.dimension.IDimensionMember;
import kd.epm.eb.spread.template.dimension.PageViewDimMember;
import kd.epm.eb.spread.template.partition.RowColPartition;
import kd.epm.eb.spread.template.spreadmanager.CellDimMember;
import kd.epm.eb.spread.template.spreadmanager.sheet.ECell;
import kd.epm.eb.spread.template.spreadmanager.sheet.ISheet;
import kd.epm.eb.spread.template.viewpointdim.IViewPointDimensionEntry;
import kd.epm.eb.spread.utils.ReportVar.ReportVarUtil;
import kd.epm.eb.spread.utils.SpreadConfigUtils;

import org.apache.commons.collections4.CollectionUtils;
import org.jetbrains.annotations.NotNull;

/**
 * Not a static helper: each instance keeps the organization filter values and the float rows of
 * its latest getMemberByTemplateScope run.
 */
public class FixReportUtils {

    // 当前组织，用于过滤浮动的组织成员
    private String currentOrgNumber = null;
    /**
     * Long number of the current organization; while non-null, Entity float members are narrowed
     * to this organization and to members whose long number starts with it plus "!", unless the
     * spread config turns the filter off.
     */
    private String currentOrgLongNumber= null;

    /**
     * Float rows from the latest query, including any reused from the cache; it is reassigned,
     * possibly to null, on every fixed-template run and is what addFloatRelationList reads.
     */
    private List<FloatRows> flowRowsList = null;

    private static Log log = LogFactory.getLog(FixReportUtils.class);

    /**
     * Same as the full overload with no FloatConfig, so floating areas are queried instead of
     * being read from a cache.
     */
    public Map<String, Set<String>> getMemberByTemplateScope(Long reportId, @NotNull ITemplateModel templateModel,
                                                             MemberPropCache memberPropCache, @NotNull Map<String, Collection<String>> pageMembers,
                                                             Map<String, Map<String, String>> varValues,
                                                             Boolean includeNotLeaf,
                                                             boolean floatOpt) {
        return getMemberByTemplateScope(reportId, templateModel, memberPropCache,
                pageMembers, varValues, includeNotLeaf, floatOpt, null);
    }

    /**
     * Returns dimension number to member numbers for fixed templates and an empty immutable map
     * for every other template type. The walk is timed by a LogStats whose end mark and log line
     * are written in the finally block, so they appear even when the float query throws. For fixed
     * templates includeNotLeaf must be non-null because it is unboxed inside.
     */
    public Map<String, Set<String>> getMemberByTemplateScope(Long reportId, @NotNull ITemplateModel templateModel,
                                                             MemberPropCache memberPropCache, @NotNull Map<String, Collection<String>> pageMembers,
                                                             Map<String, Map<String, String>> varValues,
                                                             Boolean includeNotLeaf,
                                                             boolean floatOpt, FloatConfig config
    ) {

        LogStats stats = new LogStats("budget-examine_log:");
        stats.addInfo("begin-float-data.");
        Map<String, Set<String>> floatMembers = null;
        try {
            if (templateModel instanceof FixTemplateModel) {
                floatMembers = getFloatData(reportId, (FixTemplateModel) templateModel,
                        memberPropCache, pageMembers, varValues, includeNotLeaf, floatOpt, config);
                log.info("getMemberByTemplateScope=" + JSON.toJSONString(floatMembers));
            } else {
                // 这里不知道普通模板要什么成员，提供空集合
                floatMembers = Collections.emptyMap();
            }
        } finally {
            stats.addInfo("end-float-data.");
            log.info(stats.toString());
        }

        return floatMembers;
    }

    /**
     * Builds the result in three passes: collect per-area float and fixed members, run the float
     * query, then merge float row items, float column members and fixed members into one
     * insertion-ordered map. The float rows are also stored in flowRowsList as a side effect.
     */
    private Map<String, Set<String>> getFloatData(Long reportId, @NotNull FixTemplateModel templateModel,
                                                  MemberPropCache memberPropCache, @NotNull Map<String, Collection<String>> pageMembers,
                                                  Map<String, Map<String, String>> varValues, Boolean includeNotLeaf, boolean floatOpt, FloatConfig config) {

        //区域-区间
        Map<String, IMultiAreaSetting> areaIndexMap = Maps.newLinkedHashMap();
        //按区域存储浮动行维度成员
        Map<String, List<Dimension[]>> areaFloatRowDims = Maps.newLinkedHashMap();
        //按区域存储浮动列维度成员
        Map<String, List<Dimension>> areaFloatColDims = Maps.newLinkedHashMap();
        //按区域存储浮动列分区成员
        Map<String, List<Member[]>> areaFloatColSections = Maps.newLinkedHashMap();

        // Keys each area by the text before the first colon of its range, so "B3:F20" becomes
        // "B3"; later lookups use getAreaRangeStart(), and an area with a repeated start replaces
        // the earlier one.
        templateModel.getAreaRanges().forEach(e ->{
            IMultiAreaSetting setting = areaIndexMap.put(e.getAreaRange().split(":")[0], e);
        });

        //按维度存储不浮动的维度成员
        Map<String, Set<String>> noFixMemberMap = Maps.newLinkedHashMap();

        Long modelId = templateModel.getModelId();

        // The cache helper is fetched once and reused for every leaf check and member lookup in
        // this pass; datasetId is only used to keep property-referenced accounts inside the
        // template's dataset.
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelId);
        Long datasetId = templateModel.getTemplateBaseInfo().getDatasetID();

        AbstractReportPlugin.checkDimensionisAll(templateModel);
        for (IMultiAreaSetting multiAreaSetting : templateModel.getAreaRanges()) {
            String areaIndex = multiAreaSetting.getAreaRangeStart();
            // Areas whose getFloatOnWhere() is 0 take the floating path; any other value treats
            // the area as fixed and only its row and column members are collected.
            if (multiAreaSetting.getFloatOnWhere() == 0) {
                List<Member[]> floatColMembers = getFloatColSection(templateModel.getModelId(),
                        areaIndexMap.get(areaIndex),
                        varValues, includeNotLeaf, modelCacheHelper, templateModel);
                // An area whose column cells yield no combination (or, with includeNotLeaf false,
                // none made only of leaves) is dropped entirely, including its fixed row cells,
                // and the query pass later builds no request for it.
                if (floatColMembers == null || floatColMembers.isEmpty()) {
                    continue;
                }
                //多区域行维度浮动区间
                List<Dimension[]> floatDimensions = new LinkedList<>();
                // One Dimension array is built per float info, in the order of getFloatInfos();
                // the query pass picks an array by request sequence number, so this order must
                // match the one used there.
                multiAreaSetting.getFloatInfos().forEach(floatInfo -> {
                    RowColPartition rowColPartition = floatInfo.getPartition();
                    List<IRowColDimensionEntry> rowColDimensionEntries = rowColPartition.getRowColDimensionEntries();
                    //一个行维度分区
                    Dimension[] oneFloatRowDims = new Dimension[rowColPartition.getRowColDimensionEntries().size()];
                    // Each row dimension entry becomes one Dimension holding its members, stored
                    // at the same index as the entry.
                    for (int rowIndex = 0; rowIndex < rowColDimensionEntries.size(); rowIndex++) {
                        Dimension rowDimension = new Dimension();
                        rowDimension.setNumber(rowColDimensionEntries.get(rowIndex).getDimension().getNumber());
                        // The view id is looked up per dimension and area, so leaf checks use the
                        // hierarchy shown in this area.
                        Long rowViewId = DimensionViewServiceHelper.getViewId(templateModel.getDimemsionViews(), rowDimension.getNumber(), multiAreaSetting.getAreaRangeStart());
                        for (IDimensionMember dimensionMember : rowColDimensionEntries.get(rowIndex).getMembers()) {
                            // Members are cast to DefaultDimMember to read the exclude flag, so
                            // entries here must be of that type or the cast throws
                            // ClassCastException.
                            boolean isExclude = ((DefaultDimMember) dimensionMember).getIsExclude();

                            // 属性成员特殊处理，解析为引用成员
                            if (RangeF7PropertyCataEnum.Property.getIndex().equals(dimensionMember.getType())) {
                                // A property member stands for the members that reference its
                                // property value; each referenced member becomes a plain member
                                // with range ONLY, keeps the exclude flag, and skips the leaf
                                // check that ordinary members get.
                                Set<String> refMembers = memberPropCache.getRefMembersByLongNumber(rowDimension.getNumber(),
                                        dimensionMember.getLongNumber());
                                if (CollectionUtils.isNotEmpty(refMembers)) {
                                    for (String refMember : refMembers) {
                                        //属性对应成员的维度可能不属于当前模型，加数据集控制
                                        if (SysDimensionEnum.Account.getNumber().equals(rowDimension.getNumber())) {
                                            kd.epm.eb.common.cache.impl.Member cachedMember = modelCacheHelper.getMember(SysDimensionEnum.Account.getNumber(),
                                                    null, refMember);
                                            // Referenced accounts missing from the model cache or
                                            // stored under another dataset id are skipped, so such
                                            // an account never reaches the float query.
                                            if(cachedMember == null || datasetId.longValue() != cachedMember.getDatasetId().longValue()) {
                                                continue;
                                            }
                                        }
                                        Member member = new Member(rowDimension);
                                        member.setNumber(refMember);
                                        member.setExclude(isExclude);//只要上一层排除，下一层也需要排除，所以继承
                                        member.setRange(RangeEnum.ONLY.getIndex());
                                        rowDimension.add(member);
                                    }
                                }
                                // The property member itself is never added; only its references
                                // are.
                                continue;
                            }


                            // 普通成员，按成员处理
                            Member member = new Member(rowDimension);
                            member.setNumber(dimensionMember.getNumber());
                            // Variable placeholders are resolved to real member numbers through
                            // varValues before any cache lookup, and the resolved number replaces
                            // the template number.
                            String realDimByVar = ReportVarUtil.getRealDimByVar(templateModel.getModelId(), member.getNumber(), rowDimension.getNumber(), varValues);
                            member.setNumber(realDimByVar);
                            member.setExclude(isExclude);//只要上一层排除，下一层也需要排除，所以继承
                            member.setRange(dimensionMember.getScope());
                            // With includeNotLeaf true the member is kept as written with its
                            // scope; otherwise it is kept only if the resolved number exists in
                            // the area's view and is a leaf, so a parent member written with a
                            // descendant range is dropped here.
                            if (includeNotLeaf) {
                                rowDimension.add(member);
                            } else {
                                kd.epm.eb.common.cache.impl.Member cachedMember = modelCacheHelper.getMember(rowDimension.getNumber(), rowViewId, realDimByVar);
                                if (cachedMember != null && cachedMember.isLeaf()) {
                                    rowDimension.add(member);
                                }
                            }

                        }
                        oneFloatRowDims[rowIndex] = rowDimension;
                    }
                    floatDimensions.add(oneFloatRowDims);
                });
                // Row partitions, derived column dimensions and column combinations are all stored
                // under the same area start key for the query pass.
                areaFloatRowDims.put(areaIndex, floatDimensions);
                //多区域列维度浮动区间
                areaFloatColDims.put(areaIndex, getFloatColDims(areaIndex, floatDimensions, templateModel, areaIndexMap.get(areaIndex),
                        pageMembers, memberPropCache, varValues, includeNotLeaf, modelCacheHelper));
                areaFloatColSections.put(areaIndex, floatColMembers);

                //该区域的行维度成员临时存储
                multiAreaSetting.getAreaSheet().iteratorECells(cell -> {
                    Object _dimNumber = cell.getUserObject("dimnumber");
                    Object _memberNumber = cell.getUserObject("number");
                    if (_dimNumber != null && _memberNumber != null) {
                        String dimNumber = String.valueOf(_dimNumber);

                        Long viewId = DimensionViewServiceHelper.getViewId(templateModel.getDimemsionViews(), dimNumber, multiAreaSetting.getAreaRangeStart());
                        String memberNumber = String.valueOf(_memberNumber);
                        if (multiAreaSetting.getRowdims().contains(dimNumber)) {
                            //行维度
                            Set<String> fixMembers = noFixMemberMap.computeIfAbsent(dimNumber, f -> Sets.newLinkedHashSet());
                            memberNumber = ReportVarUtil.getRealDimByVar(modelId, memberNumber, dimNumber, varValues);
                            if (includeNotLeaf) {
                                fixMembers.add(memberNumber);
                            } else {
                                kd.epm.eb.common.cache.impl.Member cachedMember = modelCacheHelper.getMember(dimNumber, viewId, memberNumber);
                                if (cachedMember != null && cachedMember.isLeaf()) {
                                    fixMembers.add(memberNumber);
                                }
                            }
                        }
                    }
                });

            } else {
                // Fixed areas contribute their row and column members by scope; a null map means
                // the area adds nothing. Each member is resolved through varValues and, when
                // includeNotLeaf is false, kept only if it is a leaf in the area's view.
                Map<String, Collection<Member>> allDimMembers = templateModel.retrieveRowColMembersWithScope(areaIndex);
                if (allDimMembers == null) {
                    continue;
                }
                for (Map.Entry<String, Collection<Member>> entry : allDimMembers.entrySet()) {
                    Long viewId = DimensionViewServiceHelper.getViewId(templateModel.getDimemsionViews(), entry.getKey(), areaIndex);
                    Set<String> noFixMember = noFixMemberMap.computeIfAbsent(entry.getKey(), f -> Sets.newLinkedHashSet());
                    for (Member member : entry.getValue()) {
                        String realDimByVar = ReportVarUtil.getRealDimByVar(templateModel.getModelId(), member.getNumber(), entry.getKey(), varValues);
                        if (includeNotLeaf) {
                            noFixMember.add(realDimByVar);
                        } else {
                            kd.epm.eb.common.cache.impl.Member member1 = modelCacheHelper.getMember(entry.getKey(), viewId, realDimByVar);
                            if (member1 != null && member1.isLeaf()) {
                                noFixMember.add(realDimByVar);
                            }
                        }

                    }
                }
            }
        }

        // The result keeps insertion order: float row items first, then float column members, then
        // fixed members.
        Map<String, Set<String>> floatMember = Maps.newLinkedHashMap();
        //获得区域的浮动行成员
        flowRowsList = getFloatData(reportId, templateModel, areaFloatRowDims, areaFloatColDims, areaFloatColSections,
                varValues, floatOpt, config);
        if (flowRowsList != null && !flowRowsList.isEmpty()) {
            // Each FloatRow's column items are positional against getFloatDims(): with float dims
            // [Entity, Account], a row [E01, A100] adds E01 under Entity and A100 under Account.
            for (FloatRows floatRows : flowRowsList) {
                List<String> floatDims = floatRows.getFloatDims();
                for (int i = 0; i < floatDims.size(); i++) {
                    String dimNumber = floatDims.get(i);
                    Set<String> _members = floatMember.computeIfAbsent(dimNumber, f -> Sets.newLinkedHashSet());

                    for (FloatRows.FloatRow floatRow : floatRows.getFloatRows()) {
                        _members.add(floatRow.getColItems().get(i));
                    }
                }
            }
        }
        // Float column dimensions carry page, viewpoint and non-floating row and column members,
        // so they are added even when the query returned no rows.
        for (List<Dimension> dimensions : areaFloatColDims.values()) {
            for (Dimension dimension : dimensions) {
                Set<String> _members = floatMember.computeIfAbsent(dimension.getNumber(), f -> Sets.newLinkedHashSet());
                for (Member member : dimension.getMembers()) {
                    _members.add(member.getNumber());
                }
            }
        }


        // Fixed members are merged last; for a dimension not yet in the result, the fixed set
        // object itself is stored rather than a copy.
        if (!noFixMemberMap.isEmpty()) {

            for (Map.Entry<String, Set<String>> entry : noFixMemberMap.entrySet()) {
                Set<String> _members = floatMember.get(entry.getKey());
                if (_members != null) {
                    _members.addAll(entry.getValue());
                } else {
                    floatMember.put(entry.getKey(), entry.getValue());
                }
            }
        }

        return floatMember;
    }



    /**
     * Builds one FloatQueryRequest per float info of each floating area and returns cached float
     * rows followed by the OLAP answer. Returns null when there are no float row dimensions or no
     * column combinations, which leaves flowRowsList null. A failing OLAP call is logged and
     * rethrown as a KDBizException carrying the cause's message.
     */
    private List<FloatRows> getFloatData(Long reportId, @NotNull ITemplateModel templateModel,
                                         Map<String, List<Dimension[]>> areaFloatRowDims,
                                         Map<String, List<Dimension>> areaFloatColDims,
                                         Map<String, List<Member[]>> areaFloatColSection,
                                         Map<String, Map<String, String>> varValues, boolean floatOpt, FloatConfig config) {
        if (areaFloatRowDims.isEmpty() || areaFloatColSection == null || areaFloatColSection.isEmpty()) {
            return null;
        }
        Long modelId = templateModel.getModelId();
        Long datasetId = templateModel.getTemplateBaseInfo().getDatasetID();

        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelId);

        Map<String, List<FloatRows>> floatRowsByArea = null;
        // When config carries a cache string it is Base64-decoded and decompressed; only a Map
        // result is used, read as area start to FloatRows list, and anything else is ignored so
        // every area is queried.
        if (config != null && StringUtils.isNotEmpty(config.floatMemberCache)) {
            Object _object = NewGzipUtils.unCompressFormBase64(config.floatMemberCache);
            if (_object instanceof Map) {
                floatRowsByArea = (Map<String, List<FloatRows>>) _object;
            }
        }
        // When this config flag is true, Entity members are not narrowed to the current
        // organization.
        boolean excludeOrgFilter = SpreadConfigUtils.getFloatReportNeedFilterCurrentEntity();
        List<FloatRows> flowRowsList = new ArrayList<>();
        List<FloatQueryRequest> requests = new LinkedList<>();
        for (IMultiAreaSetting multiAreaSetting : templateModel.getAreaRanges()) {
            if (multiAreaSetting.getFloatOnWhere() != 0) {
                continue;
            }
            int partitionSeq = 0; //分区序号
            String areaIndex = multiAreaSetting.getAreaRangeStart();

            // An area found in the cache with a non-null list reuses those rows and builds no
            // request; a cached null falls through to a fresh query.
            if (floatRowsByArea != null && floatRowsByArea.containsKey(areaIndex)) {
                List<FloatRows> floatRows = floatRowsByArea.get(areaIndex);
                if (floatRows != null) {
                    flowRowsList.addAll(floatRowsByArea.get(areaIndex));
                    continue;
                }

            }

            List<Dimension[]> floatRowDims = areaFloatRowDims.get(areaIndex);
            List<Dimension> floatColDims = areaFloatColDims.get(areaIndex);

            for (MultiAreaSetting.FloatInfo floatInfo : multiAreaSetting.getFloatInfos()) {
                FloatQueryRequest request = new FloatQueryRequest();
                request.setModelId(modelId);
                request.setDatasetId(datasetId);
                request.setNumber(areaIndex);
                // partitionSeq advances for every float info, even when the request is skipped
                // below, so the sequence stays equal to the float info's index and selects the
                // matching row partition from floatRowDims.
                request.setSeq(partitionSeq++);
                request.setRangeType(floatInfo.getRangeType());
                request.setFilterTopItems(floatInfo.isFilterTopItems());

                List<String> floatDims = new LinkedList<>();

                FloatQueryRequest.FixedDim fixedDim = new FloatQueryRequest.FixedDim();
                fixedDim.setDimNumbers(new LinkedList<>());
                fixedDim.setMemberNumbers(new LinkedList<>());

                // Area viewpoint members are fixed for the query: their dimensions come first in
                // the fixed dimension list and their members are prefixed to every column
                // combination, so with viewpoint {Version: V1}, column dims [Period] and
                // combinations [M01], [M02] the fixed lists become [V1, M01] and [V1, M02]. It is
                // recomputed for each float info of the area.
                Map<String, PageViewDimMember> apv = getAreaPageViewDims(multiAreaSetting, modelCacheHelper, templateModel.getDimemsionViews(), templateModel.getTemplateBaseInfo().getNumber());

                List<String> apvMems = new LinkedList<>();
                if (apv != null && apv.size() > 0) {
                    // Dimension numbers and member numbers are appended in the same loop, keeping
                    // both lists aligned position by position.
                    for (Map.Entry<String, PageViewDimMember> entry : apv.entrySet()) {
                        if (entry.getKey() == null || entry.getValue() == null) {
                            continue;
                        }
                        fixedDim.getDimNumbers().add(entry.getKey());
                        apvMems.add(entry.getValue().getNumber());
                    }
                }

                //列维度
                List<String> colDims = multiAreaSetting.getColdims();
                fixedDim.getDimNumbers().addAll(colDims);

                // Column combinations come from the section stored for this area; an area without
                // one yields an empty list, no fixed members and so no request.
                List<List<CellDimMember>> colPartitionDimMems = getColpartitionDimMems(areaFloatColSection.get(areaIndex));
                for (List<CellDimMember> cellDimMembers : colPartitionDimMems) {
                    // A combination that is null or holds null is rejected with a business
                    // exception naming the area start.
                    if (cellDimMembers == null || cellDimMembers.contains(null)) {
                        throw new KDBizException(ResManager.loadResFormat("报表模板在浮动数据区域%1中列维成员设置不完整，请检查模板设置并重新发布。",
                                "OlapQuerySync_8", "epm-eb-spread", new Object[] {areaIndex}));

                    }
                    // Property column members are left out of the fixed member list; only plain
                    // member numbers are sent.
                    List<String> mems = cellDimMembers.stream().filter(e-> !(e.isProperty())).map(CellDimMember::getDimMemberNumber).collect(Collectors.toList());
                    if (apvMems.size() > 0) {
                        List<String> fixMems = new LinkedList<>(apvMems);
                        fixMems.addAll(mems);
                        fixedDim.getMemberNumbers().add(fixMems);
                    } else {
                        fixedDim.getMemberNumbers().add(mems);
                    }
                }
                // Without any fixed member combination this float info gets no request;
                // partitionSeq has already advanced.
                if (fixedDim.getMemberNumbers().isEmpty()) {
                    continue;
                }
                request.setFixedDim(fixedDim);

                Map<String, Long> dimViews = new HashMap<>(16);
                // memberInfo maps each dimension to the members the query may use: it starts from
                // the derived float column dimensions, area viewpoint dimensions then replace
                // their entry with the single viewpoint member, and the loops below add
                // column-cell members and float row members.
                Map<String, Set<String>> memberInfo = new HashMap<>(16);
                if (floatColDims != null) {
                    floatColDims.forEach(e -> memberInfo.put(e.getNumber(), e.getMembers().stream().map(Member::getNumber).collect(Collectors.toSet())));
                }
                if (!apv.isEmpty()) {
                    apv.forEach((k,v) -> {
                        Set<String> set = memberInfo.put(k, Sets.newHashSet(v.getNumber()));
                    });
                }


                // Column dimension i takes the i-th member of every combination; a combination
                // shorter than the dimension list contributes nothing for the missing positions.
                for (int i = 0; i < colDims.size(); i++) {
                    String dimNumber = colDims.get(i);
                    for (int j = 0; j < colPartitionDimMems.size(); j++) {
                        Set<String> memNumbers = memberInfo.computeIfAbsent(dimNumber, f -> new HashSet<>());
                        // cellDimMembers中的成员数量和colDims对应
                        List<CellDimMember> cellDimMembers = colPartitionDimMems.get(j);
                        CellDimMember cellDimMember = cellDimMembers.size() > i ? cellDimMembers.get(i) : null;
                        if (cellDimMember != null) {
                            memNumbers.add(cellDimMember.getDimMemberNumber());
                        }

                    }
                }

                // The row partition is chosen by this request's sequence number, so float info n
                // uses the n-th Dimension array; only dimensions that carry members become float
                // dimensions, in partition order.
                if (floatRowDims != null && floatRowDims.size() > request.getSeq()) {
                    Dimension[] dimensionArray = floatRowDims.get(request.getSeq());
                    if (dimensionArray != null) {
                        for (Dimension dimension : dimensionArray) {
                            String dimNumber = dimension.getNumber();
                            Long viewId = DimensionViewServiceHelper.getViewId(templateModel.getDimemsionViews(), dimNumber, areaIndex);
                            dimViews.put(dimNumber, viewId);
                            if (dimNumber != null && dimension.getMembers() !=null && dimension.getMembers().size() > 0) {
                                floatDims.add(dimNumber);
                                Set<String> memNumbers = memberInfo.computeIfAbsent(dimNumber, f -> new HashSet<>());
                                Set<String> exmemNumbers = new HashSet<>(16);//排除的成员
                                Set<String> tempNumbers = new HashSet<>(16);
                                for (Member member : dimension.getMembers()) {
                                    boolean exclude = member.isExclude();
                                    // Each member is expanded through the cache by its range in
                                    // the area's view; a null result adds nothing.
                                    List<kd.epm.eb.common.cache.impl.Member> cacheMems = modelCacheHelper.getMember(dimNumber, viewId, member.getNumber(), member.getRange());
                                    if (cacheMems != null) {
                                        if (floatInfo.getRangeType() == 0) {
                                            // 范围类型为0时只浮动叶子成员
                                            cacheMems = cacheMems.stream().filter(e -> e.isLeaf()).collect(Collectors.toList());
                                        }

                                        List<String> collect = null;
                                        // The entity filter runs only when a current organization
                                        // long number is set, the dimension is Entity and the
                                        // config flag allows it. It keeps the organization itself
                                        // by number plus members whose long number starts with its
                                        // long number and "!", so with 100!200 a member
                                        // 100!200!300 is kept while 100!2001 is not.
                                        if (getCurrentOrgLongNumber() != null && SysDimensionEnum.Entity.getNumber().equals(dimNumber) && !excludeOrgFilter) {
                                            collect = cacheMems.stream().filter(e -> (e.getNumber() != null && e.getNumber().equals(getCurrentOrgNumber())) || (e.getLongNumber() != null && e.getLongNumber().startsWith(getCurrentOrgLongNumber() + "!"))).map(BaseCache::getNumber).collect(Collectors.toList());
                                        } else {
                                            collect = cacheMems.stream().map(BaseCache::getNumber).collect(Collectors.toList());
                                        }
                                        // Included and excluded expansions are gathered separately
                                        // and the excluded set is removed only after all members
                                        // are seen, so exclusion wins regardless of order:
                                        // including A (A1, A2, A3) and excluding A2 leaves A1 and
                                        // A3.
                                        if (exclude) {
                                            exmemNumbers.addAll(collect);
                                        } else {
                                            tempNumbers.addAll(collect);
                                        }
                                    }
                                }
                                if (CollectionUtils.isNotEmpty(exmemNumbers)) {
                                    tempNumbers.removeAll(exmemNumbers);
                                }
                                if (CollectionUtils.isNotEmpty(tempNumbers)) {
                                    memNumbers.addAll(tempNumbers);
                                }
                            }

                        }
                    }
                }
                request.setFloatDims(floatDims);
                request.setMemberInfo(memberInfo);

                // Every dimension in memberInfo, not only the float ones, gets its view id so all
                // member sets are read in the area's views.
                memberInfo.keySet().forEach(d -> dimViews.put(d, DimensionViewServiceHelper.getViewId(templateModel.getDimemsionViews(), d, areaIndex)));
                request.setViewMap(dimViews);

                // 用户没有模型根权限，并且需要过滤顶层成员
                if (request.getRangeType() == 1 && request.isFilterTopItems() && !ModelServiceHelper.isUserHasRootPermByModel(UserUtils.getUserId(), request.getModelId())) {
                    OlapQuerySync.filterTopItems(modelCacheHelper, floatDims, memberInfo, dimViews);
                }
                log.info("request:{}", request.toString());
                requests.add(request);
            }

        }
        // Blank member numbers are stripped from every set, and a request left with any empty
        // member set is removed, since a dimension with no members gives the query nothing to
        // combine.
        Iterator<FloatQueryRequest> iterator = requests.iterator();
        while (iterator.hasNext()) {
            FloatQueryRequest request = iterator.next();
            Map<String, Set<String>> memberInfo = request.getMemberInfo();
            memberInfo.forEach((k, v) -> v.removeIf(StringUtils::isEmpty));
            boolean hasEmptyMembers = memberInfo.values().stream().anyMatch(v -> CollectionUtils.isEmpty(v));

            if (hasEmptyMembers) {
                iterator.remove();
            }
        }


        // All remaining requests go out in one call keyed by the template id, and floatOpt sets
        // whether row member info is collected. Query results are appended after any cached rows
        // already in the list.
        try {
            OlapFloatOption olapFloatOption = new OlapFloatOption();
            olapFloatOption.setCollectRowMemberInfo(floatOpt);
            flowRowsList.addAll(OlapReportService.getInstance().getFloatMember(templateModel.getTemplateBaseInfo().getId(), requests, olapFloatOption));
            return flowRowsList;
        } catch (Exception ex) {
            log.error("budget-olap-log : ", ex);
            throw new KDBizException(ResManager.loadResFormat("olap查询浮动成员失败，%1", "OlapQuerySync_5", "epm-eb-spread",
                    new Object[]{ThrowableHelper.getMessage(ex)}));
        }

    }




    /**
     * Turns each column combination into a list of CellDimMember values carrying the member number
     * and property flag. Null arrays and null entries are skipped, so a combination with a null
     * slot comes out shorter with later members moved forward; a null input gives an empty list.
     */
    private List<List<CellDimMember>> getColpartitionDimMems(List<Member[]> members) {
        List<List<CellDimMember>> cellDimMems = new LinkedList<>();
        if (members != null) {
            for (Member[] memArray : members) {
                if (memArray != null) {
                    List<CellDimMember> cellDimMembers = new ArrayList<>(memArray.length);
                    Member member;
                    for (int i = 0; i < memArray.length; i++) {
                        if ((member = memArray[i]) != null) {
                            CellDimMember cellDimMember = new CellDimMember(member.getNumber());
                            if(member.isProperty()){
                                cellDimMember.setProperty(true);
                            }
                            cellDimMembers.add(cellDimMember);
                        }
                    }
                    cellDimMems.add(cellDimMembers);
                }
            }
        }
        return cellDimMems;
    }

    /**
     * Maps each area viewpoint dimension number to its member and leaf flag, looking the member up
     * in the area's view. A member missing from the cache is reported through
     * MemberServiceHelper.memberNotExist and not put in the map; a null area gives an empty map,
     * and a dimension listed twice keeps its last entry.
     */
    private Map<String, PageViewDimMember> getAreaPageViewDims(IMultiAreaSetting multiAreaSetting, IModelCacheHelper modelCacheHelper,
                                                               Map<String, Long> dimViews, String templateNum) {
        Map<String, PageViewDimMember> areaPageViewDims = new HashMap<>(16);
        if (multiAreaSetting != null) {
            List<IViewPointDimensionEntry> hidedims = multiAreaSetting.getAreaViewpointmembentry();
            String areaIndex = multiAreaSetting.getAreaRangeStart();
            for (IViewPointDimensionEntry hidedim : hidedims) {

                String dimNumber = hidedim.getDimension().getNumber();
                String memNumber = hidedim.getMember().getNumber();
                Long viewId = DimensionViewServiceHelper.getViewId(dimViews, dimNumber, areaIndex);
                kd.epm.eb.common.cache.impl.Member member = modelCacheHelper.getMember(dimNumber, viewId, memNumber);
                if (member != null) {
                    PageViewDimMember pageViewDimMember = new PageViewDimMember(memNumber, member.isLeaf());
                    areaPageViewDims.put(hidedim.getDimension().getNumber(), pageViewDimMember);
                } else {
                    MemberServiceHelper.memberNotExist(dimNumber, memNumber, viewId, templateNum);
                }
            }
        }
        return areaPageViewDims;
    }



    /**
     * 计算多区域浮动区间的列维度。
     * 行列、页面和视点维度中，除浮动行维度外的维度都作为列维度
     */
    private List<Dimension> getFloatColDims(String areaIndex, List<Dimension[]> floatRowDims, FixTemplateModel templateModel, IMultiAreaSetting multiAreaSetting,
                                            @NotNull Map<String, Collection<String>> pageMembers, MemberPropCache memberPropCache, Map<String, Map<String, String>> varValues,
                                            Boolean includeNotLeaf, IModelCacheHelper modelCacheHelper) {
        List<Dimension> result = new LinkedList<>();

        // Starts from the area's row and column members, then adds page members and the template's
        // viewpoint members into the same map, creating dimension entries where needed; page
        // members are resolved through varValues and, with includeNotLeaf false, kept only as
        // leaves in the area's view.
        Map<String, Collection<Member>> allDimMembers = templateModel.retrieveRowColMembersWithScope(areaIndex);
        if (pageMembers != null) {
            for (Map.Entry<String, Collection<String>> entry : pageMembers.entrySet()) {
                Long viewId = DimensionViewServiceHelper.getViewId(templateModel.getDimemsionViews(), entry.getKey(), areaIndex);
                Collection<Member> members = allDimMembers.computeIfAbsent(entry.getKey(), f -> new ArrayList<>());
                for (String memberNum : entry.getValue()) {
                    String _memberNum = ReportVarUtil.getRealDimByVar(templateModel.getModelId(), memberNum, entry.getKey(), varValues);
                    // 添加叶子或非叶子成员
                    if (includeNotLeaf) {
                        members.add(new Member(null, _memberNum, _memberNum));
                    } else {
                        kd.epm.eb.common.cache.impl.Member member = modelCacheHelper.getMember(entry.getKey(), viewId, _memberNum);
                        if (member != null && member.isLeaf()) {
                            members.add(new Member(null, _memberNum, _memberNum));
                        }
                    }

                }
            }
        }
        // Viewpoint members come from the template-level viewpoint rather than the area's own
        // viewpoint entries; each keeps its id and name and takes the resolved number.
        List<IViewPointDimensionEntry> viewDims = templateModel.getViewpointmembentry();
        if (viewDims != null && !viewDims.isEmpty()) {
            for (IViewPointDimensionEntry entry : viewDims) {
                Collection<Member> members = allDimMembers.computeIfAbsent(entry.getDimension().getNumber(), f -> new ArrayList<>());
                IDimensionMember _member = entry.getMember();
                Member member = new Member(_member.getId());

                String realDimByVar = ReportVarUtil.getRealDimByVar(templateModel.getModelId(), _member.getNumber(), entry.getDimension().getNumber(), varValues);
                member.setNumber(realDimByVar);
                member.setName(_member.getName());
                // 添加叶子或非叶子成员
                if (includeNotLeaf) {
                    members.add(member);
                } else {
                    Long viewId = DimensionViewServiceHelper.getViewId(templateModel.getDimemsionViews(), entry.getDimension().getNumber(), areaIndex);
                    kd.epm.eb.common.cache.impl.Member cachedMember = modelCacheHelper.getMember(entry.getDimension().getNumber(), viewId, realDimByVar);
                    if (cachedMember != null && cachedMember.isLeaf()) {
                        members.add(member);
                    }
                }

            }
        }

        // 存在行维度区间，所有列维度都算为查询的列维
        if (floatRowDims != null && floatRowDims.size() > 0) {
            // Only the dimensions of the first row partition are excluded; every other dimension
            // becomes one column Dimension whose members have range ONLY. Without any row
            // partition the result is empty.
            Set<String> dimNums = Arrays.stream(floatRowDims.get(0)).map(d -> d.getNumber()).collect(Collectors.toSet());

            for (Map.Entry<String, Collection<Member>> entry : allDimMembers.entrySet()) {
                String dimNumber = entry.getKey();
                if (dimNums.contains(dimNumber)) {
                    continue;
                }
                Dimension dimension = new Dimension();
                dimension.setNumber(dimNumber);
                entry.getValue().forEach(m -> {
                    //注意属性成员要解析为引用成员
                    if (RangeF7PropertyCataEnum.Property.getIndex().equals(m.getType())) {
                        Set<String> refMembers = memberPropCache.getRefMembersByLongNumber(dimension.getNumber(),
                                m.getLongNumber());
                        if (CollectionUtils.isNotEmpty(refMembers)) {
                            for (String refMember : refMembers) {
                                Member member = new Member(dimension);
                                member.setNumber(refMember);
                                member.setRange(RangeEnum.ONLY.getIndex());
                                dimension.add(member);
                            }
                        }
                    } else {
                        Member member = new Member(dimension);
                        String realDimByVar = ReportVarUtil.getRealDimByVar(templateModel.getModelId(), m.getNumber(), dimension.getNumber(), varValues);
                        member.setNumber(realDimByVar);
                        member.setRange(RangeEnum.ONLY.getIndex());
                        // 添加叶子或非叶子成员
                        if (includeNotLeaf) {
                            dimension.add(member);
                        } else {
                            Long viewId = DimensionViewServiceHelper.getViewId(templateModel.getDimemsionViews(), dimension.getNumber(), areaIndex);
                            kd.epm.eb.common.cache.impl.Member cachedMember = modelCacheHelper.getMember(dimension.getNumber(), viewId, realDimByVar);
                            if (cachedMember != null && cachedMember.isLeaf()) {
                                dimension.add(member);
                            }
                        }

                    }
                });
                result.add(dimension);

            }
        }

        return result;
    }


    /**
     * 获得多区域浮动区域中按列排列的列维成员
     */
    public List<Member[]> getFloatColSection(Long modelId, IMultiAreaSetting multiAreaSetting, Map<String, Map<String, String>> varValues,
                                             Boolean includeNotLeaf, @NotNull IModelCacheHelper modelCacheHelper, @NotNull FixTemplateModel templateModel) {
        // Returns null without an area setting, and an empty list when the area has no column
        // dimensions or no tagged cells.
        if (multiAreaSetting == null) {
            return null;
        }
        List<Member[]> result = new LinkedList<>();

        List<String> colDims = multiAreaSetting.getColdims();
        if (colDims == null || colDims.isEmpty()) {
            return result;
        }
        ISheet sheet = multiAreaSetting.getAreaSheet();
        //按列存储列维成员单元格
        List<List<ECell>> allColMemCells = new LinkedList<>();
        // Scans the area sheet column by column and, within a column, from the top row down,
        // collecting cells tagged with a column dimension number; each sheet column holding such
        // cells becomes one combination in row order, so a column with Period M01 above Version V1
        // gives [M01, V1].
        int colCount = sheet.getRealMaxCols();
        for (int c = 0; c < colCount; c++) {
            List<ECell> colMemCells = new LinkedList<>();
            int rowCount = sheet.getRealMaxRows();
            for (int r = 0; r < rowCount; r++) {
                ECell eCell = sheet.getECellNotAdd(r, c);
                if (eCell != null && colDims.contains(eCell.getUserObject("dimnumber"))) {
                    colMemCells.add(eCell);
                }
            }

            if (colMemCells.size() > 0) {
                allColMemCells.add(colMemCells);
            }
        }

        if (allColMemCells.size() <= 0) {
            return result;
        }

        // One Dimension object per column dimension is shared by the members of that dimension
        // across all combinations.
        Map<String, Dimension> dimensionMap = Maps.newLinkedHashMap();
        for (String dimNum : colDims) {
            Dimension dimension = new Dimension();
            dimension.setNumber(dimNum);
            dimensionMap.put(dimNum, dimension);
        }

        for (List<ECell> colMemCells : allColMemCells) {
            // With includeNotLeaf true every combination is kept with its resolved member numbers.
            if (includeNotLeaf) {
                Member[] mems = new Member[colMemCells.size()];
                result.add(mems);
                for (int i = 0; i < colMemCells.size(); i++) {
                    String dimNumber = String.valueOf(colMemCells.get(i).getUserObject("dimnumber"));
                    String memNumber = String.valueOf(colMemCells.get(i).getUserObject("number"));
                    Member member = new Member(dimensionMap.get(dimNumber));
                    member.setNumber(ReportVarUtil.getRealDimByVar(modelId, memNumber, dimNumber, varValues));
                    mems[i] = member;
                }

            } else {
                Member[] mems = new Member[colMemCells.size()];
                // Otherwise a combination survives only if every cell's resolved member exists in
                // the area's view and is a leaf; the first missing or non-leaf member drops the
                // whole sheet column.
                boolean isLeafCol = true;
                for (int i = 0; i < colMemCells.size(); i++) {
                    String dimNumber = String.valueOf(colMemCells.get(i).getUserObject("dimnumber"));
                    String memNumber = String.valueOf(colMemCells.get(i).getUserObject("number"));
                    Member member = new Member(dimensionMap.get(dimNumber));
                    String realDimByVar = ReportVarUtil.getRealDimByVar(modelId, memNumber, dimNumber, varValues);
                    Long viewId = DimensionViewServiceHelper.getViewId(templateModel.getDimemsionViews(), dimNumber, multiAreaSetting.getAreaRangeStart());
                    kd.epm.eb.common.cache.impl.Member cachedMember = modelCacheHelper.getMember(dimNumber, viewId, realDimByVar);
                    if (cachedMember == null || !cachedMember.isLeaf()) {
                        isLeafCol = false;
                        break;
                    }
                    member.setNumber(realDimByVar);
                    mems[i] = member;
                }
                if (isLeafCol) {
                    result.add(mems);
                }
            }

        }

        return result;
    }


    /**
     * Adds the float rows of the last getMemberByTemplateScope run to reportRelationMap under each
     * area's full range; it does nothing when no rows are held or templateModel or entityNumberSet
     * is null. Rows whose Entity member is outside entityNumberSet are skipped, while rows without
     * an Entity float dimension are always kept.
     */
    public void addFloatRelationList(Long reportId, FixTemplateModel templateModel,
    Map<String, List<ReportRelation>> reportRelationMap, Set<String> entityNumberSet) {
        if (flowRowsList != null && !flowRowsList.isEmpty() && templateModel != null && entityNumberSet != null) {
            for (FloatRows floatRows : flowRowsList) {
                String number = floatRows.getNumber();

                // Each float row group is matched to the first area whose start cell equals the
                // group's number, which is the area start cell used as the request number.
                Optional<IMultiAreaSetting> first = templateModel.getAreaRanges().stream().filter(areaSetting -> number != null && number.equals(areaSetting.getAreaRangeStart())).findFirst();
                List<String> floatDims = floatRows.getFloatDims();
                if (first.isPresent()) {
                    IMultiAreaSetting multiAreaSetting = first.get();
                    // Only the first relation in an area's list is used; it is created with the
                    // dimension numbers of the first float row group seen for the area, and later
                    // groups for the same area add rows to it.
                    List<ReportRelation> relationList = reportRelationMap.computeIfAbsent(multiAreaSetting.getAreaRange(), v -> new ArrayList<>());
                    ReportRelation rowRelation = null;
                    if (CollectionUtils.isEmpty(relationList)) {
                        rowRelation = new ReportRelation();
                        rowRelation.setDimNumbers(floatDims.toArray(new String[0]));
                        relationList.add(rowRelation);
                    } else {
                        rowRelation = relationList.get(0);
                    }

                    List<FloatRows.FloatRow> floatRowList = floatRows.getFloatRows();

                    for (FloatRows.FloatRow floatRow : floatRowList) {
                        List<String> colItems = floatRow.getColItems();
                        boolean needAdd = true;
                        // Column items are read by position against floatDims: with float dims
                        // [Entity, Account] and entityNumberSet {E01}, row [E02, A1] is skipped
                        // and [E01, A1] is added.
                        for (int i = 0; i < colItems.size(); i++) {
                            String dimensionNumber = floatDims.get(i);
                            if (SysDimensionEnum.Entity.getNumber().equals(dimensionNumber)) {
                                String memberNumber = colItems.get(i);
                                if(!entityNumberSet.contains(memberNumber)){
                                    needAdd = false;
                                }
                            }
                        }
                        if (needAdd) {
                            // Each kept row is recorded twice: as a plain member tuple and
                            // together with its row member map.
                            rowRelation.addMemberRelation(colItems.toArray(new String[0]));
                            rowRelation.addFloatRowMemberInfo(new ReportRelation.FloatRowMemberInfo(colItems.toArray(new String[0]), floatRow.getRowMemberMap()));
                        }
                    }
                }
            }
        }
    }

    public String getCurrentOrgNumber() {
        return currentOrgNumber;
    }

    /**
     * Must be set before getMemberByTemplateScope to affect the entity filter, where it is matched
     * by exact number.
     */
    public void setCurrentOrgNumber(String currentOrgNumber) {
        this.currentOrgNumber = currentOrgNumber;
    }

    public String getCurrentOrgLongNumber() {
        return currentOrgLongNumber;
    }

    /**
     * The entity filter is skipped entirely while this is null, even if the organization number is
     * set.
     */
    public void setCurrentOrgLongNumber(String currentOrgLongNumber) {
        this.currentOrgLongNumber = currentOrgLongNumber;
    }
    /**
     * Carries a Base64, compressed cache of earlier float rows; the query pass uses it only when
     * it decodes to a map keyed by area start cell.
     */
    public static class FloatConfig {
        /**
         * Null or empty means no cache, so every floating area is queried.
         */
        public String floatMemberCache = null;
    }
}
