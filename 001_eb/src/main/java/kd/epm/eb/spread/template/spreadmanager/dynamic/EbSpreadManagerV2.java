/*
 * Builds the dynamic layout of a spreadsheet template: it expands each row and column partition
 * into member combinations, writes their header cells, and records the members behind every value
 * row and column. buildReportManager drives the flow: it loads size limits, dimension-relation
 * data and template variable values, resolves member scopes, builds the column partitions, derives
 * the row limit from the cell limit and the column count, builds the row partitions, then merges
 * the row/column cross area. Both partition builders share the same helpers to gather members per
 * dimension, form and filter their Cartesian product, merge repeated members into spans and store
 * members by sheet index. The counters currColSize and currRowSize and the over-limit flags are
 * instance state shared by these steps. Columns must be built before rows because the row limit
 * depends on the final column count.
 */
package kd.epm.eb.spread.template.spreadmanager.dynamic;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.lang.Lang;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.StringUtils;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.dimension.dimensionrelation.DimensionRelationUtils;
import kd.epm.eb.common.dimension.property.PropertyObj;
import kd.epm.eb.common.ebcommon.common.enums.MemberDisplayTypeEnum;
import kd.epm.eb.common.enums.SpreadTypeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.utils.DimensionViewServiceHelper;
import kd.epm.eb.common.utils.ExcelUtils;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.spread.command.style.VerticalAlignEnum;
import kd.epm.eb.spread.template.BgTemplate;
import kd.epm.eb.spread.template.ITemplateModel;
import kd.epm.eb.spread.template.arearangedim.DefaultRowColDimensionEntry;
import kd.epm.eb.spread.template.arearangedim.IRowColDimensionEntry;
import kd.epm.eb.spread.template.dimension.DefaultDimMember;
import kd.epm.eb.spread.template.dimension.DefaultDimension;
import kd.epm.eb.spread.template.dimension.IDimension;
import kd.epm.eb.spread.template.dimension.PageViewDimMember;
import kd.epm.eb.spread.template.dimension.userdefinedproperty.PropertyEntry;
import kd.epm.eb.spread.template.headerarea.IHeaderInfo;
import kd.epm.eb.spread.template.metric.IMetricDimMmeber;
import kd.epm.eb.spread.template.partition.IPartitionSetting;
import kd.epm.eb.spread.template.partition.RowColPartition;
import kd.epm.eb.spread.template.spreadmanager.CellDimMember;
import kd.epm.eb.spread.template.spreadmanager.EbSpreadManager;
import kd.epm.eb.spread.template.spreadmanager.LevelMember;
import kd.epm.eb.spread.template.spreadmanager.MetricCellDimMember;
import kd.epm.eb.spread.template.spreadmanager.hander.ESpanInfo;
import kd.epm.eb.spread.template.spreadmanager.serializer.EbSpreadManagerDeserializer;
import kd.epm.eb.spread.template.spreadmanager.serializer.EbSpreadManagerSerializer;
import kd.epm.eb.spread.template.spreadmanager.sheet.ECell;
import kd.epm.eb.spread.template.spreadmanager.sheet.ISheet;
import kd.epm.eb.spread.template.spreadmanager.sheet.StyleCell;
import kd.epm.eb.spread.utils.DimPropertyHelper;
import kd.epm.eb.spread.utils.ReportHelper;
import kd.epm.eb.spread.utils.ReportVar.TemplateVarCommonUtil;
import kd.epm.eb.spread.utils.ReportVar.TemplateVarUtil;
import kd.epm.eb.spread.utils.SpreadConfigUtils;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.tuple.Pair;

/**
 * Spread manager whose row and column headers are generated from member combinations rather than
 * fixed cells, with caps on combination count, column count and total cells; serialization goes
 * through the custom serializer and deserializer named here.
 */
@JsonSerialize(using = EbSpreadManagerSerializer.class)
@JsonDeserialize(using = EbSpreadManagerDeserializer.class)
public class EbSpreadManagerV2 extends EbSpreadManager {


    /**
     * Fixed value so serialized managers stay compatible across builds of this class.
     */
    private static final long serialVersionUID = -3441930861575378028L;
    private static final Log log = LogFactory.getLog(EbSpreadManagerV2.class);


    /** 最大笛卡尔积数 */
    private static final int maxMemCartesianSize = 2000000;
    /** 最大行列数 */
    private int maxColSize = 1000, maxRowSize = 500;
    /** 当前已生成的行列数 */
    private int currColSize = 0, currRowSize = 0;
    /** 最大单元格数 */
    private int maxCellSize = 200000;

    /**
     * Business model and period passed to the dimension-relation check for every combination; both
     * stay 0 unless the public setters are called before building.
     */
    private Long bizModelId = 0L;
    private Long currPeriodId = 0L;

    /**
     * Set when a partition is skipped or a combination list is cut off because the row or column
     * budget ran out, so callers can tell that the sheet is truncated.
     */
    private boolean overRowLimit = false, overColLimit = false;


    /**
     * Relation map and relation ids used to filter combinations; they stay empty unless the
     * template enables dimension relations, and they are transient so they are rebuilt on each
     * build rather than serialized.
     */
    private transient Map<String, Set<String>> dimRelMap = Collections.emptyMap();

    private transient List<Long> dimRelList = Collections.emptyList();

