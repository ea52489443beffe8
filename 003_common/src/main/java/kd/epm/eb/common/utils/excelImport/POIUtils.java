/*
 * Copies Apache POI workbooks, sheets, rows and cells into other workbooks, or writes the
 * string-array rows of a BgWorkBook.BgSheet into POI rows. Nested config objects (POIConfig to
 * SheetConfig to RowConfig to CellConfig) set the row and column offsets and whether styles are
 * copied. Instance methods share a per-instance cache of cloned styles, so one POIUtils from get()
 * should serve a whole copy. Static helpers read cells as strings, detect empty rows, apply a red
 * error style, write a workbook to the temp file cache and queue a client download, close
 * resources, and turn column letters into numbers.
 */
package kd.epm.eb.common.utils.excelImport;

import com.google.common.collect.Maps;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;
import java.util.function.Consumer;

import kd.bos.cache.CacheFactory;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.common.cache.threadlocal.EpmThreadLocalUtils;
import kd.epm.eb.common.utils.CommonServiceHelper;
import kd.epm.eb.common.utils.StringUtils;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.DataFormat;
import org.apache.poi.ss.usermodel.DateUtil;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.VerticalAlignment;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.ss.util.NumberToTextConverter;
import org.apache.poi.xssf.streaming.SXSSFSheet;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.jetbrains.annotations.NotNull;

public class POIUtils {

    private static final Log log = LogFactory.getLog(POIUtils.class);

    /**
     * Maps target workbook to (source style to the style created for it); the outer key is the
     * target book because a CellStyle belongs to one workbook. Entries are never removed, so the
     * cache lasts as long as the instance.
     */
    private final Map<Workbook, Map<CellStyle, CellStyle>> cloneStyles = Maps.newHashMap();

    /**
     * Each call returns a new instance with an empty style cache, so styles are only shared
     * between copies made through the same instance.
     */
    public static POIUtils get() {
        return new POIUtils();
    }

    /**
     * A streaming workbook that keeps 100 rows in memory; older rows are written to temporary
     * storage and can no longer be read back through getRow.
     */
    public static Workbook getWorkbook() {
        return new SXSSFWorkbook(100);
    }


    /**
     * Sheets are created in source order under the same names, and POI rejects a name that already
     * exists in cloneBook. getSheetConfig stores a new SheetConfig for any index it lacks, so with
     * POIConfig.Default these entries are added to the shared static instance.
     */
    public void copyBook(Workbook book, Workbook cloneBook, POIConfig config) {
        if (book == null || cloneBook == null) {
            return;
        }
        int sheetCount = book.getNumberOfSheets();
        if (config == null) {
            config = POIConfig.Default;
        }
        for (int sheetIndex = 0; sheetIndex < sheetCount; sheetIndex++) {
            Sheet sheet = book.getSheetAt(sheetIndex);
            Sheet cloneSheet = cloneBook.createSheet(sheet.getSheetName());
            this.copySheet(sheet, cloneSheet, config.getSheetConfig(sheetIndex));
        }
    }


    /**
     * Column widths are copied only when COPY_Style is set; merged regions are always copied, at
     * their source coordinates without the offsets. Rows go to rowNum plus COPY_RowBeginIndex, so
     * with an offset of 2, source row 0 becomes target row 2. rowIterator only visits rows that
     * exist, so gaps stay gaps.
     */
    public void copySheet(Sheet sheet, Sheet cloneSheet, SheetConfig sheetConfig) {
        if (sheet == null || cloneSheet == null) {
            return;
        }
        if (sheetConfig == null) {
            sheetConfig = SheetConfig.Default;
        }
        if (sheetConfig.COPY_Style) {
            this.copySheetStyle(sheet, cloneSheet);
        }
        this.copyMerger(sheet, cloneSheet);
        Iterator<Row> rows = sheet.rowIterator();
        while (rows.hasNext()) {
            Row row = rows.next();
            Row cloneRow = cloneSheet.createRow(row.getRowNum() + sheetConfig.COPY_RowBeginIndex);
            this.copyRow(row, cloneRow, sheetConfig);
        }
    }

