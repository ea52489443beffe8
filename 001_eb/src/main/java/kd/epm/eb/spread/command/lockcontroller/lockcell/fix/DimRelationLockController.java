/*
 * Locks spreadsheet cells whose combination of dimension members fails the dimension relation
 * rules that ReportHelper returns for the current report process. The rules are read with the form
 * view, and each candidate combination is checked with DimensionRelationUtils.isValidRelation.
 * control handles the plain layout: it walks every sheet of the book, marks failing StyleCells as
 * locked with a grey background, and hands each sheet's coordinates to the context. controlfix
 * handles multi-area layouts: it walks each MultiAreaManager and adds one locked AreasStyle per
 * area to the context instead of changing cells. In both paths page filter members are checked
 * first, then row members, then column members.
 */
package kd.epm.eb.spread.command.lockcontroller.lockcell.fix;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.dimension.dimensionrelation.DimRelation;
import kd.epm.eb.common.dimension.dimensionrelation.DimRelationCache;
import kd.epm.eb.common.dimension.dimensionrelation.DimensionRelationUtils;
import kd.epm.eb.common.orm.EbTemplateVersionEnum;
import kd.epm.eb.common.utils.CommonServiceHelper;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.RangeModel;
import kd.epm.eb.spread.command.lockcontroller.FixSpreadLockContext;
import kd.epm.eb.spread.command.lockcontroller.ISpreadLockControl;
import kd.epm.eb.spread.command.lockcontroller.SpreadLockContext;
import kd.epm.eb.spread.command.rangedefined.CellArea;
import kd.epm.eb.spread.command.style.AreasStyle;
import kd.epm.eb.spread.command.style.CellStyleInfo;
import kd.epm.eb.spread.template.ITemplateModel;
import kd.epm.eb.spread.template.afix.multimanager.MultiAreaManager;
import kd.epm.eb.spread.template.dimension.PageViewDimMember;
import kd.epm.eb.spread.template.spreadmanager.CellDimMember;
import kd.epm.eb.spread.template.spreadmanager.IEbSpreadManager;
import kd.epm.eb.spread.template.spreadmanager.book.IEBook;
import kd.epm.eb.spread.template.spreadmanager.sheet.ECell;
import kd.epm.eb.spread.template.spreadmanager.sheet.ISheet;
import kd.epm.eb.spread.template.spreadmanager.sheet.StyleCell;
import kd.epm.eb.spread.utils.ReportHelper;

import org.apache.commons.collections4.CollectionUtils;

/**
 *
 * 维度成员组合的可编辑的锁定
 *
 */
public class DimRelationLockController implements ISpreadLockControl {

    private static final long serialVersionUID = -3752033820795248816L;
    private static final Log log = LogFactory.getLog(DimRelationLockController.class);

    /**
     * Source of the relation rules, the relation ID list and the page-cache value used as the
     * version ID in every validity check.
     */
    private final IFormView view ;

    public DimRelationLockController(IFormView view) {
        this.view = view;
    }

    @Override
    public String getLockKey() {
        // Used as the lock identifier and also as the log key when fix-layout locks are written to
        // the log.
        return "DimRelLock";
    }

    @Override
    public void control(SpreadLockContext styleControlContext) {
        lockVoidRelationMemberCell(styleControlContext);
    }

    @Override
    public void controlfix(FixSpreadLockContext fixSpreadLockContext) {
        lockVoidRelationMemberCellFix(fixSpreadLockContext);
    }