    /**
     * Entry point: builds the whole dynamic header layout from the template model. Order matters:
     * column partitions are built first so that currColSize is final when the row limit is derived
     * from the cell budget, and the cross-area merge runs last because it needs both header areas
     * in place.
     */
    @Override
    public void buildReportManager(ITemplateModel templateModel) {
        // The model object is loaded from the template only when absent or carrying an empty id,
        // so a manager prepared in advance keeps its model.
        if(getModelobj() == null || getModelobj().getId() == null || getModelobj().getId() == 0) {
            initModelObj(templateModel);
        }
        EbSpreadManagerHelper.buildHideDimsIntoAllDimension(templateModel, this);
        EbSpreadManagerHelper.checkViewMemberPermission(templateModel, this);
        // Without a partition setting there is nothing dynamic to expand; hidden dimensions and
        // view permissions have still been applied above.
        if(templateModel.getPartitionSetting() == null ) {
            return;
        }
        // Resets the limits and counters before any partition is built; skipping it would let
        // counters from an earlier build eat into this build's budget.
        initCellSizeConfig();

        BgTemplate templateBaseInfo = templateModel.getTemplateBaseInfo();
        Long modelId = templateBaseInfo.getModelID();
        Long bizModel = templateBaseInfo.getBizModel();
        // Dimension relations apply only when the template flag equals "1"; otherwise the empty
        // defaults make every combination pass the relation check.
        if("1".equals(templateBaseInfo.getIsDimRelation())) {
            dimRelList = templateBaseInfo.getDimRelations();
            dimRelMap = DimensionRelationUtils.getRelationMap(modelId, bizModel, dimRelList);
        }
        // 报表模型 获取单据对应模板变量的维度成员或属性
        Map<String, Map<String, String>> varValus = null;
        // With a process id and a variable template, variable values are resolved for that process
        // and the spread type is forced to report display.
        if (IDUtils.isNotEmptyLong(getProcessId())
                && TemplateVarUtil.isVarTemplate(templateModel)) {
            templateBaseInfo.setSpreadType(SpreadTypeEnum.SPREADTYPE_REPORT.getIndex()); // 单据模板变量要按照报表展现
            varValus = EbSpreadManagerHelper.getDimVarMap(templateModel, getProcessId(), getProcessType(), getModelobj());
            // A chosen current-scenario value overrides the @SYS_CUR variable per dimension: an
            // existing variable map receives the entry, otherwise a one-entry map is added; only
            // the first element of the chosen set is used.
            if (MapUtils.isNotEmpty(getSysCurVarValueMap())) {
                // 已选择当前场景的值时，变量@SYS_CUR取该值（只取第一个）
                Map<String, Set<String>> sysCurVarValueMap = getSysCurVarValueMap();
                for (Map.Entry<String, Set<String>> entry : sysCurVarValueMap.entrySet()) {
                    Map<String, String> map = varValus.get(entry.getKey());
                    if (MapUtils.isNotEmpty(map)) {
                        map.put("@SYS_CUR", entry.getValue().iterator().next());
                        continue;
                    }
                    varValus.put(entry.getKey(), ImmutableMap.of("@SYS_CUR", entry.getValue().iterator().next()));
                }
            }
        }
        // 报表的变量
        Map<String, Map<String, String>> varNumberNameMap = null;
        // Without a process, a variable template only needs the variable id-to-number mapping of
        // the model.
        if (IDUtils.isEmptyLong(getProcessId()) && TemplateVarUtil.isVarTemplate(templateModel)) { // 区分是否报表非单据模板
            varNumberNameMap = TemplateVarCommonUtil.getVarIDNumberMap("isNeedVar", templateModel.getModelId());
        }


        // 解析行列维度成员范围
        Map<String, Map<String, Set<Integer>>> memberScope = new HashMap<>(16);
        // The resolved scopes are keyed by dimension number plus partition index, which
        // initPartDimMem later looks up as "dim_partNumber".
        Map<String, Set<Member>> rowColDimMembers = resolveMemberScope(templateModel, varValus, varNumberNameMap, memberScope);

        getEbook().getSheet(0).setStyleCell(true);

        //行列头配置ID和名称补全
        initHeaderInfos(templateModel.getAreaRangeEntry().getColHeaders(),templateModel.getAreaRangeEntry().getColdimensions());
        initHeaderInfos(templateModel.getAreaRangeEntry().getRowHeaders(),templateModel.getAreaRangeEntry().getRowdimensions());

        // 列构建
        buildReportColPartition(templateModel, rowColDimMembers);
        // Total sheet columns are the generated value columns plus the row-header columns; e.g.
        // with a cell budget of 200000, 30 value columns and 2 row headers, rows are capped at
        // 200000 / 32 = 6250, and 50000 is used when there are no columns at all.
        int totalColSize = (currColSize + templateModel.getAreaRangeEntry().getRowHeaders().size());
        maxRowSize = totalColSize == 0 ? 50000 : maxCellSize / totalColSize;
        // 行构建
        buildReportRowPartition(templateModel, rowColDimMembers);
        // 行列交叉部分处理
        EbSpreadManagerHelper.mergeRowColDimensionCross(templateModel, this);
    }

    /**
     * Loads the column and cell limits from configuration and zeroes both counters; a process id
     * selects the report cell limit instead of the template cell limit.
     */
    private void initCellSizeConfig() {
        this.maxColSize = SpreadConfigUtils.getMaxDynamicColSize();
        if (IDUtils.isNotEmptyLong(getProcessId())) {
            this.maxCellSize = SpreadConfigUtils.getReportTemplateCellSize();
        } else {
            this.maxCellSize = SpreadConfigUtils.getTemplateCellSize();
        }
        setCurrColSize(0);
        setCurrRowSize(0);
    }

    /**
     * Fills each header's id and name from the dimension configuration: a "Dimension" header
     * matches a dimension by number, a "Property" header matches a property entry by number within
     * the dimension it refers to. Headers with no match keep their current values, and a null list
     * makes this a no-op.
     */
    private void initHeaderInfos(List<IHeaderInfo> headerInfos, List<IDimension> dimensions) {
        if (headerInfos == null || dimensions == null) {
            return;
        }
        for (IDimension dimension : dimensions) {
            for (IHeaderInfo headerInfo : headerInfos) {
                if ("Dimension".equals(headerInfo.getType()) && dimension.getNumber().equals(headerInfo.getNumber())) {
                    headerInfo.setId(dimension.getId());
                    headerInfo.setName(dimension.getName());
                    continue;
                }
                if ("Property".equals(headerInfo.getType()) && dimension.getNumber().equals(headerInfo.getRefDimension())) {
                    if (dimension.getPropertyEntries() == null) {
                        continue;
                    }
                    for (PropertyEntry propertyEntry : dimension.getPropertyEntries()) {
                        if (propertyEntry.getNumber().equals(headerInfo.getNumber())) {
                            headerInfo.setId(propertyEntry.getId());
                            headerInfo.setName(propertyEntry.getName());
                            break;
                        }
                    }
                }

            }
        }
    }

