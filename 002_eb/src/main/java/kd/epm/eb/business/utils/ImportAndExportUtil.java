/*
 * Builds Excel workbooks with Apache POI from title and row data, serialises them into memory and
 * saves them in the platform temp file cache, returning the cache URL. exportEntryData is the main
 * form-driven path. It reads entry rows, gets column settings from BillImpExpUtils, groups
 * adjacent columns that share a group key into merged header cells, turns every value into a
 * string and calls export. It then records a temp file check in the distributed cache and sends a
 * download action to the client. A second path packs workbooks, JSON text, attachment URLs and
 * cached temp files into one zip, buffering each entry in memory first. No mutable state is
 * shared; the class only holds a logger and the two extension constants.
 */
package kd.epm.eb.business.utils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Consumer;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeCacheHAPolicy;
import kd.bos.cache.TempFileCache;
import kd.bos.dataentity.ThreeTuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.UrlUtil;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.eb.business.billimpexp.BillColGroup;
import kd.epm.eb.business.billimpexp.BillImpExpUtils;
import kd.epm.eb.business.billimpexp.CellCusStyle;
import kd.epm.eb.business.billimpexp.Column;
import kd.epm.eb.business.billimpexp.ExcelCell;
import kd.epm.eb.business.billimpexp.col.ComboCol;
import kd.epm.eb.business.billimpexp.col.DateCol;
import kd.epm.eb.business.billimpexp.col.ExcelCol;
import kd.epm.eb.common.Pair;
import kd.epm.eb.common.entity.impExp.ExportSheetInfo;
import kd.epm.eb.common.entity.impExp.TitleGroup;
import kd.epm.eb.common.impexp.ZipFileData;
import kd.epm.eb.common.impexp.ZipFileType;
import kd.epm.eb.common.utils.CollectionUtils;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.cache.Cache;
import kd.epm.eb.common.utils.excel.WriteExcelUtil;
import kd.epm.eb.common.utils.fileImport.FileImportUtils;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.BorderStyle;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.IndexedColors;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.xssf.usermodel.XSSFCell;
import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

public class ImportAndExportUtil {
	
	private static final Log log = LogFactory.getLog(ImportAndExportUtil.class);
	
	/**
	 * Used both to choose the saved file's suffix in writeFile and zipWorkBook and to correct a
	 * mismatched suffix in downFile.
	 */
	private static final String EXCEL_XLS = "xls";
	private static final String EXCEL_XLSX = "xlsx";
	