    /**
     * 锁定非法的组合成员的单元格
     * @param styleControlContext
     */
    private void lockVoidRelationMemberCell(SpreadLockContext styleControlContext) {

        IEbSpreadManager ebSpreadManager =  styleControlContext.getEbSpreadManager();
        IModelCacheHelper modelcacheHelper = ebSpreadManager.getModelCacheHelper();

        Long reportProcessId = ebSpreadManager.getReportProcessId();
        Long modelId = ebSpreadManager.getBusModelid();

        Map<String, Set<String>> dimRelationMap = ReportHelper.getDimRelationMap(view, reportProcessId);
        if(dimRelationMap.isEmpty()){
            return;
        }

        // The page-cache entry under "CURRENT_PERIOD" is converted with IDUtils.toLong and passed
        // as the version ID to every isValidRelation call below.
        long selectVersionId = IDUtils.toLong(view.getPageCache().get("CURRENT_PERIOD"));

        IEBook ebook = ebSpreadManager.getEbook();
        if (ebook == null) {
            return;
        }
        List<Long> dimRelation = ReportHelper.getDimRelation(view, reportProcessId);
        // In V2 templates, relations whose dimensions sit only on the row axis or only on the
        // column axis are dropped before any check; other template versions keep the list
        // unchanged.
        dimRelation = filterRelInRowAndCol(styleControlContext, dimRelation);
        if (CollectionUtils.isEmpty(dimRelation)) {
            return;
        }

        // Stays true when the page has no page view dimensions, so the rows and columns are then
        // checked with no page members.
        boolean pageDimIsValid = true; //页面合法标识
        //页面过滤区数据的定义
        Map<String, PageViewDimMember> pageViewDimMemberMap = ebSpreadManager.getPageViewDims();
        //页面过滤成员组合
        Map<String,String> pageDimMemberMap = new HashMap<>(16);
        if (pageViewDimMemberMap!=null) {


            for(Map.Entry<String, PageViewDimMember> entry : pageViewDimMemberMap.entrySet()){
                // Page entries with no member or no member number are left out, so they take no
                // part in the combination check.
                if(entry.getValue()!=null && entry.getValue().getNumber()!=null){
                    pageDimMemberMap.put(entry.getKey(), entry.getValue().getNumber());
                }
            }

            pageDimIsValid = DimensionRelationUtils.isValidRelation(
                    modelcacheHelper, modelId, selectVersionId, pageDimMemberMap, dimRelationMap, dimRelation);
        }

        Iterator<ISheet> iterator = ebook.iterator();
        while (iterator.hasNext()) {
            List<Integer[]> lockIndex = new ArrayList<Integer[]>(16);
            ISheet sheet = iterator.next();

            // Negative dimension start indexes are clamped to 0, while the real row and column
            // counts are used as exclusive end bounds in the loops below.
            final int rowStart = Math.max(sheet.getDimRowStart(), 0);
            final int rowEnd = sheet.getRealMaxRows();
            final int colStart = Math.max(sheet.getDimColStart(), 0);
            final int colEnd = sheet.getRealMaxCols();

            boolean rowDimInRelation = false;
            // A sheet needs row checks only if at least one row partition dimension is a key of
            // the relation map; the column flag below works the same way.
            List<String> rowpartitionDims = ebSpreadManager.getRowpartitionDims();
            for (String dim : rowpartitionDims) {
                if (dimRelationMap.containsKey(dim)) {
                    rowDimInRelation = true;
                    break;
                }
            }
            boolean colDimInRelation = false;
            List<String> colpartitionDims = ebSpreadManager.getColpartitionDims();
            for (String dim : colpartitionDims) {
                if (dimRelationMap.containsKey(dim)) {
                    colDimInRelation = true;
                    break;
                }
            }

            // 页面和行列无关系则无需锁定
            if (pageDimIsValid && !rowDimInRelation && !colDimInRelation) {
                continue;
            }

            for (int i = rowStart; i < rowEnd; i++) {
                if (pageDimIsValid) {

                    // Starts from a copy of the page members so that one row's members never leak
                    // into the next row's check.
                    Map<String, String> dimMemberMap = new HashMap<String, String>(pageDimMemberMap);
                    boolean rowDimIsValid = true;

                    if (rowDimInRelation) {
                        Map<String, CellDimMember> rowDims = ebSpreadManager.getRowpartitionDimMemsByRow(i);
                        // Rows without row dimension members are header or blank rows and are
                        // never locked, even when the column checks would fail.
                        if (rowDims == null || rowDims.size() == 0) {
                            continue;
                        }
                        Map<String, String> rowDimMemberMap = rowDims.entrySet().stream()
                                .collect(Collectors.toMap(Map.Entry::getKey, kv -> kv.getValue().getDimMemberNumber()));
                        dimMemberMap.putAll(rowDimMemberMap);

                        // The row check covers page plus row members. When no row dimension takes
                        // part in a relation, the row counts as valid and only the columns are
                        // checked.
                        rowDimIsValid = DimensionRelationUtils.isValidRelation(
                                modelcacheHelper, modelId, selectVersionId, dimMemberMap, dimRelationMap, dimRelation);
                    }

                    // When the row is valid but no column dimension is in a relation, this loop
                    // adds nothing, so the row stays editable.
                    for (int j = colStart; j < colEnd; j++) {
                        if (rowDimIsValid) {
                            if (colDimInRelation) {
                                Map<String, CellDimMember> colDims = ebSpreadManager.getColpartitionDimMemsByCol(j);

                                if (colDims == null || colDims.size() == 0) {
                                    continue;
                                }

                                ECell eCell1 = sheet.getECell(i, j);
                                if (eCell1 instanceof StyleCell) {
                                    StyleCell eCell = (StyleCell) sheet.getECell(i, j);
                                    // Cells that are already locked are left out of the list, so
                                    // they are not locked again or reported.
                                    if (eCell.isLocked()) {
                                        continue;
                                    }
                                }

                                Map<String, String> colDimMemberMap = colDims.entrySet().stream()
                                        .collect(Collectors.toMap(Map.Entry::getKey, kv -> kv.getValue().getDimMemberNumber()));
                                // The same map is reused for every column of the row, so a
                                // column's members replace those of the previous column for any
                                // dimension they share.
                                dimMemberMap.putAll(colDimMemberMap);

                                if (!DimensionRelationUtils.isValidRelation(
                                        modelcacheHelper, modelId, selectVersionId, dimMemberMap, dimRelationMap, dimRelation)) {
                                    lockIndex.add(new Integer[]{i, j});
                                }
                            }
                        } else { //行列一样为非法，无论当前是行或者列维度
                            // An invalid row locks every column in range without looking at column
                            // members or at whether a cell is already locked.
                            lockIndex.add(new Integer[]{i, j});
                        }
                    }
                } else {
                    // An invalid page makes every cell fail, so each data column cell (one with
                    // column members) that is not already locked is added. Row members are not
                    // looked at here.
                    for (int j = colStart; j < colEnd; j++) {
                        Map<String, CellDimMember> colDims = ebSpreadManager.getColpartitionDimMemsByCol(j);
                        if (colDims == null || colDims.size() == 0) {
                            continue;
                        }
                        ECell eCell1 = sheet.getECell(i, j);
                        if (eCell1 instanceof StyleCell) {
                            StyleCell eCell = (StyleCell) sheet.getECell(i, j);
                            if (eCell.isLocked()) {
                                continue;
                            }
                        }

                        lockIndex.add(new Integer[]{i, j});
                    }
                }
            }

            // Locks the cells on the sheet first, then passes this sheet's coordinate list to the
            // context, once per sheet that reaches this point.
            lockSheetCell(sheet, lockIndex);
            styleControlContext.setLockCells(lockIndex);
        }
    }

