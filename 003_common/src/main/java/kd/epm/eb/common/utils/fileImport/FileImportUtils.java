/*
 * Builds Excel import templates from an ImportEntity, and reads and checks the sheets that users
 * send back with them. The template puts the title in row 0, the red notes in row 1 and the
 * headers in row 2, so data starts at row 3. That row layout is shared by createImportSheetIndex,
 * the drop-down ranges in setColumnFormatAsCombo and checkTemplate. On the import side,
 * getCellStringValue is the single text reader. isNullRow, getRealCount and
 * createErrorRowByTemplate all rely on it. Error rows are copied one column to the right, so
 * column 0 can hold the tip.
 */
package kd.epm.eb.common.utils.fileImport;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.util.Map;

import kd.bos.cache.CacheFactory;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.excel.AbstractExcelUtils;
import kd.epm.eb.common.utils.fileImport.entity.Header;
import kd.epm.eb.common.utils.fileImport.entity.ImportEntity;

import org.apache.poi.hssf.usermodel.HSSFCell;
import org.apache.poi.hssf.usermodel.HSSFClientAnchor;
import org.apache.poi.hssf.usermodel.HSSFDataValidationHelper;
import org.apache.poi.hssf.usermodel.HSSFRichTextString;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.CellValue;
import org.apache.poi.ss.usermodel.ClientAnchor;
import org.apache.poi.ss.usermodel.Comment;
import org.apache.poi.ss.usermodel.DataValidation;
import org.apache.poi.ss.usermodel.DataValidationConstraint;
import org.apache.poi.ss.usermodel.DataValidationHelper;
import org.apache.poi.ss.usermodel.Drawing;
import org.apache.poi.ss.usermodel.FillPatternType;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.FormulaEvaluator;
import org.apache.poi.ss.usermodel.IndexedColors;
import org.apache.poi.ss.usermodel.RichTextString;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.util.CellRangeAddressList;
import org.apache.poi.ss.util.NumberToTextConverter;
import org.apache.poi.xssf.usermodel.XSSFCell;
import org.apache.poi.xssf.usermodel.XSSFClientAnchor;
import org.apache.poi.xssf.usermodel.XSSFDataValidationHelper;
import org.apache.poi.xssf.usermodel.XSSFRichTextString;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.jetbrains.annotations.NotNull;

public class FileImportUtils extends AbstractExcelUtils{

    /**
     * Source of the sheet name, title, notes, header map and drop-down lists. It stays null after
     * the no-argument constructor, so every method that reads it then throws NullPointerException.
     */
    private ImportEntity importEntity;

    public static FileImportUtils getInstance(ImportEntity importEntity){
        return new FileImportUtils(importEntity);
    }

    /**
     * An instance made here suits only the methods that never read importEntity, such as the cell
     * helpers, saveFileAsUrl, getRealCount and downloadErrorFile.
     */
    public static FileImportUtils getInstance(){
        return new FileImportUtils();
    }

    public FileImportUtils(ImportEntity importEntity){
        this.importEntity = importEntity;
    }

    public FileImportUtils() {
    }

    /**
     * 创建导入模板
     *
     * @return Workbook
     */
    public Workbook createImportTemplate() {
        // Starts from an empty XSSFWorkbook, which matches the ".xlsx" suffix that saveFileAsUrl
        // appends.
        return createImportTemplate(new XSSFWorkbook());
    }

    /**
     * 基于现有工作簿，创建导入模板
     *
     * @param excelBook 工作簿
     * @return Workbook
     */
    public Workbook createImportTemplate(@NotNull Workbook excelBook) {
        // Column offset 0 leaves no room for the error columns, so none are added.
        createImportSheetIndex(excelBook, 0);
        return excelBook;
    }

