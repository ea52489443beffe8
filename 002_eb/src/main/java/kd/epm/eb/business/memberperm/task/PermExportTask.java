/*
 * Runs a permission export as a scheduled task. execute deserializes the context and reads the row
 * limits, then action queries the table's database-backed columns and turns result rows into sheet
 * rows through readRow. Subclasses supply readRow, addQueryFilter and replaceData; the defaults
 * return null or do nothing, so the base class alone exports no rows. Full parts are written out
 * and kept as cache URLs, while the last part stays in memory as a workbook. afterAction then
 * produces a single file or a zip and reports the outcome.
 */
package kd.epm.eb.business.memberperm.task;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.schedule.executor.AbstractTask;
import kd.epm.eb.business.billimpexp.Column;
import kd.epm.eb.business.billimpexp.ExcelCell;
import kd.epm.eb.business.billimpexp.Table;
import kd.epm.eb.business.db.SelSqlBuilder;
import kd.epm.eb.business.memberperm.args.PermImportResult;
import kd.epm.eb.business.memberperm.context.PermExportContext;
import kd.epm.eb.business.memberperm.util.PermImpExpUtil;
import kd.epm.eb.business.utils.ImportAndExportUtil;
import kd.epm.eb.common.constant.BgFormConstant;
import kd.epm.eb.common.impexp.ZipFileData;
import kd.epm.eb.common.impexp.ZipFileType;
import kd.epm.eb.common.permission.enums.PermOpStatus;
import kd.epm.eb.common.permission.pojo.UserInfo;
import kd.epm.eb.common.pojo.SqlObj;
import kd.epm.eb.common.utils.UserUtils;
import kd.epm.eb.common.utils.param.BgParamUtils;

import org.apache.poi.ss.usermodel.Workbook;

/**
 * 维成员权限导出
 */
public class PermExportTask extends AbstractTask {

    private final static Log log = LogFactory.getLog(PermExportTask.class);

