/*
 * Turns spreadsheet JSON into an Apache POI XSSF workbook and then applies the edits that the
 * ISpreadContainer interface issues: cell values, styles, widths, heights, freeze panes, comments,
 * hidden rows and columns, and row or column inserts and deletes. rebuildSpread loads the JSON,
 * plain or base64-compressed, into a GrapeCity Documents workbook, saves it as xlsx bytes in
 * memory and reopens them with POI, which replaces the workbook field and collects the sheet's
 * formulas. The edit methods work on one sheet that getSheet resolves lazily, by sheetName first
 * and then index 0, and then caches, so they return early until a workbook with a sheet is
 * supplied or rebuilt. Restyling shares newCellStyleMap so that equal restyles reuse one
 * XSSFCellStyle, and the longer stages call ExportExceptionHelper.judgeExportCancel with
 * exportLogId between steps.
 */
package kd.epm.eb.spread.control;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;
import com.grapecity.documents.excel.SaveFileFormat;
import com.grapecity.documents.excel.Workbook;

import java.awt.Color;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.common.enums.BgTemplateTypeEnum;
import kd.epm.eb.common.report.excel.ExportExceptionHelper;
import kd.epm.eb.ebSpread.util.DataAndJsonTranslator;
import kd.epm.eb.spread.command.rangedefined.ButtonCell;
import kd.epm.eb.spread.command.rangedefined.CellArea;
import kd.epm.eb.spread.command.rangedefined.ComboboxCell;
import kd.epm.eb.spread.command.rangedefined.ContextMenuItemsEnum;
import kd.epm.eb.spread.command.rangedefined.CustomFormula;
import kd.epm.eb.spread.command.rangedefined.FormulaCell;
import kd.epm.eb.spread.command.rangedefined.RedPointCell;
import kd.epm.eb.spread.command.rangedefined.SheetFrozenInfo;
import kd.epm.eb.spread.command.rangedefined.Shortcut;
import kd.epm.eb.spread.command.rangedefined.ToolBarItemsEnum;
import kd.epm.eb.spread.command.rangedefined.WorkbookOptions;
import kd.epm.eb.spread.command.style.AreasStyle;
import kd.epm.eb.spread.command.style.CellGroupNodeInfo;
import kd.epm.eb.spread.command.style.CellStyleInfo;
import kd.epm.eb.spread.command.style.ContextMenuWorkArea;
import kd.epm.eb.spread.model.MenuItem;
import kd.epm.eb.spread.report.excel.helper.POIHelper;
import kd.epm.eb.spread.report.excel.helper.TemplateHelper;
import kd.epm.eb.spread.template.spreadmanager.sheet.ECell;
import kd.epm.eb.spread.utils.SpreadConfigUtils;
import kd.epm.eb.spread.utils.SpreadDisposeUtils;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.poi.ss.formula.FormulaParser;
import org.apache.poi.ss.formula.FormulaType;
import org.apache.poi.ss.usermodel.BorderStyle;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.DataFormat;
import org.apache.poi.ss.usermodel.FillPatternType;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.apache.poi.xssf.usermodel.DefaultIndexedColorMap;
import org.apache.poi.xssf.usermodel.XSSFCell;
import org.apache.poi.xssf.usermodel.XSSFCellStyle;
import org.apache.poi.xssf.usermodel.XSSFClientAnchor;
import org.apache.poi.xssf.usermodel.XSSFColor;
import org.apache.poi.xssf.usermodel.XSSFComment;
import org.apache.poi.xssf.usermodel.XSSFDrawing;
import org.apache.poi.xssf.usermodel.XSSFEvaluationWorkbook;
import org.apache.poi.xssf.usermodel.XSSFFont;
import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/**
 * 实现一些常用的操作函数，导出数据，写入数据等操作
 *
 */
public class POISpreadContainer implements ISpreadContainer {
    /**
     * Target of every sheet operation; doGCExcelParseJsonToWorkBook replaces it with the reopened
     * xlsx, and getWorkbook(true) creates an empty one if it is still null.
     */
    protected XSSFWorkbook workbook;
    protected String fileName;
    protected String sheetName;
    protected boolean isRebuild = true;// 是否采用每次循环都重建的方式
    /**
     * Once true, rebuildSpread returns at once. Only setHasRebuild changes it in the code shown
     * here.
     */
    protected boolean hasRebuild = false;// 是否完成重建了excel
    /**
     * Decides how setCellStyle reads a CellArea's row and column counts; the default is the EBFIX
     * number, and any other value selects the business-modelling reading.
     */
    protected String templateType = BgTemplateTypeEnum.EBFIX.getNumber();// 模板类型，默认为固定模板，即集团模板
    /**
     * Holds the parsed template JSON only during the first rebuild; rebuildSpreadV1 clears it
     * after the workbook is built.
     */
    protected LinkedHashMap<String, Object> baseJsonMap = null;// 模板Json
    protected LinkedHashMap<String, Object> operateMaps = new LinkedHashMap<>(16);// 单元格操作
    protected static final Log log = LogFactory.getLog(POISpreadContainer.class);

    /**
     * Used to delete rows and columns and to supply the style list that POIHelper.copyRow needs
     * when fieldInsertRowCol moves rows.
     */
    protected final TemplateHelper templateHelper = new TemplateHelper();

    /**
     * 公式单元格
     */
    private Map<String, String> formulaCellsMap = new LinkedHashMap<>(16);

    /**
     * Returns the live map that initSheetFormulaCells refills, keyed "row:column" (zero-based) and
     * holding the formula text without '='.
     */
    public Map<String, String> getFormulaCellsMap() {
        return formulaCellsMap;
    }

    /**
     * 锁定单元格
     */
    private Map<Integer, Set<Integer>> lockCells = new HashMap<>(16);

    /**
     * Live map from row index to the set of locked column indexes; lockCells adds to it only while
     * isImportData is true.
     */
    public Map<Integer, Set<Integer>> getLockCells() {
        return lockCells;
    }

    /**
     * 是否为导入数据时构建，如果为导入则只考虑锁定单元格，其它的不考虑
     */
    private boolean isImportData = false;//不走构建默认为false

    /**
     * When true, lockCells records locked cells into lockCells; otherwise that call does nothing.
     */
    public boolean isImportData() {
        return isImportData;
    }

    public void setImportData(boolean importData) {
        isImportData = importData;
    }

    public POISpreadContainer() {
    }

    public void setHasRebuild(boolean hasRebuild) {
        this.hasRebuild = hasRebuild;
    }

    /**
     * Leaves the workbook null; it is created by rebuildSpread, or as an empty workbook on the
     * first getWorkbook call.
     */
    public POISpreadContainer(Long exportLogId, String fileName, boolean isRebuild) {
        this.exportLogId = exportLogId;
        this.fileName = fileName;
        this.isRebuild = isRebuild;
    }

    public POISpreadContainer(XSSFWorkbook workbook) {
        this.workbook = workbook;
    }

    /**
     * sheetName is used both to pick the sheet in getSheet and as the name given to the first
     * sheet after a rebuild.
     */
    public POISpreadContainer(XSSFWorkbook workbook, String fileName, String sheetName, Long exportLogId) {
        this.workbook = workbook;
        this.fileName = fileName;
        this.sheetName = sheetName;
        this.exportLogId = exportLogId;
    }

    public void setBaseJsonMap(LinkedHashMap<String, Object> baseJsonMap) {
        this.baseJsonMap = baseJsonMap;
    }

    public LinkedHashMap<String, Object> getOperateMaps() {
        return operateMaps;
    }

    /**
     * 赋值
     *
     * @param cells r,c,v
     * @see ISpreadContainer#updateCellValue(List)
     */
    @Override
    public void updateCellValue2(List<ECell> cells) {
        // Writes each ECell into the current sheet, creating missing rows and cells through
        // getCell. Null values are skipped, and so are all cells when there is no sheet or the
        // list is empty.
        if (getSheet() == null) return;
        if (CollectionUtils.isEmpty(cells)) return;
        // A fresh SimpleDateFormat is built on every call because that class keeps mutable state
        // and is not thread-safe.
        DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
        for (ECell c : cells) {
            Cell cell = getCell(c.getRow(), c.getCol());
            if (cell == null) {
                continue;
            }
            Object value = c.getValue();
            if (value == null) continue;
            // A BigDecimal is rebuilt from its string form and stored as a double, so digits
            // beyond double precision are lost in the cell.
            if (value instanceof BigDecimal) {
                BigDecimal bigDecimal = new BigDecimal(String.valueOf(value));
                cell.setCellValue(bigDecimal.doubleValue());
            } else if (value instanceof Date) {
                // Non-BigDecimal values are written as text: a "/OADate(n)/" string becomes a
                // yyyy-MM-dd date string, and anything else is written as its String.valueOf form.
                cell.setCellValue(getDateFromStr(value, dateFormat));
            } else {
                cell.setCellValue(getDateFromStr(value, dateFormat));
            }
        }
    }

