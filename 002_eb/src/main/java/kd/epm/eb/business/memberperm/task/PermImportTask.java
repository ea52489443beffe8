/*
 * Runs a background import of permission rows from uploaded Excel files, one file at a time, with
 * hook methods that subclasses fill in. For each file in the deserialized context it parses the
 * first sheet only, then calls readFile, afterSelData, beforeSaveData, saveData inside a new
 * transaction, and afterSaveData. Row errors collect in errorMap (a deduplicated set per row) or
 * tempErrorMap (one message per key), and are written to a red-marked error workbook for each file
 * that has any. afterAction then reports success, partial success or failure from those error
 * files and the saved row count. execute calls initContext before action, because action needs
 * importContext and maxRowCount.
 */
package kd.epm.eb.business.memberperm.task;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.TempFileCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.schedule.executor.AbstractTask;
import kd.epm.eb.business.bailorg.entity.SimpleObject;
import kd.epm.eb.business.billimpexp.CellCusStyle;
import kd.epm.eb.business.billimpexp.Column;
import kd.epm.eb.business.billimpexp.Table;
import kd.epm.eb.business.billimpexp.XSBGSheet;
import kd.epm.eb.business.memberperm.args.PermImportArgs;
import kd.epm.eb.business.memberperm.args.PermImportResult;
import kd.epm.eb.business.memberperm.context.PermImportContext;
import kd.epm.eb.business.memberperm.util.PermImpExpUtil;
import kd.epm.eb.business.utils.ImportAndExportUtil;
import kd.epm.eb.common.constant.BgFormConstant;
import kd.epm.eb.common.impexp.ZipFileData;
import kd.epm.eb.common.impexp.ZipFileType;
import kd.epm.eb.common.permission.enums.PermOpStatus;
import kd.epm.eb.common.permission.pojo.UserInfo;
import kd.epm.eb.common.utils.SqlBatchUtils;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.UserUtils;
import kd.epm.eb.common.utils.excelImport.BgWorkBook;
import kd.epm.eb.common.utils.param.BgParamUtils;

import org.apache.poi.ss.usermodel.IndexedColors;
import org.apache.poi.xssf.eventusermodel.XSSFReader;

/**
 * 成员权限
 * 导入
 * 处理
 */

public class PermImportTask extends AbstractTask {
    protected static final Log log = LogFactory.getLog(PermImportTask.class);
    /**
     * Stays 0 until initContext sets it. It is passed to BgWorkBook as its row limit, and a larger
     * sheet raises the BgSheetMaxRowError caught in action.
     */
    private int maxRowCount = 0; // 最大行数

    /**
     * Set once in initContext and read everywhere else for file URLs, table and column metadata,
     * and the operation type.
     */
    protected PermImportContext importContext;
    // 缓存处理过的用户信息，不重复
    protected Map<String, UserInfo> userInfoMap = new HashMap<>(16); // 用户 key：number
    /**
     * loadUserInfo picks this map or userInfoMap by its isUserGroup flag. Neither cache is cleared
     * between files, so lookups are shared across the whole task.
     */
    protected Map<String, UserInfo> userGroupInfoMap = new HashMap<>(16); // 用户组 key：number
    /**
     * Keys are 0-based sheet row indexes. A repeated message for the same row is kept only once,
     * and the map is emptied while the error file is written and again after each file.
     */
    protected Map<Integer, Set<String>> errorMap = new HashMap<>(16);// 各行错误信息 行号 -> 错误信息
    /**
     * A later message for the same key replaces the earlier one. Key -1 marks an error for the
     * whole file rather than a row.
     */
    protected Map<Integer, String> tempErrorMap = new HashMap<>(16);// 临时错误信息 行号 -> 错误信息
    /**
     * Holds one entry per file whose error workbook was written; afterAction reads it to pick the
     * result URL and status.
     */
    private List<ZipFileData> errorFileList = new ArrayList<>(16);

    /**
     * 初始化 上下文
     *
     * @param requestContext 请求上下文
     * @param customParams   自定义参数
     */
    protected void initContext(RequestContext requestContext, Map<String, Object> customParams) {
        String contextStr = (String) customParams.get("context");
        // maxRowCount is taken from the loaded parameter plus 5, so it exceeds the configured
        // value by five rows.
        importContext = (PermImportContext) PermImpExpUtil.deserializeContext(contextStr);
        // 最大加载行数
        maxRowCount = BgParamUtils.loadIntParam("PermImportMaxRow", 100000, 10, 500000) + 5;
    }