    /**
     * Unlike the POI overload, every index from 0 to rowCount-1 gets a target row, even when its
     * array holds only empty strings, and no widths or merges are copied. The callback is handed
     * on to copyRow, which calls it once per row.
     */
    public void copySheet(BgWorkBook.BgSheet sheet, Sheet cloneSheet, SheetConfig sheetConfig, Consumer<Integer> function) {
        if (sheet == null || cloneSheet == null) {
            return;
        }
        if (sheetConfig == null) {
            sheetConfig = SheetConfig.Default;
        }
        int rowCount = sheet.getRowCount();
        for (int rowIndex = 0; rowIndex < rowCount; rowIndex++) {
            String[] row = sheet.get(rowIndex);
            Row cloneRow = cloneSheet.createRow(rowIndex + sheetConfig.COPY_RowBeginIndex);
            this.copyRow(row, cloneRow, sheetConfig, function);
        }
    }


    /**
     * Copies widths for as many columns as row 0 has physical cells. With cells only in A and C,
     * the count is 2, so only columns 0 and 1 get widths. Widths keep their source index and
     * ignore COPY_ColBeginIndex.
     */
    public void copySheetStyle(Sheet sheet, Sheet cloneSheet) {
        if (sheet == null || cloneSheet == null || sheet.getRow(0) == null) {
            return;
        }
        int colCount = sheet.getRow(0).getPhysicalNumberOfCells();
        for (int colIndex = 0; colIndex < colCount; colIndex++) {
            cloneSheet.setColumnWidth(colIndex, sheet.getColumnWidth(colIndex));
        }
    }


    public void copyMerger(Sheet sheet, Sheet cloneSheet) {
        if (sheet == null || cloneSheet == null) {
            return;
        }
        int mergerCount = sheet.getNumMergedRegions();
        for (int mergerIndex = 0; mergerIndex < mergerCount; mergerIndex++) {
            CellRangeAddress range = sheet.getMergedRegion(mergerIndex);
            // The unsafe variant skips POI's overlap check, which is enough here because the
            // source sheet already held these regions; the same range object is passed to the
            // target.
            cloneSheet.addMergedRegionUnsafe(range);
        }
    }


    /**
     * Blank cells get no target cell. Others are created at column plus COPY_ColBeginIndex with
     * the source type, and the value and style are copied by copyCell using the row config's
     * cellConfig.
     */
    public void copyRow(Row row, Row cloneRow, SheetConfig sheetConfig) {
        if (row == null || cloneRow == null) {
            return;
        }
        if (sheetConfig == null) {
            sheetConfig = SheetConfig.Default;
        }
        RowConfig rowConfig = sheetConfig.rowConfig;
        if (rowConfig == null) {
            rowConfig = RowConfig.Default;
        }
        Iterator<Cell> cells = row.cellIterator();
        while (cells.hasNext()) {
            Cell cell = cells.next();
            if (cell == null || cell.getCellType() == CellType.BLANK) {
                continue;
            }
            Cell cloneCell = cloneRow.createCell(cell.getColumnIndex() + sheetConfig.COPY_ColBeginIndex, cell.getCellType());
            this.copyCell(cell, cloneCell, rowConfig.cellConfig);
        }
    }

    /**
     * Every written cell is a STRING cell. The callback runs once per row with the target row
     * number (source index plus COPY_RowBeginIndex), even when no cell was written.
     */
    public void copyRow(String[] row, Row cloneRow, SheetConfig sheetConfig, Consumer<Integer> function) {
        if (row == null || cloneRow == null) {
            return;
        }
        if (sheetConfig == null) {
            sheetConfig = SheetConfig.Default;
        }
        RowConfig rowConfig = sheetConfig.rowConfig;
        if (rowConfig == null) {
            rowConfig = RowConfig.Default;
        }
        int colCount = row.length;
        for (int colIndex = 0; colIndex < colCount; colIndex++) {
            // Null and empty entries leave no cell in the target row.
            if (!StringUtils.isNotEmpty(row[colIndex])) {
                continue;
            }
            Cell cloneCell = cloneRow.createCell(colIndex + sheetConfig.COPY_ColBeginIndex, CellType.STRING);
            this.copyCell(row[colIndex], cloneCell);
        }
        if (function != null) {
            function.accept(cloneRow.getRowNum());
        }
    }


