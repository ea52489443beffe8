/*
 * Builds the text of an INI-style configuration for one organization from an RPA scheme, with four
 * sections: [Set] holds the export directory, [File] names the output workbook, [Sheet] lists each
 * sheet mapping's number and template name, and [Nexus] maps table cell coordinates to Excel
 * cells. The public createINIFile loads the organization's entity reference and hands off to a
 * private overload. That overload queries the sheet mappings and their cell mappings, then calls
 * the four section builders in that order, all appending to one StringBuilder. While [Nexus] is
 * written, matching DBFModel lists in the caller's reportExamineRemarkMap are updated in place
 * through JqServiceHelper.processExamineRemark.
 */
package kd.epm.eb.formplugin.rpa.export;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.business.rpa.RpaConstants;
import kd.epm.eb.business.rpa.dao.RpaEntityRefDao;
import kd.epm.eb.business.rpa.dao.RpaIntegrationCellDao;
import kd.epm.eb.business.rpa.dao.RpaIntegrationSheetDao;
import kd.epm.eb.business.rpa.entity.RpaIntegrationCell;
import kd.epm.eb.business.rpa.model.CellAreaMapping;
import kd.epm.eb.business.rpa.model.CellMapping;
import kd.epm.eb.business.rpa.model.DBFModel;
import kd.epm.eb.common.utils.ExcelUtils;
import kd.epm.eb.common.utils.Point;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;

/**
 * description: ini配置文件生成服务
 */
public class JqIniService {
    private static final Log log = LogFactory.getLog(JqIniService.class);

    /**
     * Holder idiom: the single instance is created when getInstance first touches this nested
     * class, and class initialization makes that creation thread-safe without locking.
     */
    private static class SingletonHolder {
        private static final JqIniService instance = new JqIniService();
    }

    public static JqIniService getInstance() {
        return SingletonHolder.instance;
    }

    private JqIniService() {

    }

    /**
     * Taken from the JVM's line.separator property, with "\n" as the fallback; every line and
     * section break in the generated text ends with it.
     */
    private final String sp = System.getProperty("line.separator", "\n");

    /**
     * The entity reference loaded for orgId and the scheme's rpaintegration id supplies the
     * number, reporttype and name written in [File]. The private overload takes rootDirName before
     * fileName, so the two string arguments appear in swapped order in the call below.
     */
    public  String  createINIFile(DynamicObject rpaScheme, long orgId, String fileName,String  rootDirName,
                                  Map<Long, Map<Integer, Pair<String, String>>> floatRowRangeMap,
                                  Map<Long, Map<String, List<DBFModel>>> reportExamineRemarkMap,
                                  Map<Long, List<DynamicObject>> rpaFormulaMap,
                                  Map<Long, List<DynamicObject>> rpaFloatMap,
                                  Workbook workbook) {
        // 查单个组织的entityRef
        DynamicObject entityRef = RpaEntityRefDao.getInstance().load(orgId, rpaScheme.getLong("rpaintegration.id"));
        return createINIFile(rootDirName, fileName, rpaScheme, entityRef, floatRowRangeMap, reportExamineRemarkMap, rpaFormulaMap, rpaFloatMap, workbook);
    }

