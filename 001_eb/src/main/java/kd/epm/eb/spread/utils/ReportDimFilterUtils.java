/*
 * Hides report rows and columns whose dimension members fall outside the user's filter conditions,
 * and gathers the member numbers and ids those filters refer to. Each filter group maps a
 * dimension number to MemberCondition lists. resolveFilterMember expands every condition through
 * the model cache, the member property cache and read permissions into sets of member numbers, one
 * map per group; a "templateFilter" key marks groups that come from the template default.
 * handleDynamicReportProcessFilterHidden and handleFixReportProcessFilterHidden match each row's
 * and column's cell members against those sets and hide what no group accepts. getDefaultFilter
 * builds the starting filter map with the current entity under an "$default" key. getFilterId,
 * getRowOrColMembers and floatRowNeedHidden work out which members a dimension actually uses on
 * rows, columns, float areas and the page view.
 */
package kd.epm.eb.spread.utils;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.IPageCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.epm.eb.common.cache.DimMembPermHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.cache.propertycache.MemberPropCacheService;
import kd.epm.eb.common.cache.propertycache.entity.MemberPropCache;
import kd.epm.eb.common.dao.formula.MemberCondition;
import kd.epm.eb.common.ebcommon.common.enums.RangeEnum;
import kd.epm.eb.common.entity.property.CustomPropertyValue;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.permission.enums.DimMembPermType;
import kd.epm.eb.common.utils.DimensionViewServiceHelper;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.ObjectSerialUtil;
import kd.epm.eb.spread.control.ISpreadContainer;
import kd.epm.eb.spread.template.ITemplateModel;
import kd.epm.eb.spread.template.afix.FixTemplateModel;
import kd.epm.eb.spread.template.afix.multimanager.MultiAreaManager;
import kd.epm.eb.spread.template.afix.multisetting.IMultiAreaSetting;
import kd.epm.eb.spread.template.afix.multisetting.MultiAreaSetting;
import kd.epm.eb.spread.template.arearangedim.IRowColDimensionEntry;
import kd.epm.eb.spread.template.dimension.DefaultDimMember;
import kd.epm.eb.spread.template.dimension.IDimension;
import kd.epm.eb.spread.template.dimension.IDimensionMember;
import kd.epm.eb.spread.template.dimension.PageViewDimMember;
import kd.epm.eb.spread.template.headerarea.IHeaderInfo;
import kd.epm.eb.spread.template.metric.IMetricDimMmeber;
import kd.epm.eb.spread.template.partition.IPartitionSetting;
import kd.epm.eb.spread.template.partition.RowColPartition;
import kd.epm.eb.spread.template.spreadmanager.CellDimMember;
import kd.epm.eb.spread.template.spreadmanager.IEbSpreadManager;
import kd.epm.eb.spread.template.spreadmanager.fix.FixSpreadManager;
import kd.epm.eb.spread.template.spreadmanager.sheet.ISheet;
import kd.epm.eb.spread.utils.ReportVar.ReportVarUtil;

import org.apache.commons.collections4.CollectionUtils;

/**
 * @Description : 报表维度过滤
 */
public class ReportDimFilterUtils{


    /**
     * Shared logger; the fixed-report path writes the filter groups that survive the page-view
     * check and a note when a whole area is hidden instead of scanned.
     */
    public static final Log log = LogFactory.getLog(ReportDimFilterUtils.class);

    /**
     * Works on sheet 0 only. It resolves the filter groups, scans every value-area row and column,
     * and hides those no group accepts through spreadContainer. It returns a map whose "row" and
     * "col" keys hold the hidden indexes, or an empty map when nothing was resolved.
     */
    public static Map<String, Set<Integer>> handleDynamicReportProcessFilterHidden(IEbSpreadManager spreadManager,
                                                                                   List<Map<String, List<MemberCondition> > > filterMemberList,
                                                                                   ISpreadContainer spreadContainer, String currentEntityNumber,
                                                                                   List<String> templateFilterDims) {
        //起始行列
        ISheet sheet = spreadManager.getEbook().getSheet(0);
        // Scanning starts at the value-area origin and stops before the real maximum, so header
        // rows and columns before the start index are never hidden here.
        int valueAreaRowStart = sheet.getValueAreaRowStart();
        int valueAreaColStart = sheet.getValueAreaColStart();
        int realMaxRows = sheet.getRealMaxRows();
        int realMaxCols = sheet.getRealMaxCols();

        List<String> row_dimnums = spreadManager.getRowpartitionDims();
        List<String> col_dimnums = spreadManager.getColpartitionDims();
        MemberPropCache memberPropCache = MemberPropCacheService.getOrCreate(spreadManager.getModelobj().getId());
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(spreadManager.getModelobj().getId());
        // Output list that resolveFilterMember fills with one dimension-to-member-numbers map per
        // filter group.
        List<Map<String, Set<String> > > filterMemberNumberList = new ArrayList<>(filterMemberList.size());
        Long busModelid = spreadManager.getBusModelid();
        resolveFilterMember(filterMemberList, memberPropCache, modelCacheHelper, filterMemberNumberList, busModelid, currentEntityNumber,spreadManager);
        // Every group resolved to nothing, so an empty map is returned and no row or column is
        // touched.
        if (CollectionUtils.isEmpty(filterMemberNumberList)) {
            return new HashMap<>(16);
        }
        Set<Integer> rowVisable = new HashSet<>(16);
        Set<Integer> colVisable = new HashSet<>(16);
        // allRow and allCol collect every scanned index; whatever is not later marked visible is
        // hidden.
        Set<Integer> allRow = new HashSet<>(16);
        Set<Integer> allCol = new HashSet<>(16);
        for (int i = valueAreaRowStart; i < realMaxRows; i++) {
            allRow.add(i);
            // Row member lists are looked up by absolute sheet row. A row with no list is added to
            // allRow but never to rowVisable, so it ends up hidden.
            List<CellDimMember> row_dimMembers = spreadManager.getRowpartitionDimMems().get(i);
            if (row_dimMembers == null || row_dimMembers.size() == 0) {
                continue;
            }
            // Template-default groups and report-center groups are scored separately; a set that
            // contains true means at least one group of that kind accepted the row.
            Set<Boolean> templateViasbleSet = new HashSet<>(2);
            Set<Boolean> centrelViasbleSet = new HashSet<>(2);
            for (Map<String, Set<String> > stringSetMap : filterMemberNumberList) {
                if (stringSetMap == null || stringSetMap.size() == 0) {
                    continue;
                }
                // A group that names none of the row dimensions says nothing about rows and is
                // ignored for them.
                if (!CollectionUtils.containsAny(stringSetMap.keySet(), row_dimnums)) {
                    continue;
                }
                // The marker key is set by resolveFilterMember for groups built from "$default"
                // entries or from getDefaultFilter's map.
                boolean templateFilter = stringSetMap.containsKey("templateFilter");
                Set<Boolean> temp = new HashSet<>(row_dimnums.size());
                // Row dimensions and the row's cell members are paired by position k, so both
                // lists must share order and length.
                for (int k = 0, len = row_dimnums.size(); k < len; k++) {
                    String dimKey = row_dimnums.get(k);
                    CellDimMember cellDimMember = row_dimMembers.get(k);
                    if (cellDimMember == null) {
                        continue;
                    }
                    //单元格的
                    Set<String> memberNumberSet = stringSetMap.get(dimKey);
                    // Only dimensions the group holds a set for produce a result, so temp gets
                    // true or false per constrained dimension. An empty set always yields false.
                    if (memberNumberSet != null) {
                        //当有精确条件时,精确的匹配
                        temp.add(memberNumberSet.contains(cellDimMember.getDimMemberNumber()));
                    } else {
                        if (!stringSetMap.containsKey(dimKey)) {
                        }
                    }
                }
                // The group constrained no dimension present in this row (every cell was null or
                // missing from the group), so it cannot decide visibility.
                if (CollectionUtils.isEmpty(temp)) {
                    continue;
                }
                // A group accepts the row only when every constrained dimension matched. For
                // example, row members A1 and B2 against the group {A:{A1}, B:{B1}} give temp
                // {true,false}, so the group rejects the row.
                if (templateFilter) {
                    templateViasbleSet.add(!temp.contains(false));
                } else {
                    centrelViasbleSet.add(!temp.contains(false));
                }
            }
            // If both kinds of group ran, the row stays only when at least one template group and
            // one center group accepted it. With one kind, one acceptance of that kind is enough.
            // With no deciding group, the row stays visible.
            if (CollectionUtils.isNotEmpty(centrelViasbleSet) && CollectionUtils.isNotEmpty(templateViasbleSet)) {
                if (centrelViasbleSet.contains(true) && templateViasbleSet.contains(true)) {
                    rowVisable.add(i);
                }
            } else if (CollectionUtils.isNotEmpty(centrelViasbleSet)) {
                if (centrelViasbleSet.contains(true)) {
                    rowVisable.add(i);
                }
            } else if (CollectionUtils.isNotEmpty(templateViasbleSet)) {
                if (templateViasbleSet.contains(true)) {
                    rowVisable.add(i);
                }
            } else {
                rowVisable.add(i);
            }
        }
        // The column pass mirrors the row pass: column member lists are looked up by absolute
        // sheet column, and columns without a list end up hidden.
        for (int j = valueAreaColStart; j < realMaxCols; j++) {
            allCol.add(j);
            List<CellDimMember> col_dimMembers = spreadManager.getColpartitionDimMems().get(j);
            if (col_dimMembers == null || col_dimMembers.size() == 0) {
                continue;
            }

            Set<Boolean> templateViasbleSet = new HashSet<>(2);
            Set<Boolean> centrelViasbleSet = new HashSet<>(2);
            for (Map<String, Set<String> > stringSetMap : filterMemberNumberList) {
                if (stringSetMap == null || stringSetMap.size() == 0) {
                    continue;
                }
                if (!CollectionUtils.containsAny(stringSetMap.keySet(), col_dimnums)) {
                    continue;
                }
                boolean templateFilter = stringSetMap.containsKey("templateFilter");
                Set<Boolean> temp = new HashSet<>(col_dimnums.size());
                // The inner loop walks the cell's member list and takes the column dimension at
                // the same position.
                for (int i = 0; i < col_dimMembers.size(); i++) {
                    String dimKey = col_dimnums.get(i);
                    CellDimMember cellDimMember = col_dimMembers.get(i);
                    if (cellDimMember == null) {
                        continue;
                    }
                    //单元格的
                    Set<String> memberNumberSet = stringSetMap.get(dimKey);
                    if (memberNumberSet != null) {
                        //当有精确条件时,精确的匹配
                        temp.add(memberNumberSet.contains(cellDimMember.getDimMemberNumber()));
                    } else {
                        if (!stringSetMap.containsKey(dimKey)) {
                        }
                    }
                }
                if (CollectionUtils.isEmpty(temp)) {
                    continue;
                }
                if (templateFilter) {
                    templateViasbleSet.add(!temp.contains(false));
                } else {
                    centrelViasbleSet.add(!temp.contains(false));
                }
            }
            // Same rule as for rows: both kinds must each have one acceptance, otherwise the
            // single present kind decides, otherwise the column stays.
            if (CollectionUtils.isNotEmpty(centrelViasbleSet) && CollectionUtils.isNotEmpty(templateViasbleSet)) {
                if (centrelViasbleSet.contains(true) && templateViasbleSet.contains(true)) {
                    colVisable.add(j);
                }
            } else if (CollectionUtils.isNotEmpty(centrelViasbleSet)) {
                if (centrelViasbleSet.contains(true)) {
                    colVisable.add(j);
                }
            } else if (CollectionUtils.isNotEmpty(templateViasbleSet)) {
                if (templateViasbleSet.contains(true)) {
                    colVisable.add(j);
                }
            } else {
                colVisable.add(j);
            }
        }
        // What remains in allRow after removing the visible rows is exactly the set to hide; the
        // container is called only when that set is non-empty.
        allRow.removeAll(rowVisable);
        if (CollectionUtils.isNotEmpty(allRow)) {
            spreadContainer.setRowsVisible(new ArrayList<>(allRow), false);
        }
        allCol.removeAll(colVisable);
        if (CollectionUtils.isNotEmpty(allCol)) {
            spreadContainer.setColumnsVisible(new ArrayList<>(allCol), false);
        }
        // The returned sets are the same objects that were just hidden, so callers see the final
        // hidden indexes.
        Map<String, Set<Integer>> map = new HashMap<>(2);
        map.put("row", allRow);
        map.put("col", allCol);
        return map;
    }