    /**
     * Expands every column partition into value columns, starting right of the row-header area at
     * the partition start position. For each combination it writes one header cell per dimension,
     * merging repeated members into column spans, stores the combination's members under the
     * absolute column index, and shows configured properties.
     */
    private void buildReportColPartition(ITemplateModel templateModel, Map<String, Set<Member>> allDimension_Members) {
        IPartitionSetting partitionSetting = templateModel.getPartitionSetting();
        List<RowColPartition> rowPartitions = partitionSetting.getRowPartition();
        List<RowColPartition> colPartitions = partitionSetting.getColPartition();
        List<IHeaderInfo> rowHeaders = templateModel.getAreaRangeEntry().getRowHeaders();
        List<IHeaderInfo> colHeaders = templateModel.getAreaRangeEntry().getColHeaders();


        // pos2XY returns column then row, so index 0 is the start column and index 1 the start
        // row.
        int[] xy_start = ExcelUtils.pos2XY(partitionSetting.getPartitionInfo().getStartposition());
        final int dimRowStart = xy_start[1];
        final int dimColStart = xy_start[0];
        int valueColStart = dimColStart + rowHeaders.size();

        // 确认度量维成员目标所在行列配对中的行或列，-1表示不是，0至size表示在目标集合中，如果是就说明每次需要插入目标集合，而不是自己去解析，从而达到控制度量维成员的位置
        int metricIndex = -1;
        // Metric handling is decided from the first row partition only. When the metric appears
        // among the row headers, the metric column index is set; when it is configured on rows but
        // has no row header, the value area moves one column right.
        if (rowPartitions.get(0).getMetricDimMmebers().size() > 0) { // 设置度量维
            Boolean metricInRow = templateModel.getAreaRangeEntry().isMetricInRow();
            boolean rowHasMetric = false;
            for (int i = 0; i < rowHeaders.size(); i++) {
                IHeaderInfo headerInfo = rowHeaders.get(i);
                if (SysDimensionEnum.Metric.getNumber().equals(headerInfo.getNumber())) { // 索引位置校正
                    setMetricColIndex(dimColStart + i);
                    rowHasMetric = true;
                    break;
                }
            }
            if (!rowHasMetric && metricInRow != null && metricInRow) { // 行头中没有度量维但度量维在行上，值区起始列后移
                valueColStart += 1;
            }
        }
        // metricIndex becomes the metric header's position among the column headers only when the
        // metric is configured on columns; property headers are skipped for matching but still
        // count toward the position.
        for (int i = 0; i < colHeaders.size(); i++) {
            IHeaderInfo headerInfo = colHeaders.get(i);
            String type = headerInfo.getType();
            if ("Property".equals(type)) {
                continue;
            }
            Boolean metricInRow = templateModel.getAreaRangeEntry().isMetricInRow();
            if (SysDimensionEnum.Metric.getNumber().equals(headerInfo.getNumber()) && metricInRow != null
                    && !metricInRow) {
                metricIndex = i;
                break;
            }
        }

        ISheet sheet = getSheet();
        sheet.setDimColStart(dimColStart);
        sheet.setValueAreaColStart(valueColStart);
        int col = valueColStart;
        IModelCacheHelper modelCache = getModelCacheHelper();
        Map<String, CellDimMember> cdmMap = new HashMap<>(16);
        List<String> longDisplayDimNums = ReportHelper.getLongDisplayDimNums(MemberDisplayTypeEnum.LONGNUMBER.getIndex(), getModelCacheHelper());
        for (int partNumber = 0; partNumber < colPartitions.size(); partNumber++) {
            // A partition is skipped once the column budget is used up, and the flag records that
            // columns were cut off.
            if (currColSize >= maxColSize) { // 达到列数限制，退出
                overColLimit = true;
                break;
            }
            RowColPartition colPartition = colPartitions.get(partNumber);
            // 已经展开的列维度对象
            List<IRowColDimensionEntry> dimensionEntryList =
                    new ArrayList<>(colPartition.getRowColDimensionEntries());
            Map<String, IRowColDimensionEntry> dimensionEntryMap = new HashMap<>(16);
            // 度量维成员，原来添加人为排序的顺序
            List<IMetricDimMmeber> metricDimMembers = colPartition.getMetricDimMmebers();
            Map<String, IMetricDimMmeber> metricDimMemberMap = new HashMap<>(metricDimMembers.size());
            // The metric dimension is injected as an ordinary entry at metricIndex, or appended
            // when the partition has fewer entries, so that the generic expansion below also
            // produces metric headers in the configured member order.
            if (metricIndex >= 0) {
                // 将度量维添加到列中指定位置，方便后续处理逻辑复用
                DefaultRowColDimensionEntry metricEntry = new DefaultRowColDimensionEntry();
                Dimension dimension = getModelCacheHelper().getDimension(SysDimensionEnum.Metric.getNumber());
                metricEntry.setDimension(new DefaultDimension(dimension.getId(), dimension.getName(), dimension.getNumber(),
                        dimension.getSeq()));
                metricDimMembers.forEach(m -> {
                    metricEntry.addOneMember(new DefaultDimMember(m.getId(), m.getName(), m.getNumber(), m.getScope()));
                    metricDimMemberMap.put(m.getNumber(), m);
                });
                if (dimensionEntryList.size() > metricIndex) {
                    dimensionEntryList.add(metricIndex, metricEntry);
                } else {
                    dimensionEntryList.add(metricEntry);
                }
            }


            // 该列维度成员集合-把一个partition内的相同集合放在一起查询
            Map<String, List<Member>> colDimMemMap = new LinkedHashMap<>(dimensionEntryList.size());
            Map<String, Map<String, List<PropertyObj>>> curDimMemProps = new LinkedHashMap<>();
            Map<String, Integer> curDimPropIndexes = new HashMap<>(16);
            // 初始化零部分维度集合
            initPartDimMem(templateModel, allDimension_Members, partNumber, metricDimMembers, dimensionEntryList,
                    dimensionEntryMap, colDimMemMap, curDimMemProps);
            // 按维度关系过滤并限制数量
            List<List<Member>> colList =
                    filterByDimRel(false, currColSize, maxColSize, modelCache, colDimMemMap);
            // The counter grows by the accepted combinations, which filterByDimRel already capped
            // at the remaining budget.
            currColSize += colList.size();

            // Tracks, per dimension, the last member written and its current span within this
            // partition; a fresh map per partition keeps spans from merging across partitions.
            Map<String, Pair<String, Integer>> lastDimMemMap = new HashMap<>(dimensionEntryList.size());

            // cellColIndex is the absolute sheet column of the current combination, starting at
            // the first free value column.
            int cellColIndex = col - 1;
            for (List<Member> colMembers : colList) {
                cellColIndex += 1;
                Map<Integer, Integer> dimSpanInfo = new HashMap<>(colMembers.size());
                for (int i = 0; i < colMembers.size(); i++) {
                    IRowColDimensionEntry dimensionEntry = dimensionEntryList.get(i);

                    String dimNum = dimensionEntry.getDimension().getNumber();
                    Member current_member = colMembers.get(i);
                    String memNum = current_member.getNumber();
                    // 确认维度成员的视图
                    Long viewId = DimensionViewServiceHelper.getViewId(getDimemsionViews(), dimNum, "c" + partNumber);

                    Pair<Integer, Integer> spanAndPos =
                            calcSpanAndPos(i, cellColIndex, dimNum, memNum, lastDimMemMap, dimSpanInfo);
                    int span = spanAndPos.getLeft();
                    int cellCol = spanAndPos.getRight();

                    // 确认指定维度在模板中的索引
                    int curDimIndex = DimPropertyHelper.getDimAndPropPos(colHeaders, dimNum, curDimPropIndexes);

                    StyleCell cell = buildCell(dimRowStart + curDimIndex, cellCol, span, true, dimNum, memNum, viewId, current_member,
                            longDisplayDimNums, modelCache);
                    setCellValueByDefaultDisplayType(cell);
                    setCellValueByLongDisplayType(cell, longDisplayDimNums);

                    // 记录维度成员信息
                    List<String> partDims = getColpartitionDims();
                    List<List<CellDimMember>> partDimMems = getColpartitionDimMems();
                    // Members are stored under the absolute column index, so the inherited list
                    // must already have an element at every index that is written.
                    storePartDimMem(cellColIndex, partNumber, true, dimNum, memNum, current_member, cdmMap, partDims,
                            partDimMems, modelCache, metricDimMemberMap);
                    // 属性
                    Map<String, List<PropertyObj>> memPropMap = curDimMemProps.get(dimNum);
                    showProperty(dimRowStart, cellCol, span, true, dimNum, dimensionEntry, current_member, memPropMap,
                            curDimPropIndexes, longDisplayDimNums);
                }
            }
            // The next partition starts right after the columns this one produced.
            col += colList.size();
        }
    }