    /**
     * 赋值
     *
     * @param parameters r,c,v
     */
    @Override
    public void updateCellValue(List<Map<String, Object>> parameters) {
        // Each map must carry Integer values under "r" and "c" (zero-based row and column) and the
        // value under "v". A null map, a missing r or c, or a null v skips that entry, and missing
        // rows or cells are created.
        if (getSheet() == null) return;
        if (CollectionUtils.isEmpty(parameters)) return;
        DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
        for (Map<String, Object> map : parameters) {
            if (map == null) continue;
            // The casts need Integer objects; a Long or String stored under these keys fails the
            // cast instead of being converted.
            Integer r = (Integer) map.get("r");
            Integer c = (Integer) map.get("c");
            Object value = map.get("v");
            if (r == null || c == null)
                continue;
            Cell cell = getCell(r, c);
            if (cell == null) {
                continue;
            }
            if (value == null) continue;
            if (value instanceof BigDecimal) {
                BigDecimal bigDecimal = new BigDecimal(String.valueOf(value));
                cell.setCellValue(bigDecimal.doubleValue());
            } else if (value instanceof Number) {
                // Any other Number (Integer, Long, Double...) is stored as a numeric double cell.
                cell.setCellValue(((Number) value).doubleValue());
            } else {
                // Everything else becomes a string cell; OADate strings are first reformatted as
                // yyyy-MM-dd, e.g. "/OADate(1)/" is converted through oaDateToDate and then
                // formatted.
                cell.setCellValue(getDateFromStr(value, dateFormat));
            }
        }
    }

    /**
     * Returns the value as a yyyy-MM-dd string when it contains "/OADate(...)/", and otherwise
     * returns the value's own string form. For example "abc" has no match, so oaDateToDate returns
     * null and "abc" comes back unchanged.
     */
    private String getDateFromStr(Object value, DateFormat dateFormat) {
        if (value == null) return null;
        String _value = String.valueOf(value);
        try {
            Date oaData = oaDateToDate(_value);
            if (oaData == null) return _value;
            return dateFormat.format(oaData);
        } catch (Exception exception) {
            return _value;
        }
    }

    /**
     * 将OA日期格式转换成日期对象
     *
     * @param date
     * @return 日期对象
     */
    public static Date oaDateToDate(String date) {
        if (date == null) {
            return null;
        }
        String oaData = getOADate(date);
        if (oaData == null) {
            return null;
        }
        BigDecimal time = new BigDecimal(oaData);
        // Worked example: a payload of "1" gives 1 × 86400000 − 2209190400000 = −2209104000000 ms,
        // and "0.5" adds 43200000 ms (half a day) to the offset. longValue() truncates any
        // fraction of a millisecond.
        time = time.multiply(new BigDecimal(86400000)).add(new BigDecimal("-2209190400000"));
        return new Date(time.longValue());
    }

    /**
     * 将返回OA日期中括号内的内容
     *
     * @param date
     * @return "/OADate()/" 中的内容
     */
    public static String getOADate(String date) {
        if (date == null) {
            return null;
        }
        // Lookbehind and lookahead leave the delimiters out of the match, and the lazy .*? stops
        // at the first ")/" after the opening.
        String rgex = "(?<=\\/OADate\\().*?(?=\\)/)";
        Pattern pattern = Pattern.compile(rgex);
        Matcher matcher = pattern.matcher(date);
        String time = null;
        if (matcher.find()) {
            time = matcher.group();
        }
        return time;
    }

    /**
     * 删除行列
     *
     * @param rowindexs
     * @param colindexs
     * @see ISpreadContainer#deleteRowCol(List, List)
     */
    @Override
    public void deleteRowCol(List<Integer> rowindexs, List<Integer> colindexs) {
        //删除行列
        XSSFSheet sheet = getSheet();
        if (sheet == null)
            return;
        // Without a sheet nothing is deleted; the index lists are passed to TemplateHelper
        // unchanged, and either may be null.
        templateHelper.deleteRowCol(sheet, rowindexs, colindexs);
    }

    /**
     * Builds a descending list index+count down to index+1 for the chosen axis and leaves the
     * other axis null. For example index 5, count 3, isRow true gives rows [8, 7, 6]. A count of
     * zero or less yields an empty list.
     */
    @Override
    public void deleteRowCol(int index, int count, boolean isRow) {
        List<Integer> rowindexs = null;
        List<Integer> colindexs = null;
        if (isRow) {
            rowindexs = new ArrayList<>(16);
            for (int i = count; i > 0; i--) {
                rowindexs.add(index + i);
            }
        } else {
            colindexs = new ArrayList<>(16);
            for (int i = count; i > 0; i--) {
                colindexs.add(index + i);
            }
        }
        deleteRowCol(rowindexs, colindexs);
    }

    /**
     * @param plugin_methodname
     * @see ISpreadContainer#callbackAction(String)
     */
    @Override
    public void callbackAction(String plugin_methodname) {
    }

    /**
     * 解析Json
     *
     * @see ISpreadContainer#rebuildSpread(String)
     */
    @Override
    public void rebuildSpread(String json) {
        //采用Gc方式构建
        if (hasRebuild) {//如果已经导出了，则不需要再执行一次了，避免多次执行，重复了
            return;
        }
        // Runs before any parsing, so a cancellation takes effect before the heavy JSON conversion
        // starts.
        ExportExceptionHelper.getInstance().judgeExportCancel(exportLogId);
        rebuildSpreadV1(json);
    }

    /**
     * Set after the first rebuild has normalised the JSON; later calls pass their JSON straight to
     * the converter without parsing it again.
     */
    private boolean hasSetTabVisible = false;//生成excel模板时，已设置tabStripVisible为true，就不需要再去处理一次了

    /**
     * Converts one spread JSON into the workbook: decompress if needed, normalise on the first
     * call only, then hand it to GrapeCity, and finally clear baseJsonMap. A null json does
     * nothing.
     */
    private void rebuildSpreadV1(String json) {
        if (json != null) {
            String jsonObj;
            // Strings that start with "base64" are compressed spread JSON and are expanded using
            // the configured template cell size before parsing.
            if (json.startsWith("base64")) {
                jsonObj = DataAndJsonTranslator.unCompressSpreadJson(json, SpreadConfigUtils
                        .getReportTemplateCellSize());
            } else {
                jsonObj = json;
            }

            // Parsing into a LinkedHashMap with Feature.OrderedField keeps the key order of the
            // source JSON, so the re-serialised text lists its properties in the original order.
            if (!hasSetTabVisible) {//已设置tabStripVisible为true
                baseJsonMap = (LinkedHashMap<String, Object>) JSON.parseObject(jsonObj, LinkedHashMap.class, Feature.OrderedField);
                if (baseJsonMap == null)
                    return;
                // tabStripVisible is forced to true only when the key already exists, so sheet
                // tabs show in the exported file; no key is added otherwise.
                if (baseJsonMap.containsKey("tabStripVisible")){//显示excel页签
                    baseJsonMap.put("tabStripVisible", true);
                }
                // Row filters are stripped from the map before conversion, so the converted
                // workbook is built without them.
                SpreadDisposeUtils.removeRowFilter(baseJsonMap);
                // JSONObject(true) is backed by an ordered map, so putAll keeps the
                // LinkedHashMap's key order when toJSONString writes it back out.
                JSONObject result = new JSONObject(true);
                result.putAll(baseJsonMap);
                ExportExceptionHelper.getInstance().judgeExportCancel(exportLogId);
                //GC 转换
                jsonObj = result.toJSONString();
                hasSetTabVisible = true;//已设置tabStripVisible为true
            }
            // Runs on every non-null json, whether or not it was normalised on this call.
            doGCExcelParseJsonToWorkBook(jsonObj);
            // The map is only needed for the normalisation step, so it is emptied here to drop the
            // parsed template.
            if (null != baseJsonMap) {
                baseJsonMap.clear();
            }
        }
    }