    /**
     * Handles one area of a fixed report. filterMemberNumberList must already be resolved by
     * resolveFilterMember. Indexes to hide are added to the caller's rowHidden and colHidden,
     * which build up across areas. A non-zero startIndex forces the row scan to start there and
     * skips the column pass.
     */
    public static void handleFixReportProcessFilterHidden(MultiAreaManager multiAreaManager,
                                                          List<Map<String, Set<String> > > filterMemberNumberList,
                                                          String areaOverLap, Map<String, Long> dimensionViews, int startIndex,
                                                          Set<Integer> rowHidden, Set<Integer> colHidden) {

        // No filter groups means this area hides nothing.
        if (CollectionUtils.isEmpty(filterMemberNumberList)) {
            return;
        }

        //要隐藏的行列号
        Set<Integer> tempRowHidden = new HashSet<>(16);
        Set<Integer> tempColHidden = new HashSet<>(16);
        MultiAreaManager.ValueArea valueRowColStart = multiAreaManager.getValueAreaStart();
        //数据区起始行列
        int row_start = valueRowColStart.getRow_start();
        int col_start = valueRowColStart.getCol_start();
        //维度的编码
        List<String> row_dimnums = multiAreaManager.getRowpartitionDims();
        List<String> col_dimnums = multiAreaManager.getColpartitionDims();
        //头区的宽度                                                                       +                                   属性数量
        int rowHeadDimsCount = row_dimnums.size();
        int colHeadDimsCount = col_dimnums.size();
        if (multiAreaManager.getDimPropertys() != null) {
            //头区起始行表头的 维度数量+属性编码的数量
            rowHeadDimsCount += DimPropertyHelper.getPropertyCount(multiAreaManager.getDimPropertys(), row_dimnums);
            colHeadDimsCount += DimPropertyHelper.getPropertyCount(multiAreaManager.getDimPropertys(), col_dimnums);
        }
        // Number of data positions that carry member lists; positions beyond these are skipped in
        // both scans.
        int rowSize = multiAreaManager.getRowpartitionDimMems().size();
        int colSize = multiAreaManager.getColpartitionDimMems().size();
        //页面视图隐藏
        Map<String, PageViewDimMember> areaPageViewDims = multiAreaManager.getAreaPageViewDims();
        //如果页面视图中的维度的成员在过滤范围中,则不作隐藏处理
        List<Map<String, Set<String> > > filterList = new ArrayList<>(filterMemberNumberList);
        // Checks each page-view dimension a group constrains. The group is dropped when its set is
        // empty, or when the page-view member (resolved in the area's view) is not in the set. It
        // is kept when the member cannot be found or the dimension is not constrained.
        for (Map.Entry<String, PageViewDimMember> pageViewDimMemberEntry : areaPageViewDims.entrySet()) {
            for (Map<String, Set<String> > stringListMap : filterMemberNumberList) {
                for (Map.Entry<String, Set<String> > filterMap : stringListMap.entrySet()) {
                    if (pageViewDimMemberEntry.getKey().equals(filterMap.getKey())
                            && CollectionUtils.isNotEmpty(filterMap.getValue())) {
                        PageViewDimMember pageViewDimMember = pageViewDimMemberEntry.getValue();
                        // The view id is resolved per area, so the same dimension can use a
                        // different view in each area.
                        Long viewId = DimensionViewServiceHelper.getViewId(dimensionViews, filterMap.getKey(), multiAreaManager.getAreaIndex());
                        Member member = multiAreaManager.getModelCacheHelper().getMember(filterMap.getKey(), viewId, pageViewDimMember.getNumber());
                        if (member == null) {
                            continue;
                        }
                        if (filterMap.getValue().contains(member.getNumber())) {
                            //不隐藏
                        } else {
                            //隐藏 实际上是不展示
                            filterList.remove(stringListMap);
                        }
                    } else {
                        //过滤条件的维度中包含页面视图中的维度 并且维度成员为空,则隐藏
                        if (pageViewDimMemberEntry.getKey().equals(filterMap.getKey())
                                && CollectionUtils.isEmpty(filterMap.getValue())) {
                            filterList.remove(stringListMap);
                        }
                    }
                }
            }
        }
        log.info("filterList:{}", JSONObject.toJSONString(filterList));
        // Decides whether to scan rows and columns or to hide the whole area. An empty filterList
        // leaves this false. Without a template group it becomes true. With one, it is true when
        // the original list had a single group or when more than one group survived.
        boolean onlyTemplateFilter = false;
        if (CollectionUtils.isNotEmpty(filterList)) {
            Optional<Map<String, Set<String> > > templateFilter = filterList.stream().filter(x -> x.containsKey("templateFilter")).findFirst();
            if (templateFilter.isPresent()) {
                //中间过滤条件全部满足上面的条件才能显示
                if (filterMemberNumberList.size() == 1) {
                    //只有行列过滤
                    onlyTemplateFilter = true;
                } else {
                    //过滤了数据的区域的过滤条件
                    if (filterList.size() > 1) {
                        // Worked case: the original list has a template group and a center group,
                        // and the page view drops the center group. One group survives, so the
                        // flag stays false and, with startIndex 0, the whole area is hidden below.
                        onlyTemplateFilter = true;
                    }
                }
            } else {
                //中间过滤页,只有输中心过滤条件
                onlyTemplateFilter = true;
            }
        }

        // The scan also runs whenever startIndex is non-zero. If filterList is then empty, every
        // row is judged visible, so nothing new is hidden.
        if ((!CollectionUtils.isEmpty(filterList) && onlyTemplateFilter)
                || startIndex != 0) {
            Set<Integer> rowVisable = new HashSet<>(16);
            Set<Integer> colVisable = new HashSet<>(16);
            // Loop bound covers the area's last row shifted by the value-area start and the
            // column-header height, inclusive.
            for (int i = startIndex; i <= multiAreaManager.getAreaRange().getY_end() + row_start + colHeadDimsCount; i++) {
                // When floatonWhere is 1, column header rows sit above the data, so their height
                // is subtracted too. Either way relativerow + row_start equals i. For example,
                // row_start 2, colHeadDimsCount 1 and i 5 give row 2, relativerow 3 and sheet row
                // 5.
                int row = multiAreaManager.getFloatonWhere() == 1 ? i - row_start - colHeadDimsCount : i - row_start;
                if (row < 0) {
                    continue;
                }
                //数据区域中的行的位置(不包含头区)
                if (row > rowSize - 1) {
                    continue;
                }
                int relativerow = multiAreaManager.getFloatonWhere() == 1 ? row + colHeadDimsCount : row;
                List<CellDimMember> row_dimMembers = multiAreaManager.getRowpartitionDimMems().get(row);
                //不为null时,表名为关键区
                if (row_dimMembers == null || row_dimMembers.size() == 0) {
                    continue;
                }
                // A row qualifies only if it has a non-empty, non-property member for every row
                // dimension; partly filled rows and property-only entries are left as they are.
                long rowDimCount = row_dimMembers.stream().filter(dimmem -> dimmem != null && StringUtils.isNotEmpty(dimmem.getDimMemberNumber()) && !dimmem.isProperty()).count();
                if (row_dimnums.size() != rowDimCount) {
                    continue;
                }
                //可能性太多,全部赋予true,最后进行删除操作

                tempRowHidden.add(relativerow + row_start);
                Set<Boolean> templateViasbleSet = new HashSet<>(2);
                Set<Boolean> centrelViasbleSet = new HashSet<>(2);
                for (Map<String, Set<String> > stringSetMap : filterList) {
                    if (stringSetMap == null || stringSetMap.size() == 0) {
                        continue;
                    }
                    if (!CollectionUtils.containsAny(stringSetMap.keySet(), row_dimnums)) {
                        continue;
                    }
                    boolean templateFilter = stringSetMap.containsKey("templateFilter");
                    Set<Boolean> temp = new HashSet<>(row_dimnums.size());
                    for (int k = 0, len = row_dimnums.size(); k < len; k++) {
                        String dimKey = row_dimnums.get(k);
                        // Cell member lists are indexed by header position, which can include
                        // property headers. The dimension's column is therefore found by searching
                        // the row headers for a "Dimension" entry with that number.
                        List<IHeaderInfo> rowHeaders = multiAreaManager.getRowHeaders();
                        int index = -1;
                        for (int i1 = 0; i1 < rowHeaders.size(); i1++) {
                            IHeaderInfo iHeaderInfo = rowHeaders.get(i1);
                            if ("Dimension".equals(iHeaderInfo.getType())
                                    && dimKey.equals(iHeaderInfo.getNumber())) {
                                index = i1;
                                break;
                            }
                        }
                        CellDimMember cellDimMember = row_dimMembers.get(index);
                        if (cellDimMember == null) {
                            continue;
                        }
                        //单元格的
                        Set<String> memberNumberSet = stringSetMap.get(dimKey);
                        if (memberNumberSet != null) {
                            //当有精确条件时,精确的匹配
                            temp.add(memberNumberSet.contains(cellDimMember.getDimMemberNumber()));
                        } else {
                            if (!stringSetMap.containsKey(dimKey)) {
                            }
                        }
                    }
                    if (CollectionUtils.isEmpty(temp)) {
                        continue;
                    }
                    if (templateFilter) {
                        templateViasbleSet.add(!temp.contains(false));
                    } else {
                        centrelViasbleSet.add(!temp.contains(false));
                    }
                }
                // Same visibility rule as the dynamic report: template and center acceptance are
                // both needed when both kinds ran.
                if (CollectionUtils.isNotEmpty(centrelViasbleSet) && CollectionUtils.isNotEmpty(templateViasbleSet)) {
                    if (centrelViasbleSet.contains(true) && templateViasbleSet.contains(true)) {
                        rowVisable.add(relativerow + row_start);
                    }
                } else if (CollectionUtils.isNotEmpty(centrelViasbleSet)) {
                    if (centrelViasbleSet.contains(true)) {
                        rowVisable.add(relativerow + row_start);
                    }
                } else if (CollectionUtils.isNotEmpty(templateViasbleSet)) {
                    if (templateViasbleSet.contains(true)) {
                        rowVisable.add(relativerow + row_start);
                    }
                } else {
                    rowVisable.add(relativerow + row_start);
                }
            }
            //当前需要隐藏的行列号
            //隐藏掉过滤掉的
            tempRowHidden.removeAll(rowVisable);
            rowHidden.addAll(tempRowHidden);
            // Columns are evaluated only for a full pass; a pass that starts at a later row leaves
            // columns alone.
            if (startIndex == 0) {
                // When floatonWhere is 0, the row header columns precede the data, so their width
                // is subtracted as well. relativecol + col_start again equals the sheet column j.
                for (Integer j = 0; j <= multiAreaManager.getAreaRange().getX_end() + col_start + rowHeadDimsCount; j++) {
                    int col = multiAreaManager.getFloatonWhere() == 0 ? j - col_start - rowHeadDimsCount : j - col_start;
                    if (col < 0) {
                        continue;
                    }
                    //数据区域中的列的位置(不包含头区)
                    if (col > colSize - 1) {
                        continue;
                    }
                    int relativecol = multiAreaManager.getFloatonWhere() == 0 ? col + rowHeadDimsCount : col;
                    //维度区域保持展示
                    if (colHidden.contains(relativecol + col_start)) {
                        continue;
                    }
                    //不为null时
                    List<CellDimMember> col_dimMembers = multiAreaManager.getColpartitionDimMems().get(col);
                    if (col_dimMembers == null || col_dimMembers.size() == 0) {
                        continue;
                    }
                    //跳过属性配置的列
                    long colDimCount = col_dimMembers.stream().filter(dimmem -> dimmem != null
                            && StringUtils.isNotEmpty(dimmem.getDimMemberNumber()) && !dimmem.isProperty()).count();
                    if (col_dimnums.size() != colDimCount) {
                        continue;
                    }

                        // Hide candidate; removed below when any group accepts the column.
                        tempColHidden.add(relativecol + col_start);
                        Set<Boolean> templateViasbleSet = new HashSet<>(2);
                        Set<Boolean> centrelViasbleSet = new HashSet<>(2);
                        for (Map<String, Set<String> > stringSetMap : filterList) {
                            if (stringSetMap == null || stringSetMap.size() == 0) {
                                continue;
                            }
                            if (!CollectionUtils.containsAny(stringSetMap.keySet(), col_dimnums)) {
                                continue;
                            }
                            Set<Boolean> temp = new HashSet<>(col_dimnums.size());
                            boolean templateFilter = stringSetMap.containsKey("templateFilter");
                            // Column dimensions and cell members are paired through the header
                            // lookup below, bounded by the column dimension count.
                            for (int i = 0; i < col_dimnums.size(); i++) {
                                String dimKey = col_dimnums.get(i);
                                List<IHeaderInfo> colHeaders = multiAreaManager.getColHeaders();
                                int index = -1;
                                for (int i1 = 0; i1 < colHeaders.size(); i1++) {
                                    IHeaderInfo iHeaderInfo = colHeaders.get(i1);
                                    if ("Dimension".equals(iHeaderInfo.getType())
                                            && dimKey.equals(iHeaderInfo.getNumber())) {
                                        index = i1;
                                        break;
                                    }
                                }
                                // Member position comes from the column-header search above, so
                                // property headers between dimensions do not shift the match.
                                CellDimMember cellDimMember = col_dimMembers.get(index);
                                if (cellDimMember == null) {
                                    continue;
                                }
                                Set<String> memberNumberSet = stringSetMap.get(dimKey);
                                if (memberNumberSet != null) {

                                    temp.add(memberNumberSet.contains(cellDimMember.getDimMemberNumber()));
                                } else {
                                    if (!stringSetMap.containsKey(dimKey)) {
                                    }
                                }
                            }
                            if (CollectionUtils.isEmpty(temp)) {
                                continue;
                            }
                            if (templateFilter) {
                                templateViasbleSet.add(!temp.contains(false));
                            } else {
                                centrelViasbleSet.add(!temp.contains(false));
                            }

                        }
                        if (CollectionUtils.isNotEmpty(centrelViasbleSet) && CollectionUtils.isNotEmpty(templateViasbleSet)) {
                            if (centrelViasbleSet.contains(true) && templateViasbleSet.contains(true)) {
                                colVisable.add(relativecol + col_start);
                            }
                        } else if (CollectionUtils.isNotEmpty(centrelViasbleSet)) {
                            if (centrelViasbleSet.contains(true)) {
                                colVisable.add(relativecol + col_start);
                            }
                        } else if (CollectionUtils.isNotEmpty(templateViasbleSet)) {
                            if (templateViasbleSet.contains(true)) {
                                colVisable.add(relativecol + col_start);
                            }
                        } else {
                            colVisable.add(relativecol + col_start);
                        }
                    }
                // Unaccepted candidates are merged into the caller's column set.
                tempColHidden.removeAll(colVisable);
                colHidden.addAll(tempColHidden);
            }
        } else {
            //页面视图中的维度过滤-会在区域隐藏中处理
            log.info("hidden by areapageview");
            // Whole-area hiding. With areaOverLap "col" or null, every row from the area's Y_start
            // to Y_end is hidden. Otherwise every column from X_start to X_end is hidden. The
            // range bounds are used as given.
            if ("col".equals(areaOverLap) || areaOverLap == null) {
                for (int j = multiAreaManager.getAreaRange().getY_start(); j <= multiAreaManager.getAreaRange().getY_end(); j++) {
                    tempRowHidden.add(j);
                }
                rowHidden.addAll(tempRowHidden);
            } else {
                for (int  j = multiAreaManager.getAreaRange().getX_start(); j <= multiAreaManager.getAreaRange().getX_end(); j++) {
                    tempColHidden.add(j);
                }
                colHidden.addAll(tempColHidden);
            }
        }
    }

