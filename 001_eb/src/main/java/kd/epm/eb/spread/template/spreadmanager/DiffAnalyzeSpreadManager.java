/*
 * Builds the sheet layout of a difference-analysis report. Rows list the members of one row
 * dimension. Columns list the members of an optional column dimension, each widened to one column
 * per analysis column of the scheme. Callers set the dimensions, the common dimensions and the
 * scheme, call initSpreadManager to record the model and dataset ids and load dimension views,
 * then call buildSpreadManager. That call resets the book, lays out the header corner and
 * value-area start, and fills row headers and then column headers. Header cells carry user objects
 * such as dimension number, member number, metric and its data type, while parallel
 * DiffCellDimMember lists indexed by row and column record member grouping; cache helpers and the
 * metric type map are loaded lazily and reused.
 */
package kd.epm.eb.spread.template.spreadmanager;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.util.StringUtils;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.BaseCache;
import kd.epm.eb.common.ebcommon.common.enums.MemberDisplayTypeEnum;
import kd.epm.eb.common.enums.GroupNodeTypeEnum;
import kd.epm.eb.common.enums.RangeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.model.Dimension;
import kd.epm.eb.common.model.Member;
import kd.epm.eb.common.permission.IMemberPermCache;
import kd.epm.eb.common.permission.MemberPermCacheServiceHelper;
import kd.epm.eb.common.utils.DatasetServiceHelper;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.base.DisplayUtils;
import kd.epm.eb.common.utils.period.PeriodLeadUtils;
import kd.epm.eb.spread.analyze.DiffAnalyzeScheme;
import kd.epm.eb.spread.command.style.HorizontalAlignEnum;
import kd.epm.eb.spread.template.spreadmanager.book.EBook;
import kd.epm.eb.spread.template.spreadmanager.book.IEBook;
import kd.epm.eb.spread.template.spreadmanager.hander.ESpanInfo;
import kd.epm.eb.spread.template.spreadmanager.serializer.DiffAnalyzeSpreadManagerDeserializer;
import kd.epm.eb.spread.template.spreadmanager.serializer.DiffAnalyzeSpreadManagerSerializer;
import kd.epm.eb.spread.template.spreadmanager.sheet.ECell;
import kd.epm.eb.spread.template.spreadmanager.sheet.ISheet;
import kd.epm.eb.spread.template.spreadmanager.sheet.StyleCell;
import kd.epm.eb.spread.utils.ReportHelper;

import org.apache.commons.collections4.CollectionUtils;

/**
 * Jackson writes and reads this type through the named serializer and deserializer classes rather
 * than by default field reflection, so which fields survive a round trip is decided there.
 */
@JsonSerialize(using = DiffAnalyzeSpreadManagerSerializer.class)
@JsonDeserialize(using = DiffAnalyzeSpreadManagerDeserializer.class)
public class DiffAnalyzeSpreadManager implements IDiffAnalyzeSpreadManager{

    private static final long serialVersionUID = -2887194079676145688L;

    /**
     * Single-sheet workbook that every helper reads as sheet 0; initBook replaces it with an empty
     * one on each full build.
     */
    private IEBook ebook = null;

    // 差异分析方案
    private DiffAnalyzeScheme scheme;

    // 行维度
    private Dimension rowDimension;

    // 列维度
    private Dimension colDimension;

    // 方案公共维度
    private List<Dimension> commonDimension;

    // 行单元格维度成员
    private List<DiffCellDimMember> rowCellDimMembers;

    // 列维度分区成员
    private List<DiffCellDimMember> colCellDimMembers;

    /**
     * Transient, so it is empty after deserialization; getModelCacheHelper rebuilds it from
     * modelid on first use.
     */
    private transient IModelCacheHelper modelCacheHelper;

    // 主数据成员权限过滤
    private transient IMemberPermCache memberPerm;

    // 数据集下的维度视图信息(维度编码: 视图id)
    private Map<String, Long> dimemsionViews = new HashMap<>();

    // 实例id
    private Long modelid;

    // 数据集id
    private Long datasetid;

    // 应用id
    private Long busmodelid;
    // 是否隐藏空行
    private boolean hideEmptyRows = false;
    // 金额单位
    private String dataUnit = null;
    // 成员显示类型
    private int memberDisplayType = 1;

    /**
     * Calling initBook here means ebook and its first sheet exist right after construction, before
     * any build.
     */
    public DiffAnalyzeSpreadManager() {
        // 创建新的ebook对象
        initBook();
    }

    /**
     * Drops all cells of any earlier book, so buildSpreadManager always starts from an empty sheet
     * named Sheet1.
     */
    private void initBook() {
        this.ebook = new EBook("Sheet1");
        initSheetDefaults(this.ebook.getSheet(0));
    }

