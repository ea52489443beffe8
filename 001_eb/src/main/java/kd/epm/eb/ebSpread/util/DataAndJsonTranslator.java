/*
 * Converts spreadsheet templates between a compressed string form (the marker "base64" followed by
 * Base64 of gzipped JSON) and fastjson trees, and on the way in checks the declared row and column
 * counts against a cell limit. Sheet lookups pick the named sheet, else the first one, and read or
 * write its dataTable and spans in place. getOutsideDataAreaInfo strips a data area from a tree
 * and returns the cells and spans outside it. replaceElmentInfo writes that content, once
 * serialized, back into another tree, bounded by the first sheet of an EBook. Outline groups can
 * also be copied between two compressed templates; all methods are static and share only the
 * logger and two precompiled patterns.
 */
package kd.epm.eb.ebSpread.util;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;
import com.google.common.base.Stopwatch;

import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.common.utils.CollectionUtils;
import kd.epm.eb.common.utils.Point;
import kd.epm.eb.spread.template.spreadmanager.book.EBook;
import kd.epm.eb.spread.utils.SpreadConfigUtils;

import org.apache.commons.lang3.tuple.Pair;

public class DataAndJsonTranslator {

    private static  final Log log = LogFactory.getLog(DataAndJsonTranslator.class);
    /**
     * Sheet key used when a caller passes null; lookups fall back to the first sheet in "sheets"
     * when this key is absent.
     */
    public static final String DEFAULT_SHEET_NAME = "Sheet1";
    /**
     * Sheet keys of the outline objects; the outline methods below use the same literals directly.
     */
    public static final String ROWOUTLINES = "rowOutlines";
    public static final String COLUMNOUTLINES = "columnOutlines";

    /**
     * Matches the first "rowCount" key anywhere in the raw text without parsing JSON, so when
     * several objects carry that key the value comes from whichever appears first.
     */
    private static final Pattern rowCountPattern = Pattern.compile("\"rowCount\"\\s*:\\s*(\\d+)");
    private static final Pattern colCountPattern = Pattern.compile("\"columnCount\"\\s*:\\s*(\\d+)");

    /**
     * Strips the six-character "base64" marker that toSpreadJson prepends; input without it is
     * returned unchanged, so marked and bare Base64 decode alike.
     */
    public static String dealBase64Str(String spreadJson){
        if (spreadJson.startsWith("base64")){
            return spreadJson.substring(6);
        }
        return spreadJson;
    }

    public static JSONObject getSheetObject(JSONObject object){
        return getSheetObject(object, DEFAULT_SHEET_NAME);
    }

    /**
     * Precondition: object holds a non-empty "sheets" object, whose first entry in iteration order
     * is the default, which is why the parsers here keep field order. A null sheetname means
     * Sheet1, and if that key is missing the first sheet is used.
     */
    public static JSONObject getSheetObject(JSONObject object, String sheetname){
        if (object == null){
            return null;
        }
        if (sheetname == null) {
            sheetname = DEFAULT_SHEET_NAME;
        }
        JSONObject sheets = (JSONObject)object.get("sheets");
        // 默认选第一个sheet
        JSONObject sheet = (JSONObject)sheets.values().iterator().next();
        // 判断指定sheet是否存在，如果存在，从该sheet读取
        if(sheets.containsKey(sheetname)){
            sheet = (JSONObject)sheets.get(sheetname);
        }
        return sheet;
    }

    /**
     * Same sheet choice as getSheetObject, then returns sheet.data.dataTable, read elsewhere as a
     * map from row-index string to a map from column-index string to cell JSON.
     */
    public static JSONObject getDataTable(JSONObject object, String sheetname){

        if (object == null){
            return null;
        }
        if (sheetname == null) {
            sheetname = DEFAULT_SHEET_NAME;
        }
        JSONObject sheets = (JSONObject)object.get("sheets");
        // 默认选第一个sheet
        JSONObject sheet = (JSONObject)sheets.values().iterator().next();
        // 判断指定sheet是否存在，如果存在，从该sheet读取
        if(sheets.containsKey(sheetname)){
            sheet = (JSONObject)sheets.get(sheetname);
        }
        JSONObject data = (JSONObject)sheet.get("data");
        return (JSONObject)data.get("dataTable");
    }

