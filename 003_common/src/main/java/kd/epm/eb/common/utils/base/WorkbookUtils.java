/*
 * Builds single-sheet XLSX workbooks with Apache POI and reads uploaded Excel files back into
 * per-row lists of cell pojos. One builder takes a header map and a list of row maps. The other
 * takes a SheetPojo: it writes cells and their styles, then merged regions, then colour, width and
 * height ranges, so those later steps find rows the first pass already created. Every style comes
 * from getXssfCellStyle, which creates a new workbook style on each call. On the read side, a
 * stream from UploadUtil goes to WorkbookFactory, and every cell is turned into string text.
 */
package kd.epm.eb.common.utils.base;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.epm.eb.common.pojo.CellRangeAddressPojo;
import kd.epm.eb.common.pojo.CellRangePojo;
import kd.epm.eb.common.pojo.ExcelCellPojo;
import kd.epm.eb.common.pojo.ExcelRowPojo;
import kd.epm.eb.common.pojo.ExcelStylePojo;
import kd.epm.eb.common.pojo.SheetPojo;
import kd.epm.eb.common.utils.UploadUtil;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.poi.ss.usermodel.BorderStyle;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.FillPatternType;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.VerticalAlignment;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.xssf.usermodel.XSSFCell;
import org.apache.poi.xssf.usermodel.XSSFCellStyle;
import org.apache.poi.xssf.usermodel.XSSFColor;
import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/**
 * 工作簿工具类
 */
public class WorkbookUtils {

    /**
     * Name of the only sheet that both builders create.
     */
    public static final String Sheet1 = "Sheet1";

    /**
     * Type string that marks a CellRangePojo as a solid background fill; setGroupCellRangePojo
     * picks out ranges grouped under it.
     */
    public static final String BACKGROUND_COLOR = "BACKGROUND_COLOR";

    /**
     * Type string that marks a CellRangePojo as a column width setting, read by setColumnWidth.
     */
    public static final String COLUMN_WIDTH = "COLUMN_WIDTH";

    /**
     * Type string that marks a CellRangePojo as a row height setting, read by setHeight.
     */
    public static final String ROW_HEIGHT = "ROW_HEIGHT";



    /**
     * Header keys look up values in each row map, and header values become the captions in row 0;
     * columns follow the order of the entry list from CollUtils. Example: headers code→"Code",
     * name→"Name" and one row {code→"A1"} give row 0 "Code","Name" and row 1 "A1" plus an empty
     * cell.
     */
    public static XSSFWorkbook getXssfWorkbook(Map<String, String> headerMap, List<Map<String, String>> rowMapList) {
        XSSFWorkbook xssfWorkbook = new XSSFWorkbook();
        XSSFSheet xssfSheet = xssfWorkbook.createSheet(Sheet1);
        int headerSizeInt = headerMap.size();
        List<Map.Entry<String, String>> headerMapEntryList = CollUtils.getMapEntryList(headerMap);
        setHeader(xssfSheet, headerSizeInt, headerMapEntryList);
        setCellValue(rowMapList, xssfSheet, headerSizeInt, headerMapEntryList);
        return xssfWorkbook;
    }

    /**
     * Data rows start at index 1 because row 0 holds the header. Every header column gets a cell
     * even when the row map has no value for it.
     */
    private static void setCellValue(List<Map<String, String>> rowMapList, XSSFSheet xssfSheet, int headerSizeInt, List<Map.Entry<String, String>> headerMapEntryList) {
        if (CollectionUtils.isEmpty(rowMapList)) {
            return;
        }
        for (int i = 0; i < rowMapList.size(); i++) {
            Map<String, String> rowMap = rowMapList.get(i);
            XSSFRow xssfRow = xssfSheet.createRow(i + 1);
            for (int j = 0; j < headerSizeInt; j++) {
                XSSFCell xssfCell = xssfRow.createCell(j);
                String keyString = headerMapEntryList.get(j).getKey();
                String valueString = rowMap.get(keyString);
                // Null, empty and whitespace-only values leave the cell without a value.
                if (!StringUtils.isBlank(valueString)) {
                    xssfCell.setCellValue(valueString);
                }
            }
        }
    }