	/**
	 * Writes one sheet per ExportSheetInfo: an optional group row, then the header row, then data
	 * rows. Only the group and header cells are styled. An IOException from writeFile is rethrown
	 * as a KDException.
	 */
	public static String export(String fileName, ExportSheetInfo... sheets) {
		XSSFWorkbook workBook = new XSSFWorkbook();
		// One bordered grey style is created per workbook and shared by the header cells of every
		// sheet.
		CellStyle titleCellStyle = WriteExcelUtil.createCellStyle(workBook, IndexedColors.GREY_25_PERCENT.getIndex(), IndexedColors.BLACK.getIndex());
		titleCellStyle.setBorderBottom(BorderStyle.THIN);
		titleCellStyle.setBorderTop(BorderStyle.THIN);
		titleCellStyle.setBorderLeft(BorderStyle.THIN);
		titleCellStyle.setBorderRight(BorderStyle.THIN);
		for (ExportSheetInfo sheet : sheets) {
			// 创建sheet表
			XSSFSheet xssfSheet = workBook.createSheet(sheet.getSheetName());
			// Next free row: 0 without title groups, 1 after the group row, and data starts right
			// after the header.
			int rIndex = 0;
			// 表头分组
			List<TitleGroup> titleGroups = sheet.getTitleGroups();
			String[] columnNames = sheet.getTitles();
			if (CollectionUtils.isNotEmpty(titleGroups)) {
				XSSFRow groupRow = xssfSheet.createRow(rIndex);
				// The iterator only moves forward, so groups must be sorted by column and must not
				// overlap. Example with groups A[0..1], B[3..4] and 5 titles: columns 0 and 1 get
				// A, at column 2 the loop moves to B but 2 < 3 leaves it blank, and columns 3 and
				// 4 get B.
				Iterator<TitleGroup> iterator = titleGroups.iterator();
				// Safe because the list was just checked to be non-empty.
				TitleGroup group = iterator.next();
				for (int i = 0; i < columnNames.length; i++) {
					// Every column gets a styled cell, even one no group covers, so the bordered
					// row spans the full header width.
					XSSFCell cell = groupRow.createCell(i, CellType.STRING);
					// Once the last group is passed, group stays on it and later columns are left
					// blank.
					if (i > group.getEndIndex() && iterator.hasNext()) {
						group = iterator.next();
					}
					if (i >= group.getBeginIndex() && i <= group.getEndIndex()) {
						cell.setCellValue(group.getGroupName());
					}
					// 设置单元格样式
					cell.setCellStyle(titleCellStyle);
				}
				// Only groups covering two or more columns are merged. A group whose beginIndex
				// equals its endIndex would give a one-cell region, which POI rejects, so it is
				// left unmerged.
				for (TitleGroup titleGroup : titleGroups) {
					if (titleGroup.getBeginIndex() < titleGroup.getEndIndex()) {
						xssfSheet.addMergedRegion(new CellRangeAddress(rIndex, rIndex,
								titleGroup.getBeginIndex(), titleGroup.getEndIndex()));
					}
				}
				rIndex++;
			}
			// 写入列头
			XSSFRow headerRow = xssfSheet.createRow(rIndex++);
			for (int i = 0; i < columnNames.length; i++) {
				XSSFCell cell = headerRow.createCell(i, CellType.STRING);
				cell.setCellValue(columnNames[i]);
				// 设置单元格样式
				cell.setCellStyle(titleCellStyle);
			}
			// 写入数据
			List<String[]> datas = sheet.getRowsData();
			// Data cells get no style, and each row writes as many cells as it has values, whether
			// or not that matches the title count.
			for (int i = 0; i < datas.size(); i++) {
				String[] row = datas.get(i);
				// With a group row rIndex is 2 here, so datas.get(0) lands on sheet row 2.
				int rowIndex = i + rIndex;
				XSSFRow xssfRow = xssfSheet.createRow(rowIndex);
				for (int j = 0; j < row.length; j++) {
					XSSFCell cell = xssfRow.createCell(j, CellType.STRING);
					cell.setCellValue(row[j]);
				}
			}
		}
		
		// 保存文件
		try {
			return writeFile(workBook, fileName);
		} catch (IOException ex) {
			throw new KDException(ex, BosErrorCode.systemError);
		}
	}
	
	/**
	 * Writes rows to a single sheet named "sheet" with no header, styling cells from cellStyles
	 * keyed by row index and then column index. T is an unchecked cast: the String URL when export
	 * is true, the XSSFWorkbook otherwise, so a caller's T that does not match fails with a
	 * ClassCastException at the call site.
	 */
	public static <T> T exportList2WorkBook(String fileName,List<Object[]> allRowData, 
			Map<Integer, Map<Integer, CellCusStyle>> cellStyles, boolean export) {
		XSSFWorkbook workBook = new XSSFWorkbook();
		// 创建sheet表
		XSSFSheet xssfSheet = workBook.createSheet("sheet");
		
		if(allRowData != null) {
			for (int i = 0; i < allRowData.size(); i++) {
				Object[] row = allRowData.get(i);
				// The list index doubles as the sheet row index because this variant writes no
				// header rows.
				Map<Integer, CellCusStyle> rowCellStyle = cellStyles == null? null : cellStyles.get(i);
				
				XSSFRow xssfRow = xssfSheet.createRow(i);
				for (int j = 0; j < row.length; j++) {
					Object value = row[j];
					XSSFCell cell = xssfRow.createCell(j, CellType.STRING);
					// A null value leaves an empty cell with no style, even if a style is
					// configured for that position.
					if(value != null) {
						cell.setCellValue(value.toString());
						//设置单元格样式
						setCellStyle(rowCellStyle, cell);
					}
				}
			}
		}
		
		if(export) {
			try {
				return (T) writeFile(workBook, fileName);
			} catch (IOException ex) {
				throw new KDException(ex, BosErrorCode.systemError);
			}
		}else {
			return (T) workBook;
		}
	}
	