    /**
     * 读取文件处理流程
     *
     * @param requestContext 请求上下文
     * @param customParams   自定义参数
     */
    protected void action(RequestContext requestContext, Map<String, Object> customParams) {
        List<SimpleObject> fileUrls = importContext.getFileUrls();
        TempFileCache tempFileCache = CacheFactory.getCommonCacheFactory().getTempFileCache();
        int allRowCount = 0;
        for (SimpleObject fileUrl : fileUrls) {// 依次处理文件
            // A fresh args object per file keeps each file's sheet, save list and row count apart.
            PermImportArgs importArgs = new PermImportArgs();
            importArgs.setFileUrl(fileUrl);
            try {
                // 加载文件
                try (InputStream inputStream = tempFileCache.getInputStream(fileUrl.getNumber())) {
                    // The row limit is enforced while parsing. Exceeding it throws a KDException
                    // that the outer catch turns into a file-level error.
                    try (BgWorkBook workBook = new BgWorkBook(inputStream, maxRowCount,0)) {// read the excel head and set the workbook
                        // 只支持一个sheet
                        XSSFReader.SheetIterator sheetIterator = workBook.getSheetIterator();
                        // Only the first sheet is read. A workbook with no sheet runs no hooks and
                        // adds nothing to the row count.
                        if (sheetIterator.hasNext()) {
                            try (InputStream sheetInputStream = sheetIterator.next()) {
                                BgWorkBook.BgSheet bgSheet = workBook.parse(sheetIterator.getSheetName(), sheetInputStream);
                                importArgs.setSheet(new XSBGSheet(bgSheet));
                                // 读取
                                try {
                                    readFile(importArgs);
                                } catch (Exception e) {
                                    // addError with stopReadFile throws a KDBizException with
                                    // message "stopReadFile". It is swallowed here so the rows
                                    // gathered so far still go through the later steps. Any other
                                    // failure is wrapped and ends the whole task.
                                    if (!"stopReadFile".equals(e.getMessage())) {
                                        throw new RuntimeException(e);// rethrow
                                    }
                                }
                                afterSelData(importArgs);
                                // beforeSaveData writes this file's error workbook, so the file's
                                // errors are recorded before the insert runs.
                                beforeSaveData(importArgs);
                                //保存数据
                                //异常回滚
                                try (TXHandle openTpc = TX.requiresNew("savePermImport")) {
                                    try {
                                        saveData(importArgs);
                                    } catch (Exception e) {
                                        // The transaction is marked for rollback before
                                        // rethrowing, so a failed batch leaves no partial rows.
                                        // The rethrown error then aborts the task through the
                                        // outer catch.
                                        openTpc.markRollback();
                                        throw e;
                                    }
                                }
                                // Rows are counted only after saveData returned without error.
                                allRowCount += importArgs.getAllRowCount();
                                // 保存完成后
                                afterSaveData(importArgs);
                            }
                        }
                    }
                }
            } catch (Exception e) {// 文件整体错误
                // A row-limit failure becomes a temp error at key -1 and gets its own error file.
                // The error maps are cleared here because afterSaveData is skipped on this path;
                // the loop then moves on to the next file.
                if ((e instanceof KDException) && "BgSheetMaxRowError".equals(((KDException) e).getErrorCode().getCode())) {
                    // 记录文件整体错误
                    addError(-1, ResManager.loadKDString("当前文件超过最大行的限制", "PermImportTask_1", "epm-eb-business", new Object[0]), false, true);
                    // 写日志文件
                    writeErrorMes2File(importArgs);
                    // 不带入下一个文件
                    errorMap.clear();
                    tempErrorMap.clear();
                } else {
                    // Any other failure ends all remaining files and is logged by execute.
                    throw new RuntimeException(e);
                }
            }
        }
        // 完成后处理
        afterAction(allRowCount);
    }