    /**
     * 根据传入的startColumn生成导入模板，index不能小于0
     *
     * @param excelBook   Workbook
     * @param startColumn int
     */
    public void createImportSheetIndex(Workbook excelBook, int startColumn) {
        // The counter goes 0 for the title, 1 for the notes and stays at 2 for the header row.
        int rowIndex = 0;
        Sheet sheetIndex = null;
        //模板标题，新建Excel Sheet
        String sheetName = importEntity.getSheetName();
        // With an empty name, POI gives the new sheet its own default name.
        if (StringUtils.isEmpty(sheetName)) {
            sheetIndex = excelBook.createSheet();
        } else {
            sheetIndex = excelBook.createSheet(sheetName);
        }

        //标题，title从0行startColumn列开始
        Row titleRow = getRow(sheetIndex, rowIndex++);
        Cell titleCell = getCell(titleRow, startColumn);
        setCellStringValue(titleCell, importEntity.getSheetTitle());

        //导入提示信息，notes
        Row noteRow = getRow(sheetIndex, rowIndex++);
        Cell noteCell = getCell(noteRow, startColumn);
        setCellStringValue(noteCell, importEntity.getSheetNotes());
        //设置字体为红色
        setFontColor(createCellstyle(noteCell), createXSSFFont(noteCell), IndexedColors.RED);

        //设置导入列的表头
        Row headRow = getRow(sheetIndex, rowIndex);
        Cell headCell = null;
        //设置标题列宽,设置标题鼠标悬浮，悬浮文本
        Map<String, Header> sheetHeaderMap = importEntity.getSheetHeaderMap();
        // Headers go into consecutive columns in the map's iteration order, starting at
        // startColumn. checkTemplate and isNullRow instead read each key as a column number, so
        // keys and positions must agree for those checks to pass.
        int i = startColumn;
        for (Map.Entry<String, Header> entry : sheetHeaderMap.entrySet()) {
            Header value = entry.getValue();
            headCell = getCell(headRow, i);
            String headName = value.getHeader();
            setCellStringValue(headCell, headName);
            //以*开头的必填表头字体设为红色
            CellStyle cellstyle = createCellstyle(headCell);
            // A header starting with "*" marks a required column. Null headers are skipped here
            // but are still written as cells.
            if (headName != null && headName.startsWith("*")) {
                setFontColor(cellstyle, createXSSFFont(headCell), IndexedColors.RED);
            }
            // 设置背景色
            setBackgroundColor(cellstyle, IndexedColors.GREY_25_PERCENT);
            // POI column width is in 1/256 of a character, so 5120 / 256 gives about 20
            // characters.
            sheetIndex.setColumnWidth(headCell.getColumnIndex(), 5120);
            setCellTips(headCell, value.getTips());
            i++;
        }
        //设置导入模板的下拉数据
        Map<Integer, String[]> comboBoxList = importEntity.getComboBoxList();
        // Keys are offsets from the first header column. For example, key 1 with startColumn 2
        // puts the list on column 3.
        for (Map.Entry<Integer, String[]> entry : comboBoxList.entrySet()) {
            setColumnFormatAsCombo(sheetIndex, entry.getKey() + startColumn, entry.getValue());
        }

        // An offset of 1 reserves column 0 for error details. An offset of 2 also fills column 1.
        // Larger offsets label only column 0.
        if (startColumn >= 1) {
            //增加Error 列
            String errorHeader = ResManager.loadKDString("错误详情", "FileImportUtils_0", "epm-eb-common",
                    new Object[0]);
            Cell cell = getCell(headRow, 0);
            setCellStringValue(cell, errorHeader);
            //设置字体为蓝色
            setFontColor(createCellstyle(cell), createXSSFFont(cell), IndexedColors.BLUE);
            //设置Error列列宽
            sheetIndex.setColumnWidth(0, 10240);

            if (startColumn == 2) {
                cell = getCell(headRow, 1);
                errorHeader = ResManager.loadKDString("错误行", "FileImportUtils_1", "epm-eb-common", new Object[0]);
                setCellStringValue(cell, errorHeader);
                //设置字体为蓝色
                setFontColor(createCellstyle(cell), createXSSFFont(cell), IndexedColors.BLUE);
                //设置Error列列宽
                sheetIndex.setColumnWidth(0, 10240);
            }
        }
    }