    /**
     * Returns the sheet's own "spans" array, so callers that change it change the tree; null when
     * the sheet has none.
     */
    public static JSONArray getSpans(JSONObject object, String sheetname){

        if (object == null){
            return null;
        }
        if (sheetname == null) {
            sheetname = DEFAULT_SHEET_NAME;
        }
        JSONObject sheets = (JSONObject)object.get("sheets");
        // 默认选第一个sheet
        JSONObject sheet = (JSONObject)sheets.values().iterator().next();
        // 判断指定sheet是否存在，如果存在，从该sheet读取
        if(sheets.containsKey(sheetname)){
            sheet = (JSONObject)sheets.get(sheetname);
        }
        return (JSONArray)sheet.get("spans");
    }

    /**
     * Writes into the same sheet getSpans reads, replacing any existing array.
     */
    public static void setSpans(JSONObject object, JSONArray spans, String sheetname){

        if (object == null){
            return;
        }
        if (sheetname == null) {
            sheetname = DEFAULT_SHEET_NAME;
        }
        JSONObject sheets = (JSONObject)object.get("sheets");
        // 默认选第一个sheet
        JSONObject sheet = (JSONObject)sheets.values().iterator().next();
        // 判断指定sheet是否存在，如果存在，从该sheet读取
        if(sheets.containsKey(sheetname)){
            sheet = (JSONObject)sheets.get(sheetname);
        }
        sheet.put("spans", spans);
    }

    public static String unCompressSpreadJson(String spreadJson) {
        return unCompressSpreadJson(spreadJson, SpreadConfigUtils.getTemplateCellSize());
    }

    /**
     * Decodes Base64, gunzips, then checks the declared size before returning the JSON text. Blank
     * input gives "". A size over the limit propagates as KDBizException; any other failure, such
     * as bad Base64 or gzip data, is logged and also yields "".
     */
    public static String unCompressSpreadJson(String spreadJson, Integer maxCell) {
        if(StringUtils.isBlank(spreadJson)){
            return "";
        }
        try{
            Stopwatch stopwatch = Stopwatch.createStarted();
            byte[] bytes = Base64.getDecoder().decode(dealBase64Str(spreadJson));
            byte[] uncompress = GZIPUtils.uncompress(bytes);
            String uncompressStr = new String(uncompress);

            log.info("ParseSpreadJson uncompress compressLen:{} uncompressLen:{} cost:{}ms",
                    spreadJson.length(), uncompressStr.length(), stopwatch.elapsed(TimeUnit.MILLISECONDS));
            // Reset and restart so the next log reports only the regex time, not decompression.
            stopwatch.reset();
            stopwatch.start();

            long rowCount = getRowCountFromSpread(uncompressStr);
            long colCount = getColCountFromSpread(uncompressStr);

            log.info("ParseSpreadJson match rowCount:{} colCount:{} cost:{}ms",
                    rowCount, colCount, stopwatch.elapsed(TimeUnit.MILLISECONDS));


            checkIsOverMaxCell(rowCount, colCount, maxCell);
            return uncompressStr;
        }catch (KDBizException k){
            throw k;
        }catch (Exception e){
            log.error(e.getMessage(), e);
        }
        return "";
    }

    private static void checkIsOverMaxCell(long rowCount, long colCount, Integer maxCell) {
        // Example: rowCount 1000 and colCount 300 give 300000; against a limit of 200000 this
        // throws with the limit in the message. Multiplying as long keeps large counts from
        // wrapping. A count missing from the text reads as 0, so the product is 0 and passes.
        long cellCount = rowCount * colCount;
        // A null maxCell falls back to the configured template cell size.
        int templateMaxCell = maxCell != null ? maxCell : SpreadConfigUtils.getTemplateCellSize();
        if (cellCount > templateMaxCell) {
            throw new KDBizException(String.format(ResManager.loadKDString("单元格数超出最大限制：%1$s，请减少行或列。", "FixTemplateProcess_1",
                    "epm-eb-spread", new Object[0]), templateMaxCell));
        }
    }