    /**
     * A null sheet is ignored. Otherwise it sets a light border colour and 10px font as the
     * default data style and a default column width of 100. Both partition builders call this
     * again, so the defaults also hold when they are called alone after setEbook.
     */
    private void initSheetDefaults(ISheet sheet) {
        if (sheet == null) {
            return;
        }
        sheet.setStyleCell(true);
        // 默认的所有单元格样式(数值单元格&表头单元格)
        Map<String, Object> defaultStyle = Maps.newHashMapWithExpectedSize(1);
        defaultStyle.put("borderColor", "#D3D3D3");
        defaultStyle.put("font", "10px Microsoft YaHei");
        sheet.setDefaultDataNodeStyle(defaultStyle);

        // 创建列默认样式
        Map<String, Object> sheetDefaults = Maps.newHashMapWithExpectedSize(1);
        sheetDefaults.put("colWidth", String.valueOf(100));
        sheet.setSheetDefaults(sheetDefaults);
    }

    @Override
    public DiffAnalyzeScheme getDiffAnalyzeScheme() {
        return this.scheme;
    }

    @Override
    public void setDiffAnalyzeScheme(DiffAnalyzeScheme scheme) {
        this.scheme = scheme;
    }

    @Override
    public IEBook getEbook() {
        return this.ebook;
    }

    @Override
    public void setEbook(IEBook ebook) {
        this.ebook = ebook;
    }

    /**
     * Stores the ids and scheme. Dimension views are loaded only while the view map is empty, so a
     * map already filled by setDimemsionViews or an earlier call is kept even if the dataset id
     * now differs.
     */
    @Override
    public void initSpreadManager(Long modelid, Long datasetid, DiffAnalyzeScheme scheme) {
        this.modelid = modelid;
        this.datasetid = datasetid;
        this.scheme = scheme;

        if (this.dimemsionViews.isEmpty()) {
            initDimensionViews();
        }
    }

    @Override
    public void buildSpreadManager() {
        // Without a scheme, model id and dataset id the book is left as it is and nothing is
        // built.
        if (!verify()) {
            return;
        }

        // Order matters: the new book must exist before setRowColStart writes the corner cell, and
        // setRowColStart must run before the row partition, which starts at the value-area row it
        // sets.
        initBook();
        // 设置表格起始位置
        setRowColStart();
        this.buildReportRowPartition();
        this.buildReportColPartition();
    }