	/**
	 * Looks up the style by the cell's own column index; a row with no map, or a column with no
	 * entry, leaves the cell unstyled.
	 */
	private static void setCellStyle(Map<Integer, CellCusStyle> rowCellStyles, XSSFCell cell) {
		if(rowCellStyles != null) {
			//设置单元格样式
			int columnIndex = cell.getColumnIndex();
			CellCusStyle cellCusStyle = rowCellStyles.get(columnIndex);
			setCellStyle(cellCusStyle, cell);
		}
	}
	
	/**
	 * A new CellStyle is created for each styled cell rather than shared. A null font or
	 * background colour falls back to AUTOMATIC.
	 */
	private static void setCellStyle(CellCusStyle cellCusStyle, XSSFCell cell) {
		if(cellCusStyle != null && cell != null) {
			IndexedColors customColor = cellCusStyle.getFontColor();
			if(customColor == null) {
				customColor = IndexedColors.AUTOMATIC;
			}
			IndexedColors backgroundColor = cellCusStyle.getBackgroundColor();
			
			if(backgroundColor == null) {
				backgroundColor = IndexedColors.AUTOMATIC;
			}
			
			CellStyle cellStyle = WriteExcelUtil.createCellStyle(cell.getSheet().getWorkbook(), backgroundColor.getIndex(), customColor.getIndex());
			
			if(cellCusStyle.getHasBorder()) {
				cellStyle.setBorderBottom(BorderStyle.THIN);
				cellStyle.setBorderTop(BorderStyle.THIN);
				cellStyle.setBorderLeft(BorderStyle.THIN);
				cellStyle.setBorderRight(BorderStyle.THIN);
			}
			
			cell.setCellStyle(cellStyle);
		}
	}
	
