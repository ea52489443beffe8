/*
 * Produces budget report data for an RPA scheme, one sheet per template row of the scheme.
 * buildReportSheets pins each template's page and viewpoint dimensions to the scheme's entity,
 * period, version and data type, lays out the template, queries OLAP data into a POI container
 * sheet and collects the sheets in scheme order. createWorkbook merges these sheets into one
 * workbook, while getReportData flattens each one into cell values keyed by zero-based "row#col".
 * For fixed templates, row-floating areas grow to the fetched row count and their ranges go into
 * the caller's floatRowRangeMap.
 */
package kd.epm.eb.formplugin.rpa.export;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFCell;
import org.apache.poi.xssf.usermodel.XSSFCellStyle;
import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.business.rpa.model.DBFModel;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.cache.impl.MembersKey;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.spread.adaptor.OlapQuerySync;
import kd.epm.eb.spread.control.POISpreadContainer;
import kd.epm.eb.spread.report.excel.helper.POIHelper;
import kd.epm.eb.spread.template.ITemplateModel;
import kd.epm.eb.spread.template.TemplateModelHelper;
import kd.epm.eb.spread.template.afix.FixTemplateModel;
import kd.epm.eb.spread.template.afix.multimanager.MultiAreaManager;
import kd.epm.eb.spread.template.afix.multisetting.IMultiAreaSetting;
import kd.epm.eb.spread.template.dimension.IDimensionMember;
import kd.epm.eb.spread.template.dimension.PageViewDimMember;
import kd.epm.eb.spread.template.pagedim.IPageDimensionEntry;
import kd.epm.eb.spread.template.spreadmanager.CellDimMember;
import kd.epm.eb.spread.template.spreadmanager.EbSpreadManager;
import kd.epm.eb.spread.template.spreadmanager.IEbSpreadManager;
import kd.epm.eb.spread.template.spreadmanager.book.EBook;
import kd.epm.eb.spread.template.spreadmanager.fix.FixSpreadManager;
import kd.epm.eb.spread.template.spreadmanager.sheet.ISheet;
import kd.epm.eb.spread.template.viewpointdim.IViewPointDimensionEntry;
import kd.epm.eb.common.utils.RangeModel;
import kd.epm.eb.common.utils.Counter;

/**
 * RPA集成-报表数据：按RPA方案的模板、组织、期间、版本、数据类型取报表，
 * 得到每个模板一张工作表（表名为模板名称）或单元格数据（"行#列"，从0开始）。
 * 审核说明（reportExamineRemarkMap）此处不取，保持为空。
 */
public class EbReportDataService {

    private static final Log log = LogFactory.getLog(EbReportDataService.class);

    /**
     * Holder-class idiom: the instance is built the first time getInstance touches InnerClass, and
     * JVM class initialisation makes that single creation thread-safe; the service keeps no
     * per-call state.
     */
    private static class InnerClass {
        private static final EbReportDataService instance = new EbReportDataService();
    }

    public static EbReportDataService getInstance() {
        return EbReportDataService.InnerClass.instance;
    }

    private EbReportDataService() {
    }

    /**
     * 构建excel：每个模板一张工作表，无数据时返回null
     */
    public Workbook createWorkbook(DynamicObject rpaScheme, Long entityId, Long entityViewId, String fileName,
                                   Map<Long, Map<Integer, Pair<String, String>>> floatRowRangeMap,
                                   Map<Long, Map<String, List<DBFModel>>> reportExamineRemarkMap) {
        Map<Long, XSSFSheet> sheets = buildReportSheets(rpaScheme, entityId, entityViewId, fileName, floatRowRangeMap);
        // The first sheet's own workbook becomes the result, and each later sheet, which lives in
        // another container workbook, is copied into a new sheet of the same name there. POI's
        // createSheet throws for a name already in the workbook. With no sheets the result stays
        // null.
        XSSFWorkbook workbook = null;
        for (XSSFSheet sheet : sheets.values()) {
            if (workbook == null) {
                workbook = sheet.getWorkbook();
            } else {
                copySheet(sheet, workbook.createSheet(sheet.getSheetName()));
            }
        }
        return workbook;
    }

