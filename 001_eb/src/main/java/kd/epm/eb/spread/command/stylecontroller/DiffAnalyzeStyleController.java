/*
 * Builds number-format styles for the value area of a difference-analysis sheet and switches the
 * visibility of its value rows. setCellStyles picks a format for each analysis column, either the
 * column's own format or one built from metric display settings (decimal places,
 * thousands-separator exclusions and the metric data type). It then collects area styles per row
 * when Metric is the row dimension, per column through setFormatByColIndex, or both, and hands
 * them to the SpreadContainer in one call. hideEmptyRows and showEmptyRows work on the manager's
 * value row range, from start inclusive to end exclusive.
 */
package kd.epm.eb.spread.command.stylecontroller;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.util.StringUtils;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.enums.dimensionEnums.MetricDataTypeEnum;
import kd.epm.eb.common.model.Dimension;
import kd.epm.eb.common.utils.MetricUtils;
import kd.epm.eb.olap.enums.DataRowEnum;
import kd.epm.eb.spread.analyze.DiffAnalyzeScheme;
import kd.epm.eb.spread.command.rangedefined.CellArea;
import kd.epm.eb.spread.command.style.AreasStyle;
import kd.epm.eb.spread.command.style.CellStyleInfo;
import kd.epm.eb.spread.control.SpreadContainer;
import kd.epm.eb.spread.template.spreadmanager.DiffCellDimMember;
import kd.epm.eb.spread.template.spreadmanager.IDiffAnalyzeSpreadManager;
import kd.epm.eb.spread.template.spreadmanager.sheet.ECell;
import kd.epm.eb.spread.template.spreadmanager.sheet.ISheet;

/**
 * 通用差异分析样式类
 **/
