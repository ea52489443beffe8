/*
 * Builds an eb_testbill in memory with two entry rows and exports them with "remark" ignored. It
 * then takes the view's first client action as the download and opens the file it names from the
 * temp-file cache with POI. Each sheet row is flattened to pipe-joined cell text, so column order
 * can be checked with plain contains tests.
 */
package kd.epm.eb.business.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.Test;

import kd.bos.cache.CacheFactory;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.FormDataModel;
import kd.bos.mvc.ClientViewProxy;
import kd.bos.mvc.base.BaseView;
import kd.bos.orm.store.EntityStore;

/**
 * The rows of a bill's entry exported to Excel: one column per field of the entry (less the
 * ignored ones), one line per row, handed to the client as a download.
 */
class ImportAndExportUtilTest {

	@Test
	void entryRowsAreExportedAsAWorkbookForDownload() throws Exception {
		DynamicObject bill = EntityStore.get().newObject("eb_testbill");
		DynamicObjectCollection entry = bill.getDynamicObjectCollection("entryentity");
		// Each triple is account, amount and remark. The amount goes through BigDecimal, so
		// "100.5" stays exact.
		for (String[] values : new String[][]{{"A01", "100.5", "x"}, {"A02", "7", "y"}}) {
			DynamicObject row = entry.addNew();
			row.set("account", values[0]);
			row.set("amount", new BigDecimal(values[1]));
			row.set("remark", values[2]);
		}
		BaseView view = BaseView.create("eb_testbill", new FormDataModel(bill));

		// "remark" is the only ignored field and the last argument is null; the entry rows are
		// passed as a fresh list.
		ImportAndExportUtil.exportEntryData("rows", "entryentity", new ArrayList<>(entry), view,
				Collections.singleton("remark"), null);

		// Key "a" holds the action name and "p" the temp-file key read below; the cast expects the
		// first action to be a map.
		Map<?, ?> download = (Map<?, ?>) ((ClientViewProxy) view.getClientProxy()).getActions().get(0);
		assertEquals("download", download.get("a"));
		List<String> lines = new ArrayList<>();
		DataFormatter formatter = new DataFormatter();
		try (XSSFWorkbook workbook = new XSSFWorkbook(
				CacheFactory.getCommonCacheFactory().getTempFileCache().getInputStream((String) download.get("p")))) {
			for (Row row : workbook.getSheetAt(0)) {
				StringBuilder line = new StringBuilder();
				// DataFormatter renders each cell as Excel shows it, so the amount 7 reads "7"
				// rather than "7.0". A '|' follows every cell, so "A02|7|" only matches adjacent
				// columns.
				row.forEach(cell -> line.append(formatter.formatCellValue(cell)).append('|'));
				lines.add(line.toString());
			}
		}
		// One header line plus one line per entry row.
		assertEquals(3, lines.size(), lines.toString());
		// The header carries the field names, and the absence of "remark" shows that the ignored
		// set removed that column.
		assertTrue(lines.get(0).contains("account|amount|") && !lines.get(0).contains("remark"), lines.get(0));
		assertTrue(lines.get(1).contains("A01|100.5|"), lines.get(1));
		assertTrue(lines.get(2).contains("A02|7|"), lines.get(2));
	}
}