    /**
     * Writes one cell per property of the dimension that also has a configured header position.
     * The cell shows the first value of the member's matching custom property, or empty strings
     * when the member has none. For column headers the cell sits indexStart+index rows down and
     * spans span columns; for row headers it sits indexStart+index columns across and spans span
     * rows.
     */
    private void showProperty(int indexStart, int cellIndex, int span, boolean isCol, final String dimNum,
                              IRowColDimensionEntry dimensionEntry, Member current_member,
                              Map<String, List<PropertyObj>> curDimMemProps, Map<String, Integer> curDimPropIndexes,
                              List<String> longDisplayDimNums) {
        if (!isShowProperty()) {
            return;
        }
        int curPropertyCount =
                dimensionEntry.getDimension() == null ? 0 : dimensionEntry.getDimension().getPropertyEntries().size();
        // Dimensions without property entries produce no cells, which also means memPropMap is
        // never read when initPartDimMem skipped the property query for them.
        if (curPropertyCount <= 0) {
            return;
        }
        // 获取属性（多个属性通过索引对应）
        List<PropertyObj> customProperties = curDimMemProps.get(current_member.getNumber());
        for (int pos = 0; pos < curPropertyCount; pos++) { // 展示属性-只展示关联属性类型与已配置的索引
            if (dimensionEntry.getDimension() == null) {
                continue;
            }
            String propertyTypeNum = dimensionEntry.getDimension().getPropertyEntries().get(pos).getNumber();
            String propertyTypeName = dimensionEntry.getDimension().getPropertyEntries().get(pos).getName();
            String propertyNum = "";
            String propertyName = "";
            if (customProperties != null) {
                Optional<PropertyObj> optional = customProperties.stream() // 按属性类型编码获取自定义属性的值
                        .filter(p -> p.getNumber().equals(propertyTypeNum)).findFirst();
                if (optional.isPresent()) {
                    propertyNum = optional.get().getPropertyValueEntries().get(0).getNumber(); // 属性值只取第一个
                    propertyName = optional.get().getPropertyValueEntries().get(0).getName();
                }
            }
            // Properties without a header position in the template are not shown.
            Integer index = curDimPropIndexes.get(propertyTypeNum);
            if (index != null) {
                int rowIndex;
                int colIndex;
                int rowCount;
                int colCount;
                if (isCol) {
                    rowIndex = indexStart + index;
                    colIndex = cellIndex;
                    rowCount = 1;
                    colCount = span;
                } else {
                    rowIndex = cellIndex;
                    colIndex = indexStart + index;
                    rowCount = span;
                    colCount = 1;
                }
                ECell propertyCell =
                        this.getECell(rowIndex, colIndex, propertyName, propertyNum, new ESpanInfo(rowCount, colCount));
                DimPropertyHelper.setPropertyCellUserObject(propertyCell, dimNum, current_member.getNumber(),
                        propertyTypeNum, propertyTypeName, propertyNum);
                setCellValueByDefaultDisplayType(propertyCell);
                // The cast relies on getECell returning a StyleCell, since the sheet was switched
                // to style cells in buildReportManager.
                setCellValueByLongDisplayType((StyleCell) propertyCell, longDisplayDimNums);
            }
        }
    }


    /**
     * 储存零部分维度成员信息到报表构造器
     */
    private void storePartDimMem(int cellIndex, int partNumber, boolean isCol, String dimNum, String memNum,
                                 Member current_member, Map<String, CellDimMember> cellDimMemMap, List<String> partDims,
                                 List<List<CellDimMember>> partDimMems, IModelCacheHelper modelCache,
                                 Map<String, IMetricDimMmeber> metricDimMemberMap) {
        // Appends one member descriptor to the list for sheet index cellIndex and writes the list
        // back. Descriptors are cached by dimension, member and partition so that every cell with
        // the same member in one build pass shares a single object.
        List<CellDimMember> dimMems = partDimMems.get(cellIndex);
        dimMems = dimMems == null ? new ArrayList<>() : dimMems;
        // 默认叶子
        boolean isLeaf = current_member.isLeaf();
        // For storage type "3" the leaf flag is read from the member as seen through the
        // dimension's view, because the flag on the combination's member may differ from that
        // view.
        if ("3".equals(current_member.getStorageType())) {
            isLeaf = modelCache
                    .getMember(current_member.getDimension().getNumber(),
                            getDimemsionViews().get(current_member.getDimension().getNumber()),
                            memNum).isLeaf();
        }

        String cdmKey = dimNum + "_" + memNum + "_" + partNumber; // 不同partition之间的相同维度成员，重复作为key
        CellDimMember cdm = cellDimMemMap.get(cdmKey);
        if (cdm == null) {
            String prefix = isCol ? "c" : "r";
            String partition = prefix + partNumber;
            // Only metric members listed in the partition's metric configuration get a metric
            // descriptor carrying decimals, sign, data type and use; metrics expanded from a scope
            // but not listed get a plain descriptor.
            if (SysDimensionEnum.Metric.getNumber().equals(dimNum) && metricDimMemberMap.containsKey(memNum)) {
                IMetricDimMmeber metricDimMember = metricDimMemberMap.get(memNum);
                MetricCellDimMember metricCdm = new MetricCellDimMember(true, memNum);
                metricCdm.setDecimalnum(metricDimMember.getDecimalnum());
                metricCdm.setSign(metricDimMember.getSign());
                metricCdm.setMetric(true);
                metricCdm.setDatatype(getMetricDatatypeMap().get(memNum));
                if (StringUtils.isNotEmpty(metricDimMember.getUse())) {
                    metricCdm.setUse(metricDimMember.getUse());
                }
                metricCdm.setPartition(partition);
                cdm = metricCdm;
            } else {
                cdm = new CellDimMember(isLeaf, memNum, partition);
            }
            cdm.setDisable(current_member.isDisable());
            cellDimMemMap.put(cdmKey, cdm);
        }
        dimMems.add(cdm);

        // A dimension number is added only while the shared dimension list is shorter than this
        // cell's member list and lacks it, so the list follows the order in which dimensions first
        // appear.
        if (partDims.size() < dimMems.size() && !partDims.contains(dimNum)) {
            partDims.add(dimNum);
        }
        partDimMems.set(cellIndex, dimMems);
    }

