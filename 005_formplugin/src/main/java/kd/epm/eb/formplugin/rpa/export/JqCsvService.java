/*
 * Turns one organisation's report data into CSV text, one growing text block per JQ table number,
 * kept in the caller's csvFileMap so that calls for further organisations append to the same
 * block. For each sheet mapping it parses the cell mapping's JSON "data" array of areas. A "g_"
 * area copies single report cells to fixed JQ row and column positions, shifting their source rows
 * by the rows added in floating areas seen earlier in the same array. Any other area becomes one
 * CSV line per source row of its floating range. Examine remarks on mapped cells get the
 * organisation number and go to JqServiceHelper as the cells are placed.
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
import java.util.TreeMap;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.epm.eb.business.rpa.entity.RpaIntegrationCell;
import kd.epm.eb.business.rpa.model.CellAreaMapping;
import kd.epm.eb.business.rpa.model.CellMapping;
import kd.epm.eb.business.rpa.model.DBFModel;
import kd.epm.eb.business.rpa.model.JQReport;
import kd.epm.eb.business.rpa.model.JQTable;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;

/**
 * description: csv 文件生成服务
 * 每张简群表格一个 csv 文件（key 为表格编号），各组织的数据行依次追加；
 * 首行为表头：ORG,ROW,字段编码...；数据行：组织编号,表格行号,各列值（按简群列号就位）
 */
public class JqCsvService {

    /**
     * Holder idiom: the JVM creates the single instance when getInstance first loads this class,
     * and class initialisation makes that creation thread-safe.
     */
    private static class SingletonHolder {
        private static final JqCsvService instance = new JqCsvService();
    }

    public static JqCsvService getInstance() {
        return SingletonHolder.instance;
    }

    private JqCsvService() {

    }

    /**
     * Written after every CSV line, so line endings follow the platform, with "\n" only when the
     * property is absent.
     */
    private final String sp = System.getProperty("line.separator", "\n");