    /**
     * 完成后处理
     *
     */
    protected void afterAction(int allRowCount) {
        String url = null;// 错误文件
        if (!errorFileList.isEmpty()) {
            // With one error file its cache URL is returned directly; with two or more they are
            // zipped under a name built from the operation type.
            if (errorFileList.size() == 1) {
                url = (String) errorFileList.get(0).getData();
            } else {
                url = ImportAndExportUtil.zipFile(errorFileList, ResManager.loadKDString("%s错误详情",
                                "PermImportTask_2", "epm-eb-business", importContext.getOpType().getName()));
            }
        }
        // 通知前端 成功、部分成功、失败
        PermImportResult permImportResult = new PermImportResult();
        permImportResult.setReturnData(getReturnData());
        PermOpStatus opStatus = null;
        // Example: two files, where one produced an error file and the other saved 30 rows, gives
        // allRowCount 30 and so FAILED_PART. If no rows were saved the status is FAILED, and with
        // no error file at all it is SUSS.
        if (url == null) {
            opStatus = PermOpStatus.SUSS;
        } else if (allRowCount > 0) {
            opStatus = PermOpStatus.FAILED_PART;// 部分成功
        } else {
            opStatus = PermOpStatus.FAILED;
        }
        permImportResult.setFileUrl(url);
        permImportResult.setStatus(opStatus);
        permImportResult.setRowCount(allRowCount);
        Map<String, Object> result = new HashMap<>(16);
        // The whole result is sent back as JSON under the key PermOpResult, together with whatever
        // getReturnData returns.
        result.put("PermOpResult", SerializationUtils.toJsonString(permImportResult));
        feedbackCustomdata(result);
    }

    /**
     * 读取文件
     */
    protected void readFile(PermImportArgs importArgs) {
    }

    /**
     * 读完后处理
     */
    protected void afterSelData(PermImportArgs importArgs) {
    }

    /**
     * 保存前处理
     */
    protected void beforeSaveData(PermImportArgs importArgs) {
        // Subclasses that override this without calling super produce no error file for the
        // current file.
        writeErrorMes2File(importArgs);
    }

    /**
     * 写错误信息到文件
     *
     */
    private void writeErrorMes2File(PermImportArgs importArgs) {
        XSBGSheet bgSheet = importArgs.getSheet();
        SimpleObject fileUrl = importArgs.getFileUrl();
        CellCusStyle errorCellCusStyle = new CellCusStyle();
        errorCellCusStyle.setFontColor(IndexedColors.RED);
        List<Object[]> errorRows = new ArrayList<>(16);// 错误信息
        // Row 0 is always the red "error info" header, so the file is written only when at least
        // one more row is added.
        errorRows.add(new String[]{ResManager.loadKDString("错误信息", "PermImportTask_3", "epm-eb-business", new Object[0])});
        Map<Integer, Map<Integer, CellCusStyle>> cellCusStyles = new HashMap<>(16);
        cellCusStyles.computeIfAbsent(0, k -> new HashMap<>(16)).put(0, errorCellCusStyle);
        // Tracks the index that the next row will have in errorRows, so each style lands on the
        // matching output row.
        int rowCount = 1;
        if (!tempErrorMap.isEmpty()) {//其他错误
            for (Iterator<Map.Entry<Integer, String>> iterator = tempErrorMap.entrySet().iterator(); iterator.hasNext(); ) {
                String[] errorRow = null;
                Map.Entry<Integer, String> entry = iterator.next();
                String errorMes = entry.getValue();
                // Messages are given a trailing full stop only if they lack one, so a message is
                // never doubled up.
                if (errorMes != null && !errorMes.endsWith("。")) {
                    errorMes += "。";
                }
                // A file-level error becomes a single-cell row.
                if (entry.getKey().intValue() == -1) {//文件错误
                    errorRow = new String[]{errorMes};
                } else if (bgSheet != null) {//其他
                    String[] sourceRow = bgSheet.getRowVal(entry.getKey().intValue());
                    // A key beyond the sheet's rows is shown as the message alone. Otherwise the
                    // message is followed by a copy of the source row.
                    if (sourceRow == null) {// 表格不存在的错误信息
                        errorRow = new String[]{errorMes};
                    } else {// 存在的错误信息
                        // 错误原因 + 源信息
                        errorRow = new String[(sourceRow.length + 1)];
                        errorRow[0] = errorMes;
                        System.arraycopy(sourceRow, 0, errorRow, 1, sourceRow.length);
                    }
                }
                errorRows.add(errorRow);
                // 设置为红色
                cellCusStyles.computeIfAbsent(rowCount, k -> new HashMap<>(16)).put(0, errorCellCusStyle);
                rowCount++;
            }
        }
        // Per-row errors need the sheet, because each output row copies its source cells.
        if (!errorMap.isEmpty() && bgSheet != null) {// 整理错误数据
            Collection<Column> columns = importContext.getTableInfo().getColumns().values();
            List<Object> titles = new ArrayList<>(columns.size());// 标题
            titles.add("");
            titles.add(ResManager.loadKDString("行序号", "PermImportTask_4", "epm-eb-business", new Object[0]));
            // Only columns marked isRefFile get a title, matching the columns shown in the
            // uploaded file.
            columns.forEach(column -> {
                if (column.isRefFile()) {
                    titles.add(column.getTitle());
                }
            });
            CellCusStyle titleCellCusStyle = new CellCusStyle();
            titleCellCusStyle.setBackgroundColor(IndexedColors.GREY_25_PERCENT);//灰色
            titleCellCusStyle.setHasBorder(true);
            // Applies the grey bordered title style from column 1 up to columns.size() - 1,
            // leaving column 0 without that style.
            for (int colIndex = 1; colIndex < columns.size(); colIndex++) {
                cellCusStyles.computeIfAbsent(rowCount, k -> new HashMap<>(16)).put(colIndex, titleCellCusStyle);
            }
            errorRows.add(titles.toArray());
            // Sorting makes the error rows follow the order of the source sheet.
            List<Integer> rowIndexList = errorMap.keySet().stream().sorted().collect(Collectors.toList());
            rowCount++;
            for (Integer rowIndex : rowIndexList) {
                // remove empties errorMap as it is written, so the same errors are not written
                // twice if this runs again for the file.
                Set<String> errorSet = errorMap.remove(rowIndex);// 当前行错误
                if (errorSet == null) {
                    continue;
                }
                String[] sourceRow = bgSheet.getRowVal(rowIndex);
                Object[] errorRow = new Object[(sourceRow.length + 2)];
                // Shows the 1-based row number, so row index 4 appears as 5. The source cells
                // start at column 2.
                errorRow[1] = (rowIndex + 1);// 行号
                int colIndex = 2;
                for (String cellVal : sourceRow) {
                    errorRow[colIndex++] = cellVal;
                }
                StringBuilder sb = new StringBuilder();// 组装错误信息
                for (String errorMes : errorSet) {
                    if (errorMes != null) {
                        sb.append(errorMes);
                        if (!errorMes.endsWith("。")) {
                            sb.append("。");
                        }
                    }
                }
                // With more than one message the final full stop is dropped. For example {"A",
                // "B。"} gives "A。B。" and then "A。B". A single message keeps its stop, and the
                // order of the messages follows the HashSet.
                if (errorSet.size() > 1 && sb.length() > 0) {
                    sb.setLength(sb.length() - 1);
                }
                errorRow[0] = sb.toString();
                cellCusStyles.computeIfAbsent(rowCount++, k -> new HashMap<>(16)).put(0, errorCellCusStyle);
                errorRows.add(errorRow);
            }
        }
        // 输出到文件
        if (errorRows.size() > 1) {
            // The workbook name is the source name with ".xlsx" replaced by the localized error
            // suffix. The zip entry keeps the original file name.
            String url = (String) ImportAndExportUtil.exportList2WorkBook(fileUrl.getName().replace(".xlsx",
                    ResManager.loadKDString("错误信息", "PermImportTask_3", "epm-eb-business", new Object[0])), errorRows, cellCusStyles, true);
            // 保存到错误文件
            ZipFileData zipFileData = new ZipFileData(fileUrl.getName(), ZipFileType.CACHEURL, url);
            errorFileList.add(zipFileData);
        }
    }

