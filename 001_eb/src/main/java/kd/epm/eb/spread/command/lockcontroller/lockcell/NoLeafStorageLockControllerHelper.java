/*
 * Decides which cells of a spread stay locked or editable when metric members that are not leaves
 * are involved, first for the whole page and then for each area. The page-level init reads the
 * model settings (adjust parameters, the non-leaf cell edit switch, merge integration), the page
 * dimensions and the metric members on the spread. It then either marks the whole page editable or
 * locked, or hands over to initRowRoCol to scan row and column members. The area-level init must
 * run after it, because it reuses approveAdjust, adjustParam, memNumbers and editNoLeafCell; it
 * clears area state through resetArea and repeats the same checks on the area's own page
 * dimensions. Results are kept in the wholePage/wholeArea flags and the four lock collections,
 * which the getters expose, while isNoLeaf memoizes leaf status per dimension, partition and
 * member.
 */
package kd.epm.eb.spread.command.lockcontroller.lockcell;

import com.google.common.collect.Maps;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.IPageCache;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.decompose.entity.AdjustParam;
import kd.epm.eb.common.enums.BgTaskStateEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.utils.CommonUtils;
import kd.epm.eb.common.utils.DimensionViewServiceHelper;
import kd.epm.eb.common.utils.MetricUtils;
import kd.epm.eb.common.utils.adjustdecompose.AdjustServiceHelper;
import kd.epm.eb.spread.template.afix.multimanager.MultiAreaManager;
import kd.epm.eb.spread.template.dimension.PageViewDimMember;
import kd.epm.eb.spread.template.spreadmanager.CellDimMember;
import kd.epm.eb.spread.template.spreadmanager.EbSpreadManager;
import kd.epm.eb.spread.template.spreadmanager.IEbSpreadManager;

/**
 * 非末级指标存储控制,封装列表控制逻辑
 */
public class NoLeafStorageLockControllerHelper {
    //量度维度编码
    private final String dimNumber = SysDimensionEnum.Metric.getNumber();
    //量度维度下非末级指标成员
    private Set<String> memNumbers = new HashSet<>(16);

    private boolean dimInPageView;//量度维度在页面维度
    private boolean editMemInPageView;//非末级指标量度维度在页面维度
    private boolean noleafInPageView;//页面成员非末级指标
    private boolean wholePageCanEdit;//整个页面非末级指标可编辑
    private boolean wholePageLock;//页面锁定
    private boolean dimInAreaPageView;//量度维度在区域页面维度
    private boolean editMemInAreaPageView;//非末级指标量度维度在区域页面维度
    private boolean wholeAreaCanEdit;//整个区域页面非末级指标可编辑
    private boolean wholeAreaLock;//区域页面锁定
    private boolean noleafInAreaPageView;//区域页面成员非末级指标
    private boolean dimInRow;//量度维度在行维度
    private boolean dimInCol;//量度维度在列维度

    /**
     * Outer-axis indices from initRowRoCol whose whole line is locked when the metric is on rows
     * or on a page dimension; insertion order is kept.
     */
    private final Set<Integer> lockRows = new LinkedHashSet<>(16);
    /**
     * Used instead of lockRows when the metric sits in column dimensions; initRowRoCol then swaps
     * the axes, so each index here is a column index.
     */
    private final Set<Integer> lockCols = new LinkedHashSet<>(16);
    private final Map<Integer, Set<Integer>> lockRowCols = new LinkedHashMap<>(16);//key:行,value:列;行锁定,若量度在列维,对存在锁定的列赋值
    private final Map<Integer, Set<Integer>> lockColRows = new LinkedHashMap<>(16);//key:列,value:行;列锁定,若量度在行维,对存在锁定的行赋值
    /**
     * Loaded in the page-level init; the approval branches read isApproveedit,
     * isApproveeditnoleafcell, isAdjustleaf and getDims from it.
     */
    private AdjustParam adjustParam;
    /**
     * Set by either init when a non-leaf page member's dimension is not in adjustParam.getDims();
     * resetArea does not clear it, so a value set by the page or an earlier area carries into
     * every later area.
     */
    private boolean hasNotLeafAndNotInAdjusrDim = false;//存在非末级指标并且没在可调整的维度

    /**
     * Model switch from CommonUtils.editNoLeafCell; outside approval it decides whether non-leaf
     * metric rows and cells may be edited at all.
     */
    private boolean editNoLeafCell = false;

    private boolean mergerintegration = false;//存在合并集成

    private boolean canMergerIntegrationMetricInPage = false; // 非末级指标量度在页面维