    /**
     * Returns null when ids or the row dimension are missing, and an empty list when the dimension
     * has no members. Otherwise it writes one header cell per member in column 0, from the
     * value-area start row downward, and records a DiffCellDimMember for each of those rows.
     */
    @Override
    public List<ECell> buildReportRowPartition() {
        if (this.modelid == null || this.datasetid == null || this.rowDimension == null) {
            return null;
        }
        initSheetDefaults(getSheet());
        // 行开始位置
        int r = getSheet().getValueAreaRowStart();
        int c = 0;
        // 行维度成员集合
        List<Member> members = this.rowDimension.getMembers();
        // 行维度编码
        String dimNumber = this.rowDimension.getNumber();
        // 是否为指标横向
        boolean metricInRow = SysDimensionEnum.Metric.getNumber().equals(dimNumber);
        // 指标数据类型
        Map<String, String> metricDataTypes = getMetricDataTypeMap();
        // 单元格维度成员
        DiffCellDimMember cellDimMember = null;
        // 长编码-分组单元格维度成员映射
        Map<String, DiffCellDimMember> cellDimMemberMap = new HashMap<>(16);
        // 返回的更新到前端的单元格数据集合
        List<ECell> updateUICells = new LinkedList<>();
        if (members == null || members.size() <= 0) {
            return updateUICells;
        }
        // Sized as member count plus two so that index r, which starts at the value-area row (1 or
        // 2) and grows by one per member, stays in range; e.g. 5 members from row 2 use indices 2
        // to 6 of a 7-slot list. Slots above the start stay null.
        int rowSize = members.size() + 2;
        this.rowCellDimMembers = new ArrayList<>(rowSize);
        for (int i = 0; i < rowSize; i++)
            this.rowCellDimMembers.add(null);
        // 层级
        int levelOffset = members.get(0).getLevel();
        // top项
        Set<String> topItems = getTopItems();
        // 获取需要长名长编展示的维度集合
        List<String> longDisplayDimNums = ReportHelper.getLongDisplayDimNums(memberDisplayType, getModelCacheHelper());
        // longDisplayDimNums为空，且需要展示长名称即设为名称
        if(CollectionUtils.isEmpty(longDisplayDimNums)&&DisplayUtils.displayLongNameNumberBoolean(memberDisplayType)){
            // Changes the field itself, so later builds and getMemberDisplayType see the NAME
            // display type from now on.
            memberDisplayType = MemberDisplayTypeEnum.NAME.index;
        }
        // 视图id
        Long viewId = IDUtils.toLong(getDimemsionViews().get(dimNumber));
        IModelCacheHelper modelCacheHelper = getModelCacheHelper();
        // 成员编码-缓存成员映射
        Map<String, kd.epm.eb.common.cache.impl.Member> cacheMemberMap = getCacheMemberMap(modelCacheHelper, members, dimNumber, viewId);
        for (Member member : members) {
            if (topItems != null && topItems.contains(member.getNumber())) {
                levelOffset = member.getLevel();
            }
            // Null when the cache has no member of that number; the long-name display step then
            // leaves the cell text unchanged.
            kd.epm.eb.common.cache.impl.Member cacheMember = cacheMemberMap.get(member.getNumber());
            // Falls back to the member number when no show number is set.
            String shownumber = member.getShowNumber() == null?member.getNumber():member.getShowNumber();
            StyleCell cell = getStyleCell(r, c, member.getName(), shownumber, member.getSimpleName(), member.getLevel() - levelOffset,cacheMember, longDisplayDimNums, dimNumber, viewId);
            cell.setUserObject("dimnumber", dimNumber);
            cell.setUserObject("memnumber", member.getNumber());
            cell.setUserObject("name", member.getName());
            cell.setUserObject("simplename", member.getSimpleName());
            if (metricInRow) {
                cell.setUserObject("metricDT",metricDataTypes.get(member.getNumber()));
            }
            cell.setUserObject("shnum", member.getShowNumber());
            updateUICells.add(cell);

            // 处理分组
            String longNumber = member.getLongNumber();
            String parentLongNumber;
            // Parent long number is the long number cut at its last "!", e.g. "A!B!C" gives "A!B".
            // A long number without "!" is its own key, which finds no parent the first time it is
            // seen.
            if (longNumber != null && longNumber.contains("!")) {
                parentLongNumber = longNumber.substring(0, longNumber.lastIndexOf("!"));
            } else {
                parentLongNumber = longNumber;
            }
            // A parent is linked only if that parent was processed earlier in the list and was a
            // non-leaf, so members must arrive parents first for grouping to form.
            cellDimMember = new DiffCellDimMember(dimNumber, member.getNumber(), member.getLevel(), member.isLeaf(),
                    cellDimMemberMap.get(parentLongNumber));
            if (!member.isLeaf()) {
                // putIfAbsent keeps the first group node when two members share a long number.
                cellDimMemberMap.putIfAbsent(longNumber, cellDimMember);
                cellDimMember.setGroupNodeType(1);
            }
            this.rowCellDimMembers.set(r, cellDimMember);
            r++;
        }
        return updateUICells;
    }

    /**
     * Gives an empty map when the helper, the members or the dimension number is missing, or when
     * the cache returns nothing. Duplicate numbers from the cache keep the first entry.
     */
    private Map<String, kd.epm.eb.common.cache.impl.Member> getCacheMemberMap(IModelCacheHelper modelCacheHelper, List<Member> members, String dimNumber, Long viewId) {
        Map<String, kd.epm.eb.common.cache.impl.Member> cacheMemberMap = new HashMap<>(16);
        if (modelCacheHelper == null || CollectionUtils.isEmpty(members) || StringUtils.isEmpty(dimNumber)) {
            return cacheMemberMap;
        }
        List<String> collect = members.stream().map(Member::getNumber).collect(Collectors.toList());
        List<kd.epm.eb.common.cache.impl.Member> cacheHelperMembers = modelCacheHelper.getMembers(modelCacheHelper.getDimension(dimNumber), viewId, collect);
        if (CollectionUtils.isEmpty(cacheHelperMembers)) {
            return cacheMemberMap;
        }
        return cacheHelperMembers.stream().collect(Collectors.toMap(BaseCache::getNumber, v -> v, (v1, v2) -> v1));
    }