    /**
     * Creates or fetches the style cell for one header member, sets its span in the header
     * direction and attaches the member's identity as user objects. The long number and long name
     * are added only for dimensions shown by long number, and the long name needs a model cache
     * and a non-empty long number because it is built from the member's ordered parents in the
     * given view.
     */
    private StyleCell buildCell(int cellRow, int cellCol, int span, boolean isCol, String dimNum, String memNum, Long viewId,
                                       Member current_member,
                                       List<String> longDisplayDimNums, IModelCacheHelper modelCache) {
        ESpanInfo spanInfo = new ESpanInfo();
        if (isCol) {
            spanInfo.setColcount(span);
        } else {
            spanInfo.setRowcount(span);
        }
        StyleCell cell = getStyleECell(cellRow, cellCol, current_member.getName(), memNum, spanInfo);
        cell.setvAlign(VerticalAlignEnum.Center.getIndex());
        cell.setUserObject("dimnumber", dimNum);
        cell.setUserObject("number", memNum);
        cell.setUserObject("name", current_member.getName());
        if (StringUtils.isNotEmpty(current_member.getShowNumber())) {
            cell.setUserObject("shnum", current_member.getShowNumber());
        }
        if (StringUtils.isNotEmpty(current_member.getSimpleName())) {
            cell.setUserObject("simplename", current_member.getSimpleName());
        }
        cell.setUserObject("isLeaf", current_member.isLeaf());
        cell.setUserObject("level", current_member.getLevel());
        if (longDisplayDimNums != null && longDisplayDimNums.contains(dimNum)) {
            cell.setUserObject("longnumber", current_member.getLongNumber());
            if (modelCache != null && StringUtils.isNotEmpty(current_member.getLongNumber())) {
                cell.setUserObject("longname",
                        current_member.getLongName(modelCache.getParentsByOrder(viewId, current_member, false)));
            }
        }
        return cell;
    }

    /**
     * 计算span和实际位置
     */
    private Pair<Integer, Integer> calcSpanAndPos(int index, int cellPos, String dimNum, String memNum,
                                                  Map<String, Pair<String, Integer>> lastDimMemMap, Map<Integer, Integer> dimSpanInfo) {
        // A member equal to the previous one for the same dimension extends that run; the span is
        // capped at the span the outer dimension has at this combination, so an inner member never
        // merges across a change of the outer one. Example: combinations (A,x), (B,x) give x a run
        // of 2 but B has span 1, so x gets span 1 at its own position; (A,x), (A,y) give A span 2
        // starting one position earlier.
        int span = 1;
        int realCellPos = cellPos;
        // On first sight the stored span is 0, so the first occurrence gets span 1 at its own
        // position.
        Pair<String, Integer> lastMemInfo = lastDimMemMap.computeIfAbsent(dimNum, k -> Pair.of(memNum, 0));
        if (lastMemInfo.getKey().equals(memNum)) {
            span += lastMemInfo.getValue();
            if (index != 0) {
                Integer preDimSpan = dimSpanInfo.get(index - 1);
                if (preDimSpan != null && span > preDimSpan) {
                    span = preDimSpan;
                }
            }
            // The returned position is the first cell of the merged run, so that cell is written
            // again with the larger span.
            realCellPos = cellPos - span + 1;
        }
        lastDimMemMap.put(dimNum, Pair.of(memNum, span));
        dimSpanInfo.put(index, span);
        return Pair.of(span, realCellPos);
    }