    /**
     * Rows per workbook part; a part is flushed once this many rows have collected.
     */
    private int maxRowCount = 0;
    /**
     * Total row cap. Reading stops once it is reached, and later database rows are not exported.
     */
    private static int maxAllRowCount = 0;
    protected PermExportContext exportContext;
    /**
     * Parts in write order. Its size also numbers the name of each new part.
     */
    private List<ZipFileData> zipFileDataList = new ArrayList<>();
    /**
     * 用户缓存
     */
    private Map<Long, UserInfo> userMap = new HashMap<>(16);

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) {
        try {
            initContext(requestContext, map);
            action(requestContext, map);
        } catch (Exception e) {
            log.error("导出权限数据失败", e);
            throw e;
        }
    }

    protected void initContext(RequestContext requestContext, Map<String, Object> customParam){
        String contextStr = (String)customParam.get("context");
        // The context arrives as a serialized string under the "context" key, and subclasses cast
        // it to their own context type.
        exportContext = (PermExportContext) PermImpExpUtil.deserializeContext(contextStr);

        maxRowCount = BgParamUtils.loadIntParam("PermImportMaxRow", 100000, 10, 500000);
        maxAllRowCount = BgParamUtils.loadIntParam("PermImportMaxAllRow", 10000000, 10, 100000000);
    }

    protected void action(RequestContext requestContext, Map<String, Object> customParam) {
        Table tableInfo = exportContext.getTableInfo();
        SelSqlBuilder selSqlBuilder = new SelSqlBuilder(tableInfo.getTableName());
        // Only database-backed columns are selected; readRow fills the other columns.
        tableInfo.getColumns().forEach((s, colValue)->{
            if(colValue.isRefDB()){
                selSqlBuilder.addFieldKeys(colValue.getKey());
            }
        });
        addQueryFilter(selSqlBuilder);
        SqlObj sqlObj = selSqlBuilder.buildSql();

        List<Object[]> allRowData = new ArrayList<>();
        int allRowCount = 0;
        try(DataSet dataSet = DB.queryDataSet("queryPermData", BgFormConstant.DBROUTE, sqlObj.getSql(), sqlObj.getParamValues())){
            int rowCount = 0;
            for (Row row : dataSet) {
                // readRow may need several database rows to build one sheet row, and it returns
                // null until that row is complete.
                Object[] rowData = readRow(row);
                if(rowData == null){
                    continue;
                }
                rowCount++;
                allRowCount++;
                allRowData.add(rowData);
                // With a limit of 100000, for example, rows 1 to 100000 are written out as part 0
                // and the list is cleared, so the next part starts empty.
                if(rowCount >= maxRowCount){
                    replaceData(allRowData);
                    writeData2File(allRowData, false);
                    allRowData.clear();
                    rowCount = 0;
                }

                // Checked after the row is stored, so exactly the cap is exported when the cap is
                // reached.
                if(allRowCount >= maxAllRowCount){
                    break;
                }
            }
        }

        // The remainder, or the whole export if no part limit was ever reached, is kept in memory
        // as a workbook instead of being written out.
        if(!allRowData.isEmpty()){
            replaceData(allRowData);
            Workbook workbook = writeData2File(allRowData, true);
            zipFileDataList.add(new ZipFileData(getExportContext().getOpType().getName() + zipFileDataList.size(), ZipFileType.WORKBOOK, workbook));
        }

        afterAction(allRowCount);
    }

    /**
     * Status is SUSS whenever any part exists and FAILED when no row was exported. The file URL
     * (null on failure), status and row count are sent back as JSON under "PermOpResult".
     */
    protected void afterAction(int allRowCount){
        String fileUrl = null;
        PermOpStatus opStatus = null;

        if(!zipFileDataList.isEmpty()) {

            // A single in-memory part is written as a plain workbook. Otherwise the parts, for
            // example a 250000-row export with limit 100000, giving 3, are zipped.
            if (zipFileDataList.size() == 1 && zipFileDataList.get(0).getData() instanceof Workbook) {
                ZipFileData zipFileData = zipFileDataList.get(0);
                try {
                    fileUrl = ImportAndExportUtil.writeFile((Workbook)zipFileData.getData(), getExportContext().getOpType().getName());
                } catch (IOException e) {
                    throw new RuntimeException(e);
                }
            } else {
                // Also taken when the only part was already written as a cache URL, for example
                // 100000 rows with a limit of 100000.
                fileUrl = ImportAndExportUtil.zipFile(zipFileDataList, exportContext.getOpType().getName());
            }
            opStatus = PermOpStatus.SUSS;
        } else {
            opStatus = PermOpStatus.FAILED;
        }

        PermImportResult permImportResult = new PermImportResult();
        permImportResult.setFileUrl(fileUrl);
        permImportResult.setStatus(opStatus);
        permImportResult.setRowCount(allRowCount);

        Map<String, Object> result = new HashMap<>(16);
        result.put("PermOpResult", SerializationUtils.toJsonString(permImportResult));
        feedbackCustomdata(result);
    }

    /**
     * By default no row is produced, so every database row is skipped unless a subclass overrides
     * this.
     */
    protected Object[] readRow(Row row){
        return null;
    }

    /**
     * 加查询过滤条件
     * @param selSqlBuilder
     */
    protected void addQueryFilter(SelSqlBuilder selSqlBuilder){

    }

    /**
     * 替换所有数据
     * @param allData
     */
    protected void replaceData(List<Object[]> allData){

    }

    /**
     * With backFile true, the workbook is built and returned for the caller to store. Otherwise it
     * is written out, its URL is recorded as a .xlsx part and null is returned. Names end with the
     * current part count, so parts are numbered 0, 1, 2 in order.
     */
    private Workbook writeData2File(List<Object[]> allData, boolean backFile) {
        Table tableInfo = getExportContext().getTableInfo();
        List<List<ExcelCell>> headData = PermImpExpUtil.getHeadData(getExportContext());
        Workbook workbook = null;
        if(backFile){
            workbook = (Workbook)ImportAndExportUtil.exportList2WorkBook(getExportContext().getOpType().getName()+zipFileDataList.size(), allData, headData,tableInfo.getColumns().values(), false);
        } else{
            String exportUrl = (String)ImportAndExportUtil.exportList2WorkBook(getExportContext().getOpType().getName()+zipFileDataList.size(), allData, headData,tableInfo.getColumns().values(), true);
            ZipFileData zipFileData = new ZipFileData(getExportContext().getOpType().getName()+zipFileDataList.size()+".xlsx", ZipFileType.CACHEURL, exportUrl);
            zipFileDataList.add(zipFileData);
        }
        return workbook;
    }

    /**
     * Only ids not already cached are fetched. The whole cache is returned, so callers look ids up
     * and must allow for users that were not found.
     */
    protected Map<Long, UserInfo> loadUserMap(Collection<Long> userIds) {
        Set<Long> toReadUserIds = new HashSet<>(16);
        userIds.forEach(u->{
            if(!userMap.containsKey(u)){
                toReadUserIds.add(u);
            }
        });

        if(toReadUserIds.size()>0){
            List<UserInfo> userInfo = UserUtils.getUserInfo(toReadUserIds, false);
            userInfo.forEach(uInfo->userMap.put(uInfo.getId(), uInfo));
        }
        return userMap;
    }

    protected <T> T getValueOnRow(Row row, Table tableInfo, String columnKey){
        Object value = getColValueOnRow(row, tableInfo, columnKey);
        return (T)value;
    }

    /**
     * A missing column or a null value reads as 0; any other value is converted to Integer.
     */
    protected Integer getIntValueOnRow(Row row, Table tableInfo, String columnKey){
        Object value = getColValueOnRow(row, tableInfo, columnKey);
        if(value == null){
            return 0;
        }
        return (Integer)DataType.IntegerType.convertValue(value);
    }

    /**
     * A missing column or a null value reads as 0L; any other value is converted to Long.
     */
    protected Long getLongValueOnRow(Row row, Table tableInfo, String columnKey){
        Object value = getColValueOnRow(row, tableInfo, columnKey);
        if(value == null){
            return 0L;
        }
        return (Long)DataType.LongType.convertValue(value);
    }

    /**
     * Column keys map to database field names through the table, and an unknown key yields null
     * instead of failing.
     */
    protected Object getColValueOnRow(Row row, Table tableInfo, String columnKey){
        Object value = null;
        Column column = tableInfo.getColumn(columnKey);
        if(column != null){
            value = row.get(column.getKey());
        }
        return value;
    }

    /**
     * Writes to the cell at the column's sheet index. Unknown keys and indexes beyond the row
     * length are ignored.
     */
    protected void setValue(Object[] rowData, Table tableInfo, Object value, String columnKey){
        Column permColumn = tableInfo.getColumn(columnKey);
        if(permColumn != null && rowData.length>permColumn.getExcelColIndex()){
            rowData[permColumn.getExcelColIndex()] = value;
        }
    }

    protected PermExportContext getExportContext() {
        return exportContext;
    }
}
