/*
 * Marks the value cells of fixed-layout data areas that hold enumerated metric members, so later
 * styling can render them as enum cells or F7 picker cells. controlFix first checks that enum
 * metrics apply to the model. It then handles a metric placed on the sheet's page view, which
 * decides every area at once. Otherwise it walks each area and takes the metric from the area's
 * own page view, its row partitions or its column partitions. Results are only added to the
 * context's row and column enum and F7 cell lists; setAllEnumsInArea reaches the context through
 * the field set at the start of controlFix.
 */
package kd.epm.eb.spread.command.stylecontroller.styleset.fix;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.spread.command.stylecontroller.FixSpreadStyleControlContext;
import kd.epm.eb.spread.command.stylecontroller.styleset.EnumMetricCellBaseController;
import kd.epm.eb.spread.template.afix.multimanager.MultiAreaManager;
import kd.epm.eb.spread.template.dimension.PageViewDimMember;
import kd.epm.eb.spread.template.spreadmanager.CellDimMember;
import kd.epm.eb.spread.template.spreadmanager.IEbSpreadManager;
import kd.epm.eb.spread.template.spreadmanager.sheet.ECell;

/**
 * 列是度量枚举，行非度量
 * 把列枚举维度的所有单元格设置成枚举
 *
 * 数据区一共有多个区域，
 * 行上非度量，列上度量
 * 行上度量，列上非度量
 * 页面上尽量度量
 *
 */