    /**
     * Returns null without ids or scheme. With a column dimension, row 0 holds one header per
     * member spanning all analysis columns and row 1 holds one cell per analysis column; e.g. 3
     * members and 2 analysis columns put member headers at columns 1, 3 and 5 and scheme cells at
     * columns 1 to 6. Without a column dimension, only the analysis-column headers are written, in
     * row 0.
     */
    @Override
    public List<ECell> buildReportColPartition() {
        // 判空
        if (this.modelid == null || this.datasetid == null || this.scheme == null) {
            return null;
        }
        // 初始化sheet
        initSheetDefaults(getSheet());
        // Cleared first so that getSchemeRowIndex returns 0 whenever no column members get built
        // below.
        this.colCellDimMembers = null;
        // 分析方案列
        List<DiffAnalyzeScheme.DiffAnalyzeColumn> schemeColumns = this.scheme.getAnalyzeColumns();
        // 列数量 = 分析范围总数 * 对比列数量 + 2
        int schemeColSize = schemeColumns.size();
        // Column 1 matches the value-area column start set by setRowColStart; column 0 holds the
        // row headers.
        int tcol = 1;
        // 单元格维度成员
        DiffCellDimMember cellDimMember = null;
        // 长编码-分组单元格维度成员映射
        Map<String, DiffCellDimMember> cellDimMemberMap = new HashMap<>(16);
        // 返回的更新到前端的单元格数据集合
        List<ECell> updateUICells = new LinkedList<>();

        List<Member> scopeMembers = null;
        // 列维度范围内的成员
        Set<kd.epm.eb.common.cache.impl.Member> members = new LinkedHashSet<>();
        // 维度编码：指标
        String METRIC = SysDimensionEnum.Metric.getNumber();
        // 居中显示
        int hAlign = HorizontalAlignEnum.Center.getIndex();
        // 公共维度中的指标, 分析列未指定指标时使用
        String commonMetric = null;
        // 所使用的指标横坐标指标
        String colMetric = null;
        // 指标数据类型
        Map<String, String> metricDataTypes = getMetricDataTypeMap();

        // The common dimensions must be set before this call, since the list is streamed directly.
        // The first member of a common Metric dimension becomes the default metric.
        Optional<Dimension> optional = getCommonDimension().stream().filter(e -> METRIC.equals(e.getNumber())).findFirst();
        Dimension metricDim = optional.isPresent()?optional.get():null;
        if (metricDim != null && metricDim.getMembers() != null && metricDim.getMembers().size() > 0) {
            commonMetric = metricDim.getMembers().get(0).getNumber();
        }

        if (this.colDimension != null) {
            String dimNumber = this.colDimension.getNumber();
            // 缓存处理
            IModelCacheHelper modelCacheHelper = getModelCacheHelper();
            // 成员范围map
            Map<String, Set<Integer>> memberScopeMap = new HashMap<>(16);
            // 视图id
            Long viewId = IDUtils.toLong(getDimemsionViews().get(dimNumber));
            scopeMembers = this.colDimension.getMembers();
            // 成员原始范围map
            Map<String, Integer> partitionMemberMap = new HashMap<>(16);
            // 按成员范围收集成员
            if(scopeMembers!=null && scopeMembers.size()>0){
                // Each listed member is expanded by its range through EbSpreadManager.getMembers.
                // The LinkedHashSet keeps first-seen order and drops entries equal to ones already
                // added, so overlapping ranges do not repeat columns.
                for (Member member : this.colDimension.getMembers()) {
                    String memNumber = member.getNumber();
                    int memScope = member.getRange();
                    // 记录即原始范围
                    partitionMemberMap.put(memNumber, memScope);
                    // 成员原始范围下的成员集合
                    List<kd.epm.eb.common.cache.impl.Member> cacheMems = EbSpreadManager
                            .getMembers(modelCacheHelper, dimNumber, viewId, memNumber, memScope, memberScopeMap);
                    if (cacheMems != null && !cacheMems.isEmpty()) {
                        members.addAll(cacheMems);
                    }
                }
            }
            // No columns to build, so the empty list is returned and colCellDimMembers stays null.
            if (members.isEmpty()) {
                return updateUICells;
            }
            // Member count times analysis columns plus two. E.g. 3 members and 2 analysis columns
            // give 8 slots, of which indices 1 to 6 are used.
            int colSize = members.size() * schemeColSize + 2;
            // 处理列单元格维度成员
            this.colCellDimMembers = new ArrayList<>(colSize);
            for (int i = 0; i < colSize; i++)
                this.colCellDimMembers.add(null);

            // 获取需要长名长编展示的维度集合
            List<String> longDisplayDimNums = ReportHelper.getLongDisplayDimNums(memberDisplayType, getModelCacheHelper());
            // longDisplayDimNums为空，且需要展示长名称即设为名称
            if(CollectionUtils.isEmpty(longDisplayDimNums)&&DisplayUtils.displayLongNameNumberBoolean(memberDisplayType)){
                memberDisplayType = MemberDisplayTypeEnum.NAME.index;
            }
            for (kd.epm.eb.common.cache.impl.Member member : members) {
                String memNumber = member.getNumber();
                // 原始范围
                Integer memScope = partitionMemberMap.get(memNumber);
                // 转换成员范围
                memScope = EbSpreadManager.transMemScope(memberScopeMap, memNumber,memScope);
                String shownumber = member.getShowNumber() != null?member.getShowNumber():member.getNumber();
                // 处理第0行
                ESpanInfo spanInfo = new ESpanInfo();
                // The span is applied only when there is more than one analysis column; with one,
                // the span argument is null and the cell is a plain member header.
                spanInfo.setColcount(schemeColSize);
                ECell cell = getStyleCell(0, tcol, member.getName(), shownumber,
                        member.getSimpleName(), schemeColSize > 1 ? spanInfo : null, member, longDisplayDimNums, dimNumber, viewId);
                cell.setUserObject("dimnumber", this.colDimension.getNumber());
                cell.setUserObject("memnumber", memNumber);
                cell.setUserObject("name", member.getName());
                cell.setUserObject("simplename", member.getSimpleName());
                cell.setUserObject("shnum", member.getShowNumber());
                // 处理第1行 分析列
                for (int i = 0; i < schemeColSize; i++) {
                    // Metric order: the metric fixed in the analysis column, then the common
                    // metric, then the member itself when the column dimension is Metric. It is
                    // reassigned on every pass, so no value carries over between analysis columns.
                    colMetric = (String) schemeColumns.get(i).getDataRow().getMetas().get(METRIC);
                    if (colMetric == null && commonMetric != null) {
                        colMetric = commonMetric;
                    } else if (colMetric == null && dimNumber.equals(METRIC)) {
                        colMetric = memNumber;
                    }
                    // A bare null cannot bind to the int indent parameter, so this resolves to the
                    // ESpanInfo overload; with no member given, it writes the display name
                    // unchanged.
                    ECell schemeCell = getStyleCell(1, tcol + i, schemeColumns.get(i).getDisplayName(), null,null, null, null, null, null, null);
                    // 用于更新数据
                    schemeCell.setUserObject("dimnumber", this.colDimension.getNumber());
                    schemeCell.setUserObject("number", memNumber);
                    schemeCell.setUserObject("simplename", member.getSimpleName());
                    schemeCell.setUserObject("index", i);
                    schemeCell.setUserObject("metric", colMetric);
                    schemeCell.setUserObject("metricDT", metricDataTypes.get(colMetric));
                    schemeCell.setUserObject("shnum", member.getShowNumber());
                    //处理预算周期维度 leadPeriod
                    if (SysDimensionEnum.BudgetPeriod.getNumber().equals(this.colDimension.getNumber()) && memNumber!=null && schemeColumns.get(i).getDataRow().getLead()!=null) {
                        String leadPeriod = PeriodLeadUtils.get(memNumber, PeriodLeadUtils.parse(schemeColumns.get(i).getDataRow().getLead()));
                        schemeCell.setUserObject("leadPeriod", leadPeriod);
                    } else {
                        schemeCell.setUserObject("leadPeriod", null);
                    }
                    //处理分组
                    String longNumber = member.getLongNumber();
                    String parentLongNumber;
                    if (longNumber != null && longNumber.contains("!")) {
                        parentLongNumber = longNumber.substring(0, longNumber.lastIndexOf("!"));
                    } else {
                        parentLongNumber = longNumber;
                    }
                    // A separate object is built for each analysis column. The group map keeps
                    // only the first via putIfAbsent, so child members link to the group object of
                    // their parent's first analysis column.
                    cellDimMember = new DiffCellDimMember(dimNumber, memNumber, member.getLevel(), member.isLeaf(), cellDimMemberMap.get(parentLongNumber));
                    // Grouping applies only to non-leaf members with a known range. An ONLY range
                    // makes the member a leaf with group type NONE, any other range gives EXPEND.
                    // Non-leaf members with no range are not registered, so their children get no
                    // parent.
                    if(memScope != null && !member.isLeaf()) {
                        if (memScope == RangeEnum.ONLY.getIndex()) {
                            cellDimMember.setIsleaf(true);
                        }
                        cellDimMemberMap.putIfAbsent(longNumber, cellDimMember);
                        cellDimMember.setGroupNodeType((cellDimMember.isIsleaf()?GroupNodeTypeEnum.NONE.getIndex():GroupNodeTypeEnum.EXPEND.getIndex()));
                    }
                    // The cell's column equals tcol + i, so each analysis column slot holds its
                    // own group entry.
                    this.colCellDimMembers.set(schemeCell.getCol(), cellDimMember);
                    updateUICells.add(schemeCell);
                }
                // 非叶子成员: 范围为仅自身时标记为叶子, 否则记录范围
                if (memScope != null && !member.isLeaf()) {
                    if (memScope == RangeEnum.ONLY.getIndex()) {
                        cell.setUserObject("isLeaf", Boolean.TRUE);
                    } else {
                        cell.setUserObject("scope", memScope);
                    }
                }
                ((StyleCell)cell).sethAlign(hAlign);
                // The member header is added after its analysis cells.
                updateUICells.add(cell);
                // Moves to the first column after this member's block of analysis columns.
                tcol += schemeColSize;
            }
            
        } else {
            // 无列维度时只生成分析列表头
            for (int i = 0; i < schemeColSize; i++) {
                // 当前分析列所使用的指标横坐标
                colMetric = (String) schemeColumns.get(i).getDataRow().getMetas().get(METRIC);
                // Without a column dimension the fallback is only the common metric, and these
                // cells carry no dimension or member keys.
                if (colMetric == null) {
                    colMetric = commonMetric;
                }
                ECell schemeCell = getStyleCell(0, tcol + i, schemeColumns.get(i).getDisplayName(), null, null, null, null, null, null, null);
                schemeCell.setUserObject("index", i);
                schemeCell.setUserObject("metric", colMetric);
                schemeCell.setUserObject("metricDT", metricDataTypes.get(colMetric));
                updateUICells.add(schemeCell);
            }
        }
        return updateUICells;
    }