    /**
     * Rebuilds formulaCellsMap from the current sheet: each formula cell whose text POI can parse
     * is recorded, and each whose text it cannot parse loses its formula and keeps only its cached
     * value. Nothing is collected when there is no sheet.
     */
    public void initSheetFormulaCells() {
        formulaCellsMap.clear();
        XSSFSheet sheet = getSheet();
        if (null == sheet) return;
        // The evaluation workbook resolves sheet names and defined names while parsing, so
        // references to other sheets are checked against this workbook.
        XSSFEvaluationWorkbook fpb = POIHelper.getFpb(sheet.getWorkbook());
        for (Row row : sheet) {
            if (null == row) continue;
            for (Cell cell : row) {
                if (cell != null && cell.getCellType() == CellType.FORMULA) {
                    if (StringUtils.isNotEmpty(cell.getCellFormula())) {
                        try {
                            // Parsing is done against sheet index 0 only to validate the text; the
                            // parsed tokens are discarded.
                            FormulaParser.parse(cell.getCellFormula(),
                                    fpb, FormulaType.CELL, 0, cell.getRowIndex());
                        } catch (Exception e) {
                            log.error(e);
                            cell.removeFormula();//无法解析的公式移除，只保留值
                            continue;
                        }
                        // Key example: a formula in cell B3 (row 2, column 1) is stored under
                        // "2:1".
                        formulaCellsMap.put(cell.getRowIndex() + ":" + cell.getColumnIndex(),
                                cell.getCellFormula());
                    }
                }
            }
        }
    }

    /**
     * GrapeCity reads the JSON, writes it as xlsx into a memory buffer, and POI reopens those
     * bytes as the new workbook; then formulas are collected and sheet 0 is renamed to sheetName.
     * An IOException is rethrown as KDBizException carrying the sheet name.
     */
    private void doGCExcelParseJsonToWorkBook(String json) {
        log.info("reportExport begin doGCExcelParseJsonToWorkBook.");
        log.info("sheetName:" + sheetName);
        ByteArrayOutputStream out = null;
        try {
            Workbook workbook_gc = new Workbook();
            // fromJson fills the GrapeCity workbook from the spread JSON; failures here propagate
            // unchanged because only IOException is caught below.
            workbook_gc.fromJson(json);
            out = new ByteArrayOutputStream();
            // Saving as Xlsx gives bytes that POI's WorkbookFactory can open; the cancellation
            // check follows, so a cancelled export stops before POI parses them.
            workbook_gc.save(out, SaveFileFormat.Xlsx);
            ExportExceptionHelper.getInstance().judgeExportCancel(exportLogId);
            try (InputStream inputStream = new ByteArrayInputStream(out.toByteArray())) {
                // WorkbookFactory returns an XSSFWorkbook for xlsx input, which the cast relies
                // on. Formula collection must follow the assignment because initSheetFormulaCells
                // reads the sheet through this field, and the rename then sets sheet 0 to
                // sheetName.
                workbook = (XSSFWorkbook) WorkbookFactory.create(inputStream);
                log.info("reportExport doGCExcelParseJsonToWorkBook workbook sheetsize:" +
                        workbook.getNumberOfSheets());
                //设置公式
                initSheetFormulaCells();
                //导出设置sheet名称
                workbook.setSheetName(0, sheetName);
            } catch (IOException e) {
                // The sheet name is added to the message so that a failure can be traced to the
                // sheet being exported.
                String message = e.getMessage() + " sheet:" + sheetName;
                log.error(message, e);
                throw new KDBizException(message);
            }
            ExportExceptionHelper.getInstance().judgeExportCancel(exportLogId);
        } finally {
            // The buffer is closed here whether conversion succeeded or threw; a close failure is
            // only logged.
            try {
                if (null != out) {
                    out.close();
                }
            } catch (IOException e) {
                log.error(e);
            }
        }
    }

    /**
     * 设置行列
     *
     * @param rows
     * @param cols
     * @see ISpreadContainer#appendRowCols(int, int)
     */
    @Override
    public void appendRowCols(int rows, int cols) {

    }

    /**
     * 插入行列
     *
     * @param rowindexs
     * @param colindexs
     * @see ISpreadContainer#insertRowCol(List, List)
     */
    @Override
    public void insertRowCol(List<Integer> rowindexs, List<Integer> colindexs) {

    }

    @Override
    public void insertRowCol(List<Integer> rowindexs, List<Integer> colindexs, boolean copyStyle) {

    }

    /**
     * 列宽
     *
     * @param colindexs
     * @param width
     * @see ISpreadContainer#setColumnsWidth(List, int)
     */
    @Override
    public void setColumnsWidth(List<Integer> colindexs, int width) {
        XSSFSheet sheet = getSheet();
        if (sheet == null)
            return;
        for (Integer colindex : colindexs) {
            // POI column width is in 1/256 of a character. The pixel-like width is divided by 8
            // (integer division) and padded by 2 characters. For example width 80 gives (2 + 10) ×
            // 256 = 3072, i.e. 12 characters, and width 7 gives 512.
            sheet.setColumnWidth(colindex, (2 + width / 8) * 256);
        }
    }

    /**
     * 行高
     *
     * @param rowindexs
     * @param height
     * @see ISpreadContainer#setRowsHeight(List, int)
     */
    @Override
    public void setRowsHeight(List<Integer> rowindexs, int height) {
        XSSFSheet sheet = getSheet();
        if (sheet == null)
            return;
        // Rows that do not exist are skipped rather than created, so heights apply only to rows
        // already present; the height is taken as points after a cast to short.
        for (Integer rowindex : rowindexs) {
            XSSFRow row = sheet.getRow(rowindex);
            if (row == null)
                continue;
            row.setHeightInPoints((short) height);
        }
    }

    /**
     * 锁定
     *
     * @param paras
     * @see ISpreadContainer#lockCells(List)
     */
    @Override
    public void lockCells(List<CellArea> paras) {
        // Expands each area into single cells: rows r to r+rc−1, each holding columns c to c+cc−1.
        // For example r=2, rc=2, c=1, cc=3 records rows 2 and 3, each with {1, 2, 3}. Duplicates
        // collapse in the sets, and nothing is recorded when isImportData is false.
        if (isImportData) {//如果不走构建,则不需要获取此信息,否则会影响性能
            for (CellArea cellArea : paras) {
                int r = cellArea.getR();
                int rc = cellArea.getRc();
                int c = cellArea.getC();
                int cc = cellArea.getCc();
                for (int i = r; i < r + rc; i++) {
                    Set<Integer> integers = lockCells.computeIfAbsent(i, t -> new HashSet<>(16));
                    for (int i1 = c; i1 < c + cc; i1++) {
                        integers.add(i1);
                    }
                }
            }
        }
    }

    /**
     * 锁定
     *
     * @param paras
     * @see ISpreadContainer#lockECells(List)
     */
    @Override
    public void lockECells(List<ECell> paras) {
    }

    /**
     * 解除锁定
     *
     * @see ISpreadContainer#unlockCells(List)
     */
    @Override
    public void unlockCells(List<CellArea> paras) {
    }

    /**
     * 锁定单Sheet
     *
     * @param sheetnames
     * @see ISpreadContainer#lockSheets(List)
     */
    @Override
    public void lockSheets(List<String> sheetnames) {
    }


    /**
     * 解除锁定多sheet
     *
     * @see ISpreadContainer#unlockSheets(List)
     */
    @Override
    public void unlockSheets(List<String> sheetnames) {

    }

    /**
     * 合并单元格
     *
     * @param areas
     * @see ISpreadContainer#setSpan(List)
     */
    @Override
    public void setSpan(List<CellArea> areas) {
    }

