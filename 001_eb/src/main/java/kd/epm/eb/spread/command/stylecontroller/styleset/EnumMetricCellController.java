/*
 * Finds the value-area cells in enum-type metric rows or columns and adds them to the context's
 * cell sets. Plain enum display and F7 picker display are kept in separate sets. control stores
 * the context and exits early if no sheet metric has the enum data type. It then loads enum ids
 * and F7 flags through the base class and exits again if none remain. It scans row partition
 * members when the Metric dimension is on rows, otherwise column members, and expands each
 * matching index into cells across the value area.
 */
package kd.epm.eb.spread.command.stylecontroller.styleset;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.enums.dimensionEnums.MetricDataTypeEnum;
import kd.epm.eb.spread.command.stylecontroller.SpreadStyleControlContext;
import kd.epm.eb.spread.template.spreadmanager.CellDimMember;
import kd.epm.eb.spread.template.spreadmanager.IEbSpreadManager;
import kd.epm.eb.spread.template.spreadmanager.MetricCellDimMember;
import kd.epm.eb.spread.template.spreadmanager.sheet.ECell;
import kd.epm.eb.spread.template.spreadmanager.sheet.ISheet;

/**
 * 枚举类指标控制器
 */
public class EnumMetricCellController extends EnumMetricCellBaseController {

    /**
     * Kept on the instance because checkHasEnumMetric reads it. control assigns it before making
     * that call.
     */
    private SpreadStyleControlContext styleControlContext = null;
    public EnumMetricCellController() {
        super();
    }


    @Override
    public void control(SpreadStyleControlContext styleControlContext)  {
        this.styleControlContext = styleControlContext;
        boolean hasEnumMetric = checkHasEnumMetric();
        //当前模板中没有枚举类指标直接返回
        if ( !hasEnumMetric  ){
            return;
        }

        Long dimid = styleControlContext.getEbSpreadManager().getModelCacheHelper().getDimension(SysDimensionEnum.Metric.getNumber()).getId();
        Long modelId = styleControlContext.getEbSpreadManager().getModelobj().getId();
        boolean initsuccess = initEnumMetricIDs(modelId, dimid, styleControlContext.getEbSpreadManager());
        //查询枚举类指标Id
        if ( !initsuccess ){
            //当前模型中没有枚举类指标直接返回
            return;
        }

        IEbSpreadManager ebSpreadManager = styleControlContext.getEbSpreadManager();
        List<Integer> rows = new LinkedList<>();
        List<Integer> cols = new LinkedList<>();
        List<Integer> f7Rows = new LinkedList<>();
        List<Integer> f7Cols = new LinkedList<>();
        // Only one axis is scanned, so one pair of lists stays empty and its resolveRowColStyle
        // call returns at once.
        if ( ebSpreadManager.getRowpartitionDims().contains(SysDimensionEnum.Metric.getNumber()) ){//指标维度在行上
            checkRowColIsEnum( ebSpreadManager.getRowpartitionDimMems(), rows, f7Rows, styleControlContext );
        }else {
            checkRowColIsEnum( ebSpreadManager.getColpartitionDimMems(), cols, f7Cols, styleControlContext );
        }
        // 按行列拆分 控制行
        resolveRowColStyle(rows, f7Rows, ebSpreadManager, styleControlContext, true );

        // 按行列拆分 控制列
        resolveRowColStyle(cols, f7Cols, ebSpreadManager, styleControlContext, false);

    }

