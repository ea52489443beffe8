package kd.epm.eb.spread.template;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.BaseCache;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.cache.propertycache.MemberPropCacheService;
import kd.epm.eb.common.cache.propertycache.entity.MemberPropCache;
import kd.epm.eb.common.enums.BgTemplateTypeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.enums.dimensionEnums.RangeF7PropertyCataEnum;
import kd.epm.eb.common.template.TemplateMemberModel;
import kd.epm.eb.common.utils.DimensionViewServiceHelper;
import kd.epm.eb.common.utils.QFBuilder;
import kd.epm.eb.spread.template.afix.FixTemplateModel;
import kd.epm.eb.spread.template.afix.multisetting.IMultiAreaSetting;
import kd.epm.eb.spread.template.arearangedim.IRowColDimensionEntry;
import kd.epm.eb.spread.template.dimension.IDimensionMember;
import kd.epm.eb.spread.template.pagedim.IPageDimensionEntry;
import kd.epm.eb.spread.template.partition.RowColPartition;
import kd.epm.eb.spread.template.spreadmanager.sheet.ECell;
import kd.epm.eb.spread.template.spreadmanager.sheet.ISheet;
import kd.epm.eb.spread.template.viewpointdim.IViewPointDimensionEntry;
import kd.epm.eb.spread.utils.ReportVar.TemplateVarCommonUtil;

import org.apache.commons.collections4.CollectionUtils;

/**
 * description: 获取模板维度与成员的对应关系（排除变量）
 */
public class TemplateMemberRelHelper {

    /**
     * 获取模型模板各个区域维度和成员的对应关系
     *
     * @param modelId
     * @param templateId
     * @return
     */
    public static TemplateMemberModel getMemberRel(Long modelId, Long templateId) {
        // The template is expected to exist; a missing id leaves template null and fails on the
        // next line.
        DynamicObject template = BusinessDataServiceHelper.loadSingle("eb_templateentity",
                "id,data,templatetype",
                new QFBuilder("id", "=", templateId).toArray());
        String templateData = template.getString("data");
        TemplateMemberModel templateMemberModel = new TemplateMemberModel();
        String templateType = template.getString("templatetype");
        templateMemberModel.setTemplateType(templateType);

        ITemplateModel templateModel = TemplateModelJSONUtil.parseITemplateModel(templateData);
        // A template whose data can't be parsed still returns its type, with no member data.
        if (templateModel == null) {
            return templateMemberModel;
        }

        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);
        // Shared by the three collectors below so the result lists every dimension that uses a
        // variable in any region.
        Set<String> varDimSet = new HashSet<>(16);
        // 视图维度
        Map<String, Set<String>> viewMember = getViewMember(templateModel, varDimSet);
        // 页维度
        Map<String, Set<String>> pageMember = getPageMember(templateModel, modelCache, varDimSet);
        // 行列维度
        Map<String, Set<String>> rowColMember = new HashMap<>(16);
        Map<String, Map<String, Set<String>>> areaRowColMember = getRowColMember(templateModel, modelCache, varDimSet);
        // Areas are flattened into one map; when two areas share a dimension, the later area's set
        // replaces the earlier one rather than being merged.
        areaRowColMember.values().forEach(rowColMember::putAll);

        // 各个区域维度对应关系
        List<TemplateMemberModel.AreaMemberRel> areaRowColMemberRel = getAreaRowColMemberRel(templateModel, modelCache);
        areaRowColMemberRel.forEach(areaMemberRel -> {
            // Dynamic templates give every relation the flattened members, since their relations
            // are keyed r0, r1, ... while members are keyed "row". Fixed templates look up members
            // by area key, which can be null for an area without members.
            if (BgTemplateTypeEnum.DYNAMIC.getNumber().equals(templateType)) {
                areaMemberRel.setRowColMember(rowColMember);
            } else {
                Map<String, Set<String>> memMap = areaRowColMember.get(areaMemberRel.getAreaIndex());
                areaMemberRel.setRowColMember(memMap);
            }
        });