    /**
     * Copies the CellStyleInfo settings onto an already cloned POI style; unset or blank
     * attributes leave the cloned value as it was.
     */
    private void setStyle(CellStyleInfo style, XSSFCellStyle cellStyle) {
        List<String> bls = style.getBls();
        // Any non-empty border list gives thin borders on all four sides; the list's content is
        // not examined.
        if (CollectionUtils.isNotEmpty(bls)) {
            cellStyle.setBorderRight(BorderStyle.THIN);
            cellStyle.setBorderLeft(BorderStyle.THIN);
            cellStyle.setBorderTop(BorderStyle.THIN);
            cellStyle.setBorderBottom(BorderStyle.THIN);
        }
        //字体颜色
        String frc = style.getFrc();
        // The hex colour is split into RGB by POIHelper, and a new font carrying only that colour
        // replaces the cell's font, so other font attributes take the new font's defaults.
        if (StringUtils.isNotBlank(frc)) {
            int[] rgbColor = POIHelper.hexToRgb(frc);
            XSSFFont font = workbook.createFont();
            //自定义颜色
            font.setColor(new XSSFColor(new Color(rgbColor[0], rgbColor[1], rgbColor[2]), new DefaultIndexedColorMap()));
            cellStyle.setFont(font);
        }
        //背景色
        String bkc = style.getBkc();
        // A solid fill pattern is needed for the foreground colour to show as a background in
        // Excel.
        if (StringUtils.isNotBlank(bkc)) {
            int[] rgbColor = POIHelper.hexToRgb(bkc);
            cellStyle.setFillForegroundColor(new XSSFColor(new Color(rgbColor[0], rgbColor[1], rgbColor[2]),
                    new DefaultIndexedColorMap()));
            cellStyle.setFillPattern(FillPatternType.SOLID_FOREGROUND);
        }
        // getFormat returns the existing index when the format string is already registered in the
        // workbook, and otherwise adds it.
        String fm = style.getFm();
        if (StringUtils.isNotBlank(fm)) {
            DataFormat dataFormat = workbook.createDataFormat();
            short format = dataFormat.getFormat(fm);
            cellStyle.setDataFormat(format);
        }
        // The text indent is narrowed to short as POI's setIndention expects.
        Integer ti = style.getTi();
        if (ti != null) {
            cellStyle.setIndention(ti.shortValue());
        }
        // Wrap text is only set when ww is non-null, so a null keeps the wrap setting inherited
        // from the cloned style.
        if (style.isWw() != null) {
            cellStyle.setWrapText(style.isWw());
        }
    }

    /**
     * Caches restyled XSSFCellStyle objects by "original style index:font index:style-info hash",
     * so cells with the same starting style and the same CellStyleInfo share one new style instead
     * of adding one per cell.
     */
    private Map<String, XSSFCellStyle> newCellStyleMap = new HashMap<>(16);

    /**
     * 单元格样式
     *
     * @param areasStyles
     * @see ISpreadContainer#setCellStyle(List)
     */
    @Override
    public void setCellStyle(List<AreasStyle> areasStyles) {
        // Applies each AreasStyle to every cell of its ranges, creating rows and cells that do not
        // exist. Each cell's current style is cloned once per distinct cache key, the new settings
        // are layered on, and the result is cached and assigned.
        if (getSheet() == null) return;
        if (CollectionUtils.isEmpty(areasStyles)) return;
        for (AreasStyle areasStyle : areasStyles) {
            List<CellArea> range = areasStyle.getRange();
            CellStyleInfo cellStyleInfo = areasStyle.getStyle();
            if (cellStyleInfo == null) continue;
            // The CellStyleInfo hash is computed once per AreasStyle and becomes part of every
            // cache key for its ranges.
            int cellStyleCode = cellStyleInfo.hashCode();
            for (CellArea cellArea : range) {
                XSSFRow row;
                XSSFCell cell;
                XSSFCellStyle style;
                XSSFCellStyle cellStyle;
                int rc = cellArea.getRc();
                int r = cellArea.getR();
                int c = cellArea.getC();
                int cc = cellArea.getCc();
                int maxRow, maxCol;
                // For EBFIX templates rc and cc are counts, so the end is r+rc (exclusive).
                // Otherwise a count larger than its start is read as the exclusive end index
                // itself.
                if (BgTemplateTypeEnum.EBFIX.getNumber().equals(getTemplateType())) {//集团模板
                    maxRow = r + rc;
                    maxCol = c + cc;
                } else {//业务建模
                    // Example: r=2, rc=5 gives maxRow 5 (rows 2–4) here but 7 for EBFIX; r=5, rc=3
                    // gives 8 under both rules, since rc is not larger than r.
                    maxRow = rc > r ? rc : r + rc;
                    maxCol = cc > c ? cc : c + cc;
                }
                for (int rowIndex = r; rowIndex < maxRow; rowIndex++) {
                    row = getSheet().getRow(rowIndex);
                    if (row == null) {
                        row = sheet.createRow(rowIndex);
                    }
                    for (int colIndex = c; colIndex < maxCol; colIndex++) {
                        cell = row.getCell(colIndex);
                        if (cell == null) {//对不存在的单元格生成单元格对象
                            cell = row.createCell(colIndex);
                        }
                        // The clone's source is the cell's current style, so cells that started
                        // with different styles keep their own differences under the new settings.
                        style = cell.getCellStyle();
                        if (null == style) {
                            style = getWorkbook().createCellStyle();
                        }
                        // Example key "3:1:12345": the base style index 3 and font index 1
                        // identify the starting style, and 12345 is the hash of the style info
                        // being applied.
                        String key = style.getIndex() + ":" + style.getFontIndex() + ":" + cellStyleCode;
                        //按原样式和样式信息缓存新样式，避免重复创建
                        cellStyle = newCellStyleMap.get(key);
                        if (null == cellStyle) {
                            cellStyle = getWorkbook().createCellStyle();
                            cellStyle.cloneStyleFrom(style);
                            setStyle(cellStyleInfo, cellStyle);
                            newCellStyleMap.put(key, cellStyle);
                        }
                        cell.setCellStyle(cellStyle);
                    }
                }
            }
        }
    }

    /**
     * Lets several containers share one cache; the cached styles belong to the workbook that
     * created them and should only be reused there.
     */
    public void setNewCellStyleMap(Map<String, XSSFCellStyle> newCellStyleMap) {
        this.newCellStyleMap = newCellStyleMap;
    }

    private POIHelper poiHelper;

    /**
     * Created on first use and reused afterwards; fieldDeleteRowCol hands this same instance to
     * templateHelper.
     */
    public POIHelper getPoiHelper() {
        if (poiHelper == null) {
            poiHelper = new POIHelper();
        }
        return poiHelper;
    }

    public void setPoiHelper(POIHelper poiHelper) {
        this.poiHelper = poiHelper;
    }

    /**
     * Makes room for count rows or columns at index inside range, moving what sits from index to
     * the range end outward by count, then styling the new slots from the row or column at
     * styleIndex. Only the columns (or rows) of the range are touched.
     */
    @Override
    public void fieldInsertRowCol(CellArea range, int index, int count, int styleIndex, boolean isrow,
                                  boolean allowSize) {
        if (getSheet() == null) return;
        int startCol = range.getC();
        int colCount = range.getCc();
        int startRow = range.getR();
        int rowCount = range.getRc();
        if (isrow) {//insertRow
            // The style row is looked up once, before any rows are moved.
            XSSFRow styleRow = getSheet().getRow(styleIndex);
            //先从后往前移动行
            for (int i = startRow + rowCount - 1; i >= index; i--) {
                // Copies run from the range's last row up to index so that each row is read before
                // a lower row is copied on top of it. Example: range rows 2–5, index 3, count 2
                // copies row 5→7, then 4→6, then 3→5.
                XSSFRow oldRow = getSheet().getRow(i);
                XSSFRow toRow = getSheet().getRow(i + count);
                if (oldRow != null) {
                    if (toRow == null) {
                        getSheet().createRow(i + count);
                    }
                    // Only columns startCol to startCol+colCount−1 are copied; copyRow also
                    // receives templateHelper's style list.
                    getPoiHelper().copyRow(getSheet(), i, i + count, startCol, colCount, templateHelper.getStyles());
                }
            }
            //循环生成新行
            for (int i = index; i < index + count; i++) {
                // New slots are rows index to index+count−1; rows that still exist keep their
                // cells, which are then restyled column by column.
                XSSFRow newRow = getSheet().getRow(i);
                if (null == newRow) {
                    newRow = getSheet().createRow(i);
                }
                // For rows, allowSize only governs copying the row-level style; the per-cell
                // styles below are copied whenever the style row exists.
                if (allowSize) {
                    if (styleRow != null) {//allowSize控制是否复制行样式
                        CellStyle rowStyle = styleRow.getRowStyle();
                        newRow.setRowStyle(rowStyle);
                    }
                }
                //循环设置单元格样式
                for (int j = startCol; j < startCol + colCount; j++) {
                    XSSFCell cell = newRow.getCell(j);
                    if (null == cell) {
                        cell = newRow.createCell(j);
                    }
                    // Each new cell takes the style of the cell in the same column of the style
                    // row, when that cell exists.
                    if (styleRow != null) {
                        XSSFCell cell1 = styleRow.getCell(j);
                        //from cell
                        if (cell1 != null) {
                            cell.setCellStyle(cell1.getCellStyle());
                        }
                    }
                }
            }
        } else {//insertCol
            //先从行最大列开始移动数据到新列
            for (int i = startRow; i < startRow + rowCount; i++) {
                // Column insert works row by row within the range; rows that do not exist are
                // skipped.
                XSSFRow row = getSheet().getRow(i);
                if (row == null) {
                    continue;
                }
                for (int j = startCol + colCount - 1; j >= index; j--) {
                    // Walks from the range's last column down to index, copying each existing cell
                    // count columns to the right so no cell is overwritten before it is read.
                    // Missing source cells are skipped.
                    XSSFCell fromCell = row.getCell(j);
                    if (fromCell == null) {
                        continue;
                    }
                    XSSFCell toCell = row.getCell(j + count);
                    POIHelper.copyCell(getWorkbook(), fromCell, toCell);
                }
                //循环设置单元格样式
                for (int j = index; j < index + count; j++) {
                    // New cells index to index+count−1 are created if missing; unlike the row
                    // case, their style comes from column styleIndex of the same row and only when
                    // allowSize is true.
                    XSSFCell cell = row.getCell(j);
                    if (null == cell) {
                        cell = row.createCell(j);
                    }
                    XSSFCell cell1 = row.getCell(styleIndex);
                    if (allowSize && cell1 != null) {
                        cell.setCellStyle(cell1.getCellStyle());
                    }
                }
            }
        }
    }