	/**
	 * Writes the headData rows as they are, then a header of only the columns whose isRefFile is
	 * true, then data. Sheet columns are packed in iteration order, while values are read from
	 * row[getExcelColIndex()]. Example: a(index 0, ref), b(index 1, not ref), c(index 2, ref)
	 * gives sheet columns 0 and 1 holding row[0] and row[2].
	 */
	public static <T> T exportList2WorkBook(String fileName,List<Object[]> allRowData, List<List<ExcelCell>> headData,
			Collection<Column> tableColumns, boolean export) {
		XSSFWorkbook workBook = new XSSFWorkbook();
		CellStyle titleCellStyle = WriteExcelUtil.createCellStyle(workBook, IndexedColors.GREY_25_PERCENT.getIndex(), IndexedColors.BLACK.getIndex());
		titleCellStyle.setBorderBottom(BorderStyle.THIN);
		titleCellStyle.setBorderTop(BorderStyle.THIN);
		titleCellStyle.setBorderLeft(BorderStyle.THIN);
		titleCellStyle.setBorderRight(BorderStyle.THIN);
		FileImportUtils fileImportUtils = FileImportUtils.getInstance();
		// 创建sheet表
		XSSFSheet xssfSheet = workBook.createSheet("sheet");
		int rIndex = 0;
		if(headData != null) {
			// An empty value with no style of its own is styled from this default-constructed
			// CellCusStyle instead of being left unstyled.
			CellCusStyle emptyStyle = new CellCusStyle();
			for(List<ExcelCell> head : headData) {
				XSSFRow row = xssfSheet.createRow(rIndex++);
				for(int i=0;i<head.size();i++) {
					XSSFCell cell = row.createCell(i, CellType.STRING);
					ExcelCell excelCell = head.get(i);
					// A null ExcelCell or null value leaves a blank cell with no tip and no style.
					if(excelCell != null && excelCell.getValue() != null) {
						cell.setCellValue(excelCell.getValue());
						// 设置说明
						if(StringUtils.isNotEmpty(excelCell.getTip())){
							fileImportUtils.setCellTips(cell,excelCell.getTip());
						}
						if(StringUtils.isEmpty(excelCell.getValue()) && excelCell.getStyle() == null) {
							setCellStyle(emptyStyle, cell);
						}else {
							setCellStyle(excelCell.getStyle(), cell);
						}
					}
				}
			}
		}
		
		// tableColumns must iterate in the same order here and in the data loop, or headers and
		// values would not line up.
		XSSFRow headerRow = xssfSheet.createRow(rIndex++);
		// 写入列头
		int colIndex=0;
		for(Column column : tableColumns) {
			if(column.isRefFile()) {
				XSSFCell cell = headerRow.createCell(colIndex++, CellType.STRING);
				cell.setCellValue(column.getTitle());
				// 设置单元格样式
				cell.setCellStyle(titleCellStyle);
				// 设置说明
				if(StringUtils.isNotEmpty(column.getTip())){
					fileImportUtils.setCellTips(cell, column.getTip());
				}
			}
		}
		
		if(allRowData != null) {
			for (int i = 0; i < allRowData.size(); i++) {
				Object[] row = allRowData.get(i);
				int rowIndex = i + rIndex;
				XSSFRow xssfRow = xssfSheet.createRow(rowIndex);
				
				colIndex=0;
				for(Column column : tableColumns) {
					if(column.isRefFile()) {
						XSSFCell cell = xssfRow.createCell(colIndex++, CellType.STRING);
						// An index past the end of the row leaves an empty cell instead of
						// throwing.
						if(column.getExcelColIndex() < row.length) {
							Object value = row[column.getExcelColIndex()];
							if(value != null) {
								cell.setCellValue(value.toString());
							}
						}
					}
				}
			}
		}
		
		if(export) {
			try {
				return (T) writeFile(workBook, fileName);
			} catch (IOException ex) {
				throw new KDException(ex, BosErrorCode.systemError);
			}
		}else {
			return (T) workBook;
		}
	}
	
	/**
	 * 导出工作簿
	 * @param fileName 文件名(不包含后缀)
	 * @param sheets 工作簿数据<工作簿名称,导出数据的标题列表,导出数据的文本列表>
	 * @return 返回文件地址路径
	 */
	@SafeVarargs
	public static String export(String fileName, ThreeTuple<String, String[], List<String[]>>... sheets) {
		// Wraps each (sheet name, titles, rows) tuple in an ExportSheetInfo and delegates to the
		// other export overload.
		ExportSheetInfo[] sheetInfos = new ExportSheetInfo[sheets.length];
		for (int i = 0; i < sheets.length; i++) {
			sheetInfos[i] = new ExportSheetInfo(sheets[i].item1, sheets[i].item2, sheets[i].item3);
		}
		return export(fileName, sheetInfos);
	}
	
	public static String writeFile(Workbook wb, String fileName) throws IOException {
		// The 10000 timeout is passed to the temp file cache unchanged; its unit is whatever
		// TempFileCache.saveAsUrl uses.
		return writeFile(wb, fileName, 10000);
	}

	/**
	 * The workbook is serialised fully into memory before it is saved. The name gets an .xls
	 * suffix for an HSSF workbook and .xlsx otherwise. timeout is passed through to the temp file cache.
	 */
	public static String writeFile(Workbook wb, String fileName, int timeout) throws IOException {
		ByteArrayOutputStream outStream = null;
		ByteArrayInputStream inStream = null;
		try {
			outStream = new ByteArrayOutputStream();
			// The whole file is built in a byte array and copied once more into an input stream,
			// so large workbooks are held in memory twice.
			wb.write(outStream);
			outStream.flush();
			inStream = new ByteArrayInputStream(outStream.toByteArray());
			// Only an HSSFWorkbook gets "xls"; any other Workbook implementation is named "xlsx".
			return CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl(fileName + '.' + (wb instanceof HSSFWorkbook ? EXCEL_XLS : EXCEL_XLSX), inStream, timeout);
		} finally {
			if (outStream != null)
				outStream.close();
			if (inStream != null)
				inStream.close();
		}
	}
	