    /**
     * 获取json的行数和列数
     *
     * @return Tuple[rowCount, colCount]
     */
    public static Pair<Integer, Integer> getRowColCountFromSpread(String spreadJson) {
        // Unlike unCompressSpreadJson nothing here catches decode or gzip errors, so they
        // propagate; a count absent from the text comes back as 0.
        byte[] bytes = Base64.getDecoder().decode(dealBase64Str(spreadJson));
        byte[] uncompress = GZIPUtils.uncompress(bytes);
        String uncompressStr = new String(uncompress);

        int rowCount = getRowCountFromSpread(uncompressStr);
        int colCount = getColCountFromSpread(uncompressStr);
        return Pair.of(rowCount, colCount);
    }

    /**
     * 获取行数
     */
    private static int getRowCountFromSpread(String spreadJson) {
        // A digit run too large for int makes parseInt throw; the catch logs it and the count
        // stays 0.
        int rowCount = 0;
        try {
            Matcher rowMatcher = rowCountPattern.matcher(spreadJson);
            if (rowMatcher.find()) {
                rowCount = Integer.parseInt(rowMatcher.group(1));
            }
        } catch (Exception e) {
            log.error(e.getMessage(), e);
        }
        return rowCount;
    }

    /**
     * 获取列数
     */
    private static int getColCountFromSpread(String spreadJson) {
        // Same rule as the row count: first "columnCount" in the text, 0 when absent or
        // unparsable.
        int colCount = 0;
        try {
            Matcher colMatcher = colCountPattern.matcher(spreadJson);
            if (colMatcher.find()) {
                colCount = Integer.parseInt(colMatcher.group(1));
            }
        } catch (Exception e) {
            log.error(e.getMessage(), e);
        }
        return colCount;
    }

    /**
     * Null gives null. A cell-limit KDBizException from decompression propagates; other
     * decompression failures leave jsonData as "" and fastjson's result for it is returned.
     * OrderedField keeps key order so the first-sheet default follows the text.
     */
    public static JSONObject fromSpreadJson(String spreadJson) {

        if(spreadJson == null){
            return null;
        }

        String jsonData = unCompressSpreadJson(spreadJson);


        Stopwatch stopwatch = Stopwatch.createStarted();
        JSONObject jsonObject = JSON.parseObject(jsonData, Feature.OrderedField);

        log.info("ParseSpreadJson toObj cost:{}ms", stopwatch.elapsed(TimeUnit.MILLISECONDS));
        return jsonObject;
    }

    /**
     * For text already decompressed: the counts and limit check run on the plain string, then it
     * is parsed with ordered fields; nothing is caught, so parse errors reach the caller.
     */
    public static JSONObject fromSpreadJsonIsNoCompress(String spreadJson, int maxCellSize) {

        if(spreadJson == null){
            return null;
        }

        long rowCount = getRowCountFromSpread(spreadJson);
        long colCount = getColCountFromSpread(spreadJson);

        checkIsOverMaxCell(rowCount, colCount, maxCellSize);

        Stopwatch stopwatch = Stopwatch.createStarted();
        JSONObject jsonObject = JSON.parseObject(spreadJson, Feature.OrderedField);

        log.info("ParseSpreadJson toObj cost:{}ms", stopwatch.elapsed(TimeUnit.MILLISECONDS));
        return jsonObject;
    }