    /**
     * Forms every member combination of the partition and keeps, in product order, those passing
     * the dimension-relation check, up to maxSize - currSize. A product above 2,000,000, or a
     * negative product from long overflow, throws a business exception; an empty member list for
     * any dimension gives a product of 0 and no combinations.
     */
    private List<List<Member>> filterByDimRel(boolean isRow, int currSize, int maxSize, IModelCacheHelper modelCache, Map<String, List<Member>> dimMemMap) {
        //维度顺序 笛卡尔积（要计算有多少行或者多少列）
        AtomicLong atomicLong = new AtomicLong(1);
        dimMemMap.values().forEach(x -> atomicLong.set(atomicLong.get() * x.size()));
        long memCartesianSize = atomicLong.get();
        log.info("dimSize:{} memCartesianSize:{}", dimMemMap.size(), memCartesianSize);
        if (memCartesianSize > maxMemCartesianSize || memCartesianSize < 0) {// 限制笛卡尔积大小
            throw new KDBizException(ResManager.loadResFormat(
                    "超过模板行或列最大笛卡尔积数:%1，请缩小行或列的成员范围。",
                    "EbSpreadManager_4",
                    "epm-eb-spread",
                    maxMemCartesianSize));
        }
        Map<String, String> pageDimMem = new LinkedHashMap<>(16);
        // With a process id, the page-view members are fixed and take part in every relation check
        // alongside the partition's members.
        if (IDUtils.isNotEmptyLong(getProcessId())) { // 报表添加固定轴维度成员
            Map<String, PageViewDimMember> pageViewDims = getPageViewDims();
            pageViewDims.forEach((dimNum, pageViewDim) -> {
                pageDimMem.put(dimNum, pageViewDim.getNumber());
            });
        }
        Set<String> dimNumSet = dimMemMap.keySet();
        Map<String, String> memMap = new HashMap<>(pageDimMem);

        boolean isReport = IDUtils.isNotEmptyLong(getProcessId());

        List<List<Member>> memList = new ArrayList<>(dimMemMap.values());
        // The product is copied into a list, so all combinations exist in memory before filtering;
        // the size check above keeps that bounded.
        List<List<Member>> memListList = new ArrayList<>(Lists.cartesianProduct(memList));//笛卡尔积
        Iterator<List<Member>> iterator = memListList.iterator();

        List<List<Member>> resultList = new ArrayList<>((int) memCartesianSize);
        // Example: a limit of 1000 with 990 already used leaves room for 10 combinations; a
        // non-positive remainder returns an empty list and raises the over-limit flag.
        int limitSize = maxSize - currSize;
        if (limitSize <= 0) {
            if (isRow) {
                overRowLimit = true;
            } else {
                overColLimit = true;
            }
            return resultList;
        }
        int dataCount = 0;
        while (iterator.hasNext()) {

            List<Member> members = iterator.next();
            // This partition's dimensions are removed before each combination so the previous
            // combination's values never leak into the check, while page-view values for other
            // dimensions stay.
            dimNumSet.forEach(memMap::remove);
            for (Member member : members) {
                String dimNum = member.getDimension().getNumber();
                String memNum = member.getNumber();
                memMap.put(dimNum, memNum);
            }

            // 无流程时，含变量的成员组合不做维度关系过滤
            boolean hasVar = false;
            // Without a process, combinations containing a variable member are kept without the
            // relation check.
            if (!isReport) {
                hasVar = memMap.entrySet().stream()
                        .anyMatch(entry -> TemplateVarCommonUtil.checkIsVar(entry.getValue(), entry.getKey()));
            }

            if (hasVar
                    || DimensionRelationUtils.isValidRelation(modelCache, bizModelId, currPeriodId,
                    memMap, dimRelMap, dimRelList)) {
                resultList.add(members);
                dataCount++;
                // The flag is raised as soon as the count reaches the limit, even if no further
                // combination would have passed.
                if (dataCount >= limitSize) {
                    if (isRow) {
                        overRowLimit = true;
                    } else {
                        overColLimit = true;
                    }
                    break;
                }
            }
        }
        return resultList;
    }

    /**
     * 初始化零部分维度集合
     *
     * @param allDimension_Members 当前零部分所需全部维度成员
     * @param partNumber           第几个零部分
     * @param dimensionEntryList   已经展开的维度对象集合
     * @param dimensionEntryMap    已经展开的维度编码与维度对象集合
     * @param dimMemMap            维度与维度成员集合.
     * @param metricDimMembers     度量维所有维度成员
     */
    private void initPartDimMem(ITemplateModel templateModel, Map<String, Set<Member>> allDimension_Members,
                               int partNumber, List<IMetricDimMmeber> metricDimMembers,
                               List<IRowColDimensionEntry> dimensionEntryList,
                               Map<String, IRowColDimensionEntry> dimensionEntryMap,
                               Map<String, List<Member>> dimMemMap,
                               final Map<String, Map<String, List<PropertyObj>>> dimMemProps) {
        // Builds, in entry order, the member list of every dimension in the partition from the
        // resolved scope keyed "dim_partNumber", using an empty set when the scope has no entry.
        // Duplicates are dropped while keeping order. For the metric dimension the configured
        // metric members are appended after the scoped ones.
        for (IRowColDimensionEntry dimensionEntry : dimensionEntryList) {
            String dimNum = dimensionEntry.getDimension().getNumber();
            String current_mapKey = dimNum + "_" + partNumber; // 维度_第几个零部分明细数据
            Set<Member> temp = allDimension_Members.get(current_mapKey);
            temp = temp == null ? new LinkedHashSet<>() : temp;
            Set<Member> current_members = new LinkedHashSet<>(temp);
            if (SysDimensionEnum.Metric.getNumber().equals(dimNum)) {
                // 如果指标维包含变量的成员，则需要单独直接构造成员
                for (IMetricDimMmeber metricDimMember : metricDimMembers) {
                    // A variable metric member cannot be expanded from the cache, so a stand-alone
                    // Member is built with a Metric dimension whose id is the member's id, which
                    // lets the rest of the build treat it like a real member.
                    if (TemplateVarCommonUtil.checkIsVar(metricDimMember.getNumber(), dimNum)) {
                        Member varMember = new Member();
                        varMember.setId(metricDimMember.getId());
                        varMember.setNumber(metricDimMember.getNumber());
                        varMember.setName(metricDimMember.getName());
                        varMember.addName(Lang.get(), metricDimMember.getName());

                        Dimension dim = new Dimension();
                        dim.setNumber(dimNum);
                        dim.setShortNumber(dimNum);
                        dim.setId(varMember.getId());
                        dim.setName(metricDimMember.getName());
                        varMember.setDimension(dim);

                        current_members.add(varMember);
                    } else { // 按范围展开度量维成员
                        // Non-variable metric members are expanded through view 0 using each
                        // configured member's scope.
                        List<Member> member = this.getModelCacheHelper().getMember(SysDimensionEnum.Metric.getNumber(),
                                0L, metricDimMember.getNumber(), metricDimMember.getScope());
                        current_members.addAll(member);
                    }
                }
            }
            dimMemMap.put(dimNum, new ArrayList<>(current_members));
            dimensionEntryMap.put(dimNum, dimensionEntry);

            // Custom properties are queried once per dimension for all its members and merged into
            // the per-dimension map read later by showProperty.
            if (this.isShowProperty()) {
                int curPropertyCount =
                        dimensionEntry.getDimension() == null ? 0 : dimensionEntry.getDimension().getPropertyEntries().size();
                if (curPropertyCount > 0) {
                    List<String> memNumbers =
                            current_members.stream().map(Member::getNumber).collect(Collectors.toList());
                    Map<String, List<PropertyObj>> memPropMap =
                            dimMemProps.computeIfAbsent(dimNum, k -> new HashMap<>(16));
                    memPropMap.putAll(
                            DimPropertyHelper.queryMembersCustomProperties(memNumbers, templateModel.getModelId(),
                                    dimNum));

                }
            }
        }
    }