    // 过滤掉数据区行维度、列维度只有一个在维度夹中情况
    private List<Long> filterRelInRowAndCol(SpreadLockContext styleControlContext, List<Long> dimRelation) {
        if (CollectionUtils.isEmpty(dimRelation)) {
            return Collections.emptyList();
        }
        ITemplateModel templateModel = styleControlContext.getTemplateModel();
        String tempVer = templateModel.getTemplateBaseInfo().getTempversionString();
        // Only templates whose version string equals EbTemplateVersionEnum.V2's name are filtered;
        // an empty or other version returns the input list as is.
        if (StringUtils.isEmpty(tempVer) || !tempVer.equals(EbTemplateVersionEnum.V2.name())) {
            return dimRelation;
        }
        IEbSpreadManager ebSpreadManager = styleControlContext.getEbSpreadManager();
        // 当前页签模型
        Long modelId = ebSpreadManager.getModelobj().getId();

        Set<String> rowDims = new HashSet<>(ebSpreadManager.getRowpartitionDims());
        Set<String> colDims = new HashSet<>(ebSpreadManager.getColpartitionDims());
        Set<Long> result = new HashSet<>(dimRelation);
        // 遍历维度夹
        for (Long relationId : dimRelation) {
            DimRelation dimRel = DimRelationCache.getDimRelation(modelId, relationId);
            // Missing relations, and relations whose status is false, are not removed. They stay
            // in the list passed to the validity checks.
            if (dimRel == null || !dimRel.getStatus()) {
                continue;
            }
            // 维度夹的维度
            Map<String, Set<String>> dimRelMap = dimRel.getDimRelMap();
            Set<String> dimSet = dimRelMap.keySet();
            boolean inRow = false;
            boolean inCol = false;
            for (String dimNum : dimSet) {
                if (rowDims.contains(dimNum)) {
                    inRow = true;
                }
                if (colDims.contains(dimNum)) {
                    inCol = true;
                }
            }
            // 维度夹的维度只在数据区行或只在数据区列中时删除这个维度夹ID
            if ((inRow && !inCol) || (!inRow && inCol)) {
                result.remove(relationId);
            }
        }
        // The result is built from a HashSet, so the order of the input list is not kept and
        // duplicate IDs are merged.
        return new ArrayList<>(result);

    }
    /**
     * 锁定非法的组合成员的单元格
     * @param fixSpreadLockContext
     */
    private void lockVoidRelationMemberCellFix(FixSpreadLockContext fixSpreadLockContext) {
        IEbSpreadManager ebSpreadManager =  fixSpreadLockContext.getEbSpreadManager();
        if (ebSpreadManager == null) {
            return;
        }

        // Without area managers there is nothing to lock in the fix layout.
        List<MultiAreaManager> multiAreaManager = ebSpreadManager.getMultiAreaManager();
        if (multiAreaManager == null || multiAreaManager.size() == 0) {
            return;
        }

        IModelCacheHelper modelcacheHelper = ebSpreadManager.getModelCacheHelper();
        Long reportProcessId = ebSpreadManager.getReportProcessId();
        Long modelId = ebSpreadManager.getBusModelid();

        Map<String, Set<String>> dimRelationMap = ReportHelper.getDimRelationMap(view, reportProcessId);
        if(dimRelationMap.isEmpty()){
            return;
        }

        Long selectVersionId = IDUtils.toLong(view.getPageCache().get("CURRENT_PERIOD"));
        // Unlike control, this path uses the relation ID list as read, without
        // filterRelInRowAndCol.
        List<Long> dimRelation = ReportHelper.getDimRelation(view, reportProcessId);
        boolean pageDimIsValid = true; //页面合法标识
        //页面过滤区数据的定义
        Map<String, PageViewDimMember> pageViewDimMemberMap = ebSpreadManager.getPageViewDims();
        //页面过滤成员组合
        Map<String,String> pageDimMemberMap = new HashMap<>(16);

        if (pageViewDimMemberMap!=null) {
            // Null members or member numbers become "" because Collectors.toMap throws on null
            // values. Unlike control, such dimensions therefore stay in the map with an empty
            // number.
            pageDimMemberMap = pageViewDimMemberMap.entrySet().stream()
                    .filter(Objects::nonNull)
                    .collect(Collectors.toMap(Map.Entry::getKey,
                            kv -> kv.getValue() != null && kv.getValue().getNumber() != null ? kv.getValue().getNumber() : ""));

            pageDimIsValid = DimensionRelationUtils.isValidRelation(
                    modelcacheHelper, modelId, selectVersionId, pageDimMemberMap, dimRelationMap, dimRelation);
        }

        // Each area works on its own copy of pageDimMemberMap, so area filter members added for
        // one area are not visible to the areas processed after it.
        for (MultiAreaManager areaManager : multiAreaManager) {
            if (areaManager == null) {
                continue;
            }

            Map<String, String> areaDimMemberMap = new HashMap<>(pageDimMemberMap);
            //区域的过滤区维度成员并入页面过滤成员组合
            Map<String, PageViewDimMember> hideMemberMap = areaManager.getAreaPageViewDims();
            if (hideMemberMap != null) {
                for(Map.Entry<String, PageViewDimMember> entry : hideMemberMap.entrySet()){
                    PageViewDimMember pageViewDimMember = entry.getValue();
                    // Area filter members overwrite page members of the same dimension in this
                    // area's copy.
                    areaDimMemberMap.put(entry.getKey(), pageViewDimMember != null ? pageViewDimMember.getNumber() : "");
                }
            }

            List<Integer[]> lockIndex = new ArrayList<>(16);

            RangeModel areaRange = areaManager.getAreaRange();
            if (areaRange == null) {
                continue;
            }
            MultiAreaManager.ValueArea areaStart = areaManager.getValueAreaStart();
            if (areaStart == null) {
                continue;
            }

            // Area bounds come from the value area start and the area range end. Both ends are
            // inclusive in the loops below, unlike the exclusive bounds in control.
            final int colStart = areaStart.getCol_start();
            final int colEnd = areaRange.getXEnd();
            final int rowStart = areaStart.getRow_start();
            final int rowEnd = areaRange.getYEnd();

            List<String> rowpartitionDims = areaManager.getRowpartitionDims();
            List<String> colpartitionDims = areaManager.getColpartitionDims();

            boolean rowDimInRelation = false; //判定行是否在关联维度内
            if (rowpartitionDims != null) {
                for (String dim : rowpartitionDims) {
                    if (dimRelationMap.containsKey(dim)) {
                        rowDimInRelation = true; break;
                    }
                }
            }
            boolean colDimInRelation = false; //判定列是否在关联维度内
            if (colpartitionDims != null) {
                for (String dim : colpartitionDims) {
                    if (dimRelationMap.containsKey(dim)) {
                        colDimInRelation = true; break;
                    }
                }
            }

            // 页面和行列无关系则无需锁定
            if (pageDimIsValid && !rowDimInRelation && !colDimInRelation) {
                continue;
            }

            for (int i = rowStart; i <= rowEnd; i++) {
                // Row and column members are looked up by the offset from the area's value start.
                // Example: with rowStart 5, sheet row 7 uses area row 2.
                Map<String, String> rowDims = getRowpartitionDimMemsByRow(areaManager, i - rowStart);
                // Rows without row members are skipped even when the page is invalid, so only data
                // rows are locked.
                if (rowDims == null || rowDims.size() == 0) {
                    continue;
                }

                boolean rowDimIsValid = true;//行合法标识
                Map<String, String> dimMemberMap = new HashMap<String, String>(areaDimMemberMap);
                // 页面合法且行在关联维度内时，校验行成员组合
                if (pageDimIsValid && rowDimInRelation) {
                    dimMemberMap.putAll(rowDims);
                    rowDimIsValid = DimensionRelationUtils.isValidRelation(modelcacheHelper, modelId, selectVersionId,
                            dimMemberMap, dimRelationMap, dimRelation);
                }

                for (int j = colStart; j <= colEnd; j++) {
                    Map<String, String> colDims = getColpartitionDimMemsByCol(areaManager, j - colStart);
                    if (colDims == null || colDims.size() == 0) {
                        continue;
                    }

                    //页面和行合法，且列在关联维度内才需要重新进行判定
                    if (pageDimIsValid && rowDimIsValid) {
                        if (colDimInRelation) {
                            // dimMemberMap is shared by all columns of the row, so column members
                            // from one column stay in the map for later columns unless those
                            // columns overwrite them.
                            dimMemberMap.putAll(colDims);
                            if (!DimensionRelationUtils.isValidRelation(modelcacheHelper, modelId, selectVersionId,
                                    dimMemberMap, dimRelationMap, dimRelation)) {
                                lockIndex.add(new Integer[]{i, j});
                            }
                        }
                    } else { //行列一样为非法，无论当前是行或者列维度
                        // This branch is reached when the page or the row is invalid. It locks
                        // every column that has column members, and cells that are already locked
                        // are not excluded.
                        lockIndex.add(new Integer[]{i, j});
                    }
                }
            }
            // Passes the area's user-style flag so that areas with their own style are locked
            // without the grey background.
            lockSheetCellFix(fixSpreadLockContext,lockIndex,areaManager.isUserStyle());
        }
    }