    /**
     * 生成ini文件
     */
    private String createINIFile(String rootDirName, String fileName, DynamicObject rpaScheme, DynamicObject entityRef,
                               Map<Long, Map<Integer, Pair<String, String>>> floatRowRangeMap,
                               Map<Long, Map<String, List<DBFModel>>> reportExamineRemarkMap,
                               Map<Long, List<DynamicObject>> rpaFormulaMap,
                               Map<Long, List<DynamicObject>> rpaFloatMap,
                               Workbook workbook) {

        // Section order is fixed by the calls below; every builder after the first starts with a
        // separator, which leaves a blank line between sections.
        StringBuilder sb = new StringBuilder();

        DynamicObjectCollection templateList = (DynamicObjectCollection) rpaScheme.get("entrytemplate");
        // The template ids become the filter for the sheet-mapping query; Collectors.toMap throws
        // IllegalStateException if two template entries share a template.id.
        Map<Long, DynamicObject> templateMap = templateList.stream().collect(Collectors.toMap(dy -> dy.getLong("template.id"), dy -> dy));
        //获取rpa集成中的sheet工作表映射集合
        DynamicObjectCollection sheetMappings = RpaIntegrationSheetDao.getInstance().query(rpaScheme.getLong("rpaintegration.id"),
                templateMap.keySet());
        // One cell-mapping record is loaded per sheet-mapping id, in the order the query returned
        // the sheet mappings.
        List<Long> sheetMappingIds = new ArrayList<>(sheetMappings.size());
        sheetMappings.forEach(dyn -> sheetMappingIds.add(dyn.getLong("id")));
        //获取工作表映射关系下的工作表单元格映射集合数据
        List<RpaIntegrationCell> cellList = sheetMappingIds.stream().map(sheetId -> RpaIntegrationCellDao.getInstance().load(rpaScheme.getLong("rpaintegration.id"), sheetId)).collect(Collectors.toList());

        buildExportPath(sb, rpaScheme, rootDirName);
        buildFilePath(sb, fileName, entityRef, rpaScheme, rootDirName);
        buildSheetMapping(sb, sheetMappings);
        buildCellMapping(sb, sheetMappings, cellList, floatRowRangeMap, reportExamineRemarkMap, rpaFormulaMap, rpaFloatMap, workbook);

        return sb.toString();
    }


    /**
     * Writes "Dir=" followed by exportpath, a backslash and rootDirName. For example, exportpath
     * "D:\out" and rootDirName "R" give "Dir=D:\out\R", and "D:\out\" gives the same result
     * because the backslash is added only when it is missing.
     */
    private void buildExportPath(StringBuilder sb, DynamicObject rpaScheme, String rootDirName) {
        sb.append("[Set]").append(sp);
        sb.append("Dir=");
        String exportPath = rpaScheme.getString("exportpath");
        sb.append(exportPath);
        if (!exportPath.endsWith("\\")) {
            sb.append("\\");
        }
        sb.append(rootDirName).append(sp);
    }

    // 将[File]写入文件，此处仅写入一份默认数据
    private void buildFilePath(StringBuilder sb, String fileName, DynamicObject orgDyn, DynamicObject rpaScheme, String rootDirName) {
        // Writes one entry whose key is number+reporttype and whose value is
        // name&exportpath\rootDirName\fileName\fileName plus the extension. For example, number
        // "A01", reporttype "Y", name "Org", exportpath "D:\out", rootDirName "R", fileName "F"
        // and the XLSX file type give "A01Y=Org&D:\out\R\F\F.xlsx".
        sb.append(sp).append("[File]").append(sp);
        String fileNumber = orgDyn.getString("number") + orgDyn.getString("reporttype");
        String exportPath = rpaScheme.getString("exportpath");
        sb.append(fileNumber).append("=")
                .append(orgDyn.getLocaleString("name").getLocaleValue())
                .append("&")
                .append(exportPath);
        if (!exportPath.endsWith("\\")) {
            sb.append("\\");
        }
        // The equals call is made on the constant, so any other filetype, including null, falls
        // back to ".xls".
        String excelExtension = (RpaConstants.FileType.XLSX.getValue()).equals(rpaScheme.getString("filetype")) ? ".xlsx" : ".xls";
        sb.append(rootDirName).append("\\").append(fileName).append("\\").append(fileName).append(excelExtension).append(sp);
    }

    // 将[Sheet]写入文件
    private void buildSheetMapping(StringBuilder sb, DynamicObjectCollection sheetMappings) {
        // Writes one "number=template name" line per mapping; buildCellMapping later uses the same
        // template name to find the matching sheet in the workbook.
        sb.append(sp).append("[Sheet]").append(sp);
        sheetMappings.forEach(dyn -> {
            sb.append(dyn.getString("number")).append("=")
                    .append(dyn.getString("template.name"))
                    .append(sp);
        });
    }