public class FixEnumMetricCellController extends EnumMetricCellBaseController {
    /**
     * Holds the context of the current controlFix call; setAllEnumsInArea writes into it, so it
     * must be assigned before any area is marked.
     */
    private FixSpreadStyleControlContext styleControlContext = null;
    @Override
    public void controlFix(FixSpreadStyleControlContext styleControlContext){
        this.styleControlContext = styleControlContext;
		//度量维度ID
        Long dimid = styleControlContext.getEbSpreadManager().getModelCacheHelper()
            .getDimension(SysDimensionEnum.Metric.getNumber()).getId();
		//模型ID
        Long modelId = styleControlContext.getEbSpreadManager().getModelobj().getId();
        // When this returns false the method ends before touching the context; the inherited
        // enumMetricIds, f7TypeEnum and selMultiEnum sets are read only after it succeeds.
        if(!initEnumMetricIDs(modelId, dimid, styleControlContext.getEbSpreadManager())){
            //未开启枚举功能
            return;
        }
        // These three client flags choose between F7 cells and plain enum cells below: in the
        // normal view an F7-type enum metric becomes an F7 cell, while the Excel client, export
        // and analysis use a stricter rule.
        boolean excelClient =  isExcelClient(styleControlContext.getFormView());
        boolean export =  isExport(styleControlContext.getFormView());
        boolean analysis = isAnalysis(styleControlContext.getFormView());
        // A true result ends processing for every area, both when the page-view metric was enum
        // and has already been applied to all areas and when it was not enum and nothing is
        // marked.
        if (isMetricOnPageView(styleControlContext, excelClient, export, analysis)) {
            return;
        }
        Long memId = null;
        Member member = null;
        // Caches metric number to member id for this call only, so a metric repeated across areas
        // or cells is looked up in the model cache once.
        Map<String,Long> memNumAndIds = new HashMap<String, Long>(16);
        IEbSpreadManager ebSpreadManager = styleControlContext.getEbSpreadManager();
        for(MultiAreaManager multiAreaManager : ebSpreadManager.getMultiAreaManager()) {
        	PageViewDimMember apvd=multiAreaManager.getAreaPageViewDims().get(SysDimensionEnum.Metric.getNumber());
        	// An area-level page-view metric comes first: if it is enum the whole area is marked
        	// and its partitions are not scanned; if it is not enum the area falls through to the
        	// row and column partition checks.
        	if(apvd!=null && apvd.getNumber()!=null) {
        		memId=memNumAndIds.get(apvd.getNumber());
        		if(memId==null) {
        			memId=getModelCacheHelper(styleControlContext.getEbSpreadManager()).getMember(SysDimensionEnum.Metric.getNumber(), null, apvd.getNumber()).getId();
        			memNumAndIds.put(apvd.getNumber(), memId);
        		}
        		if(enumMetricIds.contains(memId)){
					//当前维度是枚举维度
                    if(!excelClient && !export && !analysis){
                        // In the normal view the whole area becomes F7 cells whenever the metric
                        // is F7 type; in the other clients only when it is also multi-select, so a
                        // single-select F7 metric is marked as a plain enum cell there.
                        setAllEnumsInArea(multiAreaManager, f7TypeEnum.contains(memId));
                    } else {
                        //Excel客户端、导出
                        setAllEnumsInArea(multiAreaManager, f7TypeEnum.contains(memId) && selMultiEnum.contains(memId));
                    }
                    // Skips the partition scan for this area, which would otherwise add the same
                    // cells a second time.
                    continue;
        		}
        	}
            //当前区域是否行或列上是度量维度
            int rowStartPoint=multiAreaManager.getValueAreaStart().getData_row_start();
            // Partition indexes are offset by these start points to get sheet coordinates; e.g.
            // data starting at row 3, column 2 maps row partition 1 and column partition 0 to cell
            // (4, 2).
            int colStartPoint=multiAreaManager.getValueAreaStart().getData_col_start();
            // The row axis is checked first, so an area with the metric on both axes is scanned by
            // rows only.
            if(multiAreaManager.getRowpartitionDims().contains(SysDimensionEnum.Metric.getNumber())) {
                //行分区是度量
                List<List<CellDimMember>> rowpartitionDimMems = multiAreaManager.getRowpartitionDimMems();
				//暂且这样做，其实是不对，需要定位度量
                if(rowpartitionDimMems!=null) {
                    // Index i is the row partition position; one enum metric member anywhere in
                    // that row's member list marks every column of the row.
                    for(int i=0;i<rowpartitionDimMems.size();i++) {
                        if(rowpartitionDimMems.get(i)!=null) {
                            for(CellDimMember cellDimMember:rowpartitionDimMems.get(i)) {
                                if (cellDimMember!=null && cellDimMember.isMetric() && StringUtils.isNotEmpty(cellDimMember.getDimMemberNumber())) {
                                    memId = memNumAndIds.get(cellDimMember.getDimMemberNumber());
                                    // An unknown member is tolerated: memId stays null
                                    // and contains(null) is false, so nothing is marked.
                                    if (memId == null && (member = getModelCacheHelper(styleControlContext.getEbSpreadManager())
                                            .getMember(SysDimensionEnum.Metric.getNumber(), null, cellDimMember.getDimMemberNumber())) != null) {
                                        memId = member.getId();
                                        memNumAndIds.put(cellDimMember.getDimMemberNumber(), memId);
                                    }
                                    if (enumMetricIds.contains(memId)) {
                                        //行上是枚举维度
                                        for (int j = 0; j < multiAreaManager.getColpartitionDimMems().size(); j++) {
                                            // Outside the normal view, an F7 metric adds only its
                                            // single-select members, as plain enum cells;
                                            // multi-select F7 members add nothing here. Example:
                                            // data starting at (3, 2), an enum metric in row
                                            // partition 1 and four column partitions add cells
                                            // (4,2), (4,3), (4,4) and (4,5).
                                            if(f7TypeEnum.contains(memId) && !excelClient && !export && !analysis){
                                                styleControlContext.getRowF7EnumCells().add(new ECell(i + rowStartPoint, j + colStartPoint));
                                            } else if(f7TypeEnum.contains(memId) && (excelClient || export || analysis)){
                                                //F7行非多选
                                                if(!selMultiEnum.contains(memId)){
                                                    styleControlContext.getRowEnumCells().add(new ECell(i + rowStartPoint, j + colStartPoint));
                                                }
                                            }else{
                                                styleControlContext.getRowEnumCells().add(new ECell(i + rowStartPoint, j + colStartPoint));
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
        	}else if(multiAreaManager.getColpartitionDims().contains(SysDimensionEnum.Metric.getNumber())) {
                //列上是度量
                List<List<CellDimMember>> colpartitionDimMems = multiAreaManager.getColpartitionDimMems();
                if(colpartitionDimMems!=null) {
                    // The value area's row count is used when nonzero; zero falls back to the
                    // number of row partitions, e.g. a count of 0 with 5 row partitions marks five
                    // rows from the start row.
                    int rowCount = multiAreaManager.getValueArea().getRc();
                    if(rowCount==0) {
                        rowCount= multiAreaManager.getRowpartitionDimMems().size();
                    }
                    // Index i is the column position here, so each enum metric column is marked
                    // down all rowCount rows, with the same F7, single-select and plain enum split
                    // as the row branch.
                    for(int i=0;i<colpartitionDimMems.size();i++) {
                        if(colpartitionDimMems.get(i)!=null) {
                            for(CellDimMember cellDimMember:colpartitionDimMems.get(i)) {
                                if(cellDimMember!=null && cellDimMember.isMetric() && StringUtils.isNotEmpty(cellDimMember.getDimMemberNumber())) {
                                    memId=memNumAndIds.get(cellDimMember.getDimMemberNumber());
                                    if(memId==null && (member=getModelCacheHelper(styleControlContext.getEbSpreadManager()).getMember(SysDimensionEnum.Metric.getNumber(), null, cellDimMember.getDimMemberNumber()))!=null) {
                                        memId=member.getId();
                                        memNumAndIds.put(cellDimMember.getDimMemberNumber(), memId);
                                    }
                                    if(enumMetricIds.contains(memId)){
                                        //列上是枚举维度
                                        for(int j=0;j<rowCount;j++) {
                                            if(f7TypeEnum.contains(memId) && !excelClient && !export && !analysis){
                                                styleControlContext.getColF7EnumCells().add(new ECell(rowStartPoint+j, colStartPoint+i));
                                            } else if(f7TypeEnum.contains(memId) && (excelClient || export || analysis)) {
                                                //F7列非多选
                                                if(!selMultiEnum.contains(memId)){
                                                    styleControlContext.getColEnumCells().add(new ECell(rowStartPoint+j, colStartPoint+i));
                                                }
                                            }else{
                                                styleControlContext.getColEnumCells().add(new ECell(rowStartPoint+j, colStartPoint+i));
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * 度量在页面上
     */
    private boolean isMetricOnPageView(FixSpreadStyleControlContext styleControlContext, boolean excelClient, boolean export, boolean analysis) {
        IEbSpreadManager ebSpreadManager = styleControlContext.getEbSpreadManager();
        Map<String, PageViewDimMember> pageViewDims = ebSpreadManager.getPageViewDims();
        // Only the sheet-level page view is checked here; area-level page views are handled in
        // controlFix.
        PageViewDimMember pageViewDimMember = pageViewDims.get(SysDimensionEnum.Metric.getNumber());
        if(pageViewDimMember == null){
            return false;
        }
        Long memId = null;
        // The member used is the first of the sheet's metric members, not the page-view entry
        // itself; a missing or empty set leaves memId null, which no enum set contains.
        Set<String> mems = ebSpreadManager.getAlldimensionWithMembers().get(SysDimensionEnum.Metric.getNumber());
        if (mems != null && mems.size() > 0) {
            memId = getModelCacheHelper(styleControlContext.getEbSpreadManager()).getMember(SysDimensionEnum.Metric.getNumber(), null, mems.iterator().next()).getId();
        }
        // A non-enum page-view metric still returns true, so controlFix marks no cells at all.
        if(!enumMetricIds.contains(memId)){
            return true;
        }
        List<MultiAreaManager> multiAreaManagers = styleControlContext.getEbSpreadManager().getMultiAreaManager();
        // Every area is marked whole with the page metric's type, using the same client rule as
        // the area-level page-view case.
        for(MultiAreaManager multiAreaManager : multiAreaManagers){
            if(!excelClient && !export && !analysis){
                setAllEnumsInArea(multiAreaManager, f7TypeEnum.contains(memId));
            } else { //导出、Excel客户端
                setAllEnumsInArea(multiAreaManager, f7TypeEnum.contains(memId) && selMultiEnum.contains(memId));
            }
        }
        return true;
    }


    /**
     * Marks every cell of the area's value grid, sized by the counts of row and column partition
     * members, into the row F7 list when isF7Type is true and the row enum list otherwise; a null
     * area is ignored.
     */
    private void setAllEnumsInArea(MultiAreaManager multiAreaManager, boolean isF7Type){
        if(multiAreaManager != null) {
            int rowStartPoint = multiAreaManager.getValueAreaStart().getData_row_start();
            int colStartPoint = multiAreaManager.getValueAreaStart().getData_col_start();
            for (int i = 0; i < multiAreaManager.getRowpartitionDimMems().size(); i++) {
                for (int j = 0; j < multiAreaManager.getColpartitionDimMems().size(); j++) {
                    if(isF7Type){
                        styleControlContext.getRowF7EnumCells().add(new ECell(i + rowStartPoint, j + colStartPoint));
                    }else{
                        styleControlContext.getRowEnumCells().add(new ECell(i + rowStartPoint, j + colStartPoint));
                    }
                }
            }
        }

    }

}