    private boolean canMergerIntegrationMetricNotInPage = false; //量度不在页面维，且指标是非末级

    /**
     * Copied from the page-level init; together with isReject it selects the approval rules in
     * initRowRoCol and in the area init.
     */
    private boolean approveAdjust = false;

    //页面维量度具有汇总特性
    boolean pageMeticHasAgg = false;
    //是否非末级指标
    private final Map<String, Boolean> isBaseLeafCache = Maps.newLinkedHashMap();

    /**
     * Page-level setup, returning this for chaining. It returns early once the outcome is fixed: a
     * null manager, approval without approve-edit, wholePageCanEdit, or wholePageLock. Only when
     * none of these applies and the manager is an EbSpreadManager does it go on to the row/column
     * scan.
     */
    public NoLeafStorageLockControllerHelper init(IEbSpreadManager ebSpreadManager, Boolean approveAdjust, String reportStatus, IPageCache pageCache) {
        this.approveAdjust = approveAdjust;
        // A report in the INCOMPLETE state counts as rejected; isReject makes initRowRoCol apply
        // the non-approval rules even when approveAdjust is true, and it also skips the leaf-only
        // lock.
        Boolean isReject = false;
        if (StringUtils.isNotEmpty(reportStatus) && BgTaskStateEnum.INCOMPLETE.getNumber().equals(reportStatus)) {
            isReject = true;
        }
        // approveAdjust is stored before this check, so a later area init still sees it even when
        // no manager was given.
        if (ebSpreadManager == null) {
            return this;
        }

        Set<String> membersFromSpread = ebSpreadManager.getAlldimensionWithMembers().get(dimNumber);
        // Replaces the default set with the metric numbers returned for the model, then keeps only
        // those that also appear among the spread's metric members; if the spread lists nothing
        // for the metric dimension, the full list is kept.
        memNumbers = MetricUtils.getMetricNumbersStorageNoDetail(ebSpreadManager.getModelobj().getId());
        if (membersFromSpread != null) {
            memNumbers.removeIf(e -> !membersFromSpread.contains(e));
        }

        Long modelId = ebSpreadManager.getModelobj().getId();
        adjustParam = CommonUtils.getAdjustParam(modelId);
        editNoLeafCell = CommonUtils.editNoLeafCell(ebSpreadManager.getModelobj().getId());

        // In approval mode the whole page locks at once when the model does not allow editing
        // during approval, and no other flag is computed.
        wholePageLock = false;
        if (approveAdjust) {
            if (!adjustParam.isApproveedit()) {
                //审批不支持编辑，提出整个页面锁定
                wholePageLock = true;
                return this;
            }
        }

        // Merge integration stays on only when the report is neither UNDERWAY nor COMPLETED, a
        // page cache exists and its sourceFrom entry is not excel.
        mergerintegration = CommonUtils.getMergerIntegration(ebSpreadManager.getModelobj().getId());
        if (mergerintegration) {
            //已提交不允许
            if (StringUtils.isNotEmpty(reportStatus) && (BgTaskStateEnum.UNDERWAY.getNumber().equals(reportStatus)
                    || BgTaskStateEnum.COMPLETED.getNumber().equals(reportStatus))) {
                mergerintegration = false;
            }
            if (mergerintegration) {
                if (pageCache == null) {
                    mergerintegration = false;
                } else {
                    String sourceFrom = pageCache.get("sourceFrom");
                    boolean excelClient = "excel".equals(sourceFrom);
                    if (excelClient) {
                        mergerintegration = false;
                    }
                }
            }
        }
        boolean metricInPage = false; //量度是否在页面维
        // Finds the metric among the page dimensions. A page metric in memNumbers sets
        // editMemInPageView; any other page metric has its aggregation checked instead, so
        // pageMeticHasAgg stays false whenever the page metric is in memNumbers.
        for (Map.Entry<String, PageViewDimMember> entry : ebSpreadManager.getPageViewDims().entrySet()) {
            if (entry.getKey().equals(dimNumber)) {
                dimInPageView = true;
                if (entry.getValue() != null) {
                    if (memNumbers.contains(entry.getValue().getNumber())) {
                        editMemInPageView = true;
                    } else {
                        pageMeticHasAgg = AdjustServiceHelper.checkMeticHasAgg(entry.getValue().getNumber(), ebSpreadManager.getModelCacheHelper());
                    }
                }

                metricInPage = true;
            }
        }
        // With merge integration on, each page member is resolved in its dimension view. The flags
        // below need the entity member to be non-leaf while every other page member is either a
        // leaf or not found.
        if (mergerintegration) {
            boolean entityIsNoLeaf = false;
            boolean otherDimIsNoLeaf = false;
            IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(ebSpreadManager.getModelobj().getId());
            Map<String, Long> dimemsionViews = ebSpreadManager.getDimemsionViews();
            for (Map.Entry<String, PageViewDimMember> entry : ebSpreadManager.getPageViewDims().entrySet()) {
                Long viewId = DimensionViewServiceHelper.getViewId(dimemsionViews, entry.getKey(), null);
                Member member = modelCacheHelper.getMember(entry.getKey(), viewId, entry.getValue().getNumber());
                if (SysDimensionEnum.Entity.getNumber().equals(entry.getKey())) { //单位维的判断
                    if (member != null && !member.isLeaf()) {
                        entityIsNoLeaf = true;
                    }
                } else {//其他页面维的判断
                    if (member != null && !member.isLeaf() && !otherDimIsNoLeaf) {
                        otherDimIsNoLeaf = true;
                    }
                }

            }

            // At most one of the two flags is set, chosen by whether the metric is a page
            // dimension; either one makes the non-approval page check below skip a non-leaf page
            // member instead of locking.
            if (entityIsNoLeaf && !otherDimIsNoLeaf) {
                if (metricInPage) {
                    canMergerIntegrationMetricInPage = true;
                } else {
                    canMergerIntegrationMetricNotInPage = true;
                }
            }
        }


        // && binds tighter than ||: the page is fully editable when the page metric is in
        // memNumbers and either approval has isApproveeditnoleafcell and isAdjustleaf both true,
        // or the model allows non-leaf cell editing.
        if (editMemInPageView && approveAdjust && adjustParam.isApproveeditnoleafcell() && adjustParam.isAdjustleaf()
                || editMemInPageView && editNoLeafCell) {
            //存在非末级指标在页面维，并且可调整
            wholePageCanEdit = true;
            return this;
        }

        // Checks each page member with no partition; the first member that triggers a lock ends
        // the check. In approval mode the lock depends on adjustParam; otherwise it depends on
        // editNoLeafCell, an empty memNumbers, or a page metric outside memNumbers.
        for (Map.Entry<String, PageViewDimMember> entry : ebSpreadManager.getPageViewDims().entrySet()) {
            //判断页面是否存在非末级指标
            if (isNoLeaf(entry.getValue(), entry.getKey(), ebSpreadManager.getModelCacheHelper(), ebSpreadManager.getDimemsionViews(), null)) {
                noleafInPageView = true;
                if (approveAdjust) {
                    if (!adjustParam.getDims().contains(entry.getKey())) {
                        hasNotLeafAndNotInAdjusrDim = true;
                        if (!adjustParam.isApproveeditnoleafcell()) {
                            wholePageLock = true;
                            return this;
                        }
                    }
                    // Example: the page metric aggregates and the non-leaf member's dimension is
                    // missing from getDims, so the page locks; if the dimension is listed, the
                    // loop moves on to the next page member.
                    if (pageMeticHasAgg) {
                        if (!adjustParam.getDims().contains(entry.getKey())) {
                            wholePageLock = true;
                            return this;
                        }
                    } else if (editMemInPageView) {
                        if (!adjustParam.isApproveeditnoleafcell()) {
                            wholePageLock = true;
                            return this;
                        }
                    } else if (dimInPageView) {
                        wholePageLock = true;
                        return this;
                    }
                } else {
                    // With a merge integration flag set, the non-leaf page member is tolerated
                    // here; initRowRoCol still locks rows and cells with non-leaf members when
                    // hasAgg is true.
                    if (canMergerIntegrationMetricInPage || canMergerIntegrationMetricNotInPage) {
                        continue;
                    }
                    if (!editNoLeafCell
                            || memNumbers.isEmpty()//量度无非末级指标,不容许编辑
                            || dimInPageView && !editMemInPageView) {
                        wholePageLock = true;
                        break;
                    }
                }
            }
        }

        if (wholePageLock) {
            return this;
        }
        // The row/column scan runs only for an EbSpreadManager; for other managers the page-level
        // lock collections stay empty.
        if (ebSpreadManager instanceof EbSpreadManager) {
            List<String> rowDims = ebSpreadManager.getRowpartitionDims();
            List<String> colDims = ebSpreadManager.getColpartitionDims();
            //量度在行列维度不在页面维度
            dimInRow = rowDims.contains(dimNumber);
            dimInCol = colDims.contains(dimNumber);
            initRowRoCol(ebSpreadManager, null, isReject);
        }

        return this;
    }