    /**
     * Writes a blank corner cell and sets the value area to start at column 1 and at row 2 with a
     * column dimension or row 1 without one. The column dimension must be set before this runs;
     * otherwise the layout has a single header row.
     */
    public void setRowColStart() {
        // 设置左上部表头
        ECell cell = getECell(0,0);
        cell.setValue("  ");
        if(this.colDimension!=null){
            // Two header rows: member headers in row 0, analysis columns in row 1.
            this.getSheet().setValueAreaRowStart(2);
            cell.setSpanInfo(new ESpanInfo(2,1));
        }else{
            //去掉分析对比列
            this.getSheet().setValueAreaRowStart(1);
            cell.setSpanInfo(new ESpanInfo(1,1));
        }
        this.getSheet().setValueAreaColStart(1);
    }

    /**
     * Indent variant used for row headers: always applies the member display type, then the 13px
     * font and the given text indent.
     */
    private StyleCell getStyleCell(int row, int col, String cellName, String cellNum, String simpleName,int ti, kd.epm.eb.common.cache.impl.Member cacheMember, List<String> longDisplayDimNums, String dimNumber, Long viewId) {
       StyleCell cell = getStyleCell(row,col);
       setCellValueByMemberDisPlayType(cell, cellName, cellNum, simpleName, cacheMember, longDisplayDimNums, dimNumber, viewId);
       cell.setFont("13px Microsoft YaHei");
       cell.setTextIndent(ti);
       return cell;
    }