    /**
     * 获取某行
     *
     * @param sheet  Sheet
     * @param rowNum int
     * @return Row
     */
    public Row getRow(Sheet sheet, int rowNum) {
        // Never returns null, because a missing row is created. Note that reading therefore also
        // adds empty rows to the sheet.
        Row row = sheet.getRow(rowNum);
        if (row == null) {
            row = sheet.createRow(rowNum);
        }
        return row;
    }

    /**
     * 获取某个单元格
     *
     * @param row         Row
     * @param columnIndex int
     * @return Cell
     */
    public Cell getCell(Row row, int columnIndex) {
        Cell cell = row.getCell(columnIndex);
        if (cell == null) {
            cell = row.createCell(columnIndex);
        }
        return cell;
    }

    /**
     * 单元格设置字符串型值
     *
     * @param cell  Cell
     * @param value 字符型值
     */
    public void setCellStringValue(Cell cell, String value) {
        // The cell type is switched to text first, so a numeric cell that gets reused holds a
        // string.
        cell.setCellType(CellType.STRING);
        //截断至单元格最大长度32767
        if (value != null && value.length() > 32767) {
            value = value.substring(0, 32767);
        }
        cell.setCellValue(value);
    }

    /**
     * 单元格设置值（Object）
     *
     * @param cell
     * @param value
     */
    public void setCellObjValue(Cell cell, Object value) {
        // Only these four numeric types become numeric cells, going through their decimal text
        // into a double. Long, Short and all other objects are written as text, and a null value
        // is written as the text "null". A NaN or infinite Double makes the BigDecimal constructor
        // throw NumberFormatException.
        if (value instanceof BigDecimal || value instanceof Double || value instanceof Integer
                || value instanceof Float) {
            BigDecimal numberValue = new BigDecimal(String.valueOf(value));
            cell.setCellType(CellType.NUMERIC);
            cell.setCellValue(numberValue.doubleValue());
        } else {
            setCellStringValue(cell, String.valueOf(value));
        }
    }

    /**
     * Text comes back trimmed. Numbers are rendered by NumberToTextConverter in Excel's display
     * style, so 3.0 gives "3" and 1234.5 gives "1234.5". Boolean, blank, error and formula cells,
     * and a null cell, all give "", so they count as empty everywhere this is used.
     */
    public String getCellStringValue(Cell cell) {
        if (cell == null) {
            return "";
        }
        if (CellType.STRING.equals(cell.getCellType())) {
            return cell.getStringCellValue().trim();
        } else if (CellType.NUMERIC.equals(cell.getCellType())) {
            return NumberToTextConverter.toText(cell.getNumericCellValue()).trim();
        }
        return "";
    }


    /**
     * Only formula cells go through the evaluator, and their result is returned as
     * CellValue.formatAsString renders it, without trimming. All other cells use
     * getCellStringValue.
     */
    public String getCellValue(FormulaEvaluator evaluator, Cell cell) {
        if (cell != null && CellType.FORMULA.equals(cell.getCellType())) {
            CellValue evaluate = evaluator.evaluate(cell);
            return evaluate.formatAsString();
        }
        return getCellStringValue(cell);
    }

    /**
     * 创建单元格样式
     *
     * @param cell Cell
     * @return CellStyle
     */
    public CellStyle createCellstyle(Cell cell) {
        CellStyle cellStyle = cell.getRow().getSheet().getWorkbook().createCellStyle();
        cell.setCellStyle(cellStyle);
        return cellStyle;
    }

    /**
     * The font comes from whichever workbook owns the cell, so this also works for HSSF workbooks.
     * It has no effect until setFontColor attaches it to a style.
     */
    public Font createXSSFFont(Cell cell) {
        return cell.getRow().getSheet().getWorkbook().createFont();
    }


    /**
     * 设置单元格字体颜色
     *
     * @param cellStyle CellStyle
     * @param font      Font
     * @param color     IndexedColors
     */
    public void setFontColor(CellStyle cellStyle, Font font, IndexedColors color) {
        // The colour only shows because the style was already set on the cell by createCellstyle.
        font.setColor(color.index);
        cellStyle.setFont(font);
    }