    /**
     * Same as the six-argument form with allowSize true, so inserted rows also copy the style
     * row's row-level style.
     */
    @Override
    public void fieldInsertRowCol(CellArea range, int index, int count, int styleIndex, boolean isrow) {
        fieldInsertRowCol(range, index, count, styleIndex, isrow, true);
    }

    /**
     * 删除行列
     *
     * @param range
     * @param index
     * @param count
     * @param isrow
     * @see ISpreadContainer#fieldDeleteRowCol(CellArea, int, int, boolean)
     */
    @Override
    public void fieldDeleteRowCol(CellArea range, int index, int count, boolean isrow) {
        XSSFSheet sheet = getSheet();
        if (sheet == null)
            return;
        // templateHelper is given this container's POIHelper before the call, so both use the same
        // helper instance.
        templateHelper.setPoiHelper(getPoiHelper());
        templateHelper.fieldDeleteRowCol(sheet, range, index, count, isrow);
    }

    @Override
    public void setFListCells(List<ECell> cells, boolean fuzzyQuery, boolean combobox) {
        this.setFListCells(cells, fuzzyQuery, combobox, false);
    }

    /**
     * Rows mapped to the sets of columns that setFListCellsByRow marked as combobox cells; each
     * call replaces the whole map.
     */
    private Map<Integer, Set<Integer>> enumRowMap = null;//行枚举列
    private Map<Integer, Set<Integer>> enumColMap = null;//列枚举行

    private Map<Integer, Set<Integer>> enumF7RowMap = null;//普通枚举行
    private Map<Integer, Set<Integer>> enumF7ColMap = null;//普通枚举列

    public Map<Integer, Set<Integer>> getEnumRowMap() {
        return enumRowMap;
    }

    public void setEnumRowMap(Map<Integer, Set<Integer>> enumRowMap) {
        this.enumRowMap = enumRowMap;
    }

    public Map<Integer, Set<Integer>> getEnumColMap() {
        return enumColMap;
    }

    public void setEnumColMap(Map<Integer, Set<Integer>> enumColMap) {
        this.enumColMap = enumColMap;
    }

    public Map<Integer, Set<Integer>> getEnumF7RowMap() {
        return enumF7RowMap;
    }

    public void setEnumF7RowMap(Map<Integer, Set<Integer>> enumF7RowMap) {
        this.enumF7RowMap = enumF7RowMap;
    }

    public Map<Integer, Set<Integer>> getEnumF7ColMap() {
        return enumF7ColMap;
    }

    public void setEnumF7ColMap(Map<Integer, Set<Integer>> enumF7ColMap) {
        this.enumF7ColMap = enumF7ColMap;
    }

    public void setCurrentCellEnumItems(List<Object> currentCellEnumItems) {
        this.currentCellEnumItems = currentCellEnumItems;
    }

    /**
     * 按行设置列表了的单元格
     *
     * @param cells
     * @param fuzzyQuery
     * @param combobox
     * @see ISpreadContainer#setFListCellsByRow(List, boolean, boolean)
     */
    @Override
    public void setFListCellsByRow(List<ECell> cells, boolean fuzzyQuery, boolean combobox) {
        // Groups the cells by row into a new map: combobox cells fill enumRowMap and the others
        // fill enumF7RowMap. Each call discards the earlier map of the same kind, and fuzzyQuery
        // is not used.
        if (combobox) {
            enumRowMap = new HashMap<>(16);

            for (ECell cell : cells) {
                Set<Integer> cols = enumRowMap.computeIfAbsent(cell.getRow(), t -> new HashSet<>(16));
                cols.add(cell.getCol());
            }
        } else {
            enumF7RowMap = new HashMap<>(16);
            for (ECell cell : cells) {
                Set<Integer> cols = enumF7RowMap.computeIfAbsent(cell.getRow(), t -> new HashSet<>(16));
                cols.add(cell.getCol());
            }
        }
    }

    /**
     * 按列设置列表了的单元格
     *
     * @param cells
     * @param fuzzyQuery
     * @param combobox
     * @see ISpreadContainer#setFListCellsByCol(List, boolean, boolean)
     */
    @Override
    public void setFListCellsByCol(List<ECell> cells, boolean fuzzyQuery, boolean combobox) {
        // Mirror of setFListCellsByRow keyed by column: each column maps to its set of rows,
        // stored in enumColMap for combobox cells and in enumF7ColMap otherwise.
        if (combobox) {
            enumColMap = new HashMap<>(16);
            for (ECell cell : cells) {
                Set<Integer> rows = enumColMap.computeIfAbsent(cell.getCol(), t -> new HashSet<>(16));
                rows.add(cell.getRow());
            }
        } else {
            enumF7ColMap = new HashMap<>(16);
            for (ECell cell : cells) {
                Set<Integer> rows = enumF7ColMap.computeIfAbsent(cell.getCol(), t -> new HashSet<>(16));
                rows.add(cell.getRow());
            }
        }
    }

    /**
     * @param cells
     * @param fuzzyQuery
     * @param combobox
     * @param quickAddNew
     * @see ISpreadContainer#setFListCells(List, boolean, boolean, boolean)
     */
    @Override
    public void setFListCells(List<ECell> cells, boolean fuzzyQuery, boolean combobox, boolean quickAddNew) {
    }

    @Override
    public void setFListCellArea(List<CellArea> cellAreas, boolean fuzzyQuery, boolean combobox) {
        this.setFListCellArea(cellAreas, fuzzyQuery, combobox, false, false);
    }

    /**
     * 显示F7按钮
     *
     * @param comboboxCells
     * @see ISpreadContainer#setComboCell(List)
     */
    @Override
    public void setComboCell(List<ComboboxCell> comboboxCells) {

    }

    /**
     * 设置单元格按钮 区域设置
     *
     * @param buttonCells
     * @see ISpreadContainer#setBtnCell(List)
     */
    @Override
    public void setBtnCell(List<ButtonCell> buttonCells) {

    }

    /**
     * 设置自定义F7按钮
     *
     * @param buttonCells
     * @see ISpreadContainer#setCustomBtnCell(List)
     */
    @Override
    public void setCustomBtnCell(List<ButtonCell> buttonCells) {

    }

    /**
     * 设置自定义控件比如批注状态颜色框
     *
     * @param redPointCells
     * @see ISpreadContainer#setCellTag(List)
     */
    @Override
    public void setCellTag(List<RedPointCell> redPointCells) {

    }

    /**
     * 删除行上的自定义控件
     *
     * @param rowIndex
     * @param count
     * @param startCol
     * @param endCol
     * @see ISpreadContainer#clearRowCellTags3(int, int, int, int)
     */
    @Override
    public void clearRowCellTags3(int rowIndex, int count, int startCol, int endCol) {

    }

    /**
     * 删除自定义控件
     *
     * @param colIndex
     * @param count
     * @param startRow
     * @param endRow
     * @see ISpreadContainer#clearColCellTags3(int, int, int, int)
     */
    @Override
    public void clearColCellTags3(int colIndex, int count, int startRow, int endRow) {

    }