    /**
     * 外边区域的数据内容不替换，仅更新数据区域
     * @param object 模板json
     * @param serial serial
     * @param eBook EBook
     */
    public static JSONObject replaceElmentInfo(JSONObject object, String serial, EBook eBook) {

        // Writes content kept outside the data area back into object in place and returns the same
        // instance. serial is a Base64-serialized map with the "style" and "spans" keys
        // getOutsideDataAreaInfo builds; an empty serial leaves object untouched. The data area is
        // rows dimRowStart..realMaxRows and columns dimColStart..realMaxCols of the EBook's first
        // sheet.
        if (StringUtils.isEmpty(serial)) {
            return object;
        }

        Map<String, Object> outSideInfo = (Map<String, Object>) SerializationUtils.deSerializeFromBase64(serial);
        Object style = outSideInfo.get("style");
        int realMaxRows = eBook.getSheet(0).getRealMaxRows();
        int realMaxCols = eBook.getSheet(0).getRealMaxCols();
        int dimRowStart = eBook.getSheet(0).getDimRowStart();
        int dimColStart = eBook.getSheet(0).getDimColStart();


        // A style entry of any other type is ignored.
        if (style instanceof Map) {
            replaceCellValueAndStyle(object, (Map<String, JSONObject>) style, realMaxRows, realMaxCols, dimRowStart, dimColStart);
        }


        Object spans = outSideInfo.get("spans");

        // Spans overlapping or inside the data area are dropped; the rest are clipped to
        // realMaxRows and realMaxCols and appended to the spans object already has.
        if (spans instanceof JSONArray) {
            JSONArray spans1 = getSpans(object, DEFAULT_SHEET_NAME);
            if (spans1 == null) {
                spans1 = new JSONArray();
            }
            JSONArray templateSpans = (JSONArray) spans;
            for (Object templateSpan : templateSpans) {
                JSONObject jsonObject = (JSONObject) templateSpan;
                Integer row = jsonObject.getInteger("row");
                Integer rowCount = jsonObject.getInteger("rowCount");
                Integer col = jsonObject.getInteger("col");
                Integer colCount = jsonObject.getInteger("colCount");

                // The span's end is passed as row + rowCount, one past its last row.
                boolean overlap = isOverlapOrContained(row, col, row + rowCount, col + colCount, dimRowStart, dimColStart, realMaxRows, realMaxCols);
                if (!overlap) {
                    // Example: row 8, rowCount 5 and realMaxRows 10 give 13 > 10, so rowCount
                    // becomes 2; a span starting at row 12 would get -2 and is skipped.
                    if (row + rowCount > realMaxRows) {
                        rowCount = realMaxRows - row;
                        if (rowCount < 1) {
                            continue;
                        }
                        jsonObject.put("rowCount", rowCount);
                    }
                    if (col + colCount > realMaxCols) {
                        colCount = realMaxCols - col;
                        if (colCount < 1) {
                            continue;
                        }
                        jsonObject.put("colCount", colCount);
                    }
                    // The incoming span objects themselves, after clipping, are added to object's
                    // array.
                    spans1.add(jsonObject);
                }
            }
            setSpans(object, spans1, DEFAULT_SHEET_NAME);
        }


        return object;
    }

    /**
     * rowCount and columnCount here are the data area's inclusive end row and column (realMaxRows,
     * realMaxCols). Keys are removed from the incoming style rows as it goes, so the caller's map
     * changes too.
     */
    private static void replaceCellValueAndStyle(JSONObject object, Map<String, JSONObject> style, Integer rowCount, Integer columnCount, Integer dimRowStart, Integer dimColStart) {
        Map<String, JSONObject> styleMap = style;
        JSONObject dataTable = getDataTable(object, DEFAULT_SHEET_NAME);
        if (dataTable != null) {
            for (Map.Entry<String, JSONObject> rowEntry : styleMap.entrySet()) {
                String r = rowEntry.getKey() + "";
                // Rows past the end row are not written at all.
                if (Integer.parseInt(r) > rowCount) {
                    continue;
                }
                JSONObject jsonObject = (JSONObject) dataTable.get(r);
                JSONObject columns = rowEntry.getValue();
                // Existing row: its own cells stay; incoming cells in the data area or past the
                // end column are dropped, and the rest overwrite cells with the same key. Example:
                // area rows 3..10, columns 2..8, incoming row "5" with "0", "4", "9": "4" is in
                // range and "9" past 8, so only "0" is written.
                if (jsonObject != null && !jsonObject.isEmpty()) {
                    // 行已存在：去掉数据区域内和超出列数的单元格，再逐个覆盖
                    List<String> largeColList = new ArrayList<>(16);
                    for (Map.Entry<String, Object> entry : columns.entrySet()) {
                        Integer col = Integer.parseInt(entry.getKey());
                        col = Integer.parseInt(entry.getKey());
                        boolean inRange = isInRange(Integer.parseInt(r), col, dimRowStart, dimColStart, rowCount, columnCount);
                        if (inRange) {
                            largeColList.add(entry.getKey());
                        }

                        if (col > columnCount) {
                            largeColList.add(entry.getKey());
                        }
                    }


                    // Removal runs after the loop because changing columns while iterating its
                    // entry set would break the iteration.
                    if (CollectionUtils.isNotEmpty(largeColList)) {
                        for (String c : largeColList) {
                            columns.remove(c);
                        }
                    }

                    for (Map.Entry<String, Object> columnEntry : columns.entrySet()) {
                        String c = columnEntry.getKey() + "";
                        if (Integer.parseInt(c) > columnCount) {
                            continue;
                        }
                        JSONObject templateInfo = (JSONObject) columnEntry.getValue();
                        if (templateInfo != null) {
                            jsonObject.put(c, templateInfo);
                        }

                    }
                    continue;
                }

                // 行不存在：去掉超出列数的单元格后整行放入
                List<String> largeColList = new ArrayList<>(16);
                // A missing or empty row is replaced by the whole incoming row with only columns
                // past the end removed; cells inside the data area are not filtered in this
                // branch.
                for (Map.Entry<String, Object> entry : columns.entrySet()) {
                    Integer col = Integer.parseInt(entry.getKey());
                    if (col > columnCount) {
                        largeColList.add(entry.getKey());
                    }
                }
                if (CollectionUtils.isNotEmpty(largeColList)) {
                    for (String c : largeColList) {
                        columns.remove(c);
                    }
                }
                // The incoming JSONObject itself becomes the row in dataTable.
                dataTable.put(r, columns);

            }
        }
    }

