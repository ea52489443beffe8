/*
 * Builds a one-sheet book in memory and feeds its JSON to the Excel export container. It then
 * writes one more cell through the update path and checks the sheet name and three cells of the
 * resulting POI sheet.
 */
package kd.epm.eb.spread.control;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.util.Collections;

import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.junit.jupiter.api.Test;

import kd.epm.eb.spread.template.spreadmanager.book.EBook;
import kd.epm.eb.spread.template.spreadmanager.sheet.ECell;
import kd.epm.eb.spread.template.spreadmanager.sheet.ISheet;

class POISpreadContainerTest {

	@Test
	void reportBookIsExportedToExcel() throws Exception {
		EBook book = new EBook("Sheet1");
		ISheet sheet = book.getSheet(0);
		sheet.getECell(0, 0).setValue("Cash");
		sheet.getECell(0, 1).setValue(new BigDecimal("12.5"));

		// The third argument becomes the sheet name, as the getSheetName assertion shows.
		POISpreadContainer container = new POISpreadContainer(null, "report", "Budget", null);
		container.rebuildSpread(book.toJsonWithRealRowCol());
		// ECell(1, 1) lands in the second row and second column, where it is read back below.
		container.updateCellValue2(Collections.singletonList(new ECell(1, 1, new BigDecimal("7"))));

		XSSFSheet xls = container.getSheet();
		assertEquals("Budget", xls.getSheetName());
		assertEquals("Cash", xls.getRow(0).getCell(0).getStringCellValue());
		// Numeric cells come back from POI as double, so they are compared with a tolerance.
		assertEquals(12.5, xls.getRow(0).getCell(1).getNumericCellValue(), 0.0001);
		assertEquals(7, xls.getRow(1).getCell(1).getNumericCellValue(), 0.0001);
	}
}