    /**
     * Only the value is copied by type. BLANK and any other type leave the target value unset.
     * Date-formatted numbers are read as Date and written back as the same serial number, so they
     * only display as dates if the style, and with it the data format, is also copied.
     */
    public void copyCell(Cell cell, Cell cloneCell, CellConfig cellConfig) {
        if (cell == null || cloneCell == null) {
            return;
        }
        if (cellConfig == null) {
            cellConfig = CellConfig.Default;
        }
        CellType cellType = cell.getCellType();
        if (cellType == CellType.STRING) {
            cloneCell.setCellValue(cell.getStringCellValue());
        } else if (cellType == CellType.NUMERIC) {
            if (DateUtil.isCellDateFormatted(cell)) {
                cloneCell.setCellValue(cell.getDateCellValue());
            } else {
                cloneCell.setCellValue(cell.getNumericCellValue());
            }
        } else if (cellType == CellType.FORMULA) {
            // The formula is copied as a formula, so the copy computes its own result.
            cloneCell.setCellFormula(cell.getCellFormula());
        } else if (cellType == CellType.BOOLEAN) {
            cloneCell.setCellValue(cell.getBooleanCellValue());
        } else if (cellType == CellType.ERROR) {
            cloneCell.setCellErrorValue(cell.getErrorCellValue());
        }

        if (cellConfig.COPY_Style) {
            // Properties are copied onto a new style, made once per source style and target book.
            // Fonts are not copied.
            Workbook cloneBook = cloneCell.getSheet().getWorkbook();
            // Cells sharing a source style share one target style, which keeps down the number of
            // styles created in the target book. Style copying needs the same POIUtils instance
            // for the whole copy to take effect.
            CellStyle cloneStyle = cloneStyles.computeIfAbsent(cloneBook, k -> Maps.newHashMap())
                    .computeIfAbsent(cell.getCellStyle(), style -> {
                        CellStyle newStyle = cloneBook.createCellStyle();
                        this.copyCellStyle(style, newStyle);
                        return newStyle;
                    });
            cloneCell.setCellStyle(cloneStyle);
        }
    }

    /**
     * Writes the text only; no style is set, so the cell keeps the workbook default.
     */
    public void copyCell(String cellValue, Cell cloneCell) {
        if (cellValue == null || cloneCell == null) {
            return;
        }
        cloneCell.setCellValue(cellValue);
    }



    /**
     * Copies alignment, borders and their colours, fill, data format index, hidden and locked
     * flags, indent, rotation, vertical alignment and wrap. Both styles must exist already;
     * nothing is created here.
     */
    public void copyCellStyle(CellStyle style, CellStyle cloneStyle) {
        if (style == null || cloneStyle == null) {
            return;
        }
        cloneStyle.setAlignment(style.getAlignment());
        cloneStyle.setBorderTop(style.getBorderTop());
        cloneStyle.setBorderBottom(style.getBorderBottom());
        cloneStyle.setBorderLeft(style.getBorderLeft());
        cloneStyle.setBorderRight(style.getBorderRight());
        cloneStyle.setTopBorderColor(style.getTopBorderColor());
        cloneStyle.setBottomBorderColor(style.getBottomBorderColor());
        cloneStyle.setLeftBorderColor(style.getLeftBorderColor());
        cloneStyle.setRightBorderColor(style.getRightBorderColor());
        cloneStyle.setFillBackgroundColor(style.getFillBackgroundColor());
        cloneStyle.setFillForegroundColor(style.getFillForegroundColor());
        cloneStyle.setDataFormat(style.getDataFormat());
        cloneStyle.setFillPattern(style.getFillPattern());
        cloneStyle.setHidden(style.getHidden());
        cloneStyle.setIndention(style.getIndention());
        cloneStyle.setLocked(style.getLocked());
        cloneStyle.setRotation(style.getRotation());
        cloneStyle.setVerticalAlignment(style.getVerticalAlignment());
        cloneStyle.setWrapText(style.getWrapText());
    }


