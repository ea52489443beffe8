/*
 * Builds Excel workbooks with Apache POI and sends them to the browser as downloads, and also
 * provides helpers for editing sheets and styling cells. An export goes through writeExcel or
 * downFile, then writeFile, which serializes the workbook in memory and stores the bytes in the
 * platform's temporary file cache. The URL that comes back is pushed to the form's client as a
 * "download" action. moveColumns, getOrCreateRow and the createCellStyle overloads change a
 * caller's workbook and export nothing.
 */
package kd.epm.eb.common.utils.excel;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import kd.bos.cache.CacheFactory;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.BorderStyle;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.FillPatternType;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.IndexedColors;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

public class WriteExcelUtil {
    private static final String EXCEL_XLS = "xls";
    private static final String EXCEL_XLSX = "xlsx";

    /**
     * 导出数据到表格
     *
     * @param dataList 表格数据
     * @param name     表格文件名
     */
    public static void writeExcel(IFormView view, List<List<String>> dataList, String name) {
        // Any failure is rethrown as a KDBizException that carries only the original message.
        try {
            Workbook workbook = null;
            // The text after the last dot picks the format, and the match is case-sensitive:
            // "a.xls" gives HSSF, "a.xlsx" gives XSSF, and "a.XLSX" or "a.csv" leaves workbook
            // null.
            if (StringUtils.substringAfterLast(name, ".").equals(EXCEL_XLS)) {//2003
                workbook = new HSSFWorkbook();
            }
            if (StringUtils.substringAfterLast(name, ".").equals(EXCEL_XLSX)) {//2007
                workbook = new XSSFWorkbook();
            }
            // With no recognised extension the method returns without writing a file or sending a
            // download.
            if (workbook == null) {
                return;
            }
            workbook.createSheet();
            workbook.setSheetName(0, "Sheet1");
            Sheet sheet1 = workbook.getSheetAt(0);
            for (int j = 0; j < dataList.size(); j++) {
                Row row = sheet1.createRow(j);
                List<String> data = dataList.get(j);
                for (int k = 0; k < data.size(); k++) {
                    Cell cell = row.createCell(k);
                    // A null item still creates its cell but leaves it blank.
                    if (data.get(k) != null) {
                        cell.setCellValue(data.get(k));
                    }
                }
            }
            //写文件.
            String url = writeFile(workbook, name);
            IClientViewProxy clientViewProxy = view.getService(IClientViewProxy.class);
            clientViewProxy.addAction("download", url);
        } catch (Exception e) {
            throw new KDBizException(e.getMessage());
        }
    }


    /**
     * 下载文件
     *
     * @param wb
     */
    public static void downFile(IFormView formView, Workbook wb, String fileName) {
        if (fileName != null) {
            // Makes the extension match the workbook class, e.g. an XSSFWorkbook named
            // "report.xls" is sent as "report.xlsx" and an HSSFWorkbook named "report.xlsx" as
            // "report.xls"; any other name is kept as it is.
            if (wb instanceof XSSFWorkbook && fileName.endsWith("xls")) {
                fileName = fileName.substring(0, fileName.length() - "xls".length()) + "xlsx";
            } else if (wb instanceof HSSFWorkbook && fileName.endsWith("xlsx")) {
                fileName = fileName.substring(0, fileName.length() - "xlsx".length()) + "xls";
            }
        }
        String fileUrl = writeFile(wb, fileName);
        IClientViewProxy clientViewProxy = formView.getService(IClientViewProxy.class);
        clientViewProxy.addAction("download", fileUrl);
    }