public class DiffAnalyzeStyleController {
    /**
     * 设置指定范围内的行的样式
     * @param startRow
     * @param endRow
     * @param spreadManager
     * @param spreadContainer
     */
    public static void setCellStyles(int startRow, int endRow, IDiffAnalyzeSpreadManager spreadManager, SpreadContainer spreadContainer, Map<String, Object> displaySettings) {
        // Nothing is styled when the manager, its scheme or the container is absent.
        if(spreadManager == null || spreadManager.getDiffAnalyzeScheme() == null || spreadContainer == null){
            return;
        }
        // 判断行维度是否为指标
        boolean isMetricInRow = spreadManager.getRowDimension() != null && SysDimensionEnum.Metric.getNumber().equals(spreadManager.getRowDimension().getNumber());
        DiffAnalyzeScheme scheme = spreadManager.getDiffAnalyzeScheme();
        ISheet sheet = spreadManager.getEbook().getSheet(0);
        // Header row that carries the column markers: row 1 when column dimension members exist,
        // otherwise row 0. setFormatByColIndex reads each cell's "index" user object from this
        // row.
        int schemeRowIndex = spreadManager.getColCellDimMembers() != null && spreadManager.getColCellDimMembers().size() > 0 ? 1 : 0;
        // Maps a column's position in the scheme's column list to its format; a null value means
        // the format is decided per metric later.
        Map<Integer, String> indexFm = new HashMap<>(16);
        List<DiffAnalyzeScheme.DiffAnalyzeColumn> columns = scheme.getAnalyzeColumns();
        // metricdisplay
        Map<String, Integer> metricDisplay = null;
        Collection<String> metricDisplay_no_sep = null;
        Object mapObj = null;
        // Decimal-place settings are taken from the caller's displaySettings first, then from the
        // JSON string under "metricdisplay" in the scheme config, otherwise from an empty map.
        if(displaySettings != null && (mapObj = displaySettings.get("metricdisplay")) instanceof Map){
            metricDisplay = (Map<String, Integer>) mapObj;
        }
        if(metricDisplay == null && (mapObj = scheme.getConfigMap().get("metricdisplay")) instanceof String && StringUtils.isNotEmpty((String)mapObj)){
            metricDisplay = (Map<String, Integer>) SerializationUtils.fromJsonString(((String)mapObj), Map.class);
        }
        if(metricDisplay == null){
            metricDisplay = new HashMap<>(16);
        }
        //添加默认的指标样式配置
        Map<String, String> metricDataTypeMap = new HashMap<>(16);
        // Records every model metric's data type. Currency metrics default to 2 decimals and
        // non-monetary ones to 0, but putIfAbsent keeps any value already configured.
        if(spreadManager.getModelCacheHelper() != null){
            List<Member> metrics = spreadManager.getModelCacheHelper().getMembers(null, SysDimensionEnum.Metric.getNumber());
            for(Member m: metrics){
                metricDataTypeMap.put(m.getNumber(), m.getDatatype());
                if (MetricDataTypeEnum.CURRENCY.getIndex().equals(m.getDatatype()) || MetricDataTypeEnum.NONMONETARY.getIndex().equals(m.getDatatype())) {
                    metricDisplay.putIfAbsent(m.getNumber(), MetricDataTypeEnum.CURRENCY.getIndex().equals(m.getDatatype()) ? 2 : 0);
                }
            }
        }
        // 不显示千分位的指标
        if(displaySettings != null && (mapObj = displaySettings.get("metricdisplay_no_sep")) instanceof Collection){
            metricDisplay_no_sep = (Collection<String>) mapObj;
        }
        if(metricDisplay_no_sep == null && (mapObj = scheme.getConfigMap().get("metricdisplay_no_sep")) instanceof String && StringUtils.isNotEmpty((String)mapObj)){
            metricDisplay_no_sep = (Collection<String>) SerializationUtils.fromJsonString(((String)mapObj), Collection.class);
        }
        if(metricDisplay_no_sep == null){
            metricDisplay_no_sep = new HashSet<>(16);
        }
        // 公共维度中的指标
        String commonMetric = null;
        // The first member of a Metric common dimension fixes one metric for all data columns.
        if(spreadManager.getCommonDimension() != null){
            for (Dimension dimension : spreadManager.getCommonDimension()) {
                if ("Metric".equals(dimension.getNumber()) && dimension.getMembers() != null && dimension.getMembers().size() > 0) {
                    commonMetric = dimension.getMembers().get(0).getNumber();
                    break;
                }
            }
        }
        // Metric counts as lying on the columns only when it is neither the row dimension nor
        // fixed as a common member; formats are then read per column cell.
        boolean isMetricInCol = !isMetricInRow && commonMetric == null;
        Map<String, String> displayFormatMap = new HashMap<>(16);
        for(int i = 0; i < columns.size(); i++){
            DiffAnalyzeScheme.DiffAnalyzeColumn column = columns.get(i);
            String displayFormat = column.getDisplayFormat();
            // Data columns may need a metric-based format; every other column keeps its own
            // format, even null.
            if (DataRowEnum.DATA == column.getDataRow().getDataRowType()) {
                //兼容不同指标不同显示方式的情况
                if(displayFormat == null && commonMetric != null){
                    String dataType = metricDataTypeMap.get(commonMetric);
                    boolean noSeq = metricDisplay_no_sep.contains(commonMetric);
                    Integer place = metricDisplay.get(commonMetric);
                    displayFormat = displayFormatMap.computeIfAbsent(dataType + noSeq + place, e -> getDisplayFormat(dataType, noSeq, place));
                }
                // With Metric on rows, data columns stay out of indexFm so they are formatted per
                // row instead.
                if (!isMetricInRow) {
                    indexFm.put(i, displayFormat);
                }
            }else {
                indexFm.put(i, column.getDisplayFormat());
            }
        }
        // Inclusive count, e.g. startRow 5 and endRow 9 give 5 rows.
        int rows = endRow - startRow + 1;
        List<AreasStyle> areasStyles = new LinkedList<>();
        if(isMetricInRow){ // 行维度为指标直接为每行设置样式
            // Column 0 of each row holds the dimension user objects read below.
            int cols = sheet.getRealMaxCols();
            ECell rowCell;
            String metricInRow = null;
            for(int row = startRow; row <= endRow; row++){
                rowCell = sheet.getECellNotAdd(row, 0);
                if(rowCell == null){
                    continue;
                }
                // When the first row to style is not itself a Metric row, for example a nested
                // member under a metric, the scan walks upward to the nearest Metric row in column
                // 0 to learn which metric this block belongs to. Later rows keep that value until
                // a new Metric row replaces it.
                if(row == startRow && !"Metric".equals(rowCell.getUserObject("dimnumber"))){
                    ECell metricRowCell;
                    for(int metricRowIndex = row; metricRowIndex >= 0; metricRowIndex--){
                        if((metricRowCell = sheet.getECellNotAdd(metricRowIndex, 0)) == null){
                            continue;
                        }
                        if("Metric".equals(metricRowCell.getUserObject("dimnumber"))){
                            metricInRow = (String) metricRowCell.getUserObject("memnumber");
                            break;
                        }
                    }
                }
                if("Metric".equals(rowCell.getUserObject("dimnumber"))){
                    metricInRow = (String) rowCell.getUserObject("memnumber");
                }
                // Rows with no known metric get no row style.
                if(metricInRow == null){
                    continue;
                }
                // The data type comes from the row cell's "metricDT". An unsupported type makes
                // getDisplayFormat return null, and the default pattern is used.
                String metricDT = (String) rowCell.getUserObject("metricDT");
                String fm = getDisplayFormat(metricDT, metricDisplay_no_sep.contains(metricInRow), metricDisplay.get(metricInRow));
                if(fm == null){
                    fm = "#,##0.00";
                }
                // One style per row, anchored at column 1 so the header column 0 is left out.
                AreasStyle areasStyle = new AreasStyle(Collections.singletonList(new CellArea(row, 1, 1, cols)), new CellStyleInfo().ofFm(fm));
                areasStyles.add(areasStyle);
            }
            // Non-data columns still need their own column formats when Metric is on rows.
            if(!indexFm.isEmpty()){
                setFormatByColIndex(startRow, sheet, schemeRowIndex, indexFm, rows, areasStyles, isMetricInCol, metricDisplay_no_sep, metricDisplay);
            }
        }else {
            setFormatByColIndex(startRow, sheet, schemeRowIndex, indexFm, rows, areasStyles, isMetricInCol, metricDisplay_no_sep, metricDisplay);
        }
        spreadContainer.setCellStyle(areasStyles);
    }