    /**
     * 检查当前模板枚举类指标
     * @return true  代表有枚举类指标   false代表没有枚举类指标
     */
    private boolean checkHasEnumMetric(){
        // A cheap pre-check that uses only the sheet's metric members and their data types, before
        // any database query. A null member set or type map counts as no enum metric.
        IEbSpreadManager ebSpreadManager = styleControlContext.getEbSpreadManager();
        Set<String> mems = ebSpreadManager.getAlldimensionWithMembers().get(SysDimensionEnum.Metric.getNumber());
        Map<String, Integer> metricDataTypeMap = ebSpreadManager.getMetricDatatypeMap();

        if ( mems != null && metricDataTypeMap != null ) {
            for (String metricDimMem : mems) {
                if ( MetricDataTypeEnum.ENUM.getIndex().equals( String.valueOf( metricDataTypeMap.get(metricDimMem) ) ) ) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * 检查当前行列是否是枚举类指标
     * @param partitionDimMems 维度成员行列列表
     * @param rowcols 当前需要设置的行列索引列表
     * @param f7rowcols 按照F7类型展示的行列索引列表
     * @param styleControlContext
     */
    private void checkRowColIsEnum(List<List<CellDimMember>> partitionDimMems, List<Integer> rowcols, List<Integer> f7rowcols, SpreadStyleControlContext styleControlContext){
        Long memId = null;
        Member member = null;
        Map<String, Long> memNumAndIds = new HashMap<>(16);

        boolean isExcelClient = isExcelClient( styleControlContext.getFormView() );
        boolean isExport = isExport( styleControlContext.getFormView() );
        boolean isAnalysis = isAnalysis( styleControlContext.getFormView() );

        // The position in the partition list is the index later used directly as a sheet row or
        // column.
        for (int rowcol = 0; rowcol < partitionDimMems.size(); rowcol++) {
            List<CellDimMember> cellDimMembers = partitionDimMems.get(rowcol);
            // Null or empty entries are skipped without ending the scan.
            if (cellDimMembers == null || cellDimMembers.size() == 0) {
                continue;
            }
            boolean needcontinue = false;
            // Only the first metric member of each entry is examined. The break at the end of this
            // loop body ends the inner loop after that member, whether or not it is enum.
            for (CellDimMember cellDimMember : cellDimMembers) {
                if ( !cellDimMember.isMetric() ){
                    continue;
                }
                needcontinue = true;
                MetricCellDimMember metricCellDimMember = (MetricCellDimMember) cellDimMember;
                //首先判断 该指标是否为枚举类型
                if ( MetricDataTypeEnum.ENUM.getIndex().equals( String.valueOf(metricCellDimMember.getDatatype() ))){
                    //查询metricId
                    memId = memNumAndIds.get( cellDimMember.getDimMemberNumber() );
                    if ( memId == null ){
                        member = getModelCacheHelper(styleControlContext.getEbSpreadManager()).getMember(SysDimensionEnum.Metric.getNumber(),
                                null,cellDimMember.getDimMemberNumber());
                        if ( member != null ){
                            memId = member.getId();
                            memNumAndIds.put(cellDimMember.getDimMemberNumber(), memId);
                        }
                    }

                    // An F7 enum in a normal view goes to the F7 list. In Excel, export or
                    // analysis mode, an F7 enum goes to the plain list if it is single-select and
                    // is left out if it is multi-select. Any other enum goes to the plain list, so
                    // in export mode a multi-select F7 id adds its index to neither list.
                    if ( f7TypeEnum.contains( memId ) && !isExcelClient && !isExport && !isAnalysis){
                        //按F7 方式展示
                        f7rowcols.add( rowcol );
                    }else if ( f7TypeEnum.contains( memId ) && ( isExcelClient || isExport || isAnalysis) ){
                        if ( !selMultiEnum.contains( memId ) ){
                            rowcols.add(rowcol);
                        }
                    }else {
                        rowcols.add(rowcol);
                    }

                }
                break;
            }
            // An entry with no metric member stops the whole scan, so later entries are never
            // checked.
            if ( !needcontinue ){
                return;
            }
        }
    }

    /**
     * 设置行列样式
     * @param rowcols
     * @param f7rowcols
     * @param ebSpreadManager
     * @param isrow
     */
    private void resolveRowColStyle(List<Integer> rowcols, List<Integer> f7rowcols, IEbSpreadManager ebSpreadManager, SpreadStyleControlContext styleControlContext, boolean isrow){
        // Expands each index into ECells across the value area. A row index pairs with every
        // column from the value-area column start up to the real max column, and a column index
        // pairs with every value row in the same way. For example, row 3 with value columns from 2
        // to a max of 5 gives (3,2), (3,3) and (3,4).
        if ( rowcols.size() == 0 && f7rowcols.size()==0 ){
            return;
        }
        ISheet sheet = ebSpreadManager.getEbook().getSheet(0);
        if ( rowcols.size()>0 ){
            for (Integer rowcol : rowcols) {
                if ( rowcol == null ){
                    continue;
                }
                if ( isrow ){
                    for (int col = sheet.getValueAreaColStart(); col < sheet.getRealMaxCols(); col++) {
                        styleControlContext.getRowEnumCells().add( new ECell( (int)rowcol, col) );
                    }
                }else {
                    for (int row = sheet.getValueAreaRowStart(); row < sheet.getRealMaxRows() ; row++) {
                        styleControlContext.getColEnumCells().add( new ECell(row, (int)rowcol) );
                    }
                }
            }
        }


        // F7 indices go into the separate row and column F7 sets, apart from the plain enum sets
        // filled above.
        if ( f7rowcols.size()>0 ){
            for (Integer rowcol : f7rowcols) {
                if ( rowcol == null ){
                    continue;
                }
                if ( isrow ){
                    for (int col = sheet.getValueAreaColStart(); col < sheet.getRealMaxCols(); col++) {
                        styleControlContext.getRowF7EnumCells().add( new ECell( (int)rowcol, col) );
                    }
                }else {
                    for (int row = sheet.getValueAreaRowStart(); row < sheet.getRealMaxRows() ; row++) {
                        styleControlContext.getColF7EnumCells().add( new ECell(row, (int)rowcol) );
                    }
                }
            }
        }
    }
}