    /**
     * Writes one [Nexus] line per sheet mapping, starting "number=". A fixed cell adds
     * "{tableRow}{tableCol}={excelRow}{excelCol};" and a dynamic area adds a single
     * "{row}{cols}={rowRange}{cols};" entry. A sheet with no cell mapping, or whose refData has no
     * "data" array, gets an empty value.
     */
    private void buildCellMapping(StringBuilder sb, DynamicObjectCollection sheetMappings,
                                  List<RpaIntegrationCell> cellList,
                                  Map<Long, Map<Integer, Pair<String, String>>> floatRowRangeMap,
                                  Map<Long, Map<String, List<DBFModel>>> reportExamineRemarkMap,
                                  Map<Long, List<DynamicObject>> rpaFormulaMap,
                                  Map<Long, List<DynamicObject>> rpaFloatMap,
                                  Workbook workbook) {
        sb.append(sp).append("[Nexus]").append(sp);

        // Keyed by sheet-mapping id; if two cell records share a sheet id, the later one replaces
        // the earlier.
        HashMap<Long, RpaIntegrationCell> cellMappingMap = new HashMap<>(cellList.size());
        cellList.forEach(cellItem -> cellMappingMap.put(cellItem.getSheetId(), cellItem));

        for (DynamicObject sheetMapping : sheetMappings) {
            String jqTableNumber = sheetMapping.getString("number");
            sb.append(jqTableNumber).append("=");
            Long sheetMappingId = sheetMapping.getLong("id");
            Long templateId = sheetMapping.getLong("template.id");

            // 获取单元格映射信息
            if (!cellMappingMap.containsKey(sheetMappingId)) {
                sb.append(sp);
                continue;
            }
            // refData is parsed as JSON. It is expected to hold a "data" array of area mappings
            // and a "floatIndexMap" object keyed by area key.
            JSONObject jsonMap = JSONObject.parseObject(cellMappingMap.get(sheetMappingId).getRefData());
            JSONArray dataArr = jsonMap.getJSONArray("data");
            if (dataArr == null) {
                sb.append(sp);
                continue;
            }

            // 定义动态区域标识 <动态区域顺序,动态区域向下扩展的行数>
            JSONObject floatIndexObj = jsonMap.getJSONObject("floatIndexMap");
            // Created fresh for each sheet and filled in "data" array order as dynamic areas are
            // processed. Because of this, only dynamic areas listed earlier can shift the rows of
            // fixed cells listed later.
            Map<Integer, Integer> floatIncRowMap = new LinkedHashMap<>(dataArr.size());

            //获取单元格对应的excel源文件sheet
            Sheet sheet = workbook.getSheet(sheetMapping.getString("template.name"));

            //获取校验说明、校验公式映射关系数据集合
            Map<String, List<DBFModel>> examineRemarkMap = reportExamineRemarkMap.getOrDefault(templateId, Collections.emptyMap());
            // Keyed by examine.number; when two formulas share a number, the merge function keeps
            // the first.
            Map<String, DynamicObject> formulaMap = Collections.emptyMap();
            List<DynamicObject> formulaDyObjList = rpaFormulaMap.get(templateId);
            if (CollectionUtils.isNotEmpty(formulaDyObjList)) {
                formulaMap = formulaDyObjList.stream().collect(Collectors.toMap(k -> k.getString("examine.number"), v -> v, (o1, o2) -> o1));
            }
            //获取动态区映射关系
            List<DynamicObject> floatDyObjList = rpaFloatMap.get(templateId);
            // An empty list makes the later floatIndex < size check fail, so no dynamic-area
            // examine handling runs for this template.
            if (floatDyObjList == null) {
                floatDyObjList = Collections.emptyList();
            }

            for (Object data : dataArr) {
                CellAreaMapping cellAreaMapping = ((JSONObject) data).toJavaObject(CellAreaMapping.class);
                String mappingAreaKey = cellAreaMapping.getArea();

                //当前数据区域是第几个数据区域
                int dataAreaIndex = Integer.parseInt(mappingAreaKey.split("_")[1]);
                // Area keys look like "g_1" for fixed areas; any other prefix is treated as a
                // dynamic area. The part after the first underscore must parse as an int, or
                // parseInt throws and the whole build fails.
                if (mappingAreaKey.startsWith("g_")) { //是固定区域
                    for (Object obj : cellAreaMapping.getMappings()) {
                        CellMapping cellMapping;
                        // Mapping entries can arrive as raw JSONObjects or as already-converted
                        // CellMapping instances; both cases are handled.
                        if (obj instanceof JSONObject) {
                            cellMapping = ((JSONObject) obj).toJavaObject(CellMapping.class);
                        } else {
                            cellMapping = (CellMapping) obj;
                        }
                        // 去掉方括号，例如 将 [1,2] 转换为 {1}{2}
                        String[] jqRowCol = cellMapping.getValue().replaceAll("[\\[\\]]", "").split(",");
                        String jqIndex = "{" + jqRowCol[0] + "}" + "{" + jqRowCol[1] + "}";

                        sb.append(jqIndex).append("=");
                        // ebCell is "row#col" and zero-based. For example, "4#2" gives excelRow 5,
                        // and an earlier dynamic area with 3 added rows lifts it to realRow 7. The
                        // column is rendered through ExcelUtils.int2pos.
                        String[] excelRowCol = cellMapping.getEbCell().split("#");
                        // 从0开始，excel从1开始，+1
                        int excelRow = Integer.parseInt(excelRowCol[0]) + 1;
                        int realRow = calcFixAreaRealRow(excelRow, floatIncRowMap, dataAreaIndex);
                        String excelIndex = "{" + realRow + "}" + "{" + ExcelUtils.int2pos(Integer.parseInt(excelRowCol[1])) + "}";
                        sb.append(excelIndex).append(";");

                        // The key is converted back to zero-based using the shifted row: the "4#2"
                        // example with realRow 7 looks up "6#2".
                        String examineRemarkCell = (realRow - 1) + "#" + Integer.parseInt(excelRowCol[1]);
                        List<DBFModel> dbfModels = examineRemarkMap.get(examineRemarkCell);
                        if (CollectionUtils.isNotEmpty(dbfModels)) {
                            //表格行号、列号
                            int jqRow = 0;
                            // A table row or column that is not numeric is passed on as 0 instead
                            // of stopping the export.
                            try{
                                jqRow = Integer.parseInt(jqRowCol[0]);
                            }catch (Exception e){
                                //其他无法解析数字的，不处理
                            }
                            int jqCol = 0;
                            try{
                                jqCol = Integer.parseInt(jqRowCol[1]);
                            }catch (Exception e){
                                //其他无法解析数字的，不处理
                            }
                            // Null dynamic-area arguments mean NORMAL-type formulas never get
                            // dynamic members from a fixed cell.
                            JqServiceHelper.processExamineRemark(dbfModels, formulaMap, jqTableNumber, jqRow, jqCol, null, null);
                        }
                    }
                } else {
                    //动态区，当前动态区域的关键字行索引
                    String jqRowIndex = "";
                    // All mappings in a dynamic area are taken to share one table row; jqRowIndex
                    // ends up holding the last mapping's row. Table columns and Excel columns are
                    // collected in parallel, in mapping order.
                    List<String> jqColList = new ArrayList<>(20);
                    List<String> excelColList = new ArrayList<>(20);
                    // 先映射出动态区域中每一行对应的同行的所有列
                    for (Object obj : cellAreaMapping.getMappings()) {
                        CellMapping cellMapping;
                        if (obj instanceof JSONObject) {
                            cellMapping = ((JSONObject) obj).toJavaObject(CellMapping.class);
                        } else {
                            cellMapping = (CellMapping) obj;
                        }
                        String[] jqRowCol = cellMapping.getValue().replaceAll("[\\[\\]]", "").split(",");
                        jqRowIndex = jqRowCol[0];
                        jqColList.add(jqRowCol[1]);

                        String[] excelRowCol = cellMapping.getEbCell().split("#");
                        excelColList.add(ExcelUtils.int2pos(Integer.parseInt(excelRowCol[1])));
                    }
                    // Blank when the area has no mappings; then nothing is written and no
                    // added-row count is recorded for it.
                    if (StringUtils.isNotBlank(jqRowIndex)) {
                        //获取动态区域定义信息
                        JSONObject jsonObject = floatIndexObj.getJSONObject(mappingAreaKey);
                        // floatIndex selects this template's row and column range in
                        // floatRowRangeMap and the dynamic-area record in floatDyObjList. If the
                        // index or either range lookup is missing, the area is skipped, nothing is
                        // written for it and no added rows are recorded.
                        Integer floatIndex = jsonObject.getInteger("index");
                        if (floatIndex == null) {
                            continue;
                        }

                        Map<Integer, Pair<String, String>> floatRowRangeList = floatRowRangeMap.get(templateId);
                        if (floatRowRangeList == null) {
                            continue;
                        }

                        Pair<String, String> floatAreaRange = floatRowRangeList.get(floatIndex);
                        if (floatAreaRange == null) {
                            continue;
                        }

                        //动态区行范围
                        String floatRowRange = floatAreaRange.getLeft();
                        //动态区列范围
                        String floatColRange = floatAreaRange.getRight();
                        // Ranges are 1-based "start~end" strings converted to zero-based bounds;
                        // for example, "8~12" scans rows 7 to 11.
                        String[] rowSplit = floatRowRange.split("~");
                        int floatRowStart = Integer.parseInt(rowSplit[0]) - 1;
                        int floatRowEnd = Integer.parseInt(rowSplit[1]) - 1;
                        String[] colSplit = floatColRange.split("~");
                        int floatMemColStart = Integer.parseInt(colSplit[0]) - 1;
                        int floatMemColEnd = Integer.parseInt(colSplit[1]) - 1;
                        // The original 1-based row range is written unchanged, giving for example
                        // "{3}{1,2}={8~12}{P,Q};", where P and Q are the int2pos results.
                        sb.append("{").append(jqRowIndex).append("}")
                                .append("{").append(String.join(",", jqColList)).append("}")
                                .append("=")
                                .append("{").append(floatRowRange).append("}")
                                .append("{").append(String.join(",", excelColList)).append("}")
                                .append(";");

                        // 获取动态区域的真实值，行标列标
                        for (int rowIndex = floatRowStart; rowIndex <= floatRowEnd; rowIndex++) {
                            // Rebuilt for each row. Member values accumulate as the columns are
                            // scanned in mapping order, so a data column to the right of the
                            // member range sees only the members read from columns before it in
                            // the list.
                            List<String> floatMemValues = new ArrayList<>(10);
                            for (int colIndex = 0; colIndex < jqColList.size(); colIndex++) {
                                if (colIndex >= excelColList.size()) {
                                    continue;
                                }

                                String colPos = excelColList.get(colIndex);
                                String ebCell = rowIndex + "#" + colPos;
                                String jqColPos = jqColList.get(colIndex);

                                // The column text is joined with the zero-based row and parsed by
                                // ExcelUtils.pos2Point. Its x value is compared with the
                                // zero-based member column bounds and used directly as the POI
                                // cell index.
                                String cellPos = colPos + rowIndex;
                                Point cellPoint = ExcelUtils.pos2Point(cellPos);
                                // Columns inside the member range supply dynamic-member text.
                                // Columns to the right of it are data cells that may carry examine
                                // remarks. Columns to the left are ignored.
                                if (cellPoint.x >= floatMemColStart && cellPoint.x <= floatMemColEnd) {
                                    if (sheet != null) {
                                        // getRow returns null for a row that does not exist in the
                                        // sheet, in which case no cell is read.
                                        Row row = sheet.getRow(rowIndex);
                                        Cell cell = row == null ? null : row.getCell(cellPoint.x);
                                        if (cell != null) {
                                            // 当前版面的列标
                                            floatMemValues.add(cell.getStringCellValue());
                                        }
                                    }
                                } else if (cellPoint.x > floatMemColEnd) {
                                    // Remarks are looked up by zero-based sheet row and column.
                                    // The zero-based sheet row, not a table row, is what gets
                                    // passed as jqRow.
                                    String examineRemarkCell = rowIndex + "#" + cellPoint.x;
                                    List<DBFModel> dbfModels = examineRemarkMap.get(examineRemarkCell);
                                    if (CollectionUtils.isNotEmpty(dbfModels) && floatIndex < floatDyObjList.size()) {
                                        DynamicObject floatDyObj = floatDyObjList.get(floatIndex);
                                        //表格列号
                                        int jqCol = 0;
                                        try{
                                            jqCol = Integer.parseInt(jqColPos);
                                        }catch (Exception e){
                                            //其他无法解析数字的，不处理
                                        }
                                        JqServiceHelper.processExamineRemark(dbfModels, formulaMap, jqTableNumber, rowIndex, jqCol, floatDyObj, floatMemValues);
                                    }
                                }
                            }
                        }

                        // 统计动态区域增行数量
                        calcFloatAreaIncRow(floatIncRowMap, dataAreaIndex, jsonObject, floatRowRange);
                    }
                }
            }
            // Ends this sheet's [Nexus] line, including sheets whose areas were all skipped.
            sb.append(sp);
        }
    }