    /**
     * ObjUtils.getString turns each header value into its caption.
     */
    private static void setHeader(XSSFSheet xssfSheet, int headerSizeInt, List<Map.Entry<String, String>> headerMapEntryList) {
        XSSFRow xssfRow = xssfSheet.createRow(0);
        for (int i = 0; i < headerSizeInt; i++) {
            XSSFCell xssfCell = xssfRow.createCell(i);
            xssfCell.setCellValue(ObjUtils.getString(headerMapEntryList.get(i).getValue()));
        }
    }


    /**
     * 获取excel样式信息
     *
     * @param xssfWorkbook
     * @param excelStylePojo
     * @return
     */
    public static XSSFCellStyle getXssfCellStyle(XSSFWorkbook xssfWorkbook, ExcelStylePojo excelStylePojo) {
        // Callers in this class check for null before calling, so the null return only reaches
        // outside callers.
        if (excelStylePojo == null) {
            return null;
        }
        // Each call adds a separate style record to the workbook, even when two pojos describe the
        // same look.
        XSSFCellStyle xssfCellStyle = xssfWorkbook.createCellStyle();
        // Wrapping is set only for an explicit TRUE; null and false keep POI's default.
        if (Boolean.TRUE.equals(excelStylePojo.getWrapTextBoolean())) {
            xssfCellStyle.setWrapText(true);
        }
        // Each alignment and border setting is applied only when the enum lookup returns a
        // constant; otherwise the style keeps its default for that setting.
        HorizontalAlignment horizontalAlignment = EnumUtils.getEnum(HorizontalAlignment.class, excelStylePojo.getHorizontalAlignment());
        if (horizontalAlignment != null) {
            xssfCellStyle.setAlignment(horizontalAlignment);
        }
        VerticalAlignment verticalAlignment = EnumUtils.getEnum(VerticalAlignment.class, excelStylePojo.getVerticalAlignment());
        if (verticalAlignment != null) {
            xssfCellStyle.setVerticalAlignment(verticalAlignment);
        }
        BorderStyle leftBorderStyle = EnumUtils.getEnum(BorderStyle.class, excelStylePojo.getBorderLeftString());
        if (leftBorderStyle != null) {
            xssfCellStyle.setBorderLeft(leftBorderStyle);
        }
        BorderStyle rightBorderStyle = EnumUtils.getEnum(BorderStyle.class, excelStylePojo.getBorderRightString());
        if (rightBorderStyle != null) {
            xssfCellStyle.setBorderRight(rightBorderStyle);
        }
        BorderStyle topBorderStyle = EnumUtils.getEnum(BorderStyle.class, excelStylePojo.getBorderTopString());
        if (topBorderStyle != null) {
            xssfCellStyle.setBorderTop(topBorderStyle);
        }
        BorderStyle bottomBorderStyle = EnumUtils.getEnum(BorderStyle.class, excelStylePojo.getBorderBottomString());
        if (bottomBorderStyle != null) {
            xssfCellStyle.setBorderBottom(bottomBorderStyle);
        }
        return xssfCellStyle;
    }