    /**
     * 单元格设置背景色
     *
     * @param cellStyle CellStyle
     * @param color     IndexedColors
     */
    public void setBackgroundColor(CellStyle cellStyle, IndexedColors color) {
        // A fill colour is only drawn when the pattern is SOLID_FOREGROUND.
        cellStyle.setFillPattern(FillPatternType.SOLID_FOREGROUND);
        cellStyle.setFillForegroundColor(color.index);
    }

    /**
     * 鼠标悬浮提示，
     *
     * @param cell
     * @param tips
     */
    public void setCellTips(Cell cell, String tips) {
        // Only null skips the comment. An empty string still creates one.
        if (tips == null) {
            return;
        }
        Sheet sheet = cell.getRow().getSheet();
        Drawing draw = sheet.createDrawingPatriarch();
        // The anchor keeps its default position. Cells of any implementation other than XSSF or
        // HSSF get no comment.
        if (cell instanceof XSSFCell) {
            ClientAnchor clientAnchor = new XSSFClientAnchor();
            Comment comment = draw.createCellComment(clientAnchor);
            RichTextString rtf = new XSSFRichTextString(tips);
            comment.setString(rtf);
            cell.setCellComment(comment);
        } else if (cell instanceof HSSFCell) {
            ClientAnchor clientAnchor = new HSSFClientAnchor();
            Comment comment = draw.createCellComment(clientAnchor);
            RichTextString rtf = new HSSFRichTextString(tips);
            comment.setString(rtf);
            cell.setCellComment(comment);
        }
    }

    /**
     * 设置下拉框数据源。
     *
     * @param sheet
     * @param columnNum
     */
    public void setColumnFormatAsCombo(Sheet sheet, int columnNum, String[] textList) {
        DataValidationHelper helper = null;
        // Sheets of any other implementation are left without a drop-down.
        if (sheet instanceof XSSFSheet) {
            helper = new XSSFDataValidationHelper((XSSFSheet) sheet);
        } else if (sheet instanceof HSSFSheet) {
            helper = new HSSFDataValidationHelper((HSSFSheet) sheet);
        }
        if (helper != null) {
            DataValidationConstraint dvConstraint = helper.createExplicitListConstraint(textList);
            // The range covers 0-based rows 3 through 50000, starting just below header row 2. In
            // Excel terms, that is rows 4 to 50001 of a single column.
            CellRangeAddressList addressList = new CellRangeAddressList(3, 50000, columnNum,
                    columnNum);
            DataValidation validation = helper.createValidation(dvConstraint,
                    addressList);
            sheet.addValidationData(validation);
        }
    }

    /**
     * 将workbook对象写入临时文件缓存，返回对应文件的下载url。
     *
     * @param excelBook Workbook
     * @param fileName
     * @return Url
     */
    public String saveFileAsUrl(Workbook excelBook, String fileName) {
        // The workbook is serialized in memory and the bytes are handed to the temporary file
        // cache under the given name plus ".xlsx", with 10000 as the cache argument. The URL is
        // returned from inside the try block, and the finally block still runs afterwards.
        ByteArrayOutputStream outStream = null;
        ByteArrayInputStream inStream = null;
        try {
            outStream = new ByteArrayOutputStream();
            excelBook.write(outStream);
            outStream.flush();
            inStream = new ByteArrayInputStream(outStream.toByteArray());
            return CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl(fileName + ".xlsx",
                    inStream, 10000);
        } catch (IOException e) {
            // The IOException becomes a KDBizException, with the original message and cause kept.
            KDBizException kdBizException = new KDBizException(e.getMessage());
            kdBizException.initCause(e);
            throw kdBizException;
        } finally {
            close(outStream);
            close(inStream);

        }
    }

    /**
     * 校验模板
     *
     * @param sheet
     * @return boolean
     */
    public boolean checkTemplate(Sheet sheet) {
        // Row 2 is the header row written by createImportSheetIndex. Each key is parsed as a
        // column index, and a non-numeric key throws NumberFormatException. For example, key "0"
        // with header "*Code" passes only if cell A3 trims to "*Code". An empty header map returns
        // true.
        Row row = getRow(sheet, 2);
        Cell cell = null;
        Map<String, Header> headerMap = importEntity.getSheetHeaderMap();
        for (Map.Entry<String, Header> entry : headerMap.entrySet()) {
            cell = getCell(row, Integer.parseInt(entry.getKey()));
            if (!entry.getValue().getHeader().equals(getCellStringValue(cell))) {
                return false;
            }
        }
        return true;
    }