    /**
     * Convenience overload that treats the report as fixed when the manager is a FixSpreadManager.
     */
    public static void resolveFilterMember(List<Map<String, List<MemberCondition> > > filterMemberList,
                                           MemberPropCache memberPropCache,
                                           IModelCacheHelper modelCacheHelper,
                                           List<Map<String, Set<String> > > filterMemberNumberList,
                                           Long businessModelId,
                                           String currentEntityMember,
                                           IEbSpreadManager spreadManager) {
       resolveFilterMember(filterMemberList,memberPropCache,modelCacheHelper,filterMemberNumberList,businessModelId,currentEntityMember,spreadManager instanceof FixSpreadManager);
    }
    /**
     * Builds one dimension-to-member-numbers map per filter group and appends it to
     * filterMemberNumberList. A group with a non-empty "$default" entry gains a "templateFilter"
     * key, which is also put into the input group map.
     */
    public static void resolveFilterMember(List<Map<String, List<MemberCondition> > > filterMemberList,
                                           MemberPropCache memberPropCache,
                                           IModelCacheHelper modelCacheHelper,
                                           List<Map<String, Set<String> > > filterMemberNumberList,
                                           Long businessModelId,
                                           String currentEntityMember,
                                           boolean isFixReport) {
        // Ids of every dimension view of the Entity dimension in this model; entity property
        // matches are later limited to the current entity's range across all of them.
        QFilter qFilter = new QFilter("model", "=", modelCacheHelper.getModelobj().getId());
        qFilter.and("dimension.number", "=", SysDimensionEnum.Entity.getNumber());
        DynamicObjectCollection entityViewIdSet = QueryServiceHelper.query("eb_dimensionview", "id", qFilter.toArray());
        //不取默认属性的子节点过滤
        boolean excludeOrgFilter = false;
        if (isFixReport) {
            excludeOrgFilter = SpreadConfigUtils.getFloatReportNeedFilterCurrentEntity();
        }
        for (Map<String, List<MemberCondition> > stringListMap : filterMemberList) {
            //1个单元格对象
            Map<String, Set<String> > temp = new HashMap<>(16);
            //过滤条件每个细化到维度
            for (Map.Entry<String, List<MemberCondition> > entry : stringListMap.entrySet()) {
                //1个维度对象
                Set<String> memberList = new HashSet<>(16);
                Set<String> propMemberList = new HashSet<>(16);
                String key = entry.getKey();
                // "$default" is stripped to get the dimension number. A non-empty condition list
                // marks the group as a template filter.
                if (key.endsWith("$default")) {
                    key = key.replace("$default", "");
                    if (CollectionUtils.isNotEmpty(entry.getValue())) {
                        stringListMap.put("templateFilter", new ArrayList<>(16));
                        temp.put("templateFilter", new HashSet<>(16));
                    }
                }
                // Once the group is marked, each later dimension gets an empty set placeholder. A
                // dimension that resolves to nothing therefore stays in the map with an empty set,
                // which rejects every row and triggers hiding in the page-view check and in
                // floatRowNeedHidden.
                if (stringListMap.containsKey("templateFilter")) {
                    temp.put(key, new HashSet<>(16));
                }
                //添加成员
                for (MemberCondition memberCondition : entry.getValue()) {
                    // Read-permitted member numbers for this dimension and the condition's view,
                    // fetched per condition; the view id string is converted with IDUtils.toLong.
                    Set<String> permMembNumbers = DimMembPermHelper.getPermMembNumbers(key, modelCacheHelper.getModelobj().getId(),
                            businessModelId, IDUtils.toLong(memberCondition.getViewId()), DimMembPermType.READ, true);
                    // A property condition selects the members carrying that property value id,
                    // narrowed to permitted members when both sets are non-empty.
                    if (memberCondition.isProp()) {
                        Dimension dimension = modelCacheHelper.getDimension(key);
                        if (dimension == null) {
                            continue;
                        }
                        List<Member> membersByPropValues1 = memberPropCache.getMembersByPropValues(dimension.getId(),
                                IDUtils.toLong(memberCondition.getViewId()), IDUtils.toLong(memberCondition.getId()));
                        if (CollectionUtils.isEmpty(membersByPropValues1)) {
                            continue;
                        }
                        Set<String> membersByPropValues = membersByPropValues1.stream().map(x -> x.getNumber()).collect(Collectors.toSet());
                        if (CollectionUtils.isNotEmpty(permMembNumbers) && CollectionUtils.isNotEmpty(membersByPropValues)) {
                            membersByPropValues.retainAll(permMembNumbers);
                        }
                        //组织处理
                        if (CollectionUtils.isNotEmpty(membersByPropValues)
                                && SysDimensionEnum.Entity.getNumber().equals(key) && StringUtils.isNotEmpty(currentEntityMember)
                                && CollectionUtils.isNotEmpty(entityViewIdSet) && !excludeOrgFilter) {
                            Set<String> collect = new HashSet<>(16);
                            for (DynamicObject dynamicObject : entityViewIdSet) {
                                List<Member> member = modelCacheHelper.getMember(key, dynamicObject.getLong("id"), currentEntityMember, RangeEnum.VALUE_50.getValue());
                                if (CollectionUtils.isNotEmpty(member)) {
                                    collect.addAll(member.stream().map(x -> x.getNumber()).collect(Collectors.toSet()));
                                }
                            }
                            membersByPropValues.retainAll(collect);
                        }
                        if (CollectionUtils.isNotEmpty(membersByPropValues)) {
                            propMemberList.addAll(membersByPropValues);
                        }
                    } else {
                        // An ordinary condition expands its member number by its range within its
                        // view. The range string is parsed as an int, so a non-numeric range
                        // throws NumberFormatException.
                        List<Member> member = modelCacheHelper.getMember(key, IDUtils.toLong(memberCondition.getViewId()), memberCondition.getNumber(), Integer.parseInt(memberCondition.getRange()));
                        Set<String> collect = member.stream().map(x -> x.getNumber()).collect(Collectors.toSet());
                        if (CollectionUtils.isNotEmpty(permMembNumbers) && CollectionUtils.isNotEmpty(collect)) {
                            collect.retainAll(permMembNumbers);
                        }
                        //权限过滤后为空,无权限的情况下使用原数据过滤
                        if (CollectionUtils.isEmpty(collect)) {
                            collect = member.stream().map(x -> x.getNumber()).collect(Collectors.toSet());
                        }
                        memberList.addAll(collect);
                    }
                }
                //在同一个单元格中, 如果选择了相同维度的多个成员, 那么这些成员是 '或'的关系. 普通与属性是 '且' 的关系.
                if (CollectionUtils.isNotEmpty(memberList) && CollectionUtils.isNotEmpty(propMemberList)) {
                    Set<String> result = new HashSet<>(16);
                    result.addAll(memberList);
                    result.retainAll(propMemberList);
                    if (CollectionUtils.isEmpty(result)) {
                        memberList.addAll(propMemberList);
                    } else {
                        memberList = result;
                    }
                } else {
                    memberList.addAll(propMemberList);
                }
                // Only a non-empty result is stored, so an unmarked group simply loses a dimension
                // that resolved to nothing.
                if (CollectionUtils.isNotEmpty(memberList)) {
                    temp.put(key, memberList);
                }
            }
            // Both branches append, so any group with at least one key is kept, even one holding
            // only the marker; a group with no keys is dropped.
            if (temp.containsKey("templateFilter") && temp.size() > 1) {
                filterMemberNumberList.add(temp);
            } else if (temp.size() > 0) {
                filterMemberNumberList.add(temp);
            }
        }
    }