    /**
     * Inverse of unCompressSpreadJson: serializes, gzips, Base64-encodes and prepends the "base64"
     * marker that dealBase64Str strips; no cell-limit check is made here.
     */
    public static String toSpreadJson(JSONObject object){

        byte[] bb = Base64.getEncoder().encode(GZIPUtils.compress(object.toJSONString()));
        String bbs = new String(bb);
        return "base64"+bbs;
    }

    /**
     * 获取锁定的单元格和换行的单元格列表
     * @param spreadJson
     * @return left: 锁定的row和col列表, right: 自动换行的row和col列表
     */
    public static Pair<List<Integer[]>, List<Integer[]>> getLockedAndWordWrapPair(JSONObject spreadJson){
        // Lists a cell only when its style's locked or wordWrap value is Boolean true, so a string
        // "true" does not count. Each entry is {row, col} parsed from the keys, in dataTable
        // iteration order; null when the sheet has no dataTable.
        JSONObject dataTable = getDataTable(spreadJson, DEFAULT_SHEET_NAME);
        if (dataTable != null){
            List<Integer[]> lockedRowCols = new LinkedList<>();
            List<Integer[]> wordWrapCells = new LinkedList<>();
            for (Map.Entry<String, Object> rowEntry : dataTable.entrySet()) {
                Integer r = Integer.valueOf(rowEntry.getKey() + "");
                JSONObject columns = (JSONObject) rowEntry.getValue();
                for (Map.Entry<String, Object> columnEntry : columns.entrySet()) {
                    Integer c = Integer.valueOf(columnEntry.getKey() + "");
                    JSONObject column = (JSONObject) columnEntry.getValue();
                    JSONObject style;
                    if ((style = column.getJSONObject("style"))!=null) {
                        if (style.get("locked") != null && Boolean.TRUE.equals(style.get("locked"))) {
                            lockedRowCols.add(new Integer[]{r, c});
                        }
                        if (style.get("wordWrap") != null && Boolean.TRUE.equals(style.get("wordWrap"))) {
                            wordWrapCells.add(new Integer[]{r, c});
                        }
                    }

                }
            }

            return Pair.of(lockedRowCols, wordWrapCells);
        }
        return null;
    }


    /**
     * Strips the data area from jsonObject in place, its cells from dataTable and its spans from
     * the spans array, and returns what is left in the shape replaceElmentInfo reads back. The
     * result shares objects with jsonObject.
     */
    public static Map<String, Object> getOutsideDataAreaInfo(JSONObject jsonObject, int dimRowStart, int dimColStart, int realMaxRows, int realMaxCols) {
        Map<String, Object> result = new HashMap<>();
        result.put("style", getOutSideStyle(jsonObject, dimRowStart, dimColStart, realMaxRows, realMaxCols));
        result.put("spans", getOutSideSpan(jsonObject, dimRowStart, dimColStart, realMaxRows, realMaxCols));
        return result;
    }