	/**
	 * Stores a JSON map of entityNum and appId under "TempFileCheckId:" plus the URL's "id"
	 * parameter, for timeoutSeconds.
	 */
	public static void addTempFileCheck(String url, String entityNum, String appId, int timeoutSeconds) {
		// 记录临时文件，供数据中心 导入结果文件获取实体、应用id信息
		String tempFileId = UrlUtil.getParam(url, "id");
		Map<String, Object> refEntitiyMap = new HashMap<>(2);
		refEntitiyMap.put("entityNum", entityNum);
		refEntitiyMap.put("appId", appId);
		Cache.get().set(new DistributeCacheHAPolicy(true, true), "TempFileCheckId:" + tempFileId, SerializationUtils.toJsonString(refEntitiyMap), timeoutSeconds);
	}
	
	private static void addTempFileCheck(IFormView formView, String url, int timeoutSeconds) {
		String entityNum = formView.getEntityId();
		// A list view reports the generic "bos_list" entity, so the list's bill form id is
		// recorded in its place.
		if (formView instanceof ListView && "bos_list".equals(entityNum)) {
			entityNum = ((ListView) formView).getBillFormId();
		}
		addTempFileCheck(url, entityNum, formView.getFormShowParameter().getAppId(), timeoutSeconds);
	}
	
	public static void exportEntryData(String fileName, String entryKey, IFormView formView,
			Set<String> ignoreCols, Consumer<BillColGroup> colGroupConsumer) {
		EntryGrid entryGrid = formView.getControl(entryKey);
		int[] selectRows = entryGrid.getSelectRows();
		// With nothing selected the user gets a tip and no file is produced.
		if(selectRows.length == 0) {
			formView.showTipNotification(ResManager.loadKDString("请先选择操作的行","ImportAndExportUtil_2","epm-eb-business",new Object[0]));
			return;
		}
		IDataModel dataModel = formView.getModel();
		List<DynamicObject> selRows = new ArrayList<>(selectRows.length);
		// Rows are loaded in selection order, which becomes the exported row order.
		for(int index : selectRows) {
			selRows.add(dataModel.getEntryRowEntity(entryKey, index));
		}
		exportEntryData(fileName, entryKey, selRows, formView, ignoreCols, colGroupConsumer);
	}
	