    /**
     * 报表数据：模板id -> ("行#列"，从0开始 -> 单元格值)
     */
    public void getReportData(DynamicObject rpaScheme, Long entityId, Long entityViewId, String fileName,
                              Map<Long, Map<Integer, Pair<String, String>>> floatRowRangeMap,
                              Map<Long, Map<String, Object>> reportDataMap,
                              Map<Long, Map<String, List<DBFModel>>> reportExamineRemarkMap) {
        Map<Long, XSSFSheet> sheets = buildReportSheets(rpaScheme, entityId, entityViewId, fileName, floatRowRangeMap);
        for (Map.Entry<Long, XSSFSheet> entry : sheets.entrySet()) {
            // One fresh map per template; only cells with a non-null value are kept, under
            // zero-based keys, so the cell in the third row and fourth column becomes "2#3".
            Map<String, Object> data = new HashMap<>(64);
            for (Row row : entry.getValue()) {
                for (Cell cell : row) {
                    Object value = getCellValue(cell);
                    if (value != null) {
                        data.put(cell.getRowIndex() + "#" + cell.getColumnIndex(), value);
                    }
                }
            }
            // Templates that built no sheet get no entry; an entry the caller already had for the
            // same template id is replaced.
            reportDataMap.put(entry.getKey(), data);
        }
    }

    /**
     * 按方案的模板顺序取报表，key 模板id；没有数据的模板不放入
     */
    private Map<Long, XSSFSheet> buildReportSheets(DynamicObject rpaScheme, Long entityId, Long entityViewId, String fileName,
                                                   Map<Long, Map<Integer, Pair<String, String>>> floatRowRangeMap) {
        // Insertion order follows the scheme's template rows, which also fixes the sheet order in
        // createWorkbook.
        Map<Long, XSSFSheet> sheets = new LinkedHashMap<>(16);
        DynamicObjectCollection templateList = (DynamicObjectCollection) rpaScheme.get("entrytemplate");
        // No templates, an empty entity id, or an entity missing from the model cache all yield an
        // empty map, so createWorkbook returns null and getReportData adds nothing.
        if (CollectionUtils.isEmpty(templateList) || IDUtils.isEmptyLong(entityId)) {
            return sheets;
        }
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(rpaScheme.getLong("model.id"));
        // An empty view id becomes null, which buildReportSheet reads as "register no entity
        // view".
        Long viewId = IDUtils.isEmptyLong(entityViewId) ? null : entityViewId;
        Member entity = modelCache.getMember(SysDimensionEnum.Entity.getNumber(), viewId, entityId);
        if (entity == null) {
            return sheets;
        }
        Map<String, String> schemeMembers = new HashMap<>(8);
        // These values override the template's own page and viewpoint members in setPageDims; the
        // scheme period fills both the budget period and period dimensions. A null scheme value
        // still overrides, since the key is present, and that dimension is then skipped.
        schemeMembers.put(SysDimensionEnum.Entity.getNumber(), entity.getNumber());
        schemeMembers.put(SysDimensionEnum.BudgetPeriod.getNumber(), rpaScheme.getString("period.number"));
        schemeMembers.put(SysDimensionEnum.Period.getNumber(), rpaScheme.getString("period.number"));
        schemeMembers.put(SysDimensionEnum.Version.getNumber(), rpaScheme.getString("version.number"));
        schemeMembers.put(SysDimensionEnum.DataType.getNumber(), rpaScheme.getString("datatype.number"));
        for (DynamicObject templateRow : templateList) {
            long templateId = templateRow.getLong("template.id");
            if (templateId == 0L) {
                continue;
            }
            ITemplateModel templateModel = TemplateModelHelper.getTemplateModel(String.valueOf(templateId)).getLeft();
            String sheetName = templateModel.getTemplateBaseInfo().getName();
            // A KDBizException, from a page member missing in the model or a spread that cannot be
            // rebuilt, skips only this template with a warning. Float ranges are kept only when a
            // sheet was built and at least one floating area was recorded.
            try {
                Map<Integer, Pair<String, String>> floatRanges = new HashMap<>(4);
                XSSFSheet sheet = buildReportSheet(templateModel, modelCache, schemeMembers, viewId, fileName, sheetName, floatRanges);
                if (sheet != null) {
                    sheets.put(templateId, sheet);
                    if (!floatRanges.isEmpty()) {
                        floatRowRangeMap.put(templateId, floatRanges);
                    }
                }
            } catch (KDBizException e) {
                // 该组织在此模板下无可取的成员（无权限或不在范围内），跳过该模板
                log.warn("rpa report " + fileName + " template " + sheetName + ": " + e.getMessage());
            }
        }
        return sheets;
    }