    /**
     * 保存数据 批量写入
     */

    protected void saveData(PermImportArgs importArgs) {
        List<Object[]> allRowData = importArgs.getSaveList();
        // An empty save list sends no SQL at all.
        if (allRowData.isEmpty()) {
            return;
        }
        Table tableInfo = importContext.getTableInfo();
        // The insert columns are the isRefDB column keys, in the column map's iteration order. The
        // placeholder count comes from the first row, so every row must hold the same number of
        // values in that same order.
        String sb = "insert into " + tableInfo.getTableName() +
                " (" + tableInfo.getColumns().values().stream().filter(Column::isRefDB)
                .map(Column::getKey).collect(Collectors.joining(",")) +
                ") values (" +
                SqlBatchUtils.getBatchParamsSql(allRowData.get(0).length) +
                ")";
        // Runs inside the requiresNew transaction opened in action.
        DB.executeBatch(BgFormConstant.DBROUTE, sb, allRowData);
    }

    /**
     * 一个文件处理完后 处理
     *
     */
    protected void afterSaveData(PermImportArgs importArgs) {
        // Only the per-file error maps are reset here; the user and user-group caches are kept for
        // the next file.
        errorMap.clear();
        tempErrorMap.clear();
    }

    /**
     * 检测并处理行数据
     *
     * @param rowValues 读取行
     * @param rowIndex  行号(从0开始)
     */
    protected Object[] dealRowData(String[] rowValues, int rowIndex) {
        // This default returns null; subclasses use it to check and convert a row.
        return null;
    }