    /**
     * Per-sheet settings keyed by sheet index; a linked map keeps insertion order.
     */
    public static class POIConfig {
        public static final POIConfig Default = new POIConfig();

        private final Map<Integer, SheetConfig> sheetConfigs = Maps.newLinkedHashMap();

        /**
         * 默认会创建
         */
        public SheetConfig getSheetConfig(final int sheetIndex) {
            // The created config is stored, so changes made to it by the caller apply to later
            // lookups of the same index.
            return sheetConfigs.computeIfAbsent(sheetIndex, f -> new SheetConfig());
        }
    }

    /**
     * All fields, and the static Default, are public and mutable; changing SheetConfig.Default
     * changes every copy that passes null for its config.
     */
    public static class SheetConfig {
        public static final SheetConfig Default = new SheetConfig();
        //复制开始行
        public int COPY_RowBeginIndex = 0;
        //复制开始列
        public int COPY_ColBeginIndex = 0;
        //是否复制样式
        public boolean COPY_Style = true;
        /**
         * Each SheetConfig gets its own RowConfig, so per-sheet changes to cell settings do not
         * leak into other sheets.
         */
        public RowConfig rowConfig = new RowConfig();
    }

    public static class RowConfig {
        public static final RowConfig Default = new RowConfig();


        public CellConfig cellConfig = new CellConfig();
    }

    public static class CellConfig {
        public static final CellConfig Default = new CellConfig();

        //是否复制样式
        public boolean COPY_Style = true;
    }


    /**
     * 是否终结符
     */
    public static boolean isBreak(String[] row, int lastCellNum) {
        // A null row or lastCellNum of -1 counts as a terminator.
        if (row == null || lastCellNum == -1) {
            return true;
        }
        // Only the first min(row.length, lastCellNum) entries are checked. With row ["", "x"] and
        // lastCellNum 1, only index 0 is read, so the method returns true.
        int in = Math.min(row.length, lastCellNum);
        for (int i = 0; i < in; i++) {
            String value = row[i];
            if (StringUtils.isNotEmpty(value)) {
                return false;
            }
        }
        return true;
    }


    /**
     * 不存在则创建
     */
    public static Cell getCell(Sheet sheet, int rowIndex, int colIndex) {
        // On a streaming sheet, getRow returns null for a row already flushed, and POI then
        // refuses to create a row at or below the last flushed index.
        if (sheet == null) {
            return null;
        }
        Row row = sheet.getRow(rowIndex);
        if (row == null) {
            row = sheet.createRow(rowIndex);
        }
        Cell cell = row.getCell(colIndex);
        if (cell == null) {
            cell = row.createCell(colIndex);
        }
        return cell;
    }

    /**
     * 获得cell的字符串形式
     */
    public static String getStringValue(Cell cell) {
        if (cell == null || CellType.BLANK == cell.getCellType()) {
            return null;
        } else if (CellType.STRING == cell.getCellType()) {
            return cell.getStringCellValue().trim();
        } else if (CellType.NUMERIC == cell.getCellType()) {
            return NumberToTextConverter.toText(cell.getNumericCellValue()).trim();
        } else {
            return null;
        }
    }

    public static String getStringValue(String[] row, int colIndex, String defaultValue) {
        // Falls back to defaultValue when the row is null, the index is out of range, or the entry
        // is null: for row ["a", null], index 1 and index 5 both give the default.
        String value = row != null && colIndex >= 0 && colIndex < row.length ? row[colIndex] : defaultValue;
        return value != null ? value : defaultValue;
    }

    public static String getStringValue(String[] row, int colIndex) {
        // An empty string is the fallback here, so callers never receive null from this overload.
        return getStringValue(row, colIndex, "");
    }


    /**
     * 将单元格字体设置为红色
     */
    public static void setCellStyleOfRed(Cell cell) {
        // The cell's whole style is replaced, so its previous format, borders and fill are lost.
        if (cell == null) {
            return;
        }
        CellStyle style = getErrorStyle(cell.getSheet().getWorkbook());
        cell.setCellStyle(style);
    }