    /**
     * The spread manager is initialised from the template, and the entity view and page members
     * are set before buildReportManager so the layout uses them; the OLAP query then fills the
     * container, whose sheet is returned. Null means a non-fixed template with no rows past the
     * value-area start.
     */
    private XSSFSheet buildReportSheet(ITemplateModel templateModel, IModelCacheHelper modelCache, Map<String, String> schemeMembers,
                                       Long entityViewId, String fileName, String sheetName, Map<Integer, Pair<String, String>> floatRanges) throws KDBizException {
        boolean isFix = templateModel instanceof FixTemplateModel;
        IEbSpreadManager spreadManager = isFix ? new FixSpreadManager() : new EbSpreadManager();
        spreadManager.initModelObj(templateModel);
        // Set before setPageDims, which looks members up with these dimension views.
        if (entityViewId != null) {
            spreadManager.getDimemsionViews().put(SysDimensionEnum.Entity.getNumber(), entityViewId);
        }
        setPageDims(templateModel, spreadManager, modelCache, schemeMembers);
        if (!isFix) {
            spreadManager.setEbook(new EBook(sheetName));
        }
        spreadManager.buildReportManager(templateModel);

        POISpreadContainer container = new POISpreadContainer(null, fileName, sheetName, null);
        OlapQuerySync.ViewArea viewArea;
        List<Map<String, Set<CellDimMember>>> allDimMembers;
        if (isFix) {
            container.rebuildSpread(templateModel.getSpreadSerial());
            int endRow = 0;
            int endCol = 0;
            for (MultiAreaManager manager : ((FixSpreadManager) spreadManager).getMultiAreaManager()) {
                Integer[] end = manager.getValueAreaEnd();
                // For each area, the value-area end row plus one row per column-partition
                // dimension plus one; the maximum over areas is taken. Areas ending at row 10 with
                // two column dimensions and at row 20 with none give endRow max(13, 21) = 21.
                endRow = Math.max(endRow, end[0] + manager.getColpartitionDims().size() + 1);
                endCol = Math.max(endCol, end[1]);
            }
            viewArea = new OlapQuerySync.ViewArea(0, endRow, 0, endCol);
            allDimMembers = Collections.singletonList(getFixDimMembers((FixSpreadManager) spreadManager));
        } else {
            ISheet sheet = spreadManager.getEbook().getSheet(0);
            // Real rows not reaching past the value-area start row means no data rows, so this
            // template yields no sheet.
            if (sheet.getRealMaxRows() <= sheet.getValueAreaRowStart()) {
                return null;
            }
            try {
                container.rebuildSpread(spreadManager.getEbook().toJsonWithRealRowCol());
            } catch (java.io.IOException e) {
                throw new KDBizException(e.getMessage());
            }
            // Inclusive bounds: 20 real rows and 8 real columns give rows 0-19 and columns 0-7.
            viewArea = new OlapQuerySync.ViewArea(0, sheet.getRealMaxRows() - 1, 0, sheet.getRealMaxCols() - 1);
            allDimMembers = Collections.singletonList(toCellDimMembers(spreadManager.getAlldimensionWithMembers()));
        }
        // A single row-relation map whose only key is the empty string with no relations, matching
        // the single dimension-member map.
        Map<String, List<String[]>> rowRel = new HashMap<>(1);
        rowRel.put("", new ArrayList<>(0));
        OlapQuerySync querySync = new OlapQuerySync(templateModel, spreadManager, container, viewArea, new HashSet<>(16),
                allDimMembers, Collections.singletonList(rowRel), new HashMap<>(1), modelCache);
        querySync.setExport(true);
        // Values are queried and written into the fixed cells first; writeFixAreas then shifts
        // rows of the already filled sheet.
        if (isFix) {
            Counter counter = new Counter();
            Map<MembersKey, Object> datas = querySync.onlyQueryData(counter, false, true);
            querySync.refreshFixCellData(datas, counter);
            writeFixAreas((FixSpreadManager) spreadManager, (FixTemplateModel) templateModel, container, floatRanges);
        } else {
            querySync.refreshCellData();
        }
        return container.getSheet();
    }

