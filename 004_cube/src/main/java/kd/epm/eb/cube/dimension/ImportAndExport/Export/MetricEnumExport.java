/*
 * Exports the value range, meaning the enumeration entries, of a single metric member into the
 * first sheet of a template workbook. getExportData queries the metric tree's entries for the
 * given dimension, model and member id, ordered by seq. exportData wraps workbook loading, data
 * writing, file output and closing, and converts failures into business exceptions. Rows are
 * written only when memberId is set and the permission check on it passes; each row holds the enum
 * number and name.
 */
package kd.epm.eb.cube.dimension.ImportAndExport.Export;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.utils.CollectionUtils;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.LogStats;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.excelImport.POIUtils;
import kd.epm.eb.common.utils.fileImport.entity.Header;

import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;

/**
 * 指标取值范围导出
 */
public class MetricEnumExport extends DimMemberExportBasePlugin {
    private final static Log log = LogFactory.getLog(MetricEnumExport.class);

    private final Long memberId;

    public MetricEnumExport(String memberKey, long modelId, long dimensionId, long viewId, long memberId) {
        super(memberKey, modelId, dimensionId, viewId);
        this.memberId = memberId;
    }

    @Override
    protected List<Map<String, Object>> getExportData() {
        // 导出指标的取值范围
        String fields = "enumentryentity.enumnumber,enumentryentity.enumname,enumentryentity.seq";
        // All three conditions must match, so the result holds at most the entries of one member.
        QFilter qFilter = new QFilter("dimension","=",dimensionId);
        qFilter.and("model","=",modelId);
        qFilter.and("id", "=", memberId);

        List<Map<String, Object>> result = new ArrayList<>(16);
        try (DataSet ds = QueryServiceHelper.queryDataSet("queryMetricEnum", SysDimensionEnum.Metric.getMemberTreemodel(),
                fields, qFilter.toArray(), "enumentryentity.seq")) {
            if (ds != null) {
                for (Row row : ds) {
                    Map<String, Object> temp = new HashMap<>(2);
                    temp.put("enumnumber", row.getString("enumentryentity.enumnumber"));
                    temp.put("enumname", row.getString("enumentryentity.enumname"));
                    temp.put("seq", row.getInteger("enumentryentity.seq"));
                    result.add(temp);
                }
            }
        }
        return result;
    }

    @Override
    public String exportData() {
        LogStats stats = new LogStats("budget-export-log : ");
        stats.addInfo("begin-export.");

        Workbook workbook = null;
        String s;
        try {
            workbook = getWorkbook();
            // A missing template aborts with a message asking the user to contact the
            // administrator.
            if (workbook == null) {
                throw new KDBizException(ResManager.loadKDString("下载模板失败，请联系管理员。"
                        , "DimMemberExportBasePlugin_0", "epm-eb-cube"));
            }
            List<Map<String, Object>> exportData = getExportData();
            // A null or empty list aborts before the sheet is touched.
            if (exportData == null || exportData.isEmpty()) {
                throw new KDBizException(ResManager.loadKDString("没有可导出的数据或者没有当前维度的管理权限。"
                        , "DimMemberExportBasePlugin_1", "epm-eb-cube"));
            }
            Sheet sheetAt = workbook.getSheetAt(0);
            // Writing starts on the row after the template's last row, so the header stays intact.
            // If the header uses rows 0 and 1, data starts at row 2.
            this.setDataToBook(exportData, sheetAt.getLastRowNum() + 1, sheetAt);
            POIUtils.flush(sheetAt);

            try {
                String name = getImportEntity().getTemplateName();
                s = writeFile(workbook, name);
            } catch (IOException ex) {
                throw new KDException(ex, BosErrorCode.systemError);
            }
        } catch (KDBizException ex) {
            throw ex;
        } catch (Throwable ex) {
            String tip = StringUtils.isEmpty(ex.getMessage()) ? Arrays.toString(ex.getStackTrace()) : ex.getMessage();
            throw new KDBizException(tip);
        } finally {
            // The workbook is closed and the end is logged on both success and failure.
            POIUtils.safeClose(workbook);
            stats.addInfo("end-export.");
            log.info(stats.toString());
        }
        return s;
    }

    /**
     * Returns the next free row index, i.e. the start index plus the number of rows written.
     */
    private int setDataToBook(List<Map<String, Object>> data, int rowIndex, Sheet firstSheet) {
        if (CollectionUtils.isEmpty(data)) {
            return rowIndex;
        }
        //按表头建立列编号到列序号的映射
        Map<String, Header> headerData = getHeaderData();
        // Header keys are parsed as integers. A non-numeric key throws NumberFormatException,
        // which exportData turns into a KDBizException.
        Map<String, Integer> numberRowHeadMap = new HashMap<>(16);
        for (Map.Entry<String, Header> headerEntry : headerData.entrySet()) {
            String columnNum = headerEntry.getValue().getColumnNum();
            if(StringUtils.isNotEmpty(columnNum)){
                numberRowHeadMap.put(columnNum, Integer.parseInt(headerEntry.getKey()));
            }
        }
        // The permission check runs once per export, not once per row. When it fails or memberId
        // is null, nothing is written and the start index is returned unchanged.
        if(filterMember()){
            for (Map<String, Object> map : data) {
                writeRow(rowIndex, firstSheet, map, numberRowHeadMap);
                rowIndex++;
            }
        }
        return rowIndex;
    }

    @Override
    protected void writeRow(int rowIndex, Sheet sheet, Map<String, Object> object, Map<String, Integer> headRowMap) {
        int cellNum = 0;
        org.apache.poi.ss.usermodel.Row row = sheet.createRow(rowIndex);
        // Only two cells are written: enum number in column 0 and enum name in column 1.
        setCellValue(row.createCell(cellNum++), (String) object.get("enumnumber"));
        setCellValue(row.createCell(cellNum++), (String) object.get("enumname"));
    }


    protected boolean filterMember(){
        // With no member id, filterMember reports false, so no rows are written.
        if(IDUtils.isNull(memberId)){
            return false;
        }else{
            return checkPermission(memberId);
        }
    }
}