    /**
     * Fills the four lock collections. When the metric is in row, page or area page dimensions,
     * rows are the outer axis. Otherwise rows and columns are swapped, so i is a column index and
     * j a row index, and results go to lockCols and lockColRows keyed by that column. With an area
     * manager, the area's partitions and its spread manager are used.
     */
    private void initRowRoCol(IEbSpreadManager ebSpreadManager, MultiAreaManager multiAreaManager, Boolean isReject) {

        List<List<CellDimMember>> rowDimMems;
        List<List<CellDimMember>> colDimMems;
        List<String> rowDims;
        List<String> colDims;
        if (dimInRow || dimInPageView || dimInAreaPageView) {
            if (multiAreaManager != null) {
                rowDimMems = multiAreaManager.getRowpartitionDimMems();
                colDimMems = multiAreaManager.getColpartitionDimMems();
                rowDims = multiAreaManager.getRowpartitionDims();
                colDims = multiAreaManager.getColpartitionDims();
                ebSpreadManager = multiAreaManager.getEbSpreadManager();
            } else {
                rowDimMems = ebSpreadManager.getRowpartitionDimMems();
                colDimMems = ebSpreadManager.getColpartitionDimMems();
                rowDims = ebSpreadManager.getRowpartitionDims();
                colDims = ebSpreadManager.getColpartitionDims();
            }
        } else {
            if (multiAreaManager != null) {
                rowDimMems = multiAreaManager.getColpartitionDimMems();
                colDimMems = multiAreaManager.getRowpartitionDimMems();
                rowDims = multiAreaManager.getColpartitionDims();
                colDims = multiAreaManager.getRowpartitionDims();
                ebSpreadManager = multiAreaManager.getEbSpreadManager();
            } else {
                rowDimMems = ebSpreadManager.getColpartitionDimMems();
                colDimMems = ebSpreadManager.getRowpartitionDimMems();
                rowDims = ebSpreadManager.getColpartitionDims();
                colDims = ebSpreadManager.getRowpartitionDims();
            }
        }
        int dimIndex;
        boolean isRowLeaf;
        // Caches checkMeticHasAgg per metric member number for the length of this call.
        Map<String, Boolean> metricAggMap = Maps.newLinkedHashMap();

        IModelCacheHelper modelCacheHelper = ebSpreadManager.getModelCacheHelper();
        Map<String, Long> dimensionViews = ebSpreadManager.getDimemsionViews();
        // Column results keyed first by the text hasAgg-noLeafEditMember-isLeaf and then by column
        // index; the cache is local to one call.
        Map<String, Map<String, Boolean>> colLockedCache = Maps.newLinkedHashMap();

        // indexOf gives -1 when the metric is not on the outer axis, for example when it is a page
        // dimension.
        dimIndex = rowDims.indexOf(dimNumber);
        for (int i = 0; i < rowDimMems.size(); i++) {
            // 行非末级判断
            isRowLeaf = multiAreaManager != null ? !noleafInPageView && !noleafInAreaPageView : !noleafInPageView;

            List<CellDimMember> oneRowMems = rowDimMems.get(i);
            boolean lockRow;
            if (oneRowMems == null) {
                continue;
            }
            // Property members are dropped but null entries are kept, so a null still ends a scan
            // below and marks the row editable.
            oneRowMems = oneRowMems.stream().filter(e -> e == null || !e.isProperty()).collect(Collectors.toList());
            // Rows with fewer members than dimensions, or too short to hold the metric position,
            // are skipped and never locked.
            if (rowDims.size() > oneRowMems.size() || oneRowMems.size() <= dimIndex) {
                continue;
            }
            boolean hasAgg;
            boolean noLeafEditMember;
            // A page or area page metric gives every row the same hasAgg and edit flag; otherwise
            // both come from the row's own metric member, and rows without one are skipped.
            if (dimInPageView || dimInAreaPageView) {
                noLeafEditMember = editMemInPageView || editMemInAreaPageView;
                hasAgg = pageMeticHasAgg;
            } else {
                if (dimIndex < 0) {
                    continue;
                }
                CellDimMember metricMember = oneRowMems.get(dimIndex);
                if (metricMember == null || StringUtils.isEmpty(metricMember.getDimMemberNumber())) {
                    continue;
                }
                hasAgg = metricAggMap.computeIfAbsent(metricMember.getDimMemberNumber(), (f) -> {
                    return AdjustServiceHelper.checkMeticHasAgg(metricMember.getDimMemberNumber(), modelCacheHelper);
                });
                noLeafEditMember = isNoLeafEditMember(metricMember);
            }
            lockRow = false;
            boolean editRow = false;

            // Approval, not rejected: a metric in memNumbers with both approve-edit-non-leaf and
            // adjust-leaf on makes the row editable outright. Otherwise, unless a non-adjustable
            // non-leaf was already found and this metric is outside memNumbers, each member is
            // checked. A non-leaf member locks the row when hasAgg is true and its dimension is
            // not adjustable, or when hasAgg is false and either the metric is outside memNumbers
            // or isApproveeditnoleafcell is off.
            if (approveAdjust && !isReject) {
                //审批
                if (noLeafEditMember && adjustParam.isApproveeditnoleafcell() && adjustParam.isAdjustleaf()) {
                    editRow = true;
                } else if (!hasNotLeafAndNotInAdjusrDim || noLeafEditMember) {
                    for (int index = 0; index < oneRowMems.size(); index++) {
                        CellDimMember cellDimMember = oneRowMems.get(index);
                        // An empty member ends the scan and marks the row editable, which also
                        // skips the column scan for this row.
                        if (cellDimMember == null || StringUtils.isEmpty(cellDimMember.getDimMemberNumber())) {
                            editRow = true;
                            break;
                        }
                        String dim = rowDims.get(index);
                        String areaIndex = null;
                        if (multiAreaManager != null) {
                            areaIndex = multiAreaManager.getAreaIndex();
                        }
                        if (isNoLeaf(cellDimMember, dim, modelCacheHelper, dimensionViews, areaIndex)) {
                            isRowLeaf = false;
                            if (hasAgg) {
                                if (!adjustParam.getDims().contains(dim)) {
                                    lockRow = true;
                                    break;
                                }
                            } else {
                                if (!noLeafEditMember) {
                                    lockRow = true;
                                    break;
                                }
                                if (!adjustParam.isApproveeditnoleafcell()) {
                                    lockRow = true;
                                    break;
                                }
                            }
                        }
                    }
                } else {
                    lockRow = true;
                }
            } else {
                // Non-approval or rejected report: a metric in memNumbers with editNoLeafCell on
                // makes the row editable.
                if (noLeafEditMember && editNoLeafCell) {
                    editRow = true;
                    //非末级指标不锁定 (包含 编辑、锁定 两种情况)
                } else if ((canMergerIntegrationMetricInPage || canMergerIntegrationMetricNotInPage) && hasAgg) {

                    // Merge integration with an aggregating metric: any non-leaf member locks the
                    // row, whatever editNoLeafCell says.
                    for (int index = 0; index < oneRowMems.size(); index++) {
                        CellDimMember cellDimMember = oneRowMems.get(index);
                        if (cellDimMember == null || StringUtils.isEmpty(cellDimMember.getDimMemberNumber())) {
                            editRow = true;
                            break;
                        }
                        String dim = rowDims.get(index);
                        String areaIndex = null;
                        if (multiAreaManager != null) {
                            areaIndex = multiAreaManager.getAreaIndex();
                        }
                        if (isNoLeaf(cellDimMember, dim, modelCacheHelper, dimensionViews, areaIndex)) {
                            lockRow = true;
                            break;
                        }
                    }
                } else if (!noleafInPageView && !noleafInAreaPageView || noLeafEditMember) {
                    // Reached when no page or area page member is non-leaf, or when the metric is
                    // in memNumbers; a non-leaf member passes only when editNoLeafCell is on and
                    // the metric is in memNumbers, and otherwise locks the row.
                    for (int index = 0; index < oneRowMems.size(); index++) {
                        CellDimMember cellDimMember = oneRowMems.get(index);
                        if (cellDimMember == null || StringUtils.isEmpty(cellDimMember.getDimMemberNumber())) {
                            editRow = true;
                            break;
                        }
                        String dim = rowDims.get(index);
                        String areaIndex = null;
                        if (multiAreaManager != null) {
                            areaIndex = multiAreaManager.getAreaIndex();
                        }
                        if (isNoLeaf(cellDimMember, dim, modelCacheHelper, dimensionViews, areaIndex)) {
                            if (editNoLeafCell && noLeafEditMember) {
                                continue;
                            } else {
                                lockRow = true;
                                break;
                            }
                        }
                    }
                } else {
                    // A non-leaf page member with a metric outside memNumbers locks the row.
                    lockRow = true;
                }
            }
            // An editable row skips both the lock record and the column scan.
            if (editRow) {
                continue;
            }
            if (lockRow) {
                //行维或页面维量度为非末级指标
                //整行锁定
                if (dimInRow || dimInPageView || dimInAreaPageView) {
                    // Metric on rows or a page: i is a row index. When the metric is in columns
                    // the axes were swapped, so i is a column and goes to lockCols.
                    lockRows.add(i);
                } else if (dimInCol) {
                    //列维将锁定当前列
                    //按行遍历，记录存在锁定的列
                    lockCols.add(i);
                }

            }

            //行维量度非末级指标
            //或页面维量度非末级指标时，流程继续
            if ((dimInRow || dimInPageView || dimInAreaPageView) && !lockRows.contains(i) || !lockCols.contains(i)) {
                // The guard above parses as (metric on rows or page && row not locked) || index
                // not in lockCols, since && binds tighter than ||.
                for (int j = 0; j < colDimMems.size(); j++) {
                    boolean isLeaf = isRowLeaf;
                    List<CellDimMember> oneColMems = colDimMems.get(j);
                    if (oneColMems == null) {
                        continue;
                    }
                    // 列上参数相同的情况下，每行遍历时都是同样的结果，增加缓存避免重复计算
                    Map<String, Boolean> colCache = colLockedCache.computeIfAbsent(hasAgg + "-" + noLeafEditMember + "-" + isLeaf, (f) -> {
                        return Maps.newHashMap();
                    });
                    // A column's lock depends only on its members, the three cache-key values and
                    // settings fixed for the call, so rows that share a key reuse it. Example:
                    // rows with hasAgg=false, noLeafEditMember=true and isLeaf=true share the map
                    // "false-true-true" and compute column 3 only once, under "3".
                    boolean lock = colCache.computeIfAbsent(j + "", (f) -> {
                        boolean _lock = false;
                        boolean _isLeaf = isLeaf;
                        List<CellDimMember> _oneColMems = oneColMems;
                        _oneColMems = _oneColMems.stream().filter(e -> e == null || !e.isProperty()).collect(Collectors.toList());
                        for (int index = 0; index < _oneColMems.size(); index++) {
                            CellDimMember cellDimMember = _oneColMems.get(index);
                            // An empty column member stops the scan and keeps the lock decided so
                            // far.
                            if (cellDimMember == null || StringUtils.isEmpty(cellDimMember.getDimMemberNumber())) {
                                break;
                            }
                            String dim = colDims.get(index);
                            String areaIndex = null;
                            if (multiAreaManager != null) {
                                areaIndex = multiAreaManager.getAreaIndex();
                            }
                            if (isNoLeaf(cellDimMember, dim, modelCacheHelper, dimensionViews, areaIndex)) {
                                _isLeaf = false;
                                // The approval rules mirror the row scan; otherwise a merge
                                // integration flag with an aggregating metric, editNoLeafCell off,
                                // or a metric outside memNumbers locks the cell.
                                if (approveAdjust && !isReject) {
                                    if (hasAgg) {
                                        if (!adjustParam.getDims().contains(dim)) {
                                            _lock = true;
                                            break;
                                        }
                                    } else {
                                        if (!noLeafEditMember) {
                                            _lock = true;
                                            break;
                                        }
                                        if (!adjustParam.isApproveeditnoleafcell()) {
                                            _lock = true;
                                            break;
                                        }
                                    }
                                } else {
                                    if ((canMergerIntegrationMetricNotInPage || canMergerIntegrationMetricInPage) && hasAgg) {
                                        _lock = true;
                                        break;
                                    }
                                    if (!editNoLeafCell || !noLeafEditMember) {
                                        _lock = true;
                                        break;
                                    }
                                }

                            }
                        }
                        // When the row and this column are both all leaves, approval without the
                        // adjust-leaf setting locks the cell unless the report is rejected.
                        if (_isLeaf) {
                            if (approveAdjust) {
                                if (!adjustParam.isAdjustleaf() && !isReject) {
                                    _lock = true;
                                }
                            }
                        }
                        return _lock;
                    });
                    // A locked cell is recorded with outer index i as key and inner index j in the
                    // set: in lockRowCols when rows are outer, and in lockColRows when the axes
                    // are swapped.
                    if (lock) {
                        Set<Integer> set;
                        if (dimInRow || dimInPageView || dimInAreaPageView) {
                            set = lockRowCols.computeIfAbsent(i, e -> new LinkedHashSet<>());
                        } else {
                            //列维将锁定当前列
                            //按行遍历，记录存在锁定的列
                            set = lockColRows.computeIfAbsent(i, e -> new LinkedHashSet<>());
                        }
                        set.add(j);
                    }

                }
            }
        }
    }