    /**
     * 页面维、视点维成员：组织、期间、版本、数据类型取方案的值，其他维度取模板的第一个成员
     */
    private void setPageDims(ITemplateModel templateModel, IEbSpreadManager spreadManager, IModelCacheHelper modelCache, Map<String, String> schemeMembers) {
        // Page dimensions come first and take their first template member, or null when none; a
        // viewpoint entry for the same dimension replaces that value.
        Map<String, String> pageMembers = new LinkedHashMap<>(16);
        if (templateModel.getPagemembentry() != null) {
            for (IPageDimensionEntry entry : templateModel.getPagemembentry()) {
                List<IDimensionMember> members = entry.getMembers();
                pageMembers.put(entry.getDimension().getNumber(), CollectionUtils.isEmpty(members) ? null : members.get(0).getNumber());
            }
        }
        if (templateModel.getViewpointmembentry() != null) {
            for (IViewPointDimensionEntry entry : templateModel.getViewpointmembentry()) {
                pageMembers.put(entry.getDimension().getNumber(), entry.getMember() == null ? null : entry.getMember().getNumber());
            }
        }
        for (Map.Entry<String, String> entry : pageMembers.entrySet()) {
            String dimNumber = entry.getKey();
            // The scheme's value wins whenever the scheme has the dimension; a dimension with no
            // member from either source keeps the template's setup.
            String memberNumber = schemeMembers.getOrDefault(dimNumber, entry.getValue());
            if (StringUtils.isEmpty(memberNumber)) {
                continue;
            }
            // A missing member aborts the whole template through the exception caught in
            // buildReportSheets.
            Member member = modelCache.getMember(dimNumber, spreadManager.getDimemsionViews().get(dimNumber), memberNumber);
            if (member == null) {
                throw new KDBizException("member " + dimNumber + "/" + memberNumber + " not found");
            }
            Set<String> numbers = new HashSet<>(2);
            numbers.add(memberNumber);
            // The dimension is pinned to one member: its member set is replaced, and the page view
            // records the member and whether it is a leaf.
            spreadManager.getAlldimensionWithMembers().put(dimNumber, numbers);
            spreadManager.getPageViewDims().put(dimNumber, new PageViewDimMember(memberNumber, member.isLeaf()));
        }
    }

    /**
     * Keeps dimension order; a dimension whose set is null still gets an empty set.
     */
    private Map<String, Set<CellDimMember>> toCellDimMembers(Map<String, Set<String>> dimMembers) {
        Map<String, Set<CellDimMember>> result = new LinkedHashMap<>(dimMembers.size());
        for (Map.Entry<String, Set<String>> entry : dimMembers.entrySet()) {
            Set<CellDimMember> members = result.computeIfAbsent(entry.getKey(), k -> new HashSet<>(16));
            if (entry.getValue() != null) {
                entry.getValue().forEach(number -> members.add(new CellDimMember(number)));
            }
        }
        return result;
    }

    /**
     * 固定模板：行列维取各区域的成员（带分区），其他维度取全部维度成员
     */
    private Map<String, Set<CellDimMember>> getFixDimMembers(FixSpreadManager spreadManager) {
        // Every dimension starts with its full member set; dimensions used for row or column
        // partition in any area are dropped and refilled only from the areas' own members,
        // carrying partitions, while the rest keep all members.
        Map<String, Set<CellDimMember>> result = toCellDimMembers(spreadManager.getAlldimensionWithMembers());
        Set<String> rowColDims = new HashSet<>(16);
        for (MultiAreaManager manager : spreadManager.getMultiAreaManager()) {
            rowColDims.addAll(manager.getRowpartitionDims());
            rowColDims.addAll(manager.getColpartitionDims());
        }
        rowColDims.forEach(result::remove);
        for (MultiAreaManager manager : spreadManager.getMultiAreaManager()) {
            addPartitionMembers(result, manager.getRowpartitionDims(), manager.getRowpartitionDimMems(), manager.getAreaIndex());
            addPartitionMembers(result, manager.getColpartitionDims(), manager.getColpartitionDimMems(), manager.getAreaIndex());
        }
        return result;
    }

