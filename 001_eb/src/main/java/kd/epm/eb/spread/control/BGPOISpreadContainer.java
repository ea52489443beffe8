/*
 * Builds a POI Excel workbook from spread JSON by loading the JSON into a GrapeCity workbook,
 * saving it as xlsx bytes in the temp file cache and reading them back with POI.
 */
package kd.epm.eb.spread.control;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;
import com.grapecity.documents.excel.SaveFileFormat;
import com.grapecity.documents.excel.Workbook;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.TempFileCache;
import kd.bos.exception.KDBizException;
import kd.epm.eb.ebSpread.util.DataAndJsonTranslator;
import kd.epm.eb.spread.command.rangedefined.RedPointCell;
import kd.epm.eb.spread.utils.SpreadDisposeUtils;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbookType;

public class BGPOISpreadContainer extends POISpreadContainer {
	public BGPOISpreadContainer(String fileName) {
		this.fileName=fileName;
	}
	
	@Override
	public void rebuildSpread(String json) {
		// A value starting with "base64" is expanded first; any other string is parsed as plain
		// JSON.
		String jsonObj=null;
		if(json != null) {
			if (json.startsWith("base64")) {
				jsonObj = DataAndJsonTranslator.unCompressSpreadJson(json);
			} else {
				jsonObj = json;
			}
			// Parsing with OrderedField into a LinkedHashMap and re-serializing through an ordered
			// JSONObject keeps the original key order.
			baseJsonMap = JSON.parseObject(jsonObj, LinkedHashMap.class,
                    Feature.OrderedField);
            // The tab strip is forced visible only when the key already exists; otherwise no key
            // is added.
            if (baseJsonMap.containsKey("tabStripVisible")) {
				baseJsonMap.put("tabStripVisible", true);
			}
            SpreadDisposeUtils.removeRowFilter(baseJsonMap);

			JSONObject result = new JSONObject(true);
			result.putAll(baseJsonMap);
			jsonObj = result.toJSONString();
		}
		TempFileCache cache = CacheFactory.getCommonCacheFactory().getTempFileCache();
		Workbook workbook_gc = new Workbook();
		workbook_gc.fromJson(jsonObj);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		workbook_gc.save(out, SaveFileFormat.Xlsx);
		String excelUrl = cache.saveAsUrl(this.fileName + "." + XSSFWorkbookType.XLSX.getExtension(), out.toByteArray(), 1000);
		try {
			this.workbook = (XSSFWorkbook) WorkbookFactory.create(cache.getInputStream(excelUrl));
			// The first sheet is renamed to sheetName; an IOException while reading is logged and
			// rethrown as a business exception.
			this.workbook.setSheetName(0, sheetName);
		} catch (IOException e) {
			log.error(e);
			throw new KDBizException(e.getMessage());
		}
	}

	/**
	 * Red-point cell tags have no effect on this container.
	 */
	@Override
	public void setCellTag(List<RedPointCell> tagCellList) {
	}

	@Override
	public void updateCellValue(List<Map<String, Object>> parameters) {
		super.updateCellValue(parameters);
		if (this.getSheet() == null) {
			return;
		}
		if (CollectionUtils.isEmpty(parameters)) {
			return;
		}
		// 后台值为空时，将单元格值设置为空字符串
		for (Map<String, Object> map : parameters) {
			if (map == null) {
				continue;
			}
			Integer r = (Integer) map.get("r");
			Integer c = (Integer) map.get("c");
			Object value = map.get("v");
			if (r == null || c == null) {
				continue;
			}
			Cell cell = this.getCell(r.intValue(), c.intValue());
			if (cell == null) {
				continue;
			}
			// After the base update, only entries whose "v" is null or absent are blanked; entries
			// without r or c, or whose cell is not found, are skipped.
			if (value != null) {
				continue;
			}
			cell.setCellValue("");
		}
	}

}