    /**
     * 取区域内指定行的行维度成员编码
     * @param areaManager
     * @param row
     * @return
     */
    private Map<String,String> getRowpartitionDimMemsByRow(MultiAreaManager areaManager, int row){
        // Entries with a null CellDimMember are dropped so that toMap sees one value per remaining
        // dimension. A null map from the area is returned as null, and the caller treats it like
        // an empty map.
        Map<String, CellDimMember> rowDims = areaManager.getRowpartitionDimMemsByRow(row);
        if (rowDims != null) {
            return rowDims.entrySet().stream()
                    .filter(e -> e.getValue()!= null)
                    .collect(Collectors.toMap(Map.Entry::getKey,
                            kv -> kv.getValue().getDimMemberNumber()));
        }
        return null;
    }

    /**
     * 取区域内指定列的列维度成员编码
     * @param areaManager
     * @param col
     * @return
     */
    private Map<String,String> getColpartitionDimMemsByCol(MultiAreaManager areaManager, int col) {
        // Works like the row lookup. The index is the column offset from the area's value start.
        Map<String, CellDimMember> colDims = areaManager.getColpartitionDimMemsByCol(col);
        if (colDims != null) {
            return colDims.entrySet().stream()
                    .filter(e -> e.getValue() != null)
                    .collect(Collectors.toMap(Map.Entry::getKey,
                            kv -> kv.getValue().getDimMemberNumber()));
        }
        return null;
    }