    /**
     * 根据sheet信息生成工作簿
     *
     * @param sheetPojo
     * @return
     */
    public static XSSFWorkbook getXssfWorkbook(SheetPojo sheetPojo) {
        // Rows 0 to maxRow-1 are always created, even those with no pojo, so the range steps below
        // can call getRow within that span without null checks. Cells are created only in rows
        // that have a pojo with cells.
        XSSFWorkbook xssfWorkbook = new XSSFWorkbook();
        XSSFSheet xssfSheet = xssfWorkbook.createSheet(Sheet1);
        // Collectors.toMap throws IllegalStateException if two row pojos have the same row number.
        Map<Integer, ExcelRowPojo> excelRowPojoMap = sheetPojo.getExcelRowPojoList().stream().collect(Collectors.toMap(ExcelRowPojo::getRowInteger, item -> item));
        for (int i = 0; i < sheetPojo.getMaxRowInteger(); i++) {
            XSSFRow xssfRow = xssfSheet.createRow(i);
            ExcelRowPojo excelRowPojo = excelRowPojoMap.get(i);
            if (excelRowPojo == null) {
                continue;
            }
            List<ExcelCellPojo> excelCellPojoList = excelRowPojo.getExcelCellPojoList();
            if (CollectionUtils.isEmpty(excelCellPojoList)) {
                continue;
            }
            // Two cell pojos in one row with the same column number make toMap throw.
            Map<Integer, ExcelCellPojo> excelCellPojoMap = excelCellPojoList.stream().collect(Collectors.toMap(ExcelCellPojo::getColInteger, item -> item));
            for (int j = 0; j < sheetPojo.getMaxColInteger(); j++) {
                XSSFCell xssfCell = xssfRow.createCell(j);
                // Every cell in a populated row is typed as string, so all values are written as
                // text.
                xssfCell.setCellType(CellType.STRING);
                ExcelCellPojo excelCellPojo = excelCellPojoMap.get(j);
                if (excelCellPojo == null) {
                    continue;
                }
                if (excelCellPojo.getExcelStylePojo() != null) {
                    xssfCell.setCellStyle(getXssfCellStyle(xssfWorkbook, excelCellPojo.getExcelStylePojo()));
                }
                if (!StringUtils.isBlank(excelCellPojo.getValueString())) {
                    xssfCell.setCellValue(excelCellPojo.getValueString());
                }
            }
        }
        // Merges and their styles are applied before the background pass, which reuses a cell's
        // existing non-default style and adds the fill to it, so a merged cell keeps both.
        setCellRangeAddressPojo(sheetPojo, xssfWorkbook, xssfSheet);
        setCellRangePojo(sheetPojo, xssfWorkbook, xssfSheet);
        return xssfWorkbook;
    }

    /**
     * Ranges are grouped by type string, and only the three type constants are read, so other
     * types are ignored. A null type string makes groupingBy throw a NullPointerException.
     */
    private static void setCellRangePojo(SheetPojo sheetPojo, XSSFWorkbook xssfWorkbook, XSSFSheet xssfSheet) {
        List<CellRangePojo> cellRangePojoList = sheetPojo.getCellRangePojoList();
        if (CollectionUtils.isEmpty(cellRangePojoList)) {
            return;
        }
        Map<String, List<CellRangePojo>> cellRangPojoListMap = cellRangePojoList.stream().collect(Collectors.groupingBy(CellRangePojo::getTypeString));
        setGroupCellRangePojo(xssfWorkbook, xssfSheet, cellRangPojoListMap);
        setColumnWidth(xssfSheet, cellRangPojoListMap);
        setHeight(sheetPojo, xssfSheet, cellRangPojoListMap);
    }

    /**
     * The sheet's default row height is changed only when at least one ROW_HEIGHT range exists.
     */
    private static void setHeight(SheetPojo sheetPojo, XSSFSheet xssfSheet, Map<String, List<CellRangePojo>> cellRangPojoListMap) {
        List<CellRangePojo> groupCellRangePojoList = cellRangPojoListMap.get(ROW_HEIGHT);
        if (CollectionUtils.isEmpty(groupCellRangePojoList)) {
            return;
        }
        // setDefaultRowHeight takes twentieths of a point and the next call takes points, so the
        // second call decides the result. For example, 20 gives a 20-point default.
        xssfSheet.setDefaultRowHeight(sheetPojo.getDefaultRowHeight().shortValue());
        xssfSheet.setDefaultRowHeightInPoints(sheetPojo.getDefaultRowHeight().intValue());
        for (CellRangePojo cellRangePojo : groupCellRangePojoList) {
            // Only rows created by the builder exist, so a row index at or past maxRow returns
            // null here.
            XSSFRow xssfRow = xssfSheet.getRow(cellRangePojo.getRowIndexInteger());
            // As with the default height, setHeightInPoints runs last, so a height of 30 gives a
            // 30-point row.
            xssfRow.setHeight(cellRangePojo.getHeightInteger().shortValue());
            xssfRow.setHeightInPoints(cellRangePojo.getHeightInteger().intValue());
        }
    }