    /**
     * Collects the member numbers that every filter group selects for the single dimension
     * dimNumber, using the same expansion as resolveFilterMember but merged into one set.
     */
    public static Set<String> getFilterMember(List<Map<String, List<MemberCondition> > > filterMemberList,
                                              MemberPropCache memberPropCache, IModelCacheHelper modelCacheHelper, String dimNumber,
                                              IEbSpreadManager spreadManager, String currentEntityMember) {
        // The entity views are queried only for the Entity dimension; for any other dimension the
        // collection stays empty, which disables the entity restriction below.
        DynamicObjectCollection entityViewIdSet = new DynamicObjectCollection();
        if (dimNumber.equals(SysDimensionEnum.Entity.getNumber())) {
            QFilter qFilter = new QFilter("model", "=", modelCacheHelper.getModelobj().getId());
            qFilter.and("dimension.number", "=", SysDimensionEnum.Entity.getNumber());
            entityViewIdSet = QueryServiceHelper.query("eb_dimensionview", "id", qFilter.toArray());
        }
        Set<String> memberSets = new HashSet<>(16);
        boolean excludeOrgFilter = false;
        if (spreadManager instanceof FixSpreadManager) {
            excludeOrgFilter = SpreadConfigUtils.getFloatReportNeedFilterCurrentEntity();
        }
        //过滤条件,每个map对象,分别进行判断.
        for (Map<String, List<MemberCondition> > stringListMap : filterMemberList) {
            for (Map.Entry<String, List<MemberCondition> > entry : stringListMap.entrySet()) {
                String key = entry.getKey();
                Set<String> memberList = new HashSet<>(16);
                Set<String> propMemberList = new HashSet<>(16);
                if (key.endsWith("$default")) {
                    key = key.replace("$default", "");
                }
                // Entries for other dimensions are ignored, with "$default" stripped before
                // comparing.
                if (!key.equals(dimNumber)) {
                    continue;
                }
                for (MemberCondition memberCondition : entry.getValue()) {
                    Set<String> permMembNumbers = DimMembPermHelper.getPermMembNumbers(key, modelCacheHelper.getModelobj().getId(),
                            spreadManager.getBusModelid(), IDUtils.toLong(memberCondition.getViewId()), DimMembPermType.READ, true);
                    if (memberCondition.isProp()) {
                        Dimension dimension = modelCacheHelper.getDimension(key);
                        if (dimension == null) {
                            continue;
                        }
                        List<Member> membersByPropValues1 = memberPropCache.getMembersByPropValues(dimension.getId(),
                                IDUtils.toLong(memberCondition.getViewId()), IDUtils.toLong(memberCondition.getId()));
                        if (CollectionUtils.isEmpty(membersByPropValues1)) {
                            continue;
                        }
                        Set<String> membersByPropValues = membersByPropValues1.stream().map(x -> x.getNumber()).collect(Collectors.toSet());
                        if (CollectionUtils.isNotEmpty(permMembNumbers) && CollectionUtils.isNotEmpty(membersByPropValues)) {
                            membersByPropValues.retainAll(permMembNumbers);
                        }
                        //组织取值处理
                        if (CollectionUtils.isNotEmpty(membersByPropValues)
                                && SysDimensionEnum.Entity.getNumber().equals(key) && StringUtils.isNotEmpty(currentEntityMember)
                                && CollectionUtils.isNotEmpty(entityViewIdSet) && !excludeOrgFilter) {
                            Set<String> collect = new HashSet<>(16);
                            for (DynamicObject dynamicObject : entityViewIdSet) {
                                List<Member> member = modelCacheHelper.getMember(key, dynamicObject.getLong("id"), currentEntityMember, RangeEnum.VALUE_50.getValue());
                                if (CollectionUtils.isNotEmpty(member)) {
                                    collect.addAll(member.stream().map(x -> x.getNumber()).collect(Collectors.toSet()));
                                }
                            }
                            membersByPropValues.retainAll(collect);
                        }
                        propMemberList.addAll(membersByPropValues);
                    } else {
                        List<Member> member = modelCacheHelper.getMember(key, IDUtils.toLong(memberCondition.getViewId()), memberCondition.getNumber(), Integer.parseInt(memberCondition.getRange()));
                        Set<String> collect = member.stream().map(x -> x.getNumber()).collect(Collectors.toSet());
                        if (CollectionUtils.isNotEmpty(permMembNumbers) && CollectionUtils.isNotEmpty(collect)) {
                            collect.retainAll(permMembNumbers);
                        }
                        //权限过滤后为空,无权限的情况下使用原数据过滤
                        if (CollectionUtils.isEmpty(collect)) {
                            collect = member.stream().map(x -> x.getNumber()).collect(Collectors.toSet());
                        }
                        memberList.addAll(collect);
                    }
                }

                //在同一维度中 同一单元格中, 如果选择了相同维度的多个成员, 那么这些成员是 '或'的关系. 普通与属性是 '且' 的关系.
                boolean b = CollectionUtils.containsAny(memberList, propMemberList);
                if (b) {
                    memberSets.addAll(memberList);
                    memberSets.retainAll(propMemberList);
                } else {
                    memberSets.addAll(memberList);
                    memberSets.addAll(propMemberList);
                }
            }
        }
        return memberSets;
    }