    /**
     * Non-property members of each inner list map by position onto dims; null and property members
     * take no position and members past the last dimension are dropped. With dims [A, B] and
     * members [a1, prop, b1], a1 goes to A and b1 to B. Members lacking a partition are tagged
     * with this area's index in place, changing the manager's own objects.
     */
    private void addPartitionMembers(Map<String, Set<CellDimMember>> result, List<String> dims, List<List<CellDimMember>> dimMems, String areaIndex) {
        for (List<CellDimMember> members : dimMems) {
            if (members == null) {
                continue;
            }
            int dimIndex = 0;
            for (CellDimMember member : members) {
                if (member == null || member.isProperty()) {
                    continue;
                }
                if (dimIndex < dims.size()) {
                    if (member.getPartition() == null) {
                        member.setPartition(areaIndex);
                    }
                    result.computeIfAbsent(dims.get(dimIndex), k -> new HashSet<>(16)).add(member);
                }
                dimIndex++;
            }
        }
    }

    /**
     * 固定模板（各区域的数据已由查询写入工作表）：浮动区按行数增行，记下浮动区行列范围（从1开始）
     */
    private void writeFixAreas(FixSpreadManager spreadManager, FixTemplateModel templateModel, POISpreadContainer container,
                               Map<Integer, Pair<String, String>> floatRanges) {
        // Sorted copy, top to bottom by start row, so insertedRows holds the rows added by every
        // area above the current one.
        List<MultiAreaManager> managers = new ArrayList<>(spreadManager.getMultiAreaManager());
        managers.sort((a, b) -> a.getAreaRange().getY_start() - b.getAreaRange().getY_start());
        Map<String, Integer> floatIndexes = new HashMap<>(8);
        // Area settings with floating info are numbered 0, 1, ... in template order, keyed by
        // range start, which is matched below against each manager's area index.
        int floatIndex = 0;
        for (IMultiAreaSetting setting : templateModel.getAreaRanges()) {
            if (CollectionUtils.isNotEmpty(setting.getFloatInfos())) {
                floatIndexes.put(setting.getAreaRangeStart(), floatIndex++);
            }
        }
        int insertedRows = 0;
        for (MultiAreaManager manager : managers) {
            MultiAreaManager.ValueArea start = manager.getValueAreaStart();
            ISheet dataSheet = manager.getData().getDataSheet();
            RangeModel range = manager.getAreaRange();
            int rowStart = start.getRow_start() + insertedRows;
            int dataRows = dataSheet.getRealMaxRows();
            // Counted from the value-area start row to the area's last row inclusive: start 5 and
            // end 9 give 5.
            int templateRows = range.getY_end() - start.getRow_start() + 1;
            // Only row-floating areas (floatonWhere 0) grow. With 5 template rows and 8 data rows,
            // 3 rows are shifted in below the area's last row, take that row's style, and push
            // every later area down by 3.
            if (manager.getFloatonWhere() == 0 && dataRows > templateRows) {
                int more = dataRows - templateRows;
                XSSFSheet sheet = container.getSheet();
                int lastRow = rowStart + templateRows - 1;
                POIHelper.shiftRows(lastRow + 1, Math.max(lastRow + 1, sheet.getLastRowNum()), more, sheet, container, true);
                XSSFRow styleRow = sheet.getRow(lastRow);
                for (int i = 1; i <= more; i++) {
                    XSSFRow newRow = sheet.getRow(lastRow + i) == null ? sheet.createRow(lastRow + i) : sheet.getRow(lastRow + i);
                    if (styleRow != null) {
                        POIHelper.copyRowStyle(newRow, styleRow);
                    }
                }
                insertedRows += more;
            }
            Integer index = floatIndexes.get(manager.getAreaIndex());
            if (index != null && manager.getFloatonWhere() == 0) {
                // Ranges are one-based. With rowStart 5, two column-partition dimensions and no
                // column properties, firstRow is 8; with 8 data rows lastRow is max(8, 13) = 13,
                // so "8~13". Columns span at least one: start column 0 with one row dimension and
                // one row property gives "1~2".
                int headRows = manager.getColpartitionDims().size() + manager.getColPropertyCount();
                int headCols = manager.getRowpartitionDims().size() + manager.getRowPropertyCount();
                int firstRow = rowStart + headRows + 1;
                int lastRow = Math.max(firstRow, rowStart + dataRows);
                floatRanges.put(index, Pair.of(firstRow + "~" + lastRow,
                        (start.getCol_start() + 1) + "~" + (start.getCol_start() + Math.max(headCols, 1))));
            }
        }
    }