    /**
     * 按 sheet 映射把一个组织的报表数据写入 csv
     *
     * @param reportDataMap key 模板id，value 为报表数据（key 为表格位置 "行#列"，从0开始）
     */
    public void createCsvFile(DynamicObject entityRef, DynamicObjectCollection sheetMappings,
                              List<RpaIntegrationCell> cellMappingList,
                              Map<String, JQReport> jqReportMap,
                              Map<String, Pair<String, StringBuilder>> csvFileMap,
                              Map<Long, Map<String, Object>> reportDataMap,
                              String postfix,
                              Map<Long, Map<Integer, Pair<String, String>>> floatRowRangeMap,
                              Map<Long, Map<String, List<DBFModel>>> reportExamineRemarkMap,
                              Map<Long, List<DynamicObject>> rpaFormulaMap,
                              Map<Long, List<DynamicObject>> rpaFloatMap) {
        // The number and the report type are joined with no separator, e.g. "E01" and "7" give
        // "E017". This value fills the ORG column and is set on every examine remark.
        String orgNumber = entityRef.getString("number") + entityRef.getString("reporttype");

        // Keyed by sheet id and matched against the sheet mapping's own id; null entries are
        // skipped, and of two cells with the same sheet id the later one wins.
        Map<Long, RpaIntegrationCell> cellMappingMap = new HashMap<>(cellMappingList.size());
        cellMappingList.forEach(cellItem -> {
            if (cellItem != null) {
                cellMappingMap.put(cellItem.getSheetId(), cellItem);
            }
        });

        for (DynamicObject sheetMapping : sheetMappings) {
            String jqTableNumber = sheetMapping.getString("number");
            Long templateId = sheetMapping.getLong("template.id");
            Map<String, Object> reportData = reportDataMap.get(templateId);
            RpaIntegrationCell cellItem = cellMappingMap.get(sheetMapping.getLong("id"));
            // A sheet with no report data for its template, no cell mapping or blank mapping JSON
            // adds nothing, not even a header.
            if (reportData == null || cellItem == null || StringUtils.isBlank(cellItem.getRefData())) {
                continue;
            }
            JSONObject jsonMap = JSONObject.parseObject(cellItem.getRefData());
            JSONArray dataArr = jsonMap.getJSONArray("data");
            if (dataArr == null) {
                continue;
            }
            // Maps a floating area key to an object whose "index" selects the row and column range
            // in floatRowRangeList and whose "area" gives the template extent.
            JSONObject floatIndexObj = jsonMap.getJSONObject("floatIndexMap");
            Map<Integer, Pair<String, String>> floatRowRangeList = floatRowRangeMap.getOrDefault(templateId, Collections.emptyMap());

            Map<String, List<DBFModel>> examineRemarkMap = reportExamineRemarkMap.getOrDefault(templateId, Collections.emptyMap());
            Map<String, DynamicObject> formulaMap = Collections.emptyMap();
            List<DynamicObject> formulaDyObjList = rpaFormulaMap.get(templateId);
            if (CollectionUtils.isNotEmpty(formulaDyObjList)) {
                // Indexed by examine number; on duplicate numbers the first object is kept.
                formulaMap = formulaDyObjList.stream().collect(Collectors.toMap(k -> k.getString("examine.number"), v -> v, (o1, o2) -> o1));
            }
            List<DynamicObject> floatDyObjList = rpaFloatMap.getOrDefault(templateId, Collections.emptyList());

            JQTable jqTable = findTable(jqReportMap, jqTableNumber);
            // The name is the table number plus "-" and the postfix. Because the pair stays in
            // csvFileMap, later calls with the same table number append to the same builder.
            Pair<String, StringBuilder> csvFile = csvFileMap.computeIfAbsent(jqTableNumber, k -> Pair.of(k + "-" + postfix, new StringBuilder()));
            StringBuilder content = csvFile.getRight();
            // An empty builder means the table is new, so the header is written once. When no JQ
            // table matches, the header holds only ORG and ROW.
            if (content.length() == 0) {
                List<String> header = new ArrayList<>(16);
                header.add("ORG");
                header.add("ROW");
                if (jqTable != null) {
                    header.addAll(jqTable.getFields());
                }
                appendLine(content, header);
            }

            // 表格行号 -> (表格列号 -> 值)
            Map<String, Map<Integer, Object>> lines = new LinkedHashMap<>(16);
            // 动态区域序号 -> 增行数量
            Map<Integer, Integer> floatIncRowMap = new TreeMap<>();
            for (Object data : dataArr) {
                CellAreaMapping cellAreaMapping = ((JSONObject) data).toJavaObject(CellAreaMapping.class);
                String mappingAreaKey = cellAreaMapping.getArea();
                // The area key must contain "_" followed by an integer, e.g. "g_2" gives 2; any
                // other form throws and stops the whole call.
                int dataAreaIndex = Integer.parseInt(mappingAreaKey.split("_")[1]);
                List<CellMapping> mappings = new ArrayList<>(cellAreaMapping.getMappings().size());
                for (Object obj : cellAreaMapping.getMappings()) {
                    mappings.add(obj instanceof JSONObject ? ((JSONObject) obj).toJavaObject(CellMapping.class) : (CellMapping) obj);
                }
                if (mappingAreaKey.startsWith("g_")) {
                    for (CellMapping cellMapping : mappings) {
                        // A value such as "[3,5]" loses its brackets and splits into JQ row "3"
                        // and column "5".
                        String[] jqRowCol = cellMapping.getValue().replaceAll("[\\[\\]]", "").split(",");
                        String[] ebRowCol = cellMapping.getEbCell().split("#");
                        int realRow = Integer.parseInt(ebRowCol[0]);
                        // Adds the net rows of each floating area already processed with a smaller
                        // index. For example, a stored count of 4 ahead of this area turns source
                        // cell "10#2" into "13#2". Only areas earlier in dataArr count, because
                        // the map fills as the loop runs.
                        for (Map.Entry<Integer, Integer> entry : floatIncRowMap.entrySet()) {
                            if (dataAreaIndex > entry.getKey()) {
                                realRow = realRow + (entry.getValue() - 1);
                            }
                        }
                        int ebCol = Integer.parseInt(ebRowCol[1]);
                        String ebCell = realRow + "#" + ebCol;
                        int jqRow = parseInt(jqRowCol[0]);
                        int jqCol = parseInt(jqRowCol[1]);
                        // The trimmed row text is the line key, and the column TreeMap keeps
                        // columns sorted; a later mapping to the same row and column replaces the
                        // value.
                        lines.computeIfAbsent(jqRowCol[0].trim(), k -> new TreeMap<>()).put(jqCol, reportData.get(ebCell));
                        // Remarks are looked up by the shifted cell, the same key used to read the
                        // value.
                        List<DBFModel> dbfModels = examineRemarkMap.get(ebCell);
                        if (CollectionUtils.isNotEmpty(dbfModels)) {
                            dbfModels.forEach(m -> m.setOrgNumber(orgNumber));
                            JqServiceHelper.processExamineRemark(dbfModels, formulaMap, jqTableNumber, jqRow, jqCol, null, null);
                        }
                    }
                } else {
                    // Non-"g_" areas are floating. Without an index, a range or any mappings the
                    // area is skipped and records no row increase, so later fixed areas are not
                    // shifted for it.
                    JSONObject floatInfo = floatIndexObj == null ? null : floatIndexObj.getJSONObject(mappingAreaKey);
                    Integer floatIndex = floatInfo == null ? null : floatInfo.getInteger("index");
                    Pair<String, String> floatAreaRange = floatIndex == null ? null : floatRowRangeList.get(floatIndex);
                    if (floatAreaRange == null || mappings.isEmpty()) {
                        continue;
                    }
                    String[] rowSplit = floatAreaRange.getLeft().split("~");
                    // Ranges are 1-based "start~end" text turned 0-based: "3~7" gives source rows
                    // 2 to 6.
                    int floatRowStart = Integer.parseInt(rowSplit[0]) - 1;
                    int floatRowEnd = Integer.parseInt(rowSplit[1]) - 1;
                    String[] colSplit = floatAreaRange.getRight().split("~");
                    int floatMemColStart = Integer.parseInt(colSplit[0]) - 1;
                    int floatMemColEnd = Integer.parseInt(colSplit[1]) - 1;
                    // Each source row becomes its own CSV line. Only the column of each mapping's
                    // report cell is used; its row part is replaced by rowIndex.
                    for (int rowIndex = floatRowStart; rowIndex <= floatRowEnd; rowIndex++) {
                        Map<Integer, Object> line = new TreeMap<>();
                        List<String> floatMemValues = new ArrayList<>(10);
                        for (CellMapping cellMapping : mappings) {
                            String[] jqRowCol = cellMapping.getValue().replaceAll("[\\[\\]]", "").split(",");
                            int ebCol = Integer.parseInt(cellMapping.getEbCell().split("#")[1]);
                            Object value = reportData.get(rowIndex + "#" + ebCol);
                            line.put(parseInt(jqRowCol[1]), value);
                            // Values in the member columns are gathered in mapping order, with
                            // null as "", and go with that row's remarks.
                            if (ebCol >= floatMemColStart && ebCol <= floatMemColEnd) {
                                floatMemValues.add(value == null ? "" : value.toString());
                            }
                        }
                        // A second pass, so that floatMemValues is complete before any remark of
                        // the row is processed. Only columns to the right of the member range,
                        // with a float object at floatIndex, are handled.
                        for (CellMapping cellMapping : mappings) {
                            int ebCol = Integer.parseInt(cellMapping.getEbCell().split("#")[1]);
                            List<DBFModel> dbfModels = examineRemarkMap.get(rowIndex + "#" + ebCol);
                            if (ebCol > floatMemColEnd && CollectionUtils.isNotEmpty(dbfModels) && floatIndex < floatDyObjList.size()) {
                                String[] jqRowCol = cellMapping.getValue().replaceAll("[\\[\\]]", "").split(",");
                                dbfModels.forEach(m -> m.setOrgNumber(orgNumber));
                                JqServiceHelper.processExamineRemark(dbfModels, formulaMap, jqTableNumber, rowIndex, parseInt(jqRowCol[1]), floatDyObjList.get(floatIndex), floatMemValues);
                            }
                        }
                        // The line key is the 1-based position inside the area: with start 2,
                        // rowIndex 2 gives "1". A key already in the map keeps its first position
                        // and gets this line as its value.
                        lines.put(String.valueOf(rowIndex - floatRowStart + 1), line);
                    }
                    String floatArea = floatInfo.getString("area");
                    // Template rows default to 1; for an "a:b" area they are the y distance
                    // between the two corners plus one.
                    int floatTemplateRows = 1;
                    if (StringUtils.isNotBlank(floatArea) && floatArea.contains(":")) {
                        String[] floatAreaArr = floatArea.split(":");
                        floatTemplateRows = kd.epm.eb.common.utils.ExcelUtils.pos2Point(floatAreaArr[1]).y - kd.epm.eb.common.utils.ExcelUtils.pos2Point(floatAreaArr[0]).y + 1;
                    }
                    int floatDataRows = floatRowEnd - floatRowStart + 1;
                    // Stores data rows minus template rows plus 1, or 0 when there are fewer data
                    // rows than template rows. For example, 5 data rows over a 2-row template
                    // store 4, and a following fixed area then moves down 3 rows.
                    floatIncRowMap.put(dataAreaIndex, floatDataRows >= floatTemplateRows ? floatDataRows - floatTemplateRows + 1 : 0);
                }
            }

            int fieldCount = jqTable == null ? 0 : jqTable.getFields().size();
            for (Map.Entry<String, Map<Integer, Object>> lineEntry : lines.entrySet()) {
                Map<Integer, Object> values = lineEntry.getValue();
                // Writes columns 1 to the larger of the field count and the highest mapped column,
                // with blanks for gaps. Column 0, which parseInt returns for unreadable text, is
                // never written.
                int colCount = values.isEmpty() ? fieldCount : Math.max(fieldCount, Collections.max(values.keySet()));
                List<String> cells = new ArrayList<>(colCount + 2);
                cells.add(orgNumber);
                cells.add(lineEntry.getKey());
                for (int col = 1; col <= colCount; col++) {
                    Object value = values.get(col);
                    cells.add(value == null ? "" : value.toString());
                }
                appendLine(content, cells);
            }
        }
    }