    /**
     * 一个book统一错误格式
     */
    public static CellStyle getErrorStyle(@NotNull Workbook book) {
        // The style is obtained through EpmThreadLocalUtils rather than built here.
        return EpmThreadLocalUtils.getErrorStyle(book);
    }

    /**
     * 一个book统一错误格式
     */
    public static CellStyle $getErrorStyle(@NotNull Workbook book) {
        // Each call adds a new font and a new style to the book, so this should not be called once
        // per cell.
        CellStyle style = book.createCellStyle();
        Font font = book.createFont();
        font.setColor(Font.COLOR_RED); //将字体设置为“红色”
        style.setFont(font);
        style.setWrapText(true); //自动换行
        style.setVerticalAlignment(VerticalAlignment.CENTER); //垂直居中
        style.setAlignment(HorizontalAlignment.LEFT); //水平居左
        return style;
    }


    /**
     * 下载导入错误情况的EXCEL表格 -> 这种方式会向前端发送消息
     */
    public static void downloadFile(@NotNull IFormView view, @NotNull Workbook errorBook) {
        // Passing null as the filename makes the next overload use the localized default name.
        downloadFile(view, null, errorBook);
    }

    /**
     * 下载导入错误情况的EXCEL表格 -> 这种方式会向前端发送消息
     */
    public static void downloadFile(@NotNull IFormView view, String filename, @NotNull Workbook errorBook) {
        // The name has no extension; writeFile adds one based on the workbook class.
        if (filename == null) {
            filename = ResManager.loadKDString("数据导入出错详情", "DimMappingImportPlugin_16", "epm-eb-formplugin", new Object[0]);
        }
        try {
            String fileUrl = writeFile(errorBook, filename);
            // The download action is only queued when the cache returns a non-empty URL.
            if (StringUtils.isNotEmpty(fileUrl)) {
                downloadFile(view, fileUrl);
            }
        } catch (IOException ex) {
            // The IOException is logged and rethrown as KDBizException with the same message.
            log.error(ex);
            throw new KDBizException(ex.getMessage());
        }
    }


    public static void downloadFile(@NotNull IFormView view, @NotNull String url) {
        IClientViewProxy proxy = view.getService(IClientViewProxy.class);
        // Queues a "download" action carrying the URL on the client view proxy, which is what
        // sends the message to the front end.
        proxy.addAction("download", url);
    }

    /**
     * 将文件写入前端缓存 ->返回访问路径
     */
    public static String downloadFile(File file) {
        ByteArrayOutputStream outStream = null;
        ByteArrayInputStream inStream = null;
        InputStream fis = null;
        try {
            fis = new BufferedInputStream(new FileInputStream(file));
            // The buffer is sized from available() and filled in one read, so the whole file is
            // held in memory.
            byte[] buffer = new byte[fis.available()];
            fis.read(buffer);

            outStream = new ByteArrayOutputStream();
            outStream.write(buffer);
            outStream.flush();
            inStream = new ByteArrayInputStream(outStream.toByteArray());
        } catch (IOException e) {
            throw new KDBizException(e.getMessage());
        } finally {
            if (fis != null) {
                POIUtils.safeClose(fis);
            }
            if (inStream != null) {
                // Closing a ByteArrayInputStream has no effect, so inStream can still be read by
                // saveAsUrl after this finally block.
                POIUtils.safeClose(inStream);
            }
            if (outStream != null) {
                POIUtils.safeClose(outStream);
            }
        }
        // A failed read throws before this line runs, so no URL is returned for an unreadable
        // file.
        return CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl(file.getName(), inStream, 10000);
    }


    /**
     * 将文件写入前端缓存 ->返回访问路径
     */
    public static String writeFile(@NotNull Workbook book, @NotNull String fileName) throws IOException {
        ByteArrayOutputStream outStream = null;
        ByteArrayInputStream inStream = null;
        String fileUrl;
        try {
            outStream = new ByteArrayOutputStream();
            book.write(outStream);
            outStream.flush();
            inStream = new ByteArrayInputStream(outStream.toByteArray());
            if (book instanceof XSSFWorkbook || book instanceof SXSSFWorkbook) {
                fileUrl = CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl(fileName + ".xlsx", inStream, 10000);
            } else {
                fileUrl = CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl(fileName + ".xls", inStream, 10000);
            }
        } finally {
            POIUtils.safeClose(outStream, inStream);
        }
        return fileUrl;
    }