    /**
     * 判断当前行是否为空白行
     *
     * @param row
     * @return
     */
    public boolean isNullRow(Row row) {
        // The row is blank when every mapped column, except those whose header starts with "~",
        // reads as "". The getCell call creates any missing cells along the way.
        Map<String, Header> headerMap = importEntity.getSheetHeaderMap();
        Cell cell = null;
        for (Map.Entry<String, Header> entry : headerMap.entrySet()) {
            cell = getCell(row, Integer.parseInt(entry.getKey()));
            if (!(entry.getValue().getHeader().startsWith("~"))) {
                if (StringUtils.isNotEmpty(getCellStringValue(cell))) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * The source row's columns 0 to n-1 are copied as text into columns 1 to n of the error
     * workbook's first sheet, at the same row number. Here n is the number of headers, counted
     * from 0 regardless of the keys. The shift leaves column 0 free for writeErrorTip.
     */
    public Row createErrorRowByTemplate(Workbook errorBook, Row row) {
        Sheet sheet = errorBook.getSheetAt(0);
        Row errorRow = getRow(sheet, row.getRowNum());
        for (int i = 0; i < importEntity.getSheetHeaderMap().size(); i++) {
            setCellStringValue(getCell(errorRow, i + 1), getCellStringValue(getCell(row, i)));
        }
        return errorRow;
    }

    /**
     * The tip goes into column 0, the column that createErrorRowByTemplate leaves empty, and it
     * gets its own red style.
     */
    public void writeErrorTip(Row errorRow, String tip) {
        Cell cell = getCell(errorRow, 0);
        setCellStringValue(cell, tip);
        setFontColor(createCellstyle(cell), createXSSFFont(cell), IndexedColors.RED);
    }

    public void resetCellMaxTextLength() {
    }


    /**
     * Scans upward from the last physical row and stops before endValidRowIndex. It checks columns
     * 0 to endValidCellIndex and returns the first row, from the bottom, with any non-empty text.
     * For example, with rows 10 and 9 in range, a blank row 10 and text at row 9 column 2, and
     * endValidCellIndex 3, it returns 9. If no row has text, it returns 0.
     */
    public int getRealCount(Sheet sheet, int endValidRowIndex, int endValidCellIndex) {
        int lastRowNum = sheet.getLastRowNum();
        int realLastRowNum = 0;
        for (int i = lastRowNum; i > endValidRowIndex; i--) {
            Row row = sheet.getRow(i);
            if (row == null) {
                continue;
            }
            // 循环每个单元格
            boolean isEmpty = true;
            for (int j = 0; j <= endValidCellIndex; j++) {
                Cell cell = row.getCell(j);
                if (cell == null) {
                    continue;
                }
                String cellStringValue = getCellStringValue(cell);
                if (org.apache.commons.lang3.StringUtils.isNotEmpty(cellStringValue)) {
                    isEmpty = false;
                    break;
                }
            }
            if (!isEmpty) {
                realLastRowNum = i;
                break;
            }
        }
        return realLastRowNum;
    }


    /**
     * 将文件流存入缓存并下载
     */
    public void downloadErrorFile(InputStream inputStream, IFormView formView, String fileName) {
        // The stream is saved to the temporary file cache with 10000 as the cache argument. The
        // client is only sent a "download" action when a non-empty URL comes back.
        String url = CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl(fileName, inputStream,
                10000);
        if (org.apache.commons.lang3.StringUtils.isNotEmpty(url)) {
            formView.getService(IClientViewProxy.class).addAction("download", url);
        }
        // The stream is closed whether or not a URL was produced. A failure while closing is
        // rethrown as a system-error KDException.
        if (inputStream != null) {
            try {
                inputStream.close();
            } catch (IOException e) {
                throw new KDException(e, BosErrorCode.systemError);
            }
        }
    }
}