    /**
     * Returns a single-element list with a condition for the current entity in orgViewId with
     * range VALUE_50. The list is empty when the member is not found or the fixed-template switch
     * is on.
     */
    public static List<MemberCondition> getDefaultFilterEntity(IModelCacheHelper modelCacheHelper,
                                                               String currnetEntityNumber,
                                                               ITemplateModel templateModel, Long orgViewId) {
        Member member = modelCacheHelper.getMember(SysDimensionEnum.Entity.getNumber(), orgViewId, currnetEntityNumber);
        //不取默认属性的子节点过滤
        boolean excludeOrgFilter = false;
        boolean isFloat = false;
        if (templateModel instanceof FixTemplateModel) {
            excludeOrgFilter = SpreadConfigUtils.getFloatReportNeedFilterCurrentEntity();
        }
        if (member != null && !excludeOrgFilter) {
            // Range, id and view id are stored as strings; resolveFilterMember parses them back
            // with Integer.parseInt and IDUtils.toLong.
            MemberCondition memberCondition = new MemberCondition(member.getNumber(), member.getName(), "", RangeEnum.VALUE_50.getValue() + "");
            memberCondition.setId(member.getId() + "");
            memberCondition.setProp(Boolean.FALSE);
            memberCondition.setViewId(orgViewId + "");
            return Collections.singletonList(memberCondition);
        }
        return Collections.emptyList();
    }