	public static void exportEntryData(String fileName, String entryKey, List<DynamicObject> entryRows,
			IFormView formView, Set<String> ignoreCols, Consumer<BillColGroup> colGroupConsumer) {
		// An empty or null row list returns without any message.
		if(CollectionUtils.isNotEmpty(entryRows)) {
			// colGroupConsumer gets the column settings before anything reads them, so changes it
			// makes show in the titles and the values.
			BillColGroup entryColGroup = BillImpExpUtils.getColConfig(entryKey, (IDataEntityType) formView.getModel().getDataEntityType().getAllEntities().get(entryKey), true, formView, true, true, ignoreCols);
			if(colGroupConsumer != null ) {
				colGroupConsumer.accept(entryColGroup);
			}
			Collection<ExcelCol> baseCols = entryColGroup.getBaseCols().values();
			// No exportable columns means no file and no notification.
			if(baseCols.isEmpty()) return;
			
			List<TitleGroup> titleGroups = new LinkedList<>();
			
			// seq is the column position and beginIndex the start of the current run. A run ends
			// whenever the group key changes, including null to non-null, and is recorded only if
			// its key was non-null. Example keys [null, g1, g1, g2, null] give g1[1..2] and
			// g2[3..3]; export leaves the one-column g2 unmerged.
			int seq = 0,beginIndex = 0;
			String currentGroupKey = null;
			for(ExcelCol col : baseCols) {
				// These flags are set before any getVal call below, so they affect every exported
				// value of those columns.
				if(col instanceof ComboCol) {
					((ComboCol)col).setShowTitle(true);
				}else if(col instanceof DateCol) {
					((DateCol)col).setFormat(true);
				}
				String colGroupKey = col.getColGroupKey();
				if(currentGroupKey != null && !currentGroupKey.equals(colGroupKey)
						|| currentGroupKey == null && colGroupKey != null) {
					if(currentGroupKey != null) {
						// The group title comes from getColGroupInfo by key, and seq - 1 is the
						// last column of the closed run.
						titleGroups.add(new TitleGroup(entryColGroup.getColGroupInfo().get(currentGroupKey), beginIndex, seq - 1));
					}
					currentGroupKey = colGroupKey;
					beginIndex = seq;
				}
				seq++;
			}
			// Closes the run still open after the last column, when that run has a key.
			if(currentGroupKey != null) {
				titleGroups.add(new TitleGroup(entryColGroup.getColGroupInfo().get(currentGroupKey), beginIndex, seq - 1));
			}
			
			// Titles follow the same iteration order as the values below, so positions match.
			String[] titles = baseCols.stream().map(ExcelCol::getTitle).collect(Collectors.toList()).toArray(new String[1]);
			List<String[]> rowsVal = new ArrayList<String[]>(entryRows.size());
			for(DynamicObject row : entryRows) {
				String[] rowVal = new String[baseCols.size()];
				seq = 0;
				for(ExcelCol col : baseCols) {
					Object val = col.getVal(row);
					// For a Pair value only p2 is written.
					if(val instanceof Pair) {
						Pair<String, String> baseDataVal = (Pair<String, String>) val;
						val = baseDataVal.p2;
					}
					rowVal[seq++] = val == null ? "" : val.toString();
				}
				rowsVal.add(rowVal);
			}
			ExportSheetInfo sheetInfo = new ExportSheetInfo("sheet", titles, rowsVal);
			sheetInfo.setTitleGroups(titleGroups);
			String exportUrl = ImportAndExportUtil.export(fileName, sheetInfo);
			if(StringUtils.isNotEmpty(exportUrl)) {
				// The temp file check and download use the new URL, and the success message
				// reports the row count.
				addTempFileCheck(formView, exportUrl, 10000);
				//下载文件
				formView.getService(IClientViewProxy.class).addAction("download", exportUrl);
				formView.showSuccessNotification(ResManager.loadKDString("成功导出%s行数据。","ImportAndExportUtil_1","epm-eb-business",rowsVal.size()));
			}
		}
	}
	
	/**
	 * 下载Json文件
	 * @param jsonData
	 * @param fileName
	 * @return 返回导出附件的url
	 */
	public static String downloadJsonFile(Object jsonData,String fileName){
		
		// A byte[] is written as it is; anything else is written as the UTF-8 bytes of its
		// toString(). The result is saved as fileName.json with a 12 * 60 * 60 (43200) timeout,
		// and an IOException becomes a KDBizException with the same message.
		ByteArrayOutputStream outStream = null;
        ByteArrayInputStream inStream = null;
        try {
            outStream = new ByteArrayOutputStream();
            if (jsonData instanceof byte[]) {
                outStream.write((byte[]) jsonData);
            }else {
				outStream.write(jsonData.toString().getBytes("UTF-8"));
			}

            //刷新此输出流并强制写出所有缓冲的输出字节
            outStream.flush();
            //转成字节流
            inStream = new ByteArrayInputStream(outStream.toByteArray());
        } catch (IOException e) {
            throw new KDBizException(e.getMessage());
        }
        return CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl(fileName + ".json", inStream, 12 * 60 * 60);
	}
	