    /**
     * 固定区域的真实行号根据动态区域的增行情况重新计算
     *
     * @param excelRow         实际行号
     * @param floatIncRowMap   当前动态区域的左前方 其他动态区域增行数量的key-value
     * @param dataAreaIndex    数据区域序号
     */
    private int calcFixAreaRealRow(int excelRow, Map<Integer, Integer> floatIncRowMap, int dataAreaIndex) {
        // Each earlier dynamic area, meaning one with a smaller area index, adds its added-row
        // count minus one. For example, with the map {1:3} and dataAreaIndex 2, row 5 becomes 7;
        // with dataAreaIndex 1 it stays 5.
        int realRow = excelRow;
        for (Map.Entry<Integer, Integer> entry : floatIncRowMap.entrySet()) {
            Integer floatDataAreaIndex = entry.getKey();
            if (dataAreaIndex > floatDataAreaIndex) {
                realRow = realRow + (entry.getValue() - 1);
            }
        }
        return realRow;
    }


    /**
     * 统计动态区域的增行数量
     *
     * @param floatIncRowMap 当前动态区域的左前方 其他动态区域增行数量的key-value
     * @param dataAreaIndex  数据区域序号
     * @param floatRowRange  8~12
     */
    private void calcFloatAreaIncRow(Map<Integer, Integer> floatIncRowMap, int dataAreaIndex, JSONObject floatInfo, String floatRowRange) {
        // 当前版面实际行标
        String[] split = floatRowRange.split("~");
        // Actual row count from the runtime range: "8~12" gives 5.
        int floatDataRows = (Integer.parseInt(split[1]) - Integer.parseInt(split[0])) + 1;

        // 根据版面中定义的行数，计算增行数据
        String floatArea = floatInfo.getString("area");
        // The area is a "start:end" cell range such as "A8:D10"; template rows are the y
        // difference between the two corners plus one.
        String[] floatAreaArr = floatArea.split(":");

        Point startPoint = ExcelUtils.pos2Point(floatAreaArr[0]);
        Point endPoint = ExcelUtils.pos2Point(floatAreaArr[1]);

        int floatTemplateRows = (endPoint.y - startPoint.y) + 1;
        int floatIncRows = 0;
        // Example: 5 actual rows against a 3-row template gives 3 added rows, which
        // calcFixAreaRealRow turns into a shift of 2. Fewer actual rows than template rows records
        // 0.
        if (floatDataRows >= floatTemplateRows) {
            floatIncRows = floatDataRows - floatTemplateRows + 1;
        }

        // 实际行数大于等于版面定义的行数时，增行数量为两者之差+1
        floatIncRowMap.put(dataAreaIndex, floatIncRows);
    }
}