    /**
     * Produces the filter map for a template. It starts from the serialized map when present, adds
     * the current entity under "Entity$default" where the template filters by entity, and caches
     * the result under processId + "filterMemberCache".
     */
    public static Map<String, List<MemberCondition> > getDefaultFilter(String filterMemberStr, IModelCacheHelper modelCacheHelper,
                                                                   String entityNumber, ITemplateModel templateModel,
                                                                   IPageCache pageCache, Long processId, Long orgViewId) {
        Map<String, List<MemberCondition> > filterMember = new HashMap<>(16);
        // Without template filter dimensions the cached filter is cleared and an empty map is
        // returned, without the marker key.
        if (CollectionUtils.isEmpty(templateModel.getFilterDims())) {
            pageCache.remove(processId + "filterMemberCache");
            return filterMember;
        }
        if (StringUtils.isNotEmpty(filterMemberStr)) {
            // The string is deserialized as bytes into a map and cast unchecked.
            filterMember = (Map<String, List<MemberCondition> >) ObjectSerialUtil.deSerializedBytes(filterMemberStr);
            //如果是新增的报表中心过滤条件,则默认为当前选择的主体数据
            if (filterMember != null && !filterMember.containsKey(SysDimensionEnum.Entity.getNumber()) &&
                    !filterMember.containsKey(SysDimensionEnum.Entity.getNumber() + "$default")) {
                List<String> filterDims = templateModel.getFilterDims();
                if (CollectionUtils.isNotEmpty(filterDims) && filterDims.contains(SysDimensionEnum.Entity.getNumber())) {
                    List<MemberCondition> defaultFilterEntity = getDefaultFilterEntity(modelCacheHelper, entityNumber, templateModel, orgViewId);
                    if (CollectionUtils.isNotEmpty(defaultFilterEntity)) {
                        filterMember.put(SysDimensionEnum.Entity.getNumber() + "$default", defaultFilterEntity);
                        pageCache.put(processId + "filterMemberCache", ObjectSerialUtil.toByteSerialized(filterMember));
                    }
                }
            } else {
                //默认处理类型
                if (filterMember == null) {
                    filterMember = new HashMap<>(16);
                } else {
                    //已经是默认组装的过了,则不默认
                    List<String> filterDims = templateModel.getFilterDims();
                    if (CollectionUtils.isEmpty(filterDims) ||
                    !filterDims.contains(SysDimensionEnum.Entity.getNumber())) {
                        filterMember.remove(SysDimensionEnum.Entity.getNumber() + "$default");
                    }
                }
            }
        } else {
            // Nothing saved yet, so the map starts empty and receives only the default entity
            // condition.
            List<String> filterDims = templateModel.getFilterDims();
            if (CollectionUtils.isNotEmpty(filterDims) && filterDims.contains(SysDimensionEnum.Entity.getNumber())) {
                List<MemberCondition> defaultFilterEntity = getDefaultFilterEntity(modelCacheHelper, entityNumber, templateModel, orgViewId);
                if (CollectionUtils.isNotEmpty(defaultFilterEntity)) {
                    filterMember.put(SysDimensionEnum.Entity.getNumber() + "$default", defaultFilterEntity);
                    pageCache.put(processId + "filterMemberCache", ObjectSerialUtil.toByteSerialized(filterMember));
                }
            }
        }
        // The empty "templateFilter" list makes resolveFilterMember treat the whole resolved group
        // as a template filter. The marker is copied as an empty set under the same key.
        filterMember.put("templateFilter", new ArrayList<>(16));
        return filterMember;
    }