	public static void zipDownloadFields(IFormView formView, List<ZipFileData> dataList, String fileName) {
		String url = zipFile(dataList, fileName);
		// zipFile returns null for an empty list, and in that case no download is sent.
		if(url != null) {
			formView.getService(IClientViewProxy.class).addAction("download", url);
		}
	}

	public static String zipFile(List<ZipFileData> dataList,String fileName)  {

		// Null or empty input gives null and no cache entry.
		if(CollectionUtils.isEmpty(dataList)) {
			return null;
		}
		
		//准备输出流
		ByteArrayOutputStream outStream = new ByteArrayOutputStream();
		ZipOutputStream zipOutputStream = new ZipOutputStream(outStream);
		// The cast in each branch must match the declared file type. A mismatch throws a
		// ClassCastException, which is caught below and rethrown as a KDBizException. Entries of
		// any other type are skipped.
		try{
			//文件流
			FileService fileService = null;
			//临时文件
			TempFileCache tempFileCache = null;
			//循环加入文件（多个）
			for (ZipFileData data : dataList) {
				//工作表文件
				if(data.getFileType() == ZipFileType.WORKBOOK) {
					Workbook workbook = (Workbook) data.getData();
					zipWorkBook(zipOutputStream, workbook, data.getFileName());
					//Json文件
				}else if(data.getFileType() == ZipFileType.JSON) {
					String jsonData = (String) data.getData();
					zipJsonFile(zipOutputStream,jsonData,data.getFileName());
					//附件文件url
				}else if(data.getFileType() == ZipFileType.URL) {
					String url = (String) data.getData();
					// The FileService is created on first use and passed back, so every URL entry
					// shares one instance; the TempFileCache below is reused the same way.
					fileService = zipFileByUrl(zipOutputStream, url, data.getFileName(), fileService);
					//临时文件url
				}else if(data.getFileType() == ZipFileType.CACHEURL) {
					String cacheUrl = (String) data.getData();
					if(tempFileCache == null) {
						tempFileCache = CacheFactory.getCommonCacheFactory().getTempFileCache();
					}
					zipFileByStream(zipOutputStream, tempFileCache.getInputStream(cacheUrl), data.getFileName());
				}
			}
		}catch (Exception exception){
			log.error("epm-eb:exportdata");
			log.error(exception);

			throw new KDBizException("system is error, please call manager."+exception.getMessage());
		}finally {
			// Closing the ZipOutputStream writes the archive's central directory, which must
			// happen before the bytes are read at the next step for the zip to be valid.
			try{
				outStream.close();
				zipOutputStream.close();
			}catch (IOException e) {
				log.error("epm-eb:exportdata");
				log.error(e);
			}
		}

		ByteArrayInputStream inStream = new ByteArrayInputStream(outStream.toByteArray());
		
		// The archive is saved as fileName.zip with the same 10000 timeout as writeFile.
		return CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl(fileName + ".zip", inStream, 10000);
		
	}
	
	public static FileService zipFileByUrl(ZipOutputStream zipOutputStream,String url,String fileName,FileService fileService)  {
		
		// With no service passed in, the attachment file service is used, and it is returned so
		// the caller can reuse it.
		if(fileService == null) {
			fileService = FileServiceFactory.getAttachmentFileService();
		}
		InputStream inputStream = fileService.getInputStream(url);
		
		zipFileByStream(zipOutputStream,inputStream,fileName);
		
		return fileService;
	}
	
	public static void zipFileByStream(ZipOutputStream zipOutputStream,InputStream inputStream,String fileName) {
		// Copies the stream in 1 KB chunks. An IOException is wrapped in a RuntimeException, which
		// the zipFile helper catches and logs, so that entry is left out and the rest of the
		// archive is still built.
		zipFile(zipOutputStream, fileName, outputStream -> {
			//将文件流写入压缩文件流
			byte[] buffer = new byte[1024];
			try {
				int bytesRead;
				while ((bytesRead = inputStream.read(buffer)) != -1) {
					outputStream.write(buffer,0,bytesRead);
				}
				inputStream.close();
			}catch (IOException e){
				throw new RuntimeException(e);
			}
		});
	}
	