    /**
     * Per-area setup; the page-level init must run first, because approveAdjust, adjustParam,
     * memNumbers, editNoLeafCell and noleafInPageView come from it. It clears earlier area
     * results, then applies the page checks to the area's page dimensions, using the area index as
     * the partition for leaf lookups.
     */
    public NoLeafStorageLockControllerHelper init(MultiAreaManager multiAreaManager, Boolean isReject) {
        if (multiAreaManager == null) {
            return this;
        }
        resetArea();
        IEbSpreadManager spreadManager = multiAreaManager.getEbSpreadManager();
        // pageMeticHasAgg is shared with the page level and is not reset, so it keeps the page
        // value unless this area has its own metric outside memNumbers.
        for (Map.Entry<String, PageViewDimMember> entry : multiAreaManager.getAreaPageViewDims().entrySet()) {
            if (entry.getKey().equals(dimNumber)) {
                dimInAreaPageView = true;
                if (entry.getValue() != null) {
                    if (memNumbers.contains(entry.getValue().getNumber())) {
                        editMemInAreaPageView = true;
                    } else {
                        pageMeticHasAgg = AdjustServiceHelper.checkMeticHasAgg(entry.getValue().getNumber(), spreadManager.getModelCacheHelper());
                    }
                }
            }
        }
        // Same precedence and test as wholePageCanEdit, applied to the area's page metric.
        if (editMemInAreaPageView && approveAdjust && adjustParam.isApproveeditnoleafcell() && adjustParam.isAdjustleaf()
                || editMemInAreaPageView && editNoLeafCell) {
            wholeAreaCanEdit = true;
            return this;
        }

        // Unlike the page check, merge integration flags do not exempt a non-leaf area page member
        // here.
        for (Map.Entry<String, PageViewDimMember> entry : multiAreaManager.getAreaPageViewDims().entrySet()) {
            //判断页面是否存在非末级指标(基于区域页面维组判断)
            if (isNoLeaf(entry.getValue(), entry.getKey(), spreadManager.getModelCacheHelper(), spreadManager.getDimemsionViews(), multiAreaManager.getAreaIndex())) {
                noleafInAreaPageView = true;
                if (approveAdjust) {
                    if (!adjustParam.getDims().contains(entry.getKey())) {
                        hasNotLeafAndNotInAdjusrDim = true;
                        if (!adjustParam.isApproveeditnoleafcell()) {
                            wholeAreaLock = true;
                            return this;
                        }
                    }
                    if (pageMeticHasAgg) {
                        if (!adjustParam.getDims().contains(entry.getKey())) {
                            wholeAreaLock = true;
                            return this;
                        }
                    } else if (editMemInAreaPageView) {
                        if (!adjustParam.isApproveeditnoleafcell()) {
                            wholeAreaLock = true;
                            return this;
                        }
                    } else if (dimInAreaPageView) {
                        wholeAreaLock = true;
                        return this;
                    }
                } else {
                    if (!editNoLeafCell
                            || memNumbers.isEmpty()//量度无非末级指标,不容许编辑
                            || dimInAreaPageView && !editMemInAreaPageView) {
                        wholeAreaLock = true;
                        break;
                    }
                }
            }
        }

        if (wholeAreaLock) {
            return this;
        }
        // With the metric on the page or area page, dimInRow and dimInCol stay false after
        // resetArea, and the scan uses rows as the outer axis.
        if (dimInPageView || dimInAreaPageView) {
            initRowRoCol(spreadManager, multiAreaManager, isReject);
            return this;
        }

        // Otherwise the metric's axis comes from the area's own partitions; if it is in neither,
        // initRowRoCol swaps the axes, gets dimIndex -1 and skips every row.
        List<String> rowDims = multiAreaManager.getRowpartitionDims();
        List<String> colDims = multiAreaManager.getColpartitionDims();

        //量度在行列维度不在页面维度
        dimInRow = rowDims.contains(dimNumber);
        dimInCol = colDims.contains(dimNumber);
        initRowRoCol(spreadManager, multiAreaManager, isReject);

        return this;
    }