    /**
     * Expands every row partition into value rows below the column-header area, mirroring the
     * column build: each combination writes one header cell per dimension with row spans, stores
     * its members under the absolute row index, shows properties, and can register hanging-indent
     * cells.
     */
    private void buildReportRowPartition(ITemplateModel templateModel, Map<String, Set<Member>> allDimension_Members) {
        IPartitionSetting partitionSetting = templateModel.getPartitionSetting();
        List<RowColPartition> rowPartitions = partitionSetting.getRowPartition();
        List<IHeaderInfo> rowHeaders = templateModel.getAreaRangeEntry().getRowHeaders();
        List<IHeaderInfo> colHeaders = templateModel.getAreaRangeEntry().getColHeaders();


        int[] xy_start = ExcelUtils.pos2XY(partitionSetting.getPartitionInfo().getStartposition());
        final int dimRowStart = xy_start[1];
        final int dimColStart = xy_start[0];
        int valueRowStart = dimRowStart + colHeaders.size();

        // 确认度量维成员目标所在行列配对中的行或列，-1表示不是，0至size表示在目标集合中
        int metricIndex = -1;
        // Like the column build, metric placement is decided from the first row partition; a
        // metric header among the columns sets the metric row index, and the value area moves one
        // row down when that header exists while the metric is configured on columns.
        if (rowPartitions.get(0).getMetricDimMmebers().size() > 0) { // 设置度量维
            Boolean metricInRow = templateModel.getAreaRangeEntry().isMetricInRow();
            boolean colHasMetric = false;
            for (int i = 0; i < colHeaders.size(); i++) {
                IHeaderInfo headerInfo = colHeaders.get(i);
                if (SysDimensionEnum.Metric.getNumber().equals(headerInfo.getNumber())) { // 索引位置校正
                    setMetricRowIndex(dimRowStart + i);
                    colHasMetric = true;
                    break;
                }
            }
            if (colHasMetric && metricInRow != null && !metricInRow) { // 列中有度量维，行中没有度量维，增加索引+1
                valueRowStart += 1;
            }
        }
        // 确认度量维成员在指定区域的位置
        Optional<IHeaderInfo> first =
                rowHeaders.stream().filter(x -> x.getNumber().equals(SysDimensionEnum.Metric.getNumber())).findFirst();
        // When a row header is the metric, metricIndex ends at its position among the row headers,
        // counting property headers as well since the increment runs before they are skipped.
        if (first.isPresent()) {
            for (IHeaderInfo headerInfo : rowHeaders) {
                String type = headerInfo.getType();
                metricIndex += 1;
                if ("Property".equals(type)) {
                    continue;
                }
                if (SysDimensionEnum.Metric.getNumber().equals(headerInfo.getNumber())) {
                    break;
                }
            }
        }

        ISheet sheet = getSheet();
        sheet.setDimRowStart(dimRowStart);
        sheet.setValueAreaRowStart(valueRowStart);
        int row = valueRowStart;
        IModelCacheHelper modelCache = getModelCacheHelper();
        Map<String, CellDimMember> cdmMap = new HashMap<>(16);
        List<String> longDisplayDimNums = ReportHelper.getLongDisplayDimNums(MemberDisplayTypeEnum.LONGNUMBER.getIndex(), getModelCacheHelper());
        // 行循环
        for (int partNumber = 0; partNumber < rowPartitions.size(); partNumber++) {
            // rowPartitions are skipped once maxRowSize, derived from the cell budget in
            // buildReportManager, is reached.
            if (currRowSize >= maxRowSize) { // 达到行数限制，退出
                overRowLimit = true;
                break;
            }
            RowColPartition rowPartition = rowPartitions.get(partNumber);
            // 已经展开的行维度对象
            List<IRowColDimensionEntry> dimensionEntryList =
                    new ArrayList<>(rowPartition.getRowColDimensionEntries());
            Map<String, IRowColDimensionEntry> dimensionEntryMap = new HashMap<>(16);
            // 度量维成员，原来添加人为排序的顺序
            List<IMetricDimMmeber> metricDimMembers = rowPartition.getMetricDimMmebers();
            Map<String, IMetricDimMmeber> metricDimMemberMap = new HashMap<>(metricDimMembers.size());
            if (metricIndex >= 0) {
                // 将度量维添加到行中指定位置，方便后续处理逻辑复用
                DefaultRowColDimensionEntry metricEntry = new DefaultRowColDimensionEntry();
                Dimension dimension = getModelCacheHelper().getDimension(SysDimensionEnum.Metric.getNumber());
                metricEntry.setDimension(new DefaultDimension(dimension.getId(), dimension.getName(), dimension.getNumber(),
                        dimension.getSeq()));
                metricDimMembers.forEach(m -> {
                    metricEntry.addOneMember(new DefaultDimMember(m.getId(), m.getName(), m.getNumber(), m.getScope()));
                    metricDimMemberMap.put(m.getNumber(), m);
                });
                if (dimensionEntryList.size() > metricIndex) {
                    dimensionEntryList.add(metricIndex, metricEntry);
                } else {
                    dimensionEntryList.add(metricEntry);
                }
            }

            // 该行维度成员集合-把一个partition内的相同集合放在一起查询
            Map<String, List<Member>> rowDimMemMap = new LinkedHashMap<>(dimensionEntryList.size());
            Map<String, Map<String, List<PropertyObj>>> curDimMemProps = new LinkedHashMap<>();
            Map<String, Integer> curDimPropIndexes = new HashMap<>(16);
            // 初始化零部分维度集合
            initPartDimMem(templateModel, allDimension_Members, partNumber, metricDimMembers, dimensionEntryList,
                    dimensionEntryMap, rowDimMemMap, curDimMemProps);
            // 按维度关系过滤并限制数量
            List<List<Member>> rowList =
                    filterByDimRel(true,  currRowSize, maxRowSize, modelCache, rowDimMemMap);
            currRowSize += rowList.size();

            Map<String, Pair<String, Integer>> lastDimMemMap = new HashMap<>(dimensionEntryList.size());

            StyleCell preRowCell = null;
            // Holds the first-dimension member of the previous row and its span so the indent
            // check runs once per run of identical members, when the member changes.
            Pair<Member, Integer> preRowMemSpan = null;

            int cellRowIndex = row - 1;
            for (List<Member> rowMembers : rowList) {
                cellRowIndex += 1;
                Map<Integer, Integer> dimSpanInfo = new HashMap<>(rowMembers.size());
                for (int i = 0; i < rowMembers.size(); i++) {
                    IRowColDimensionEntry dimensionEntry = dimensionEntryList.get(i);

                    String dimNum = dimensionEntry.getDimension().getNumber();
                    Member current_member = rowMembers.get(i);
                    String memNum = current_member.getNumber();
                    // 确认维度成员的视图
                    Long viewId = DimensionViewServiceHelper.getViewId(getDimemsionViews(), dimNum, "r" + partNumber);

                    Pair<Integer, Integer> spanAndPos =
                            calcSpanAndPos(i, cellRowIndex, dimNum, memNum, lastDimMemMap, dimSpanInfo);
                    int span = spanAndPos.getLeft();
                    int cellRow = spanAndPos.getRight();

                    // 确认指定维度在模板中的索引
                    int curDimIndex = DimPropertyHelper.getDimAndPropPos(rowHeaders, dimNum, curDimPropIndexes);

                    StyleCell cell = buildCell(cellRow, dimColStart + curDimIndex, span, false, dimNum, memNum, viewId, current_member,
                            longDisplayDimNums, modelCache);
                    setCellValueByDefaultDisplayType(cell);
                    setCellValueByLongDisplayType(cell, longDisplayDimNums);


                    List<String> partDims = getRowpartitionDims();
                    List<List<CellDimMember>> partDimMems = getRowpartitionDimMems();
                    // 缓存零部分维度成员
                    storePartDimMem(cellRowIndex, partNumber, false, dimNum, memNum, current_member, cdmMap, partDims,
                            partDimMems, modelCache, metricDimMemberMap);
                    // 属性
                    Map<String, List<PropertyObj>> memPropMap = curDimMemProps.get(dimNum);
                    showProperty(dimColStart, cellRow, span, false, dimNum, dimensionEntry, current_member, memPropMap,
                            curDimPropIndexes, longDisplayDimNums);

                    if(isNeedHandleIndents()){
                        // 处理悬挂格式-第一列
                        if(i == 0){
                            if(preRowMemSpan != null){
                                Member preRowMem = preRowMemSpan.getKey();
                                if(!preRowMem.getNumber().equals(memNum)){
                                    putIntoIndentCells(modelCache, partNumber, preRowCell, cellRowIndex - 1, viewId, preRowMem, preRowMemSpan.getRight());
                                }
                            }
                            preRowCell = cell;
                            preRowMemSpan = Pair.of(current_member, span);
                        }
                    }

                }
            }

            // 处理悬挂格式
            if(isNeedHandleIndents() && preRowMemSpan != null){
                Member preRowMem = preRowMemSpan.getKey();
                String dimNum = preRowMem.getDimension().getNumber();
                Long viewId = DimensionViewServiceHelper.getViewId(getDimemsionViews(), dimNum, "r" + partNumber);
                putIntoIndentCells(modelCache, partNumber, preRowCell, cellRowIndex -1, viewId, preRowMem, preRowMemSpan.getRight());
            }
            row += rowList.size();
        }
    }