    /**
     * 获取当前维度中的过滤条件中 包含的维度成员
     *
     * @param viewId
     * @param dimNumber
     * @param defaultDimMember
     * @param templateModel
     * @param spreadManager
     * @param processId
     * @return
     */
    public static Set<Long> getFilterId(Long viewId, String dimNumber, Map<String, Long> defaultDimMember, ITemplateModel templateModel, IEbSpreadManager spreadManager, Long processId, String processType) {
        // Returns member ids used for the dimension on rows, columns, float areas or the page
        // view, or the entity subtree, together with property value ids of the dimension, minus
        // properties that float areas exclude. It returns null instead of an empty set.
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(templateModel.getModelId());
        //获取行或列上面的维度成员的成员
        Set<Long> rowOrColMembers = getRowOrColMembers(dimNumber, templateModel, processId, processType, spreadManager);
        MemberPropCache memberPropCache = MemberPropCacheService.getOrCreate(templateModel.getModelId());
        List<CustomPropertyValue> propertyValuesByDim = memberPropCache.getPropertyValuesByDim(modelCacheHelper.getDimension(dimNumber).getId());
        //浮动区域过滤配置的属性
        Set<Long> exProp = new HashSet<>(16);
        // Property value ids that float-area entries for this dimension exclude, looked up by
        // property number across all areas.
        if (CollectionUtils.isNotEmpty(templateModel.getAreaRanges()) && CollectionUtils.isNotEmpty(propertyValuesByDim)) {
            for (IMultiAreaSetting areaRange : templateModel.getAreaRanges()) {
                for (MultiAreaSetting.FloatInfo floatInfo : areaRange.getFloatInfos()) {
                    for (IRowColDimensionEntry rowColDimensionEntry : floatInfo.getPartition().getRowColDimensionEntries()) {
                        if (rowColDimensionEntry.getDimension().getNumber().equals(dimNumber)) {
                            List<String> exProp1 = rowColDimensionEntry.getExProp();
                            if (CollectionUtils.isNotEmpty(exProp1)) {
                                for (String s : exProp1) {
                                    Optional<CustomPropertyValue> first = propertyValuesByDim.stream().filter(x -> x.getNumber().equals(s)).findFirst();
                                    if (first.isPresent()) {
                                        exProp.add(first.get().getId());
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        // Nothing on the layout and no property values: return null.
        if (CollectionUtils.isEmpty(rowOrColMembers) && CollectionUtils.isEmpty(propertyValuesByDim)) {
            return null;
        }
        boolean excludeOrgFilter = false;
        if (spreadManager instanceof FixSpreadManager) {
            excludeOrgFilter = SpreadConfigUtils.getFloatReportNeedFilterCurrentEntity();
        }
        // For the Entity dimension, unless the fixed-report switch is on, the layout members are
        // replaced by the default entity's whole member tree.
        if (SysDimensionEnum.Entity.getNumber().equals(dimNumber) && !excludeOrgFilter) {
            rowOrColMembers = getEntityId(viewId, dimNumber, defaultDimMember, spreadManager, modelCacheHelper, rowOrColMembers);
        }
        // Property value ids are added into the same set as member ids, so callers receive both
        // kinds of id mixed together.
        Set<Long> collect = propertyValuesByDim.stream().map(x -> x.getId()).collect(Collectors.toSet());
        if (CollectionUtils.isNotEmpty(exProp)) {
            collect.removeAll(exProp);
        }
        if (CollectionUtils.isNotEmpty(collect)) {
            rowOrColMembers.addAll(collect);
        }
        if (CollectionUtils.isEmpty(rowOrColMembers)) {
            return null;
        }
        return rowOrColMembers;
    }

    /**
     * Returns rowOrColMembers unchanged when defaultDimMember is null. Otherwise it returns the
     * ids of every member under the default entity in the given view and in every view mapped
     * under "Entity" or an "Entity_"-prefixed key. This replaces the input even when nothing is
     * found.
     */
    public static Set<Long> getEntityId(Long viewId, String dimNumber, Map<String, Long> defaultDimMember, IEbSpreadManager spreadManager, IModelCacheHelper modelCacheHelper, Set<Long> rowOrColMembers) {
        if (defaultDimMember != null) {
            Long curOrgId = defaultDimMember.get(dimNumber);
            //行列上面的维度成员
            Set<Long> processMemberId = new HashSet<>(16);
            //组织维度用到的所有视图
            Set<Long> entityViewIdSet = new HashSet<>(16);
            entityViewIdSet.add(viewId);
            for (Map.Entry<String, Long> stringLongEntry : spreadManager.getDimemsionViews().entrySet()) {
                if ((stringLongEntry.getKey().equals(SysDimensionEnum.Entity.getNumber()) ||
                        stringLongEntry.getKey().startsWith(SysDimensionEnum.Entity.getNumber() + "_"))
                        && !stringLongEntry.getValue().equals(viewId)) {
                    entityViewIdSet.add(stringLongEntry.getValue());
                }
            }
            if (CollectionUtils.isNotEmpty(entityViewIdSet)) {
                for (Long aLong : entityViewIdSet) {
                    Member member1 = modelCacheHelper.getMember(dimNumber, aLong, curOrgId);
                    if (member1 != null) {
                        processMemberId.addAll(member1.getAllMembers().stream().map(x -> x.getId()).collect(Collectors.toSet()));
                    }
                }
            }
            rowOrColMembers = processMemberId;
        }
        return rowOrColMembers;
    }

    /**
     * @param dimNumber       维度编码
     * @param templateModel   模板缓存类
     * @param spreadManager
     * @return 获取当前维度中 行或列上面的维度成员和该维度成员的子节点成员Id
     */
    private static Set<Long> getRowOrColMembers(String dimNumber, ITemplateModel templateModel, Long processId, String processType, IEbSpreadManager spreadManager) {
        int templatetype = templateModel.getTemplateBaseInfo().getTemplatetype();
        Map<String, Map<String, String> > varValus = null;
        // Report variable values are loaded only for a real process id; getRealDimByVar uses them
        // to turn variable member numbers into actual ones.
        if (IDUtils.isNotNull(processId)) {
            varValus = ReportVarUtil.getVarValues(processType, templateModel.getModelId(), processId, templateModel.getTemplateBaseInfo().getVarBase());
        }
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(templateModel.getModelId());
        //行或者列上面维度的维度成员和该维度成员的子节点成员Id
        Set<Long> members = new LinkedHashSet<>();
        //动态格式的模板
        if (templatetype == 1) {
            IPartitionSetting partitionSetting = templateModel.getPartitionSetting();
            //数值行去判断
            getDynamicTemplateRowOrColMembers(dimNumber, templateModel, varValus, modelCacheHelper, members, partitionSetting.getRowPartition(), spreadManager,true);
            if (CollectionUtils.isNotEmpty(members)) {
                return members;
            }
            //数值行没有指定该维度，那么去取列
            getDynamicTemplateRowOrColMembers(dimNumber, templateModel, varValus, modelCacheHelper, members, partitionSetting.getColPartition(), spreadManager,false);
            return members;
        }
        Map<String, Long> dimemsionViews = spreadManager.getDimemsionViews();
        for (MultiAreaManager multiAreaManager : spreadManager.getMultiAreaManager()) {
            List<IHeaderInfo> colHeaders = multiAreaManager.getColHeaders();
            List<IHeaderInfo> rowHeaders = multiAreaManager.getRowHeaders();
            //获取列头配置的默认成员
            int index = -1;
            // An area-specific "<dimension>_<areaIndex>" view entry overrides the general view for
            // this area.
            Long viewId = DimensionViewServiceHelper.getViewId(dimemsionViews, dimNumber, multiAreaManager.getAreaIndex());
            if (dimemsionViews.containsKey(dimNumber + "_" + multiAreaManager.getAreaIndex())) {
                viewId = dimemsionViews.get(dimNumber + "_" + multiAreaManager.getAreaIndex());
            }
            // There is no break, so when several column headers carry the dimension the last one's
            // position is used.
            for (int i = 0; i < colHeaders.size(); i++) {
                IHeaderInfo colDimNumber = colHeaders.get(i);
                //为维度头区
                if ("Dimension".equals(colDimNumber.getType()) && colDimNumber.getNumber().equals(dimNumber)) {
                    index = i;
                }
            }
            if (index != -1) {
                for (List<CellDimMember> colpartitionDimMem : multiAreaManager.getColpartitionDimMems()) {
                    // Column member lists too short to hold that position are skipped.
                    if (colpartitionDimMem.size() <= index) {
                        continue;
                    }
                    CellDimMember cellDimMember = colpartitionDimMem.get(index);
                    String number = ReportVarUtil.getRealDimByVar(templateModel.getModelId(), cellDimMember.getDimMemberNumber(), dimNumber, varValus);
                    Member member = modelCacheHelper.getMember(dimNumber, viewId, number);
                    if (member == null) {
                        continue;
                    }
                    members.add(member.getId());
                }
            }
            //获取行头配置的默认成员
            index = -1;
            for (int i = 0; i < rowHeaders.size(); i++) {
                IHeaderInfo rowDimNumber = rowHeaders.get(i);
                //为维度头区
                if ("Dimension".equals(rowDimNumber.getType()) && rowDimNumber.getNumber().equals(dimNumber)) {
                    index = i;
                }
            }
            if (index != -1) {
                List<List<CellDimMember> > rowpartitionDimMems = multiAreaManager.getRowpartitionDimMems();
                for (int i = 0; i < rowpartitionDimMems.size(); i++) {
                    List<CellDimMember> cellDimMembers = rowpartitionDimMems.get(i);
                    if (CollectionUtils.isEmpty(cellDimMembers)) {
                        continue;
                    }
                    if (cellDimMembers.get(index) == null) {
                        continue;
                    }
                    CellDimMember cellDimMember = cellDimMembers.get(index);
                    String number = ReportVarUtil.getRealDimByVar(templateModel.getModelId(), cellDimMember.getDimMemberNumber(), dimNumber, varValus);

                    Member member = modelCacheHelper.getMember(dimNumber, viewId, number);
                    if (member != null) {
                        members.add(member.getId());
                    }
                }

                //浮动区域处理
                for (IMultiAreaSetting areaRange : templateModel.getAreaRanges()) {
                    //如果是当前区域的浮动配置
                    if (areaRange.getAreaRange().startsWith(multiAreaManager.getAreaIndex())) {
                        for (MultiAreaSetting.FloatInfo floatInfo : areaRange.getFloatInfos()) {
                            for (IRowColDimensionEntry rowColDimensionEntry : floatInfo.getPartition().getRowColDimensionEntries()) {
                                if (!rowColDimensionEntry.isFloat()) {
                                    continue;
                                }
                                if (rowColDimensionEntry.getDimension().getNumber().equals(dimNumber)) {
                                    //排除的成员
                                    Set<Long> excludeMember = new HashSet<>(16);
                                    //返回的成员数据
                                    Set<Long> tempMember = new LinkedHashSet<>();
                                    for (IDimensionMember member : rowColDimensionEntry.getMembers()) {
                                        String number = ReportVarUtil.getRealDimByVar(templateModel.getModelId(), member.getNumber(), dimNumber, varValus);
                                        //排除的成员数据
                                        boolean isExclude = ((DefaultDimMember) member).getIsExclude();
                                        if (isExclude) {
                                            List<Member> member1 = modelCacheHelper.getMember(dimNumber, viewId, number, member.getScope());
                                            excludeMember.addAll(member1.stream().map(x -> x.getId()).collect(Collectors.toSet()));
                                        } else {
                                            // Included members use their own scope only when it is
                                            // VALUE_60 or VALUE_70, otherwise VALUE_50. Excluded
                                            // members use their own scope and are removed only
                                            // from this entry's members.
                                            int scope = RangeEnum.VALUE_50.getValue();
                                            if (member.getScope() == RangeEnum.VALUE_60.getValue() || member.getScope() == RangeEnum.VALUE_70.getValue()) {
                                                scope = member.getScope();
                                            }
                                            List<Member> member1 = modelCacheHelper.getMember(dimNumber, viewId, number, scope);
                                            tempMember.addAll(member1.stream().map(x -> x.getId()).collect(Collectors.toSet()));
                                        }
                                    }
                                    if (CollectionUtils.isNotEmpty(excludeMember)) {
                                        tempMember.removeAll(excludeMember);
                                    }
                                    if (CollectionUtils.isNotEmpty(tempMember)) {
                                        members.addAll(tempMember);
                                    }
                                }
                            }
                        }
                    }
                }
            }
            //获取页面视图当中的默认维度成员
            Map<String, PageViewDimMember> areaPageViewDims = multiAreaManager.getAreaPageViewDims();
            // The page-view member of the dimension is added last; if it cannot be found the loop
            // moves on to the next area.
            if (areaPageViewDims.containsKey(dimNumber)) {
                PageViewDimMember pageViewDimMember = areaPageViewDims.get(dimNumber);
                String number = ReportVarUtil.getRealDimByVar(templateModel.getModelId(), pageViewDimMember.getNumber(), dimNumber, varValus);
                Member member = modelCacheHelper.getMember(dimNumber, viewId, number);
                if (member == null) {
                    continue;
                }
                members.add(member.getId());
            }
        }
        return members;
    }

    /**
     * Adds the expanded members of every partition entry for the dimension. The view comes from
     * the key dimension + "_r" or "_c" + partition position; for example, dimension X in the
     * second column partition uses "X_c1".
     */
    private static void getDynamicTemplateRowOrColMembers(String dimNumber, ITemplateModel templateModel, Map<String, Map<String, String> > varValus, IModelCacheHelper modelCacheHelper, Set<Long> members, List<RowColPartition> colPartition,IEbSpreadManager ebSpreadManager,boolean isRow) {
        int partIndex=0;
        for (RowColPartition rowColPartition : colPartition) {
            for (IRowColDimensionEntry rowColDimensionEntry : rowColPartition.getRowColDimensionEntries()) {
                IDimension dimension = rowColDimensionEntry.getDimension();
                if (!dimension.getNumber().equals(dimNumber)) {
                    continue;
                }
                String index=isRow?"_r":"_c";
                Long viewId=ebSpreadManager.getDimemsionViews().get(dimNumber + index + partIndex);
                for (IDimensionMember member : rowColDimensionEntry.getMembers()) {
                    String memNumber = ReportVarUtil.getRealDimByVar(templateModel.getModelId(), member.getNumber(), dimNumber, varValus);
                    List<Member> cacheMems = modelCacheHelper.getMember(dimNumber, viewId, memNumber, member.getScope());
                    members.addAll(cacheMems.stream().map(x -> x.getId()).collect(Collectors.toSet()));
                }
            }
            // The position advances for every partition, matched or not, so view keys follow the
            // partition order.
            partIndex++;
            //如果是指标维度需要处理指标维度的
            if (dimNumber.equals(SysDimensionEnum.Metric.getNumber())) {
                for (IMetricDimMmeber metricDimMmeber : rowColPartition.getMetricDimMmebers()) {
                    String memNumber = ReportVarUtil.getRealDimByVar(templateModel.getModelId(), metricDimMmeber.getNumber(), dimNumber, varValus);
                    Member member = modelCacheHelper.getMember(dimNumber, null, memNumber);
                    if (member != null) {
                        members.add(member.getId());
                    }
                }
            }
        }
    }

    /**
     * Returns true when any template-filter dimension also used by the float entries has an empty
     * filter set, or a set sharing no member with the float's members after exclusions. It returns
     * false when the float has no entries.
     */
    public static boolean floatRowNeedHidden(MultiAreaSetting.FloatInfo floatInfo,
                                             List<Map<String, Set<String> > > templateFilter, ITemplateModel templateModel,
                                             Long processId, String processType, IEbSpreadManager spreadManager,
                                             String areaIndex) {
        List<IRowColDimensionEntry> rowColDimensionEntries = floatInfo.getPartition().getRowColDimensionEntries();
        if (CollectionUtils.isEmpty(rowColDimensionEntries)) {
            return Boolean.FALSE;
        }
        Map<String, Map<String, String> > varValus = null;
        if (IDUtils.isNotNull(processId)) {
            varValus = ReportVarUtil.getVarValues(processType, templateModel.getModelId(), processId, templateModel.getTemplateBaseInfo().getVarBase());
        }
        Map<String, Long> dimemsionViews = spreadManager.getDimemsionViews();
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(templateModel.getModelId());
        //该维度的成员
        Set<Boolean> needHidden = new HashSet<>(2);
        for (Map<String, Set<String> > stringSetMap : templateFilter) {
            for (Map.Entry<String, Set<String> > stringSetEntry : stringSetMap.entrySet()) {
                // The marker key carries no members and is skipped.
                if (stringSetEntry.getKey().equals("templateFilter")) {
                    continue;
                }
                // An empty filter set hides the float row when the float uses that dimension,
                // since nothing could match.
                if (CollectionUtils.isEmpty(stringSetEntry.getValue())) {
                    IRowColDimensionEntry iRowColDimensionEntry = rowColDimensionEntries.stream().filter(x -> x.getDimension().getNumber().equals(stringSetEntry.getKey())).findFirst().orElse(null);
                    if (iRowColDimensionEntry != null) {
                        needHidden.add(Boolean.TRUE);
                    }
                } else {
                    // The view is resolved per area, with a "<dimension>_<areaIndex>" entry taking
                    // precedence.
                    Long viewId = DimensionViewServiceHelper.getViewId(dimemsionViews, stringSetEntry.getKey(), areaIndex);
                    if (dimemsionViews.containsKey(stringSetEntry.getKey() + "_" + areaIndex)) {
                        viewId = dimemsionViews.get(stringSetEntry.getKey() + "_" + areaIndex);
                    }
                    //属性树成员
                    Set<String> members = new HashSet<>(16);
                    //排除属性树成员
                    Set<String> exMembers = new HashSet<>(16);
                    for (IRowColDimensionEntry rowColDimensionEntry : rowColDimensionEntries) {
                        if (rowColDimensionEntry.getDimension().getNumber().equals(stringSetEntry.getKey())) {
                            for (IDimensionMember member : rowColDimensionEntry.getMembers()) {
                                // Every member is expanded by its own scope, and excluded members
                                // are subtracted after all entries of the dimension are collected.
                                boolean isExclude = ((DefaultDimMember) member).getIsExclude();
                                String number = ReportVarUtil.getRealDimByVar(templateModel.getModelId(), member.getNumber(), stringSetEntry.getKey(), varValus);
                                int scope = member.getScope();
                                List<Member> member1 = modelCacheHelper.getMember(stringSetEntry.getKey(), viewId, number, scope);
                                Set<String> collect = member1.stream().map(x -> x.getNumber()).collect(Collectors.toSet());
                                if (isExclude) {
                                    exMembers.addAll(collect);
                                } else {
                                    members.addAll(collect);
                                }
                            }
                        }
                    }
                    if (CollectionUtils.isNotEmpty(exMembers)) {
                        members.removeAll(exMembers);
                    }
                    // A float dimension that resolves to no members cannot cause hiding. A
                    // disjoint set hides the row, and the break ends only this group's entries
                    // before the next group is checked.
                    if (CollectionUtils.isNotEmpty(members)) {
                        if (Collections.disjoint(stringSetEntry.getValue(), members)) {
                            needHidden.add(Boolean.TRUE);
                            break;
                        }
                    }
                }
            }
        }
        // Only TRUE is ever added, so the result is true exactly when some dimension called for
        // hiding.
        return !needHidden.isEmpty() && needHidden.contains(Boolean.TRUE);
    }
}