    /**
     * Span variant: with a span it writes the display-type value and the span; with no member it
     * writes the raw name; otherwise it writes the display-type value.
     */
    private StyleCell getStyleCell(int row, int col, String cellName, String cellNum, String simpleName,ESpanInfo spanInfo, kd.epm.eb.common.cache.impl.Member cacheMember, List<String> longDisplayDimNums,String dimNumber, Long viewId) {
        StyleCell cell = getStyleCell(row, col);
        cell.setFont("13px Microsoft YaHei");
        if (spanInfo != null) {
            setCellValueByMemberDisPlayType(cell, cellName, cellNum, simpleName, cacheMember, longDisplayDimNums, dimNumber, viewId);
            cell.setSpanInfo(spanInfo);
        } else if(cacheMember == null){
           cell.setValue(cellName);
        } else {
            // 用来控制当前维度是否需要展示长名长编
            setCellValueByMemberDisPlayType(cell, cellName, cellNum, simpleName, cacheMember, longDisplayDimNums, dimNumber, viewId);
        }
        return cell;
    }

    /**
     * Writes the display string for the current memberDisplayType, then lets the long-name step
     * overwrite it when that applies.
     */
    private void setCellValueByMemberDisPlayType(StyleCell cell, String cellName, String cellNum, String simpleName, kd.epm.eb.common.cache.impl.Member cacheMember, List<String> longDisplayDimNums, String dimNumber, Long viewId) {
        String displayString = DisplayUtils.getDisplayString(memberDisplayType, false, cellName, cellNum, simpleName, null, null);
        cell.setValue(displayString);
        setCellValueByLongDisplayType(cell, longDisplayDimNums, cacheMember, dimNumber, viewId);
    }

