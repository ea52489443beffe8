/*
 * Reads Excel workbooks and turns each data row into a map holding a "number" and a "name" taken
 * from the first two cells of the row. execute gives every workbook its own ValidResult, appends
 * it to the caller's list, and collects the rows that transMembers returns. transMembers reads
 * each sheet of the workbook in turn and measures the head row to find where a row's data ends. It
 * records a row error whenever the number or the name is empty. A workbook with any such error
 * returns null instead of its rows.
 */
package kd.epm.eb.olap.service.view.handler;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.common.utils.CollectionUtils;
import kd.epm.eb.common.utils.LogStats;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.excelImport.BgWorkBook;
import kd.epm.eb.common.utils.excelImport.POIUtils;
import kd.epm.eb.olap.service.view.context.SaveMemberContext;
import kd.epm.eb.olap.service.view.valid.ValidResult;

import org.apache.poi.xssf.eventusermodel.XSSFReader;
import org.jetbrains.annotations.NotNull;

public class MetricEnumExcelImportHandler{
    /**
     * The logger is created for MemberExcelImportHandler's class, so this handler's entries appear
     * under that class name.
     */
    public static final Log log = LogFactory.getLog(MemberExcelImportHandler.class);

    private final SaveMemberContext context;
    /**
     * Rows 0 to 2 are never read as data, because the loop in transMembers only accepts rows from
     * getBeginDataRowIndex onward; row 2 supplies only the column width.
     */
    public static final int HEAD_ROW_INDEX = 2;
    public static final int DATA_ROW_INDEX = 3;

    protected int getBeginDataRowIndex() {
        return DATA_ROW_INDEX;
    }

    /**
     * The loop tests rowIndex <= this value, so index 100000 itself is still read; that makes at
     * most 100001 rows per sheet counted from 0.
     */
    protected int getMaxRowCount() {
        return 100_000;
    }

    protected int getHeadRowIndex() {
        return HEAD_ROW_INDEX;
    }

    protected SaveMemberContext getContext() {
        return this.context;
    }

    public MetricEnumExcelImportHandler(SaveMemberContext context) {
        this.context = context;
    }

    /**
     * A null or empty list returns an immutable empty list and leaves workBookValid untouched.
     * Otherwise exactly one ValidResult is appended per workbook, in workbook order, so callers
     * can pair results with workbooks by position. In that case workBookValid must not be null.
     */
    public List<Map<String, String>> execute(List<BgWorkBook> workbooks, List<ValidResult<String>> workBookValid, @NotNull LogStats stats) throws Exception {
        if (workbooks != null && !workbooks.isEmpty()) {
            List<Map<String, String>> result = new ArrayList(16);

            for (BgWorkBook workBook : workbooks) {
                ValidResult<String> valid = new ValidResult();
                workBookValid.add(valid);
                // transMembers returns null for a workbook with any row error, so such a workbook
                // adds no rows to the combined result.
                List<Map<String, String>> transResult = this.transMembers(workBook, valid, stats);
                if (CollectionUtils.isNotEmpty(transResult)) {
                    result.addAll(transResult);
                }
            }

            return result;
        } else {
            return Collections.emptyList();
        }
    }

    protected List<Map<String, String>> transMembers(BgWorkBook workbook, ValidResult<String> workValid, @NotNull LogStats stats) throws Exception {
        stats.addInfo("begin-loadAndValid-sheet.");
        List<Map<String, String>> result = new ArrayList(16);
        XSSFReader.SheetIterator iterator = workbook.getSheetIterator();

        while(iterator.hasNext()) {
            InputStream sheetInput = iterator.next();

            try {
                BgWorkBook.BgSheet sheet = workbook.parse(iterator.getSheetName(), sheetInput);
                String[] row = sheet.get(this.getHeadRowIndex());
                // The head row's length sets the column width handed to POIUtils.isBreak. When the
                // head row is missing, the sheet's column count is used instead.
                int lastCellNum = row != null ? row.length : sheet.getColCount();
                int rowCount = sheet.getRowCount();

                for(int rowIndex = 0; rowIndex < rowCount && rowIndex <= this.getMaxRowCount(); ++rowIndex) {
                    row = sheet.get(rowIndex);
                    // Rows for which isBreak returns true are skipped, not treated as an end: the
                    // loop still goes on to the next row.
                    if (rowIndex >= this.getBeginDataRowIndex() && !POIUtils.isBreak(row, lastCellNum)) {
                        Map<String, String> rowValue = this.getRowValue(row);
                        if (rowValue != null) {
                            // Both values must be non-empty. For example, a row ["A01", ""]
                            // records an error at its rowIndex, and the whole workbook then yields
                            // null at the end.
                            if (!StringUtils.isEmpty(rowValue.get("number")) && !StringUtils.isEmpty(rowValue.get("name"))) {
                                result.add(rowValue);
                            } else {
                                workValid.addValidResult(rowIndex, ResManager.loadKDString("编码或者名称为空、导入错误", "MetricEnumExcelImportHandler_1", "epm-eb-olap", new Object[0]));
                            }
                        }
                    }
                }
            } catch (Throwable e) {
                // On failure the sheet stream is closed by hand, and any close error is attached
                // as suppressed before the original is rethrown. This mirrors try-with-resources.
                if (sheetInput != null) {
                    try {
                        sheetInput.close();
                    } catch (Throwable suppressed) {
                        e.addSuppressed(suppressed);
                    }
                }

                throw e;
            }

            // On the normal path the stream is closed only after the whole sheet has been read,
            // before moving to the next sheet.
            if (sheetInput != null) {
                sheetInput.close();
            }
        }

        stats.add("end-loadAndValid-sheet.");
        // Rows are collected even after an error, but they are discarded here if workValid holds
        // any error.
        return workValid.isOk() ? result : null;
    }

    /**
     * A null or zero-length row gives null, and the caller skips it without recording an error. A
     * row ["M01", "Metric one", "x"] gives {number=M01, name=Metric one}; any cells after the
     * second are ignored.
     */
    private Map<String, String> getRowValue(String[] row) {
        if (row != null && row.length != 0) {
            int index = 0;
            Map<String, String> map = new HashMap(2);
            map.put("number", POIUtils.getStringValue(row, index++));
            map.put("name", POIUtils.getStringValue(row, index++));
            return map;
        } else {
            return null;
        }
    }
}