    /**
     * 重置sheet
     *
     * @param areas
     * @see ISpreadContainer#resetCell(List)
     */
    @Override
    public void resetCell(List<CellArea> areas) {

    }

    /**
     * 用于获取json,主要用于页面操作
     *
     * @param callBack_MethodName
     * @see ISpreadContainer#getSpreadJson(String)
     */
    @Override
    public void getSpreadJson(String callBack_MethodName) {

    }

    /**
     * 获取区域样式
     *
     * @param area
     * @param si
     * @param callBack_MethodName
     * @see ISpreadContainer#getRangeStyles(List, String, String)
     */
    @Override
    public void getRangeStyles(List<Object> area, String si, String callBack_MethodName) {

    }

    /**
     * 获取锁定单元格
     *
     * @param compression
     * @param si
     * @param callBack_MethodName
     * @see ISpreadContainer#getLockedCells(boolean, String, String)
     */
    @Override
    public void getLockedCells(boolean compression, String si, String callBack_MethodName) {

    }

    /**
     * Holds the last list passed to setLookupData or setCurrentCellEnumItems.
     */
    private List<Object> currentCellEnumItems = new ArrayList<>(16);//行列枚举，暂时存放设置的值

    public List<Object> getCurrentCellEnumItems() {
        return currentCellEnumItems;
    }

    /**
     * 设置查阅数据，这里为设置枚举
     *
     * @param cell
     * @param data
     * @see ISpreadContainer#setLookupData(ECell, Object)
     */
    @Override
    public void setLookupData(ECell cell, Object data) {
        // Replaces currentCellEnumItems with data, which must be a List; a null data keeps the
        // previous items, and the cell argument is not used.
        if (data != null) {
            currentCellEnumItems = (List<Object>) data;
        }
    }

    /**
     * 设置自定义公式
     *
     * @param cells
     * @see ISpreadContainer#setCustomFormulaCell(List)
     */
    @Override
    public void setCustomFormulaCell(List<ECell> cells) {
    }

    /**
     * 自定义公式
     *
     * @see ISpreadContainer#setAllCustomFormulaCell
     */
    @Override
    public void setAllCustomFormulaCell() {
    }


    /**
     * @param customFormulas
     * @see ISpreadContainer#registerCustomFormula(List)
     */
    @Override
    public void registerCustomFormula(List<CustomFormula> customFormulas) {

    }

    /**
     * 设置公式
     *
     * @param formulaCells
     * @see ISpreadContainer#setFormula(List)
     */
    @Override
    public void setFormula(List<FormulaCell> formulaCells) {

    }

    /**
     * 当用户双击了单元格时，激活此单元格。主要用于页面操作
     *
     * @param cellArea
     * @param triggerSel
     * @see ISpreadContainer#setSelections(CellArea, boolean)
     */
    @Override
    public void setSelections(CellArea cellArea, boolean triggerSel) {

    }

    /**
     * 当用户双击了单元格时，激活此单元格。主要用于页面操作
     *
     * @param cellArea
     * @see ISpreadContainer#setSelections(CellArea)
     */
    @Override
    public void setSelections(CellArea cellArea) {

    }

    /**
     * 导出Excel
     *
     * @param fileName 文件名称,带后缀
     * @see ISpreadContainer#exportExcelFile(String)
     */
    @Override
    public void exportExcelFile(String fileName) {

    }

    /**
     * 锁定一些工具栏
     *
     * @param lockItems
     * @param unlockItems
     * @see ISpreadContainer#lockToolbarItems(List, List)
     */
    @Override
    public void lockToolbarItems(List<ToolBarItemsEnum> lockItems, List<ToolBarItemsEnum> unlockItems) {

    }

    /**
     * @param hideItems
     * @param showItems
     * @see ISpreadContainer#hideContextMenuItems(List, List)
     */
    @Override
    public void hideContextMenuItems(List<ContextMenuItemsEnum> hideItems, List<ContextMenuItemsEnum> showItems) {

    }

    /**
     * 按key隐藏或显示右键菜单项
     *
     * @param hideItems
     * @param showItems
     * @see ISpreadContainer#hideContextMenuItemsByKey(List, List)
     */
    @Override
    public void hideContextMenuItemsByKey(List<String> hideItems, List<String> showItems) {

    }

    /**
     * 批量添加指定workArea右键菜单项
     *
     * @param callBackMethod
     * @param title
     * @param contextMenuWorkArea
     * @see ISpreadContainer#addContextMenuItems(String, String, ContextMenuWorkArea)
     */
    @Override
    public void addContextMenuItems(String callBackMethod, String title, ContextMenuWorkArea contextMenuWorkArea) {

    }

    /**
     * 删除任务栏指定类型按钮
     *
     * @param name
     * @see ISpreadContainer#deleteContextMenuItems(String[])
     */
    @Override
    public void deleteContextMenuItems(String[] name) {

    }

    /**
     * 设置详细信息页签左侧文本展示
     *
     * @param text
     * @see ISpreadContainer#setDisplayLeftText(String)
     */
    @Override
    public void setDisplayLeftText(String text) {

    }

    /**
     * 设置详细信息页签中部文本展示
     *
     * @param text
     * @see ISpreadContainer#setDisplayCenterText(String)
     */
    @Override
    public void setDisplayCenterText(String text) {

    }

    /**
     * 清除指定区域的样式，而且会重置一些样式，比如锁定样式会被清除
     *
     * @param cellAreas
     * @see ISpreadContainer#clearCellsStyle(List)
     */
    @Override
    public void clearCellsStyle(List<CellArea> cellAreas) {

    }

    /**
     * 锁定工具栏 参数1：需要控制的按钮集合 参数2：不需要控制的按钮集合
     *
     * @param needControl
     * @param notneedControl
     * @see ISpreadContainer#controlToolbarItems(List, List)
     */
    @Override
    public void controlToolbarItems(List<ToolBarItemsEnum> needControl, List<ToolBarItemsEnum> notneedControl) {

    }

    /**
     * 初始化时收起工具栏
     *
     * @see ISpreadContainer#closeToolbar()
     */
    @Override
    public void closeToolbar() {

    }

    /**
     * 初始化时收起工具栏,并设置显示展开工具栏的箭头按钮
     *
     * @see ISpreadContainer#closeToolbar(Boolean)
     */
    @Override
    public void closeToolbar(Boolean showExpandBtnVisible) {

    }

    /**
     * 控制工具栏显示关闭按钮
     *
     * @param visible
     * @see ISpreadContainer#setToolbarExpandBtnVisible(Boolean)
     */
    @Override
    public void setToolbarExpandBtnVisible(Boolean visible) {
    }

    /**
     * 固定sheet
     *
     * @param frozenInfo
     * @see ISpreadContainer#frozenSheet(SheetFrozenInfo)
     */
    @Override
    public void frozenSheet(SheetFrozenInfo frozenInfo) {
        // c and r are the counts of frozen columns and rows passed to POI as colSplit and
        // rowSplit. When both tr and tc are set, they are passed as POI's third and fourth
        // arguments (leftmost column, top row). The Integer values are unboxed, so r and c must be
        // non-null.
        XSSFSheet sheet = getSheet();
        if (sheet == null)
            return;
        Integer r = frozenInfo.getR();
        Integer c = frozenInfo.getC();
        Integer tr = frozenInfo.getTr();
        Integer tc = frozenInfo.getTc();
        if (tr != null && tc != null) {//拆分
            sheet.createFreezePane(c, r, tr, tc);
        } else {//冻结
            sheet.createFreezePane(c, r);
        }
    }

    /**
     * 设置行高自适应
     *
     * @param rows
     * @see ISpreadContainer#setRowsAutoFit(List)
     */
    @Override
    public void setRowsAutoFit(List<Integer> rows) {
    }

    /**
     * 设置列宽自适应
     *
     * @param cols
     * @see ISpreadContainer#setColsAutoFit(List)
     */
    @Override
    public void setColsAutoFit(List<Integer> cols) {
        XSSFSheet sheet = getSheet();
        if (sheet == null)
            return;
    }

    /**
     * 设置 快捷键
     *
     * @param shortcut
     * @see ISpreadContainer#setShortcutKey(Shortcut)
     */
    @Override
    public void setShortcutKey(Shortcut shortcut) {
    }