    /**
     * Registers a row header cell for hanging indent when its member is a child of the member in
     * the row above, or a LevelMember whose parent, or a sibling of it, was already registered at
     * its level or a lower one. Only unmerged cells qualify, the row above must hold members of
     * the same partition, and members without a parent are skipped.
     */
    private void putIntoIndentCells(IModelCacheHelper modelCache, int partNumber, StyleCell rowCell, int cellRowIndex, Long viewId, Member member, int memSpan) {
        if(memSpan != 1) { // 只处理不跨行的成员
            return;
        }
        List<List<CellDimMember>> partDimMems = this.getRowpartitionDimMems();
        // 处理悬挂格式
        int prePreIndex = cellRowIndex - 1;
        // prePreIndex is the row above cellRowIndex; nothing is checked when it would be index 0
        // or below.
        if(CollectionUtils.isEmpty(partDimMems) || prePreIndex <=0){
            return;
        }
        List<CellDimMember> preDimMem = partDimMems.get(prePreIndex);
        if(preDimMem == null){
            return;// 前一行是空行
        }
        // Only the first stored member of the row above is compared, which corresponds to the
        // first row dimension.
        String prePart = preDimMem.get(0).getPartition();
        String preMemNum = preDimMem.get(0).getDimMemberNumber();
        if(!("r" + partNumber).equals(prePart)){
            return;
        }
        if(IDUtils.isEmptyLong(member.getParentId())){
            return;
        }
        String dimNum = member.getDimension().getNumber();
        Member preMember = modelCache.getMember(dimNum, viewId, preMemNum);
        if (preMember != null && member.getParentId().equals(preMember.getId())) {
            putIntoIndentCells(member, rowCell);
        } else {
            Member parentMember = modelCache.getMember(dimNum, viewId, member.getParentId());
            if (parentMember != null && member instanceof LevelMember) {
                LevelMember levelMember = (LevelMember) member;
                int level = levelMember.getReal_level();
                if(isParentIndent(dimNum, viewId, level, parentMember.getNumber(), modelCache)){
                    putIntoIndentCells(member, rowCell);
                }
            }
        }
    }

    /**
     * 检查父成员显示
     */
    private boolean isParentIndent(String dimNum, Long viewId, int level, String parentNumber, IModelCacheHelper modelCache){
        // Searches the indent cells recorded for the given level, then each lower level down to 0,
        // for a cell showing the parent itself or another child of that parent; below level 0 it
        // returns false. Each cell's member is looked up by its "number" user object in the given
        // view.
        if(level < 0){
            return false;
        }
        List<ECell> cellList = this.getIndentcells().get(level);
        if(cellList != null){
            Optional<ECell> optional = cellList.stream().filter(x -> {
                String memNum = String.valueOf(x.getUserObject("number"));
                if(parentNumber.equals(memNum)){
                    return Boolean.TRUE;
                }
                Member member = modelCache.getMember(dimNum, viewId, memNum);
                if(parentNumber.equals(member.getParentNumber())){
                    return Boolean.TRUE;
                }
                return Boolean.FALSE;
            }).findAny();
            if(optional.isPresent()){
                return true;
            }
        }
        return isParentIndent(dimNum, viewId, level-1, parentNumber, modelCache);
    }

    /**
     * Setters for the budget counters; initCellSizeConfig resets both to 0 at the start of a
     * build.
     */
    public void setCurrColSize(int currColSize) {
        this.currColSize = currColSize;
    }

    public void setCurrRowSize(int currRowSize) {
        this.currRowSize = currRowSize;
    }

    /**
     * Business model and period used by the dimension-relation check in filterByDimRel; set them
     * before building.
     */
    public void setBizModelId(Long bizModelId) {
        this.bizModelId = bizModelId;
    }

    public void setCurrPeriodId(Long currPeriodId) {
        this.currPeriodId = currPeriodId;
    }

    /**
     * True when rows were cut off or whole row partitions skipped because the row limit was
     * reached.
     */
    public boolean isOverRowLimit() {
        return overRowLimit;
    }

    /**
     * True when columns were cut off or whole column partitions skipped because the column limit
     * was reached.
     */
    public boolean isOverColLimit() {
        return overColLimit;
    }
}