    /**
     * Clears only area-scoped state, the lock collections and the leaf cache; the page flags,
     * pageMeticHasAgg and hasNotLeafAndNotInAdjusrDim are kept.
     */
    private void resetArea() {
        //页面共享类变量,每次增量刷新之前先重置
        editMemInAreaPageView = false;
        noleafInAreaPageView = false;
        wholeAreaCanEdit = false;
        dimInAreaPageView = false;
        dimInRow = false;
        dimInCol = false;
        // Cleared in place, so sets and maps already returned by the getters are emptied as well.
        lockRows.clear();
        lockCols.clear();
        lockRowCols.clear();
        lockColRows.clear();
        wholeAreaLock = false;
        // The leaf cache is emptied too, so each area resolves its members afresh.
        isBaseLeafCache.clear();
    }

    /**
     * 校验单元格（量度指标）成员是否为非末级指标（基于剖析维特征与维度视图）
     *
     * @param dimNum       待校验维度
     * @param partitionNum 所属剖析维组
     */
    public boolean isNoLeaf(CellDimMember cellDimMember, String dimNum, IModelCacheHelper modelCacheHelper,
                            Map<String, Long> dimensionViews, String partitionNum) {
        // A cell member with no number counts as a leaf.
        if (cellDimMember == null || StringUtils.isEmpty(cellDimMember.getDimMemberNumber())) {
            return false;
        }
        // A given partition (the area index) overrides the cell's own partition, and both the key
        // and the view lookup use it; for example, dimension D, partition 2 and member X give the
        // key D!2!X.
        String _partitionNum = (partitionNum == null) ? cellDimMember.getPartition() : partitionNum;
        String baseKey = dimNum + '!' + _partitionNum + '!' + cellDimMember.getDimMemberNumber();
        // A member not found in the view caches false as its leaf status, so it is reported as
        // non-leaf.
        boolean isLeaf = isBaseLeafCache.computeIfAbsent(baseKey, (f) -> {
            Long viewId = DimensionViewServiceHelper.getViewId(dimensionViews, dimNum, _partitionNum);
            Member member = modelCacheHelper.getMember(dimNum, viewId, cellDimMember.getDimMemberNumber());
            if (member != null) {
                return member.isLeaf();
            }
            return false;
        });
        return !isLeaf;
    }