    /**
     * Currency and non-monetary types get a decimal pattern built from places and the separator
     * flag, rate types a rate pattern, and dates a fixed date pattern that ignores both. Any other
     * or null type returns null, which callers replace with "#,##0.00".
     */
    private static String getDisplayFormat(String dataType, boolean noSeq, Integer metricDisplay) {
        if (MetricDataTypeEnum.CURRENCY.getIndex().equals(dataType) || MetricDataTypeEnum.NONMONETARY.getIndex().equals(dataType)) {
            return MetricUtils.decimal2FormatStr(metricDisplay, noSeq);
        }
        if (MetricDataTypeEnum.RATE.getIndex().equals(dataType)) {
            return MetricUtils.rateFormatStr(metricDisplay, noSeq);
        }
        if (MetricDataTypeEnum.DATE.getIndex().equals(dataType)) {
            return MetricUtils.dateFormatStr();
        }
        return null;
    }

    /**
     * 获取指标的配置项
     * @param configJson
     * @return
     */
    private static Map<String, Object> getMetricDisplay(String configJson) {
        // Parses the config JSON, then parses its "metricdisplay" value as a second JSON string.
        // Returns null when either string is empty.
        if(StringUtils.isNotEmpty(configJson)){
            Map configMap = SerializationUtils.fromJsonString(configJson, Map.class);
            String metricDisplayStr = (String)configMap.get("metricdisplay");
            if(StringUtils.isNotEmpty(metricDisplayStr)){
                return (Map<String, Object>) SerializationUtils.fromJsonString(metricDisplayStr, Map.class);
            }
        }
        return null;
    }