    private static void setColumnWidth(XSSFSheet xssfSheet, Map<String, List<CellRangePojo>> cellRangPojoListMap) {
        List<CellRangePojo> groupCellRangePojoList = cellRangPojoListMap.get(COLUMN_WIDTH);
        if (CollectionUtils.isEmpty(groupCellRangePojoList)) {
            return;
        }
        for (CellRangePojo cellRangePojo : groupCellRangePojoList) {
            // POI measures column width in 1/256 of a character width, so 5120 is about 20
            // characters.
            xssfSheet.setColumnWidth(cellRangePojo.getColumnIndexInteger(), cellRangePojo.getWidthInteger());
        }
    }

    /**
     * Fills each inclusive rectangle of BACKGROUND_COLOR ranges cell by cell with a solid colour.
     */
    private static void setGroupCellRangePojo(XSSFWorkbook xssfWorkbook, XSSFSheet xssfSheet, Map<String, List<CellRangePojo>> cellRangPojoListMap) {
        List<CellRangePojo> groupCellRangePojoList = cellRangPojoListMap.get(BACKGROUND_COLOR);
        if (CollectionUtils.isEmpty(groupCellRangePojoList)) {
            return;
        }
        for (CellRangePojo cellRangePojo : groupCellRangePojoList) {
            for (int i = cellRangePojo.getFirstRowInteger(); i <= cellRangePojo.getLastRowInteger(); i++) {
                XSSFRow xssfRow = xssfSheet.getRow(i);
                for (int j = cellRangePojo.getFirstColInteger(); j <= cellRangePojo.getLastColInteger(); j++) {
                    // CREATE_NULL_AS_BLANK creates cells past a row's populated columns so they
                    // can be filled, but the row itself must already exist.
                    XSSFCellStyle xssfCellStyle = xssfRow.getCell(j, Row.MissingCellPolicy.CREATE_NULL_AS_BLANK).getCellStyle();
                    // Index 0 is the workbook's default style, which every unstyled cell shares.
                    // Recolouring it would colour all of them, so such cells get a new style of
                    // their own.
                    if (xssfCellStyle == null || xssfCellStyle.getIndex() == 0) {
                        xssfCellStyle = xssfWorkbook.createCellStyle();
                        xssfRow.getCell(j).setCellStyle(xssfCellStyle);
                    }
                    XSSFColor xssfColor = new XSSFColor();
                    // The colour comes from the pojo as an ARGB hex string.
                    xssfColor.setARGBHex(cellRangePojo.getBackgroundColorString());
                    xssfCellStyle.setFillForegroundColor(xssfColor);
                    xssfCellStyle.setFillPattern(FillPatternType.SOLID_FOREGROUND);
                    xssfRow.getCell(j).setCellStyle(xssfCellStyle);
                }
            }
        }
    }