    /**
     * 校验页面维成员是否为非末级指标（基于维度特征与维度视图）
     *
     * @param dimNum       维度标识
     * @param partitionNum 试图所属剖析维组
     */
    public boolean isNoLeaf(PageViewDimMember member, String dimNum, IModelCacheHelper modelCacheHelper,
                            Map<String, Long> dimensionViews, String partitionNum) {
        if (member == null) {
            return false;
        }
        // Without a dimension or a model cache the member's own isIsleaf flag decides, and nothing
        // is cached.
        if (dimNum == null || modelCacheHelper == null) {
            return !member.isIsleaf();
        }
        // Shares isBaseLeafCache and the key format with the cell overload; a null partitionNum
        // turns into the text null, giving keys such as D!null!X at page level.
        String baseKey = dimNum + '!' + partitionNum + '!' + member.getNumber();
        boolean isLeaf = isBaseLeafCache.computeIfAbsent(baseKey, (f) -> {
            Long viewId = DimensionViewServiceHelper.getViewId(dimensionViews, dimNum, partitionNum);
            Member mem = modelCacheHelper.getMember(dimNum, viewId, member.getNumber());
            if (mem != null) {
                return mem.isLeaf();
            }
            return false;
        });
        return !isLeaf;
    }


    /**
     * 量度维度是否为非末级指标
     *
     * @return true/false
     */
    public boolean isNoLeafEditMember(CellDimMember cellDimMember) {
        // This result is the noLeafEditMember flag used by initRowRoCol: true only for a
        // non-property member whose number is in memNumbers.
        return cellDimMember != null && !cellDimMember.isProperty() && memNumbers.contains(cellDimMember.getDimMemberNumber());
    }

    /**
     * The getters return the live fields, so a later area init that calls resetArea empties what
     * callers already hold.
     */
    public Set<Integer> getLockRows() {
        return lockRows;
    }

    public Set<Integer> getLockCols() {
        return lockCols;
    }

    public Map<Integer, Set<Integer>> getLockRowCols() {
        return lockRowCols;
    }

    public Map<Integer, Set<Integer>> getLockColRows() {
        return lockColRows;
    }

    /**
     * When a whole-page or whole-area flag is set, the matching init returned before the
     * row/column scan for that scope.
     */
    public boolean isWholePageCanEdit() {
        return wholePageCanEdit;
    }

    public boolean isWholeAreaCanEdit() {
        return wholeAreaCanEdit;
    }

    public boolean isWholePageLock() {
        return wholePageLock;
    }

    public boolean isWholeAreaLock() {
        return wholeAreaLock;
    }

}