    /**
     * 添加错误信息
     *
     */
    protected void addError(int rowIndex, String errorMsg, boolean stopReadFile) {
        // Defaults to a per-row error, so repeats of the same message on one row merge.
        addError(rowIndex, errorMsg, stopReadFile, false);
    }

    /**
     * 添加错误信息
     *
     */
    protected void addError(int rowIndex, String errorMsg, boolean stopReadFile, boolean isTempError) {
        Set<String> errorSet = null;
        if (isTempError) {
            // Temp errors keep only the latest message for the row.
            tempErrorMap.put(rowIndex, errorMsg);
        } else {
            // 避免错误信息重复
            errorSet = errorMap.computeIfAbsent(rowIndex, k -> new HashSet<>(16));
            errorSet.add(errorMsg);
        }
        if (stopReadFile) {
            // Only action's read step catches this by its message. If thrown from any other hook,
            // it propagates and fails the task.
            throw new KDBizException("stopReadFile");
        }
    }

    /**
     * 单元格的值，并检测是否是填空
     *
     */
    protected String getValueOnRow(String[] rowValues, Column column, String defalutValue, int rowIndex, boolean ignoreMustInput) {
        String value = null;
        // A column index past the end of a short row is treated like an empty cell.
        if (column.getExcelColIndex() < rowValues.length) {
            value = rowValues[column.getExcelColIndex()];
        }
        if (StringUtils.isEmpty(value)) {
            value = defalutValue;
        }
        // Example: for a required column with an empty cell and a null default, an error is
        // recorded for the row and null is still returned. The caller must check the value itself;
        // ignoreMustInput suppresses only the error.
        if (column.isMustInput() && StringUtils.isEmpty(value)) {
            if (!ignoreMustInput) {// 必填
                addError(rowIndex, ResManager.loadKDString("%s不能为空",
                        "PermImportTask_5", "epm-eb-business", column.getName()), false);
            }
        }
        return value;
    }

    /**
     * 单元格的值，并检测是否是填空
     *
     */
    protected String getValueOnRow(String[] rowValues, Column column, String defalutValue, int rowIndex) {
        // Always checks required columns.
        return getValueOnRow(rowValues, column, defalutValue, rowIndex, false);
    }

    /**
     * 加载用户信息
     *
     * @param userNumbers 用户编码
     * @param isUserGroup true/false
     */
    protected void loadUserInfo(Collection<String> userNumbers, boolean isUserGroup) {
        Map<String, UserInfo> targetMap = isUserGroup ? userGroupInfoMap : userInfoMap;
        List<String> notExUserNumbers = new ArrayList<>(16);
        for (String userNumber : userNumbers) {
            // Only numbers not yet cached are queried, in one batch call.
            if (!targetMap.containsKey(userNumber)) {
                notExUserNumbers.add(userNumber);
            }
        }
        if (!notExUserNumbers.isEmpty()) {
            Map<String, UserInfo> userInfoBat = UserUtils.getUserInfoBat(notExUserNumbers, isUserGroup);
            targetMap.putAll(userInfoBat);
        }
    }

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> customParams) throws KDException {
        try {
            // initContext must come first, since action relies on importContext and maxRowCount.
            initContext(requestContext, customParams);
            action(requestContext, customParams);
        } catch (Exception ex) {
            // Logs the operation name and trace id, then rethrows only the message as a
            // KDBizException.
            log.error(importContext.getOpType().getName() + " error:" + String.valueOf(requestContext.getTraceId())
                    + ex.getMessage(), ex);
            throw new KDBizException(ex.getMessage());
        }
    }

    /**
     * 检测表头是否符合要求
     *
     * @param rowValues rowValues
     * @param rowIndex  rowIndex
     */
    protected void validTitle(String[] rowValues, int rowIndex) {
        Table tableInfo = importContext.getTableInfo();
        Collection<Column> values = tableInfo.getColumns().values();
        for (Column column : values) {
            if (column.isRefFile()) {
                // Every isRefFile column must have its exact title at its Excel column index. The
                // first mismatch, including a header row too short to reach the column, records a
                // temp error and stops reading through the stopReadFile exception.
                if (!(rowValues.length > column.getExcelColIndex() && column.getTitle().equals(rowValues[column.getExcelColIndex()]))) {
                    addError(rowIndex, ResManager.loadKDString("标题行配置不正确",
                            "PermImportTask_6", "epm-eb-business", new Object[0]), true, true);
                    break;
                }
            }
        }
    }

    /**
     * @return 获取返回数据
     */
    protected Object getReturnData() {
        // This default returns null; subclasses use it to supply extra data for PermImportResult.
        return null;
    }

}