    /**
     * Does nothing unless the cell, long-display list, cached member and dimension number are all
     * present, the dimension is in the list and the display type asks for long names. The long
     * name is built from the member's ordered parents only when it has a long number; empty
     * results fall back to the plain name and number.
     */
    protected void setCellValueByLongDisplayType(StyleCell cell, List<String> longDisplayDimNums, kd.epm.eb.common.cache.impl.Member cacheMember, String dimNumber, Long viewId) {
        if(cell == null || CollectionUtils.isEmpty(longDisplayDimNums) || cacheMember == null || StringUtils.isEmpty(dimNumber)) {
            return;
        }
        boolean displayLong = DisplayUtils.displayLongNameNumberBoolean(memberDisplayType);
        if(longDisplayDimNums.contains(dimNumber) && displayLong){
            IModelCacheHelper modelCacheHelper = getModelCacheHelper();
            String longNumber = cacheMember.getLongNumber();
            String longName = StringUtils.isNotEmpty(longNumber)?cacheMember.getLongName(modelCacheHelper.getParentsByOrder(viewId,cacheMember,false)):"";
            if(StringUtils.isEmpty(longName)){
                longName = cacheMember.getName();
            }
            if(StringUtils.isEmpty(longNumber)){
                longNumber = cacheMember.getNumber();
            }
            // 单元格长名 单元格长编
            cell.setUserObject("longname", longName);
            cell.setUserObject("longnumber",longNumber);
            // The cell text is replaced by the long name/number combination chosen for the display
            // type, and both long values are kept as user objects.
            String longNameNumberString = DisplayUtils.getLongNameNumberString(memberDisplayType, longName, longNumber, null);
            cell.setValue(longNameNumberString);
            if(longNameNumberString!=null){
                cell.setValue(longNameNumberString);
            }
        }
    }

    /**
     * Casts the sheet cell to StyleCell; getECell is used here, while getStyleCellNotAdd uses
     * getECellNotAdd.
     */
    private StyleCell getStyleCell(int row, int col) {
        return (StyleCell) getEbook().getSheet(0).getECell(row, col);
    }

    private StyleCell getStyleCellNotAdd(int row, int col) {
        return (StyleCell) getEbook().getSheet(0).getECellNotAdd(row, col);
    }

    private ECell getECell(int row, int col) {
        return getEbook().getSheet(0).getECell(row, col);
    }

    private ISheet getSheet() {
        return getEbook().getSheet(0);
    }

    @Override
    public int getValueRowStart() {
        return getSheet().getValueAreaRowStart();
    }

    /**
     * The end bounds are the sheet's real maximum rows and columns, so they follow whatever cells
     * the builders created.
     */
    @Override
    public int getValueRowEnd() {
        return getSheet().getRealMaxRows();
    }

    @Override
    public int getValueColStart() {
        return getSheet().getValueAreaColStart();
    }

    @Override
    public int getValueColEnd() {
        return getSheet().getRealMaxCols();
    }

    /**
     * 1 when column members were built, because the analysis-column cells then sit in row 1; 0
     * otherwise, where they sit in row 0.
     */
    @Override
    public int getSchemeRowIndex() {
        return colCellDimMembers!=null && colCellDimMembers.size() > 0 ? 1:0;
    }

	@Override
	public IModelCacheHelper getModelCacheHelper() {
		// Built lazily from the model id, so the model id must be set before first use.
		if (this.modelCacheHelper == null) {
			this.modelCacheHelper = ModelCacheContext.getOrCreate(this.getModelid());
		}
		return this.modelCacheHelper;
	}

	@Override
	public void setModelCacheHelper(IModelCacheHelper modelCacheHelper) {
		this.modelCacheHelper = modelCacheHelper;
	}

    @Override
    public IMemberPermCache getMemberPerm() {
        // Built once from the model id and the business model of the dataset, so both ids must be
        // set before first use; later calls reuse it until setMemberPerm replaces it.
        if (this.memberPerm == null) {
            this.memberPerm = MemberPermCacheServiceHelper.build(null, getModelid(), getModelCacheHelper().getBusModelByDataSet(getDatasetid()), null);
        }
        return this.memberPerm;
    }

    @Override
    public void setMemberPerm(IMemberPermCache memberPerm) {
        this.memberPerm = memberPerm;
    }

    @Override
    public Long getModelid() {
        return modelid;
    }

    @Override
    public void setModelid(Long modelid) {
        this.modelid = modelid;
    }

    @Override
    public Long getDatasetid() {
        return datasetid;
    }

    @Override
    public void setDatasetid(Long datasetid) {
        this.datasetid = datasetid;
    }

    @Override
    public Long getBusmodelid() {
        // Resolved from the dataset only when not yet known and a dataset id exists; otherwise
        // null is returned.
        if (this.busmodelid == null && getDatasetid() != null) {
            this.busmodelid = DatasetServiceHelper.getBusModelIdByDataset(getDatasetid());
        }
        return busmodelid;
    }

    public void setBusmodelid(Long busmodelid) {
        this.busmodelid = busmodelid;
    }

    @Override
    public Map<String, Long> getDimemsionViews() {
        return dimemsionViews;
    }

    @Override
    public void setDimemsionViews(Map<String, Long> dimemsionViews) {
        this.dimemsionViews = dimemsionViews;
    }