        templateMemberModel.setViewMember(viewMember);
        templateMemberModel.setPageMember(pageMember);
        templateMemberModel.setRowColMember(rowColMember);
        templateMemberModel.setAreaMemberRelList(areaRowColMemberRel);
        templateMemberModel.setVarDimSet(varDimSet);

        return templateMemberModel;
    }

    /**
     * 获取视图维度成员
     *
     * @param templateModel
     * @param varDimSet     视图维度存在变量的维度
     * @return key=维度编码，value=维度成员编码
     */
    public static Map<String, Set<String>> getViewMember(ITemplateModel templateModel,
                                                         Set<String> varDimSet) {
        // Returns an immutable empty map; callers must not add to the result.
        if (CollectionUtils.isEmpty(templateModel.getViewpointmembentry())) {
            return Collections.emptyMap();
        }

        Map<String, Set<String>> memberMap = new HashMap<>(
                templateModel.getViewpointmembentry().size());
        for (IViewPointDimensionEntry viewMem : templateModel.getViewpointmembentry()) {
            String dimNumber = viewMem.getDimension().getNumber();
            IDimensionMember member = viewMem.getMember();
            // Variable members are not resolved; the dimension is recorded in varDimSet and left
            // out of the map.
            if (TemplateVarCommonUtil.checkIsVar(member.getNumber(), dimNumber)) {
                varDimSet.add(dimNumber);
                continue;
            }
            // A later entry for the same dimension replaces the earlier one, so each view
            // dimension keeps one member.
            memberMap.put(dimNumber, Sets.newHashSet(member.getNumber()));
        }

        return memberMap;
    }

    /**
     * 获取页维度成员
     *
     * @param templateModel
     * @param modelCache
     * @param varDimSet     页维度存在变量的维度
     * @return key=维度编码，value=维度成员编码
     */
    public static Map<String, Set<String>> getPageMember(ITemplateModel templateModel,
                                                         IModelCacheHelper modelCache,
                                                         Set<String> varDimSet) {
        if (CollectionUtils.isEmpty(templateModel.getPagemembentry())) {
            return Collections.emptyMap();
        }
        Map<String, Long> dimensionViews = templateModel.getDimemsionViews();
        Map<String, Set<String>> memberMap = new HashMap<>(templateModel.getPagemembentry().size());
        for (IPageDimensionEntry pageMem : templateModel.getPagemembentry()) {
            String dimNumber = pageMem.getDimension().getNumber();
            List<IDimensionMember> members = pageMem.getMembers();
            Long viewId = dimensionViews.get(dimNumber);

            // The entry is created before members are checked, so a dimension with only variable
            // members still appears with an empty set.
            Set<String> memNumberSet = memberMap.computeIfAbsent(dimNumber, k -> new HashSet<>(16));
            for (IDimensionMember member : members) {
                if (TemplateVarCommonUtil.checkIsVar(member.getNumber(), dimNumber)) {
                    varDimSet.add(dimNumber);
                    continue;
                }
                // Each page member is expanded through the cache by its scope, in the dimension's
                // configured view; the result is the union of all expanded numbers.
                List<Member> memberList = modelCache.getMember(dimNumber, viewId, member.getNumber(),
                        member.getScope());
                Set<String> numberSet = memberList.stream()
                        .map(BaseCache::getNumber)
                        .collect(Collectors.toSet());
                memNumberSet.addAll(numberSet);
            }
        }

        return memberMap;
    }

    /**
     * 获取行列维度成员
     * <p>
     * 按区域返回各个区域的行列维度成员
     *
     * @param templateModel
     * @param modelCache
     * @param varDimSet     行列维度存在变量的维度
     * @return key=区域标识，value= key=维度编码，value=维度成员编码
     */
    public static Map<String, Map<String, Set<String>>> getRowColMember(ITemplateModel templateModel, IModelCacheHelper modelCache,
                                                                        Set<String> varDimSet) {
        MemberPropCache memberPropCache = MemberPropCacheService.getOrCreate(modelCache.getModelobj().getId());

        Map<String, Long> dimensionViews = templateModel.getDimemsionViews();
        Map<String, Map<String, Set<String>>> areaMemberMap = new HashMap<>(8);
        // Templates of any other model type get an empty map.
        if (templateModel instanceof FixTemplateModel) {
            if (CollectionUtils.isEmpty(templateModel.getAreaRanges())) {
                return Collections.emptyMap();
            }
            FixTemplateModel fixTemplateModel = (FixTemplateModel) templateModel;
            for (IMultiAreaSetting multiAreaSetting : fixTemplateModel.getAreaRanges()) {
                // The area key is the text before the first colon of the area range;
                // getFixAreaMemberRelList uses the same key, which lets getMemberRel match members
                // to relations.
                String areaIndex = multiAreaSetting.getAreaRange().split(":")[0];
                Map<String, Set<String>> memberMap = areaMemberMap.computeIfAbsent(areaIndex, k -> new HashMap<>(16));
                Map<String, Collection<kd.epm.eb.common.model.Member>> rowColMemberMap = fixTemplateModel.retrieveRowColMembersWithScope(areaIndex);
                rowColMemberMap.forEach((dimNumber, memberSet) -> {
                    Long viewId = DimensionViewServiceHelper.getViewId(dimensionViews, dimNumber, areaIndex);
                    Set<String> memNumberSet = memberMap.computeIfAbsent(dimNumber, k -> new HashSet<>(16));

                    Set<String> exMember = new HashSet<>(16);
                    Set<String> tempMember = new HashSet<>(16);
                    memberSet.forEach(member -> {
                        boolean exclude = member.isExclude();
                        // A variable member only marks its dimension in varDimSet; it is neither
                        // included nor excluded.
                        if (TemplateVarCommonUtil.checkIsVar(member.getNumber(), dimNumber)) {
                            varDimSet.add(dimNumber);
                            return;
                        }
                        // Property-type entries resolve to the members that reference the property
                        // value, found through the member property cache by long number, rather
                        // than through a view lookup.
                        if (RangeF7PropertyCataEnum.Property.getIndex().equals(member.getType())) {
                            Set<String> refMembers = memberPropCache.getRefMembersByLongNumber(dimNumber,
                                    member.getLongNumber());
                            // A property with no referencing members adds nothing and excludes
                            // nothing.
                            if (CollectionUtils.isNotEmpty(refMembers)) {
                                if (exclude) {
                                    exMember.addAll(refMembers);
                                } else {
                                    tempMember.addAll(refMembers);
                                }
                            }
                        } else {
                            List<Member> memberList = modelCache.getMember(dimNumber, viewId, member.getNumber(),
                                    member.getRange());
                            Set<String> numberSet = memberList.stream()
                                    .map(BaseCache::getNumber)
                                    .collect(Collectors.toSet());
                            if (exclude) {
                                exMember.addAll(numberSet);
                            } else {
                                tempMember.addAll(numberSet);
                            }
                        }
                    });
                    // Excluded members are removed only after all entries of the dimension are
                    // gathered, so an exclusion wins whichever order the entries come in.
                    if (CollectionUtils.isNotEmpty(exMember)) {
                        tempMember.removeAll(exMember);
                    }

                    if (CollectionUtils.isNotEmpty(tempMember)) {
                        memNumberSet.addAll(tempMember);
                    }
                });
            }
        } else if (templateModel instanceof DefaultTemplateModel) {
            // Dynamic templates have all row/column members collected under the single key "row";
            // the view is chosen per member by its part.
            Map<String, Set<String>> memberMap
                    = areaMemberMap.computeIfAbsent("row", k -> new HashMap<>(16));
            Map<String, Collection<kd.epm.eb.common.model.Member>> rowColMemberMap = templateModel.retrieveRowColMembersWithScope();
            rowColMemberMap.forEach((dimNumber, memberSet) -> {
                Set<String> memNumberSet = memberMap.computeIfAbsent(dimNumber, k -> new HashSet<>(16));
                memberSet.forEach(member -> {
                    if (TemplateVarCommonUtil.checkIsVar(member.getNumber(), dimNumber)) {
                        varDimSet.add(dimNumber);
                        return;
                    }
                    Long viewId = DimensionViewServiceHelper.getViewId(dimensionViews, dimNumber,
                            member.getPart());
                    List<Member> memberList = modelCache.getMember(dimNumber, viewId, member.getNumber(),
                            member.getRange());
                    Set<String> numberSet = memberList.stream()
                            .map(BaseCache::getNumber)
                            .collect(Collectors.toSet());
                    memNumberSet.addAll(numberSet);
                });
            });
        }

        return areaMemberMap;
    }

    /**
     * 获取模板行列维度的对应成员关系，按区域划分
     *
     * @param templateModel
     * @param modelCache
     * @return
     */
    public static List<TemplateMemberModel.AreaMemberRel> getAreaRowColMemberRel(ITemplateModel templateModel,
                                                                                 IModelCacheHelper modelCache) {
        if (templateModel == null) {
            return Collections.emptyList();
        }

        List<TemplateMemberModel.AreaMemberRel> areaMemberRelList = new ArrayList<>(8);

        if (templateModel instanceof FixTemplateModel) {
            getFixAreaMemberRelList(templateModel, areaMemberRelList);
        } else if (templateModel instanceof DefaultTemplateModel) {
            getDynamicAreaMemberRelList(templateModel, modelCache, areaMemberRelList);
        }

        return areaMemberRelList;
    }

    /**
     * 获取动态模板行列维度对应关系
     *
     * @param templateModel
     * @param modelCache
     * @param areaMemberRelList
     */
    private static void getDynamicAreaMemberRelList(ITemplateModel templateModel,
                                                    IModelCacheHelper modelCache,
                                                    List<TemplateMemberModel.AreaMemberRel> areaMemberRelList) {
        // Without a partition setting a dynamic template contributes no area relations.
        if (templateModel.getPartitionSetting() == null) {
            return;
        }
        Map<String, Long> dimensionViews = templateModel.getDimensionView();
        int rowPartIndex = 0;
        for (RowColPartition partition : templateModel.getPartitionSetting().getRowPartition()) {
            // Partitions are named r0, r1, ... by position; the same key picks the dimension view
            // for this partition.
            String rowPart = "r" + (rowPartIndex++);

            List<String> rowDims = new ArrayList<>(partition.getRowColDimensionEntries().size() + 1);
            List<List<String>> dimMemNumberList = new ArrayList<>(partition.getRowColDimensionEntries().size() + 1);
            for (IRowColDimensionEntry entry : partition.getRowColDimensionEntries()) {
                String dimNumber = entry.getDimension().getNumber();
                rowDims.add(dimNumber);
                Long viewId = DimensionViewServiceHelper.getViewId(dimensionViews, dimNumber, rowPart);
                Set<String> memNumbers = new HashSet<>(32);
                for (IDimensionMember m : entry.getMembers()) {
                    String memNumber = m.getNumber();
                    // Variable members are left out of the combinations without being recorded in
                    // a variable set.
                    if (TemplateVarCommonUtil.checkIsVar(memNumber, dimNumber)) {
                        continue;
                    }
                    List<Member> memberList = modelCache.getMember(dimNumber, viewId, memNumber, m.getScope());
                    memNumbers.addAll(memberList.stream().map(BaseCache::getNumber).collect(Collectors.toSet()));
                }
                dimMemNumberList.add(new ArrayList<>(memNumbers));
            }

            // The metric dimension is appended last, so its member sits at the final index of each
            // combination array. Metric members are taken as written and not expanded through the
            // cache.
            if (!partition.getMetricDimMmebers().isEmpty()) {
                // 指标维
                String metricDimNumber = SysDimensionEnum.Metric.getNumber();
                rowDims.add(metricDimNumber);
                Set<String> memNumbers = new HashSet<>(8);
                for (IDimensionMember m : partition.getMetricDimMmebers()) {
                    String memNumber = m.getNumber();
                    if (TemplateVarCommonUtil.checkIsVar(memNumber, metricDimNumber)) {
                        continue;
                    }
                    memNumbers.add(memNumber);
                }
                dimMemNumberList.add(new ArrayList<>(memNumbers));
            }


            // Each row partition yields every combination of its dimensions' members, in rowDims
            // order. Example: 3 account members times 2 metric members give 6 arrays of length 2.
            // An empty member list for any dimension makes the whole product empty, and the size
            // grows as the product of the list sizes.
            List<List<String>> memRelList = Lists.cartesianProduct(dimMemNumberList);
            List<String[]> rowMemberRelList = memRelList.stream()
                    .map(rowMemList -> rowMemList.toArray(new String[0])).collect(Collectors.toList());

            TemplateMemberModel.AreaMemberRel areaMemberRel = new TemplateMemberModel.AreaMemberRel();
            areaMemberRel.setAreaIndex(rowPart);
            areaMemberRelList.add(areaMemberRel);
            areaMemberRel.setRowMemberRelDims(rowDims);
            areaMemberRel.setRowMemberRelList(rowMemberRelList);
        }

    }

    /**
     * 获取固定模板行列维度对应关系
     *
     * @param templateModel
     * @param areaMemberRelList
     */

    private static void getFixAreaMemberRelList(ITemplateModel templateModel,
                                                List<TemplateMemberModel.AreaMemberRel> areaMemberRelList) {
        if (CollectionUtils.isEmpty(templateModel.getAreaRanges())) {
            return;
        }
        FixTemplateModel fixTemplateModel = (FixTemplateModel) templateModel;
        for (IMultiAreaSetting multiAreaSetting : fixTemplateModel.getAreaRanges()) {
            String areaIndex = multiAreaSetting.getAreaRange().split(":")[0];
            TemplateMemberModel.AreaMemberRel areaMemberRel = new TemplateMemberModel.AreaMemberRel();
            areaMemberRel.setAreaIndex(areaIndex);
            areaMemberRelList.add(areaMemberRel);
            // Floating areas (floatOnWhere other than -1) record only where they float and get no
            // row dims or member combinations.
            if (multiAreaSetting.getFloatOnWhere() != -1) {
                // 浮动区域
                areaMemberRel.setFloatOnWhere(multiAreaSetting.getFloatOnWhere());
                continue;
            }
            List<String> rowDims = multiAreaSetting.getRowdims();
            Set<String> rowDimSet = new HashSet<>(rowDims);
            int rowDimSize = rowDims.size();
            List<String[]> rowMemberRelList = new ArrayList<>(20);
            // The list is attached before it is filled, so rows added below appear in the area
            // relation without a second set call.
            areaMemberRel.setRowMemberRelDims(rowDims);
            areaMemberRel.setRowMemberRelList(rowMemberRelList);

            ISheet areaSheet = multiAreaSetting.getAreaSheet();
            for (int i = 0; i < areaSheet.getMaxRowCount(); i++) {
                List<ECell> row = areaSheet.getRow(i);
                int arrIndex = 0;
                String[] memRelArr = new String[rowDimSize];
                for (ECell cell : row) {
                    // Cells flagged as property cells ("1") carry no member and are skipped
                    // without using up a slot in memRelArr.
                    Object isProperty = cell.getUserObject("isproperty");
                    if (Objects.equals("1", isProperty)) {
                        continue;
                    }
                    Object _dimNumber = cell.getUserObject("dimnumber");
                    Object _memNumber = cell.getUserObject("number");
                    if (_dimNumber == null || _memNumber == null) {
                        // 单元格未设置维度或成员，跳过该单元格
                        continue;
                    }
                    String dimNumber = String.valueOf(_dimNumber);
                    String memNumber = String.valueOf(_memNumber);
                    // The first variable member or dimension outside the area's row dimensions
                    // ends the scan of this row, so members must appear left to right before any
                    // column or data cells.
                    if (TemplateVarCommonUtil.checkIsVar(memNumber, dimNumber)
                            || !rowDimSet.contains(dimNumber)) {
                        // 成员为变量或维度不在行维度内，停止处理该行
                        break;
                    }
                    memRelArr[arrIndex++] = memNumber;
                    // Stops once all row dimensions are filled; without this, a further
                    // row-dimension cell would write past the end of memRelArr.
                    if (arrIndex >= rowDimSize) {
                        break;
                    }
                }
                // A row is kept only when every row dimension got a member; rows cut short by a
                // variable, a non-row dimension or missing cells are dropped, so a partly filled
                // array is never added.
                if (arrIndex == rowDimSize) {
                    rowMemberRelList.add(memRelArr);
                }
            }
        }
    }

}