    private static void setFormatByColIndex(int startRow, ISheet sheet, int schemeRowIndex, Map<Integer, String> indexFm, int rows, List<AreasStyle> areasStyles, boolean isMetricInCol, Collection<String> metricDisplay_no_sep, Map<String, Integer> metricDisplay){
        // Returns early when the sheet, the format map or the output list is null; otherwise
        // appends one style per matched column.
        if(sheet == null || indexFm == null || areasStyles == null){
            return;
        }
        ECell colCell;
        // Columns whose header cell is missing, has no "index", or whose index is not in indexFm
        // get no style.
        for(int col = 0; col < sheet.getRealMaxCols(); col++){
            colCell = sheet.getECellNotAdd(schemeRowIndex, col);
            if(colCell == null){
                continue;
            }
            Integer indexInGroup = (Integer) colCell.getUserObject("index");
            if(indexInGroup == null || !indexFm.containsKey(indexInGroup)){
                continue;
            }
            String fm = indexFm.get(indexInGroup);
            // A null format with Metric on the columns is resolved from the header cell's own
            // "metric" number and "metricDT" type.
            if(fm == null && isMetricInCol){
                String number = (String) colCell.getUserObject("metric");
                String metricDT = (String) colCell.getUserObject("metricDT");
                fm = getDisplayFormat(metricDT, metricDisplay_no_sep.contains(number), metricDisplay.get(number));
            }
            if(fm == null){
                fm = "#,##0.00";
            }
            // The area starts at least one row below the header row. For example, schemeRowIndex 1
            // and startRow 0 start at row 2, while the height stays rows.
            AreasStyle areasStyle = new AreasStyle(Collections.singletonList(new CellArea(startRow > schemeRowIndex ? startRow : schemeRowIndex + 1, col, rows, 1)), new CellStyleInfo().ofFm(fm));
            areasStyles.add(areasStyle);
        }
    }


    /**
     * 隐藏模板sheet中的空行,并显示有数据的行
     * @param spreadManager
     * @param spreadContainer
     */
    public static void hideEmptyRows(IDiffAnalyzeSpreadManager spreadManager, SpreadContainer spreadContainer){
        if(spreadManager == null || spreadManager.getEbook() == null || spreadContainer == null){
            return;
        }
        List<Integer> emptyRows = new LinkedList<>();
        List<Integer> dataRows = new LinkedList<>();
        List<DiffCellDimMember> rowCellDimMembers = spreadManager.getRowCellDimMembers();
        if(rowCellDimMembers != null){
            boolean isRefreshedWithRow;
            // rowCellDimMembers is indexed by sheet row, so the loop also stops at its size.
            // Refreshed rows count as data rows and the rest as empty rows.
            for(int row = spreadManager.getValueRowStart(), valueRowEnd = spreadManager.getValueRowEnd(); row < valueRowEnd && row < rowCellDimMembers.size(); row++){
                isRefreshedWithRow = rowCellDimMembers.get(row).isRefreshed();
                if(isRefreshedWithRow){
                    dataRows.add(row);
                }else {
                    emptyRows.add(row);
                }
            }
        }
        // Each visibility call is made only for a non-empty list.
        if(emptyRows.size() > 0){
            spreadContainer.setRowsVisible(emptyRows, false);
        }
        if(dataRows.size() > 0){
            spreadContainer.setRowsVisible(dataRows, true);
        }
    }

    /**
     * 显示模板sheet中数据区域的所有行
     * @param spreadManager
     * @param spreadContainer
     */
    public static void showEmptyRows(IDiffAnalyzeSpreadManager spreadManager, SpreadContainer spreadContainer){
        if(spreadManager == null || spreadContainer == null){
            return;
        }
        List<Integer> rows = new LinkedList<>();
        // Every row in the value range is shown without checking refresh flags, which undoes
        // hideEmptyRows.
        for(int row = spreadManager.getValueRowStart(), valueRowEnd = spreadManager.getValueRowEnd(); row < valueRowEnd; row++){
            rows.add(row);
        }
        spreadContainer.setRowsVisible(rows, true);
    }
}