    public static JSONArray getOutSideSpan(JSONObject jsonObject, int dimRowStart, int dimColStart, int realMaxRows, int realMaxCols) {

        // Returns the sheet's own array after removing spans that overlap or lie inside the data
        // area, or null when the sheet has no spans.
        JSONArray jsonArray = getSpans(jsonObject, DEFAULT_SHEET_NAME);
        if (jsonArray != null) {
            // Collected first and removed afterwards so the array is not modified while being
            // iterated.
            List<JSONObject> needRemove = new ArrayList<>(jsonArray.size());
            for (Object o : jsonArray) {
                JSONObject object = (JSONObject) o;
                Integer row = object.getInteger("row");
                Integer rowCount = object.getInteger("rowCount");
                Integer col = object.getInteger("col");
                Integer colCount = object.getInteger("colCount");
                boolean overlap = isOverlapOrContained(row, col, row + rowCount, col + colCount, dimRowStart, dimColStart, realMaxRows, realMaxCols);
                if (overlap) {
                    needRemove.add(object);
                }
            }
            if (CollectionUtils.isNotEmpty(needRemove)) {
                for (JSONObject removeIndex : needRemove) {
                    jsonArray.remove(removeIndex);
                }
            }
        }

        return jsonArray;
    }

    /**
     * The returned rows are the same objects as in dataTable, already trimmed of data-area cells.
     */
    public static Map<String, JSONObject> getOutSideStyle(JSONObject jsonObject, int dimRowStart, int dimColStart, int realMaxRows, int realMaxCols) {

        JSONObject dataTable = getDataTable(jsonObject, DEFAULT_SHEET_NAME);
        Map<String, JSONObject> styleObject = new HashMap<>(16);
        if (dataTable != null) {
            for (Map.Entry<String, Object> rowEntry : dataTable.entrySet()) {
                Integer r = Integer.valueOf(rowEntry.getKey() + "");
                JSONObject columns = (JSONObject) rowEntry.getValue();
                List<Object> needRemove = new ArrayList<>(columns.entrySet().size());
                boolean isInDataRange = false;
                for (Map.Entry<String, Object> columnEntry : columns.entrySet()) {
                    Integer c = Integer.valueOf(columnEntry.getKey() + "");
                    // Bounds are inclusive at both ends, row compared with rows and column with
                    // columns.
                    boolean inRange = isInRange(r, c, dimRowStart, dimColStart, realMaxRows, realMaxCols);
                    if (inRange) {
                        needRemove.add(columnEntry.getKey());
                        isInDataRange = true;
                    }

                }

                // Example: area rows 3..10, columns 2..8; row "5" with cells "0", "1", "4" loses
                // "4" and maps to {"0","1"}; a row "5" holding only "4" ends empty and is left
                // out; row "1" is kept whole, even if empty.
                if (CollectionUtils.isNotEmpty(needRemove)) {
                    for (Object object : needRemove) {
                        columns.remove(object);
                    }
                    if (columns.size() > 0) {
                        styleObject.put(rowEntry.getKey() + "", columns);
                    }

                }

                if (!isInDataRange) {
                    styleObject.put(rowEntry.getKey() + "", columns);
                }
            }
        }



        return styleObject;
    }

    /**
     * Inclusive rectangle test: pointX is compared with the X bounds and pointY with the Y bounds,
     * so callers pass the row as X and the column as Y; a point on a bound counts as inside.
     */
    public static boolean isInRange(int pointX, int pointY, int rangeStartX, int rangeStartY, int rangeEndX, int rangeEndY) {
        return pointX >= rangeStartX && pointY >= rangeStartY && pointX <= rangeEndX && pointY <= rangeEndY;
    }

    /**
     * Strict comparisons mean rectangles sharing only an edge do not overlap; the containment test
     * also catches a zero-height or zero-width first rectangle lying on the second's edge.
     * Example: rows 2..5 against 3..10 give 2 < 10 and 5 > 3, so the rows overlap; rows 0..3 fail
     * 3 > 3 and do not.
     */
    public static boolean isOverlapOrContained(int x1, int y1, int x2, int y2,
                                               int x3, int y3, int x4, int y4) {
        // 首先检查重叠，仅边界相接不算重叠
        boolean isOverlap = x1 < x4 && x2 > x3 && y1 < y4 && y2 > y3;

        // 然后检查包含
        boolean isContained = x1 >= x3 && y1 >= y3 && x2 <= x4 && y2 <= y4;


        return isOverlap || isContained;
    }