    /**
     * 将锁定单元格作为区域样式加入上下文
     * @param fixSpreadLockContext
     * @param lockIndex
     * @param userStyle
     */
    private void lockSheetCellFix(FixSpreadLockContext fixSpreadLockContext, List<Integer[]> lockIndex, boolean userStyle) {
        // Areas without failing cells add no style, so the context receives one AreasStyle only
        // per area that has locks.
        if ( lockIndex == null ||  lockIndex.size() == 0) {
            return;
        }

        int rowIndex = 0;
        int colIndex = 1;
        AreasStyle areasStyle = new AreasStyle();
        CellStyleInfo styleInfo = new CellStyleInfo();
        if (!userStyle) {
            // The grey background value matches the one lockSheetCell applies; it is set only when
            // the area does not use its own style.
            styleInfo.setBkc("#E6E8EE");
        }
        styleInfo.setL(true);

        // Every lock becomes its own one-by-one CellArea, so adjacent locked cells are not merged
        // into larger ranges.
        List<CellArea> range = new ArrayList<>(lockIndex.size() * 2);
        for (Integer[] indexes : lockIndex) {
            // Only two-element entries are used: index 0 is the row and index 1 is the column, as
            // the lock loops build them.
            if (indexes == null || indexes.length != 2) {
                continue;
            }
            CellArea cellArea = new CellArea(indexes[rowIndex], indexes[colIndex], 1, 1);
            range.add(cellArea);
        }

        areasStyle.setStyle(styleInfo);
        areasStyle.setRange(range);

        fixSpreadLockContext.getAreasStyles().add(areasStyle);
        // The logged JSON lists the same coordinates that were turned into areas, including any
        // that the length check skipped.
        CommonServiceHelper.handleLog(log, getLockKey(),
                "locked by DimRelationLockController lockIndex=" + JSON.toJSONString(lockIndex));
    }

    private void lockSheetCell(ISheet sheet, List<Integer[]> lockIndex) {
        if (sheet == null || lockIndex == null || lockIndex.size() == 0) {
            return;
        }
        for (Integer[] arr : lockIndex) {
            if (arr == null || arr.length != 2) {
                continue;
            }
            int row = arr[0];
            int col = arr[1];
            ECell eCell = sheet.getECell(row, col);
            // Only StyleCells carry the lock flag and background. Other cell types at a listed
            // coordinate are left unchanged, even though they stay in the list given to the
            // context.
            if (!(eCell instanceof StyleCell)) {
                continue;
            }
            StyleCell styleCell = (StyleCell) eCell;
            styleCell.setLocked(true);
            styleCell.setBackColor("#E6E8EE");
        }
    }
}