    /**
     * Searches the tables of every report for the first key equal to the number, ignoring case;
     * the order of the map's values decides which report wins. A null map gives null.
     */
    private JQTable findTable(Map<String, JQReport> jqReportMap, String jqTableNumber) {
        if (jqReportMap == null) {
            return null;
        }
        for (JQReport report : jqReportMap.values()) {
            for (Map.Entry<String, JQTable> entry : report.getTables().entrySet()) {
                if (entry.getKey() != null && entry.getKey().equalsIgnoreCase(jqTableNumber)) {
                    return entry.getValue();
                }
            }
        }
        return null;
    }

    /**
     * Quotes any cell that holds a comma, a quote, CR or LF, and doubles inner quotes, so a"b,c is
     * written as "a""b,c".
     */
    private void appendLine(StringBuilder content, List<String> cells) {
        List<String> escaped = new ArrayList<>(cells.size());
        for (String cell : cells) {
            if (cell.contains(",") || cell.contains("\"") || cell.contains("\n") || cell.contains("\r")) {
                escaped.add("\"" + cell.replace("\"", "\"\"") + "\"");
            } else {
                escaped.add(cell);
            }
        }
        content.append(String.join(",", escaped)).append(sp);
    }

    /**
     * Trims the text first, and returns 0 for anything that does not parse.
     */
    private int parseInt(String value) {
        try {
            return Integer.parseInt(value.trim());
        } catch (Exception e) {
            //其他无法解析数字的，不处理
            return 0;
        }
    }
}