    /**
     * Each element goes through the single-object overload, so null elements and non-closeable
     * ones are ignored.
     */
    public static <T> void safeClose(Collection<T> collection) {
        if (collection != null) {
            for (T _t : collection) {
                POIUtils.safeClose(_t);
            }
        }
    }

    public static void safeClose(Closeable... closeables) {
        if (closeables != null) {
            for (Closeable _closeable : closeables) {
                // This call resolves to the generic single-object overload, not back to this
                // varargs one, because Java picks non-varargs methods first.
                POIUtils.safeClose(_closeable);
            }
        }
    }

    /**
     * A streaming workbook is disposed first so its temporary files are deleted. Any Closeable
     * also passes the AutoCloseable check, so close is reached in both blocks. Close errors are
     * logged with their stack trace and never thrown.
     */
    public static <T> void safeClose(T closeable) {
        if (closeable != null) {
            if (closeable instanceof SXSSFWorkbook) {
                ((SXSSFWorkbook) closeable).dispose();
            }
            if (closeable instanceof Closeable) {
                try {
                    ((Closeable) closeable).close();
                } catch (Exception ex) {
                    log.error("close-error:", CommonServiceHelper.getStackTraceStr(ex));
                }
            }
            if (closeable instanceof AutoCloseable) {
                try {
                    ((AutoCloseable) closeable).close();
                } catch (Exception ex) {
                    log.error("close-error:", CommonServiceHelper.getStackTraceStr(ex));
                }
            }
        }
    }

    /**
     * 加此句将内存中的数据全部写入到磁盘中
     */
    public static void flush(Sheet sheet) throws IOException {
        // Other sheet types are left unchanged. After flushRows, the rows of a streaming sheet can
        // no longer be read or changed through getRow.
        if (sheet instanceof SXSSFSheet) {
            ((SXSSFSheet) sheet).flushRows();
        }
    }

    public static boolean isExistValueRow(Row row) {
        boolean existValueRow = false;
        // The row must not be null. A row holding only formula, boolean or error cells counts as
        // empty, because getStringValue returns null for them.
        Iterator<Cell> iterator = row.cellIterator();
        while (iterator.hasNext()) {
            Cell curRowCell = iterator.next();
            String curRowCellValue = POIUtils.getStringValue(curRowCell);
            if (StringUtils.isNotEmpty(curRowCellValue)) {
                existValueRow = true;
                break;
            }
        }
        return existValueRow;
    }

    /**
     * 文本类型
     */
    @NotNull
    public CellStyle getTextCellStyle(Workbook workBook) {
        // Each call adds a new style to the workbook; "@" is Excel's text format, so typed numbers
        // stay text.
        CellStyle textStyle = workBook.createCellStyle(); // 建立新的cell样式
        // 设置这些样式
        DataFormat dataFormat = workBook.createDataFormat();
        textStyle.setDataFormat(dataFormat.getFormat("@"));
        return textStyle;
    }

    /**
     * Reads the leading letters as base 26 with A as 1 and stops at the first non-letter: "AB12"
     * gives 1*26 + 2 = 28, a 1-based column. A coordinate starting with a digit gives 0. The
     * arithmetic counts from 'A', so the letters are expected in uppercase.
     */
    public static int parseColumn(String coordinate) {
        if (coordinate == null || coordinate.trim().isEmpty()) {
            throw new IllegalArgumentException("coordinate cannot be null or empty.");
        }
        int col = 0;
        for (int i = 0; i < coordinate.length(); i++) {
            char ch = coordinate.charAt(i);
            if (Character.isLetter(ch)) {
                col = col * 26 + (ch - 'A' + 1);
            } else {
                break;
            }
        }
        return col;
    }
}