    private Object getCellValue(Cell cell) {
        // A formula is read through its cached result without evaluating it; blank, error and
        // other types give null.
        CellType type = cell.getCellType() == CellType.FORMULA ? cell.getCachedFormulaResultType() : cell.getCellType();
        switch (type) {
            case NUMERIC:
                // Built from the double's shortest decimal text with trailing zeros stripped and
                // plain notation kept, so 1200.0 becomes 1200 rather than 1.2E+3.
                return new BigDecimal(BigDecimal.valueOf(cell.getNumericCellValue()).stripTrailingZeros().toPlainString());
            case STRING:
                String text = cell.getStringCellValue();
                // Blank or whitespace-only text counts as no value and is left out of the data
                // map.
                return StringUtils.isBlank(text) ? null : text;
            case BOOLEAN:
                return cell.getBooleanCellValue();
            default:
                return null;
        }
    }

    /**
     * 工作表复制到另一工作簿（值、公式、样式、列宽、合并单元格）
     */
    private void copySheet(XSSFSheet from, XSSFSheet to) {
        // Styles belong to a workbook, so each source style is cloned into the target once and
        // reused, cached by its source index.
        XSSFWorkbook toBook = to.getWorkbook();
        Map<Short, XSSFCellStyle> styles = new HashMap<>(16);
        for (Row fromRow : from) {
            XSSFRow toRow = to.createRow(fromRow.getRowNum());
            toRow.setHeight(fromRow.getHeight());
            for (Cell fromCell : fromRow) {
                XSSFCell toCell = toRow.createCell(fromCell.getColumnIndex());
                XSSFCellStyle style = styles.computeIfAbsent(fromCell.getCellStyle().getIndex(), k -> {
                    XSSFCellStyle newStyle = toBook.createCellStyle();
                    newStyle.cloneStyleFrom(fromCell.getCellStyle());
                    return newStyle;
                });
                toCell.setCellStyle(style);
                // Formula cells get only their formula text, not the cached result; blank and
                // error cells keep just their style.
                switch (fromCell.getCellType()) {
                    case STRING:
                        toCell.setCellValue(fromCell.getStringCellValue());
                        break;
                    case NUMERIC:
                        toCell.setCellValue(fromCell.getNumericCellValue());
                        break;
                    case BOOLEAN:
                        toCell.setCellValue(fromCell.getBooleanCellValue());
                        break;
                    case FORMULA:
                        toCell.setCellFormula(fromCell.getCellFormula());
                        break;
                    default:
                        break;
                }
            }
        }
        // maxCol is already one past the last used column, so the inclusive loop also copies that
        // column's width.
        for (int col = 0; col <= maxCol(from); col++) {
            to.setColumnWidth(col, from.getColumnWidth(col));
        }
        for (int i = 0; i < from.getNumMergedRegions(); i++) {
            to.addMergedRegion(from.getMergedRegion(i));
        }
    }

    /**
     * Largest getLastCellNum over all rows, never below 0; a row with no cells reports -1 and does
     * not count.
     */
    private int maxCol(XSSFSheet sheet) {
        int max = 0;
        for (Row row : sheet) {
            max = Math.max(max, row.getLastCellNum());
        }
        return max;
    }
}