    /**
     * For each merge rectangle, the optional style is applied to every cell that already exists,
     * and the region is then registered. Missing cells are skipped, but a missing row would fail
     * at getRow.
     */
    private static void setCellRangeAddressPojo(SheetPojo sheetPojo, XSSFWorkbook xssfWorkbook, XSSFSheet xssfSheet) {
        List<CellRangeAddressPojo> cellRangeAddressPojoList = sheetPojo.getCellRangeAddressPojoList();
        if (CollectionUtils.isEmpty(cellRangeAddressPojoList)) {
            return;
        }
        for (CellRangeAddressPojo cellRangeAddressPojo : cellRangeAddressPojoList) {
            if (cellRangeAddressPojo.getExcelStylePojo() != null) {
                for (int i = cellRangeAddressPojo.getFirstRowInteger(); i <= cellRangeAddressPojo.getLastRowInteger(); i++) {
                    for (int j = cellRangeAddressPojo.getFirstColInteger(); j <= cellRangeAddressPojo.getLastColInteger(); j++) {
                        XSSFCell xssfCell = xssfSheet.getRow(i).getCell(j);
                        if (xssfCell == null) {
                            continue;
                        }
                        // Each cell in the rectangle gets its own new style object from
                        // getXssfCellStyle.
                        xssfCell.setCellStyle(getXssfCellStyle(xssfWorkbook, cellRangeAddressPojo.getExcelStylePojo()));
                    }
                }
            }
            xssfSheet.addMergedRegion(new CellRangeAddress(cellRangeAddressPojo.getFirstRowInteger(), cellRangeAddressPojo.getLastRowInteger(), cellRangeAddressPojo.getFirstColInteger(), cellRangeAddressPojo.getLastColInteger()));
        }
    }

    /**
     * A blank path fails at once. Any failure while opening the stream or parsing it, such as a
     * file that is not Excel, is replaced by one localized KDBizException without the underlying
     * cause.
     */
    public static Workbook getWorkbook(String fileUrlString) {
        if (StringUtils.isBlank(fileUrlString)) {
            throw new KDBizException(ResManager.loadKDString("文件路径为空", "WorkbookUtils_1", "epm-eb-common"));
        }
        // Try-with-resources closes the upload stream once WorkbookFactory has read it.
        try (InputStream fileInputStream = UploadUtil.getFileInputStream(fileUrlString)) {
            return WorkbookFactory.create(fileInputStream);
        } catch (Throwable e) {
            throw new KDBizException(ResManager.loadKDString("读取文件失败，请传入正确的Excel格式的文件。", "WorkbookUtils_2", "epm-eb-common"));
        }
    }

    /**
     * Returns one list per row index from 0 to the last row number. A missing row gives an empty
     * list. An existing row gives exactly maxCol pojos, and those for missing cells have no value.
     * Example: rows 0 and 2 with maxCol 3 give three lists of sizes 3, 0 and 3.
     */
    public static List<List<ExcelCellPojo>> getExcelCellPojoRowList(Sheet sheet, Integer maxColInteger) {
        int lastRowNumInt = sheet.getLastRowNum();
        List<List<ExcelCellPojo>> excelCellPojoRowList = new ArrayList<>(lastRowNumInt + 1);
        for (int i = 0; i <= lastRowNumInt; i++) {
            Row row = sheet.getRow(i);
            // maxColInteger must be non-null, because unboxing it here would throw.
            List<ExcelCellPojo> excelCellPojoList = new ArrayList<>(maxColInteger);
            excelCellPojoRowList.add(excelCellPojoList);
            if (row == null) {
                continue;
            }
            for (int j = 0; j < maxColInteger; j++) {
                Cell cell = row.getCell(j);
                ExcelCellPojo excelCellPojo = new ExcelCellPojo();
                excelCellPojoList.add(excelCellPojo);
                excelCellPojo.setRowInteger(i);
                excelCellPojo.setColInteger(j);
                if (cell == null) {
                    continue;
                }
                if (CellType.STRING == cell.getCellType()) {
                    excelCellPojo.setValueString(cell.getStringCellValue());
                } else {
                    // Non-string cells are changed to string type in place, which alters the
                    // loaded sheet, so a numeric cell is read back as its text form.
                    cell.setCellType(CellType.STRING);
                    excelCellPojo.setValueString(cell.getStringCellValue());
                }
            }
        }
        return excelCellPojoRowList;
    }

}