    /**
     * Adds the dataset's views into the existing map rather than replacing it. A null result
     * leaves the map empty, so the next initSpreadManager call tries again.
     */
    private void initDimensionViews() {
        IModelCacheHelper dims = ModelCacheContext.getOrCreate(this.getModelid());
        Map<String, Long> viewsByDataSet = dims.getViewsByDataSet(this.getDatasetid());
        if (viewsByDataSet != null) {
            for (Map.Entry<String, Long> dimView : viewsByDataSet.entrySet()) {
                dimemsionViews.put(dimView.getKey(),dimView.getValue());
            }
        }
    }

    /**
     * Checks only scheme, model id and dataset id; the row and column dimensions are checked by
     * the partition builders.
     */
    private boolean verify() {
        if (this.scheme == null || this.modelid == null || this.datasetid == null)
            return false;
        return true;
    }

    @Override
    public Dimension getRowDimension() {
        return rowDimension;
    }

    @Override
    public void setRowDimension(Dimension rowDimension) {
        this.rowDimension = rowDimension;
    }

    @Override
    public Dimension getColDimension() {
        return colDimension;
    }

    @Override
    public void setColDimension(Dimension colDimension) {
        this.colDimension = colDimension;
    }

    @Override
    public List<Dimension> getCommonDimension() {
        return commonDimension;
    }

    @Override
    public void setCommonDimension(List<Dimension> commonDimension) {
        this.commonDimension = commonDimension;
    }

    @Override
    public List<DiffCellDimMember> getRowCellDimMembers() {
        return rowCellDimMembers;
    }

    public void setRowCellDimMembers(List<DiffCellDimMember> rowCellDimMembers) {
        this.rowCellDimMembers = rowCellDimMembers;
    }

    @Override
    public List<DiffCellDimMember> getColCellDimMembers() {
        return colCellDimMembers;
    }

    public void setColCellDimMembers(List<DiffCellDimMember> colCellDimMembers) {
        this.colCellDimMembers = colCellDimMembers;
    }

    /**
     * Reads TOP_ITEMS from the scheme's JSON config. A JSON value is read as a list of objects
     * whose "number" entries are taken; any other value is split on commas, e.g. "A,B" gives {A,
     * B}. Returns null when there is no config or no TOP_ITEMS.
     */
    private Set<String> getTopItems() {

        if (this.scheme != null && StringUtils.isNotEmpty(this.scheme.getConfigJson())) {
            Map<String, String> map = SerializationUtils.fromJsonString(this.scheme.getConfigJson(), Map.class);

            String topItems = map.get("TOP_ITEMS");
            if (StringUtils.isNotEmpty(topItems)) {
                String[] items;
                if (isJson(topItems)) {
                    List<String> item = new ArrayList<>(8);
                    List<Map<String,String>> topMap = SerializationUtils.fromJsonString(topItems, List.class);
                    for (Map<String,String> topItem : topMap) {
                        item.add(topItem.get("number"));
                    }
                    items = item.toArray(new String[0]);
                } else {
                    items = topItems.split(",");
                }
                return Sets.newHashSet(items);
            }
        }
        return null;
    }

    /**
     * Only the first and last characters are checked; the content is not validated as JSON.
     */
    private boolean isJson(String config) {
        boolean result = false;
        if (config.startsWith("{")&&config.endsWith("}")) {
            result = true;
        } else if (config.startsWith("[")&&config.endsWith("]")) { // json数组
            result = true;
        }
        return result;
    }

    /**
     * Cache of metric number to data type, filled on first call to getMetricDataTypeMap and reused
     * for the life of this object.
     */
    Map<String, String> metricDataTypeMap = null;

    private Map<String, String> getMetricDataTypeMap() {
        if (metricDataTypeMap != null) {
            return metricDataTypeMap;
        }
        metricDataTypeMap = new HashMap<>(16);
        // Loads all Metric members with a null first argument; a null result leaves the map empty
        // but still cached.
        List<kd.epm.eb.common.cache.impl.Member> members = getModelCacheHelper().getMembers(null,SysDimensionEnum.Metric.getNumber());
        if (members != null) {
            members.forEach(m -> metricDataTypeMap.put(m.getNumber(), m.getDatatype()));
        }
        return metricDataTypeMap;
    }

    @Override
    public boolean isHideEmptyRows() {
        return hideEmptyRows;
    }

    @Override
    public void setHideEmptyRows(boolean hideEmptyRows) {
        this.hideEmptyRows = hideEmptyRows;
    }

    @Override
    public String getDataUnit() {
        return dataUnit;
    }

    @Override
    public void setDataUnit(String dataUnit) {
        this.dataUnit = dataUnit;
    }

    /**
     * May differ from what was set, since both partition builders can switch it to NAME when no
     * dimension uses long display.
     */
    @Override
    public int getMemberDisplayType() {
        return memberDisplayType;
    }

    @Override
    public void setMemberDisplayType(int memberDisplayType) {
        this.memberDisplayType = memberDisplayType;
    }


}