	public static void zipJsonFile(ZipOutputStream zipOutputStream, String jsonData, String fileName) {
		// A null string adds no entry; otherwise ".json" is appended to the name.
		if (Objects.isNull(jsonData)) {
			return;
		}

		zipFile(zipOutputStream,fileName + ".json",outputStream -> {
			try {
				outputStream.write(jsonData.getBytes(StandardCharsets.UTF_8));
			}catch(IOException e){
				throw new RuntimeException(e);
			}
		});
	}

	public static void zipWorkBook(ZipOutputStream zipOutputStream, Workbook workbook, String excelFileName) {
		if (workbook == null) {
			log.info("zipWorkBook workbook is null.");
			return;
		}
		// The entry is always named .xlsx, whatever the workbook's class.
		zipFile(zipOutputStream,excelFileName + '.' + EXCEL_XLSX, outputStream -> {
			try {
				workbook.write(outputStream);
			} catch (IOException e) {
				throw new RuntimeException(e);
			}
			
		});
	}

	/**
	 * The consumer fills a byte buffer before putNextEntry is called, so if it fails no entry is
	 * opened. Any failure, including the ZipException from a duplicate entry name, is only logged,
	 * and the caller is not told.
	 */
	public static void zipFile(ZipOutputStream zipOutputStream, String excelFileName, Consumer<ByteArrayOutputStream> outputStreamConsumer) {
		try {
			byte[] buf = new byte[1024];
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			outputStreamConsumer.accept(out);
			out.flush();
			//输出文件名
			zipOutputStream.putNextEntry(new ZipEntry(excelFileName));

			ByteArrayInputStream inStream = new ByteArrayInputStream(out.toByteArray());
			int len;
			while ((len = inStream.read(buf)) > 0) {
				zipOutputStream.write(buf, 0, len);
			}
			zipOutputStream.closeEntry();
			//结束
			inStream.close();
			out.close();
		} catch (Exception e) {
			log.error(e);
		}
	}
	
	/**
	 * Loads the entity named by the group key, selecting each base column's real key plus
	 * "childKey.realKey" for each child entry column. Example: base columns number and name with
	 * child entry "entry" holding qty give "number,name,entry.qty".
	 */
	public static DynamicObject[] loadObjs(BillColGroup colGroup, QFilter filter) {
		String entryFormKey = colGroup.getGroupKey();
		List<String> fieldKeys = new LinkedList<>();
		colGroup.getBaseCols().values().forEach(col -> fieldKeys.add(col.getRealKey()));
		colGroup.getChildEntrys().forEach((key, group) -> {
			group.getBaseCols().values().forEach(childCol -> {
				fieldKeys.add(key + "." + childCol.getRealKey());
			});
		});
		return BusinessDataServiceHelper.load(entryFormKey, String.join(",", fieldKeys), filter.toArray());
	}
	
	public static void downFile(IFormView formView, Workbook wb, String fileName) {
		if(fileName != null) {
			// A null file name skips this suffix correction.
			if (wb instanceof XSSFWorkbook && fileName.endsWith(EXCEL_XLS)) {
				fileName = fileName.replace(EXCEL_XLS, EXCEL_XLSX); // 文件后缀与实例化子类不匹配时，导出文件无法打开
			} else if (wb instanceof HSSFWorkbook && fileName.endsWith("xlsx")) {
				fileName = fileName.replace("xlsx", "xls");
			}
		}
		
		try {
			// Saving, registering the temp file check and sending the download all use the same
			// URL, and an IOException is rethrown as a KDException.
			String fileUrl = writeFile(wb, fileName);
			addTempFileCheck(formView, fileUrl, 10000);
			//下载文件
			formView.getService(IClientViewProxy.class).addAction("download", fileUrl);
		} catch (IOException ex) {
			throw new KDException(ex, BosErrorCode.systemError);
		}
	}
	
}