    /**
     * 文件写出
     *
     * @param wb
     */
    public static String writeFile(Workbook wb, String fileName) {
        // The whole workbook is held in memory before it is saved, and the cache returns the URL
        // that the client downloads from; an IOException is wrapped in an unchecked
        // RuntimeException.
        try (ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            wb.write(out);
            return CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl(fileName, out.toByteArray(), 10000);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * 插入列 size列
     * @param sheet 表页
     * @param beginColIndex 插入列号
     * @param size 插入列数
     */
    public static void moveColumns(Sheet sheet, int beginColIndex, int size){
        // A null sheet or a negative start column makes the call a no-op.
        if (sheet == null || beginColIndex < 0) return;
        //1. 处理合并单元格
        List<CellRangeAddress> mergedRegions = sheet.getMergedRegions();
        //清除合并区域.
        if(mergedRegions.size()>0){
            // Every merged region is removed by index and none is restored after the shift, so the
            // sheet comes back with no merged cells.
            List<Integer> regionsIndexs = new ArrayList<>(mergedRegions.size());
            for (int i = 0; i < mergedRegions.size(); i++) {
                regionsIndexs.add(i);
            }
            sheet.removeMergedRegions(regionsIndexs);
        }
        //2. 移动列
        //那一列是最大的列
        int maxCol = 0;
        Iterator<Row> it = sheet.iterator();
        while (it.hasNext()) {
            Row row = it.next();
            //先移除公式
            Iterator<Cell> iter = row.cellIterator();
            while (iter.hasNext()){
                Cell cell = iter.next();
                // Formulas in all cells are dropped before the shift, so no moved cell keeps a
                // formula written for its old position.
                if(cell.getCellType() == CellType.FORMULA){
                    cell.removeFormula();
                }
            }
            // getLastCellNum is one past the last cell index, so maxCol becomes the widest row's
            // column count; e.g. a row whose last cell is in column 5 gives 6.
            int colCount = row.getLastCellNum();
            if (maxCol < colCount) {
                maxCol = colCount;
            }
        }
        //移动列
        sheet.shiftColumns(beginColIndex, maxCol, size);
        // Widths are copied starting from the rightmost column, so each source width is read
        // before it is overwritten. With beginColIndex 2, size 1 and maxCol 5, widths go 5→6, 4→5,
        // 3→4, 2→3, and column 2 keeps its old width.
        for (int colIndex = maxCol; colIndex >= beginColIndex; colIndex--) {
            int columnWidth = sheet.getColumnWidth(colIndex);
            sheet.setColumnWidth(colIndex + size, columnWidth);
        }
    }

    /**
     * Reuses an existing row, so calling this never replaces a row that already holds cells.
     */
    public static Row getOrCreateRow(int rowIndex, Sheet sheet){
        Row row = sheet.getRow(rowIndex);
        if(row==null){
            row = sheet.createRow(rowIndex);
        }
        return row;
    }


    public static CellStyle createCellStyle(Workbook workbook, short backColor, short fontColor) {
        CellStyle cellStyle = workbook.createCellStyle();
        // IndexedColors.AUTOMATIC means no fill; only the font colour is set.
        if (backColor != IndexedColors.AUTOMATIC.getIndex()) {
            cellStyle.setFillForegroundColor(backColor);
            cellStyle.setFillPattern(FillPatternType.SOLID_FOREGROUND);
        }
        Font font = workbook.createFont();
        font.setColor(fontColor);
        cellStyle.setFont(font);
        return cellStyle;
    }

    public static CellStyle createCellStyle(Workbook workbook, short backColor, short fontColor, int borderSign, BorderStyle borderStyle) {
        CellStyle cellStyle = createCellStyle(workbook, backColor, fontColor);
        // borderSign is read as a product of primes: 2 for top, 3 for bottom, 5 for left, 7 for
        // right. For example, 6 gives top and bottom, 210 gives all four, and 0 or 1 gives none.
        if (borderSign != 0) {
            if (borderSign % 2 == 0) {
                cellStyle.setBorderTop(borderStyle);//上边框
            }
            if (borderSign % 3 == 0) {
                cellStyle.setBorderBottom(borderStyle);//下边框
            }
            if (borderSign % 5 == 0) {
                cellStyle.setBorderLeft(borderStyle);//左边框
            }
            if (borderSign % 7 == 0) {
                cellStyle.setBorderRight(borderStyle);//右边框
            }
        }
        return cellStyle;
    }
}