    /**
     * 设置工作簿属性
     *
     * @param workbookOptions
     * @see ISpreadContainer#setWorkbookOptions(WorkbookOptions)
     */
    @Override
    public void setWorkbookOptions(WorkbookOptions workbookOptions) {
    }

    /**
     * 展示一个状态的文本内容配置
     *
     * @param status
     * @param cellMsg
     * @param convertStatus
     * @see ISpreadContainer#setDisplayContent(String, String, String)
     */
    @Override
    public void setDisplayContent(String status, String cellMsg, String convertStatus) {

    }

    /**
     * 展示一个状态的文本内容配置
     *
     * @param attachement
     * @param status
     * @param cellMsg
     * @param convertStatus
     * @param unit
     * @see ISpreadContainer#setDisplayContent(String, String, String, String, String)
     */
    @Override
    public void setDisplayContent(String attachement, String status, String cellMsg, String convertStatus, String unit) {

    }

    @Override
    public void getColumnsWidth(Integer[] cols, String callBackMethodName) {

    }

    @Override
    public void getColumnsWidth(List<Integer> cols, String callBackMethodName) {

    }

    @Override
    public void getRowsHeight(Integer[] rows, String callBackMethodName) {

    }

    @Override
    public void getRowsHeight(List<Integer> rows, String callBackMethodName) {

    }

    @Override
    public void setOutlineColumn(int col, Boolean showCheckBox, Integer maxLevel, boolean default_collapsed) {

    }

    @Override
    public void setOutlineColumn(int col, Boolean showCheckBox, Integer maxLevel, Map<Integer, Boolean> collapsedFlags) {

    }

    @Override
    public void getOutlineColumnNode(int si, String callbackMethod) {

    }

    @Override
    public void setVirtualMode(String callbackMethod, boolean isopen) {

    }

    @Override
    public void setVirtualMode(String callbackMethod, boolean isopen, Integer delay) {

    }

    @Override
    public void addSheets(int index, String name, int rc, int cc) {

    }

    @Override
    public void updateCellValueAddSheet(List<Map<String, Object>> parameters, int si) {

    }

    @Override
    public void setColumnsWidthAddSheet(Map<String, Object> parasmap) {

    }

    @Override
    public void appendRowColsAddSheet(int rows, int cols, int si) {

    }

    @Override
    public void setCol0rRowGroupbyOnesheet(int count, int index, int si, boolean isRow) {

    }

    @Override
    public void expandRowOrColOutlines(int maxlevels, boolean expand, int si, boolean isRow) {

    }

    @Override
    public void insertRowColAddSheet(List<Integer> rowindexs, List<Integer> colindexs, int si) {

    }

    @Override
    public void setCellStyleAddSheet(List<AreasStyle> areasStyles, int si) {

    }

    @Override
    public void setCellTags(List<Map<String, Object>> cellTags) {

    }

    /**
     * 设置批注
     *
     * @param data
     * @param si
     */
    @Override
    public void setComment(List<Map<String, Object>> data, int si) {
        // Attaches the text under "v" as a comment to each existing cell at ("r", "c"), replacing
        // any comment it already has; entries whose row or cell does not exist are skipped.
        XSSFSheet sheet = getSheet();
        if (sheet == null)
            return;
        // Comments are created through the sheet's drawing, which createDrawingPatriarch returns,
        // creating it if the sheet has none.
        XSSFDrawing drawingPatriarch = sheet.createDrawingPatriarch();
        // si is passed as all four offset values of the anchor; the cell positions are set per
        // entry below.
        XSSFClientAnchor xssfClientAnchor = new XSSFClientAnchor(si, si, si, si, 0, 0, 0, 0);
        for (Map<String, Object> datum : data) {
            // Concatenating with "" lets r and c arrive as Integer, Long or numeric String;
            // anything else makes parseInt throw.
            int r = Integer.parseInt("" + datum.get("r"));
            int c = Integer.parseInt("" + datum.get("c"));
            String v = datum.get("v") + "";
            XSSFRow row = sheet.getRow(r);
            if (row != null) {
                XSSFCell cell = row.getCell(c);
                if (cell != null) {
                    // A cell holds one comment, so the existing comment is removed before a new
                    // one is set.
                    if (cell.getCellComment() != null) {
                        cell.removeCellComment();
                    }
                    // The one anchor is repositioned for each cell: the comment box spans columns
                    // c to c+2 and rows r to r+4 next to the cell.
                    xssfClientAnchor.setCol1(c);
                    xssfClientAnchor.setRow1(r);
                    xssfClientAnchor.setCol2(c + 2);
                    xssfClientAnchor.setRow2(r + 4);
                    XSSFComment cellComment = drawingPatriarch.createCellComment(xssfClientAnchor);
                    cellComment.setString(v);
                    cell.setCellComment(cellComment);
                }
            }
        }
    }


    @Override
    public void addContextMenuItems(String callBackMethod, String title, List<Map<String, Object>> subMenus, ContextMenuWorkArea contextMenuWorkArea) {

    }

    @Override
    public void addContextMenuItems(List<MenuItem> menuItems, ContextMenuWorkArea contextMenuWorkArea) {

    }

    @Override
    public void hideShowContextMenuItems(List<MenuItem> hideItems, List<MenuItem> showItems) {

    }

    /**
     * 在{@code rowindexs}中各行的下方插入新行
     *
     * @param rowindexs
     * @param copyStyle
     */
    @Override
    public void insertRowsBelow(List<Integer> rowindexs, boolean copyStyle) {
        // Inserts one empty row below each index in rowindexs. Everything from the first listed
        // row + 1 onward is shifted down by the list size, then new rows are created at each index
        // + 1. The list must be ascending and consecutive for the new rows to land in the gap
        // opened by the shift.
        if (getSheet() == null)
            return;
        if (CollectionUtils.isEmpty(rowindexs))
            return;
        Sheet sheet = getSheet();
        // Example: rowindexs [3, 4] shifts rows from 4 down by 2 and then creates rows 4 and 5,
        // styled from row 3.
        int startShiftRowIndex = rowindexs.get(0) + 1;//提取插入行的第1行所在的行索引
        int styleRowIndex = startShiftRowIndex - 1;//此处-1，因为插入行是在第1行下插入，所以样式需要从第1行提取
        int lastRowNo = sheet.getLastRowNum();//获取工作表的最后一行行数
        // When the sheet ends before the shift start, the end is pushed past it so shiftRows still
        // gets a start not beyond its end.
        if (lastRowNo < startShiftRowIndex) {
            lastRowNo = startShiftRowIndex + 1;
        }
        // 删除合并单元格记录的公式
        for (Integer rowIndex : rowindexs) {
            // Formulas are removed from each target row before the shift moves those rows down.
            POIHelper.removeRowFormula(sheet, rowIndex + 1);
        }
        // The container itself is passed to shiftRows, along with the start and end rows and the
        // number of positions to move.
        POIHelper.shiftRows(startShiftRowIndex, lastRowNo, rowindexs.size(), sheet, this, true);
        Row row;
        // The style row sits just above the shift start, so it is unaffected by the shift and can
        // be read afterwards.
        Row styleRow = sheet.getRow(styleRowIndex);//样式行，可以从此行提取样式
        int i = 0;
        for (Integer rowIndex : rowindexs) {
            // Cancellation is checked on the 1st, 1001st, 2001st... created row, keeping the check
            // cheap on large inserts.
            if (i++ % 1000 == 0) {
                ExportExceptionHelper.getInstance().judgeExportCancel(exportLogId);
            }
            // createRow here makes an empty row in the gap opened by the shift.
            row = sheet.createRow(rowIndex + 1);//在该行下方新建行
            //移动后复制样式
            if (copyStyle) {
                if (styleRow != null) {
                    POIHelper.copyRowStyle(row, styleRow);
                }
            }
        }

    }