    /**
     * Copies the row and column outline objects from sourceSerial into targetSerial, both
     * compressed strings, and returns the recompressed target. Only outlines whose "items" array
     * is non-empty in the source are copied. When nothing qualifies, a sheet is missing, or
     * anything throws, including the cell-limit KDBizException, the original target string is
     * returned unchanged.
     */
    public static String replaceOutlineElements(String sourceSerial, String targetSerial) {
        if (sourceSerial == null || targetSerial == null) {
            return targetSerial;
        }

        Set<String> elements = new HashSet<>(2);

        try {
            JSONObject sourceJsonObject = DataAndJsonTranslator.fromSpreadJson(sourceSerial);
            JSONObject sourceSheet = DataAndJsonTranslator.getSheetObject(sourceJsonObject);
            if (sourceSheet == null) {
                return targetSerial;
            }

            JSONObject outlines = null;
            for (String e : new String[]{"rowOutlines", "columnOutlines"}) {
                if ((outlines = (JSONObject) sourceSheet.get(e)) != null) {
                    // 检查是否有outline项目
                    JSONArray outlineItems = (JSONArray) outlines.get("items");
                    if (outlineItems != null && outlineItems.size() > 0) {
                        elements.add(e);
                    }
                }
            }

            if (elements.isEmpty()) {
                return targetSerial;
            }

            // The target is decompressed only once the source has something to copy.
            JSONObject targetJsonObject = DataAndJsonTranslator.fromSpreadJson(targetSerial);
            JSONObject targetSheet = DataAndJsonTranslator.getSheetObject(targetJsonObject);
            if (targetSheet == null) {
                return targetSerial;
            }



            boolean replaced = false;

            for (String element : elements) {

                Object sourceElement = sourceSheet.get(element);
                Object targetElement = targetSheet.get(element);

                if (targetElement != null && sourceElement != null) {
                    // The source object replaces the target's outline entirely; items are not
                    // merged.
                    targetSheet.replace(element, sourceElement);
                    replaced = true;
                } else if (targetElement == null && sourceElement != null) {
                    targetSheet.put(element, sourceElement);
                    replaced = true;
                } else if (targetElement != null && sourceElement == null) {
                    targetSheet.remove(element);
                    replaced = true;
                }
            }

            if (!replaced) {
                return targetSerial;
            }
            return DataAndJsonTranslator.toSpreadJson(targetJsonObject);
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            return targetSerial;
        }
    }

    /**
     * True when the default sheet has a rowOutlines or columnOutlines object with a non-empty
     * "items" array, the same test replaceOutlineElements uses. Nothing is caught, so a cell-limit
     * KDBizException from fromSpreadJson reaches the caller.
     */
    public static boolean templateHasOutLineElements(String serial) {
        if (StringUtils.isEmpty(serial)) {
            return false;
        }
        Set<String> elements = new HashSet<>(2);
        JSONObject sourceJsonObject = DataAndJsonTranslator.fromSpreadJson(serial);
        JSONObject sourceSheet = DataAndJsonTranslator.getSheetObject(sourceJsonObject);
        if (sourceSheet == null) {
            return false;
        }

        JSONObject outlines = null;
        for (String e : new String[]{"rowOutlines", "columnOutlines"}) {
            if ((outlines = (JSONObject) sourceSheet.get(e)) != null) {
                // 检查是否有outline项目
                JSONArray outlineItems = (JSONArray) outlines.get("items");
                if (outlineItems != null && outlineItems.size() > 0) {
                    elements.add(e);
                }
            }
        }

        return !elements.isEmpty();
    }

    /**
     * Reads the default sheet's own rowCount and columnCount keys rather than the regex; the Point
     * takes the column count first and the row count second. Null when either key is missing.
     */
    public static Point getSpreadRowAndColCount(JSONObject spreadJson){
        if (spreadJson == null){
            return null;
        }
        JSONObject sheets = DataAndJsonTranslator.getSheetObject(spreadJson);
        if (sheets != null && sheets.containsKey("rowCount") && sheets.containsKey("columnCount")){
            return new Point(sheets.getInteger("columnCount"), sheets.getInteger("rowCount"));
        }
        return null;
    }
}