    /**
     * 从指定的位置{@code rowIndex},插入{@code count}行
     *
     * @param rowIndex
     * @param count
     * @param copyStyle
     */
    @Override
    public void insertRowsBelow(int rowIndex, int count, boolean copyStyle) {
        // Inserts count empty rows directly below rowIndex. Example: rowIndex 3, count 2 clears
        // formulas in rows 4 and 5, shifts rows 4..last down by 2, then creates rows 4 and 5
        // styled from row 3. A count of zero or less creates no rows.
        Sheet sheet = getSheet();
        if (sheet == null) {
            return;
        }
        // 删除插入行的合并单元格公式
        rowIndex = rowIndex + 1; // 插入行的索引
        // After the increment, rowIndex is the first inserted row, so formulas are removed from
        // rows rowIndex to rowIndex+count−1.
        for (int i = 0; i < count; i++) {
            POIHelper.removeRowFormula(sheet, rowIndex + i);
        }
        Row row;
        // Read before the shift; row rowIndex−1 is above the shifted block, so it stays the same
        // row afterwards.
        Row styleRow = sheet.getRow(rowIndex - 1); // 样式从原rowIndex行提取
        int lastRowNo = sheet.getLastRowNum();
        if (lastRowNo < rowIndex) {
            lastRowNo = rowIndex + 1;
        }
        // If the sheet ends before the insert point, the end was raised to rowIndex+1 so shiftRows
        // gets a valid range.
        POIHelper.shiftRows(rowIndex, lastRowNo, count, sheet, this, true); // 往下移动行
        for (int i = 0; i < count; i++) {
            // Cancellation is checked on iterations 0, 1000, 2000...
            if (i % 1000 == 0) {
                ExportExceptionHelper.getInstance().judgeExportCancel(exportLogId);
            }
            row = sheet.createRow(rowIndex++); // 移动后新建行
            //移动后复制样式
            if (copyStyle) {
                if (styleRow != null) {
                    POIHelper.copyRowStyle(row, styleRow);
                }
            }
        }
    }

    @Override
    public void insertColsAfter(int colIndex, int count, boolean copyStyle) {

    }

    /**
     * 设置行隐藏
     *
     * @param rowindexs
     * @param isVisible
     * @see ISpreadContainer#setRowsVisible(List, boolean)
     */
    @Override
    public void setRowsVisible(List<Integer> rowindexs, boolean isVisible) {
        // Hiding replaces each cell in the listed rows with a new cell of the same type and style,
        // which empties its value, and then sets the row height to 0. Missing rows are skipped,
        // and isVisible true does nothing.
        XSSFSheet sheet = getSheet();
        if (sheet == null)
            return;
        XSSFRow row;
        if (!isVisible) {
            for (Integer rowindex : rowindexs) {
                row = sheet.getRow(rowindex);
                if (row == null)
                    continue;
                // getFirstCellNum is −1 on a row without cells, so the i >= 0 guard skips that
                // index; getLastCellNum is one past the last cell, where getCell returns null.
                for (int i = row.getFirstCellNum(); i <= row.getLastCellNum(); i++) {
                    if (i >= 0) {
                        XSSFCell cell = row.getCell(i);
                        if (cell != null) {
                            // Creating a cell at an occupied column replaces the old cell in POI,
                            // which drops the value and keeps only the type and style copied
                            // below.
                            XSSFCell emptyCell = row.createCell(cell.getColumnIndex());
                            emptyCell.setCellType(cell.getCellType());
                            emptyCell.setCellStyle(cell.getCellStyle());
                        }
                    }

                }
                // A zero height keeps the row in the sheet while showing it with no visible
                // height.
                row.setHeightInPoints(0);
            }
        }
    }

    /**
     * 设置列隐藏
     *
     * @param colindexs
     * @param isVisible
     * @see ISpreadContainer#setColumnsVisible(List, boolean)
     */
    @Override
    public void setColumnsVisible(List<Integer> colindexs, boolean isVisible) {
        // Hiding marks each listed column as hidden and also empties its cells in every existing
        // row, keeping their type and style. isVisible true does nothing.
        XSSFSheet sheet = getSheet();
        if (sheet == null)
            return;
        if (!isVisible) {
            for (Integer colindex : colindexs) {
                // Columns are flagged hidden first; then every existing row from the first to the
                // last row number is scanned.
                sheet.setColumnHidden(colindex, true);
            }
            for (int i = sheet.getFirstRowNum(); i <= sheet.getLastRowNum(); i++) {
                XSSFRow row = sheet.getRow(i);
                if (row == null) {
                    continue;
                }
                for (Integer colindex : colindexs) {
                    if (colindex < 0) {
                        continue;
                    }
                    XSSFCell cell = row.getCell(colindex);
                    if (cell == null) continue;
                    // Replacing the cell with a fresh one at the same column drops its value, as
                    // in setRowsVisible.
                    XSSFCell emptyCell = row.createCell(colindex);
                    emptyCell.setCellType(cell.getCellType());
                    emptyCell.setCellStyle(cell.getCellStyle());
                }
            }
        }
    }

    @Override
    public void setFListCells(List<ECell> cells, boolean fuzzyQuery, boolean combobox, boolean showAddBtnWhenNoData, boolean lockClickable) {
        this.setFListCells(cells, fuzzyQuery, combobox, false);
    }

    @Override
    public void setFListCellArea(List<CellArea> cellAreas, boolean fuzzyQuery, boolean combobox, boolean showAddBtnWhenNoData, boolean lockClickable) {

    }

    /**
     * 设置列或者行的分组展开结构
     *
     * @param cellGroupNodeInfos
     */
    @Override
    public void setGroupColNode(Collection<CellGroupNodeInfo> cellGroupNodeInfos) {

    }

    /**
     * 是否显示页签右下角的工具栏
     *
     * @param visible
     */
    @Override
    public void setStatusBarVisible(Boolean visible) {

    }

    /**
     * Always asks to create a missing row and cell, so it returns null only when there is no
     * sheet.
     */
    protected Cell getCell(int row, int col) {
        return getCell(row, col, true);
    }

    /**
     * Looks up the cell at zero-based row and column; with createIfNotExist true any missing row
     * or cell is created, and with false the result may be null.
     */
    protected Cell getCell(int row, int col, boolean createIfNotExist) {
        Cell cell = null;
        XSSFSheet sheet = getSheet();
        if (sheet == null)
            return cell;
        Row row1 = sheet.getRow(row);
        if (row1 == null && createIfNotExist) {
            row1 = sheet.createRow(row);
        }
        if (row1 != null) {
            cell = row1.getCell(col);
            if (cell == null && createIfNotExist) {
                cell = row1.createCell(col);
            }
        }
        return cell;
    }

    private XSSFSheet sheet = null;

    /**
     * Resolves the working sheet once and caches it in the sheet field: by sheetName when it is
     * set, else the first sheet. While no sheet is found the field stays null and each call tries
     * again.
     */
    public XSSFSheet getSheet() {
        if (sheet == null) {
            if (StringUtils.isNotEmpty(sheetName)) {
                sheet = getSheet(sheetName);
            }
            if (sheet == null) {
                sheet = getSheet(0);
            }
        }
        return sheet;
    }

    /**
     * Returns null without caching when the workbook has no sheets; getWorkbook creates an empty
     * workbook if none exists yet.
     */
    private XSSFSheet getSheet(int index) {
        if (sheet == null) {
            if (getWorkbook() == null || getWorkbook().getNumberOfSheets() == 0) {
                return sheet;
            }
            sheet = getWorkbook().getSheetAt(index);
        }
        return sheet;
    }

    /**
     * Caches whatever getSheet(name) returns, including null for an unknown name, in which case
     * getSheet() falls back to index 0.
     */
    private XSSFSheet getSheet(String sheetName) {
        if (sheet == null) {
            sheet = getWorkbook().getSheet(sheetName);
        }
        return sheet;
    }

    /**
     * Switches the cached sheet directly. An unknown name leaves the cache null, so the next
     * getSheet() looks up by the new name again and then falls back to sheet 0.
     */
    public void setCurrentSheet(String sheetName) {
        sheet = getWorkbook().getSheet(sheetName);
        this.sheetName = sheetName;
    }

    public XSSFWorkbook getWorkbook() {
        return getWorkbook(true);
    }

    public void setWorkbook(XSSFWorkbook workbook) {
        this.workbook = workbook;
    }

    /**
     * With createIfNotExist true a missing workbook is replaced by a new empty XSSFWorkbook; with
     * false the result may be null.
     */
    public XSSFWorkbook getWorkbook(boolean createIfNotExist) {
        if (workbook == null && createIfNotExist) {
            workbook = new XSSFWorkbook();
        }
        return workbook;
    }

    @Override
    public void endProxy() {

    }

    /**
     * Compared against the EBFIX number in setCellStyle to choose how area counts are read.
     */
    public String getTemplateType() {
        return templateType;
    }

    public void setTemplateType(String templateType) {
        this.templateType = templateType;
    }

    /**
     * Passed to every judgeExportCancel call in rebuildSpread, the conversion and the row-insert
     * loops; set only through the constructors.
     */
    private Long exportLogId;
}
