/*
 * Seeds model 965 with a permission entry for user 1, the runner's user, plus an Entity root and a
 * leaf E01. It then exports the dimension's members to a file in the temporary file cache and
 * reads it back as an XLSX workbook. Row 0 must carry the dimension name, row 2 the column headers
 * and row 3 E01's values, with no row after it.
 */
package kd.epm.eb.formplugin.importplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PrintStream;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.cache.CacheFactory;
import kd.bos.runner.ScenarioRunner;
import kd.epm.eb.formplugin.TestModel;
import kd.epm.eb.cube.dimension.DimensionFactory;

/**
 * Entity members exported to Excel on the import template that the export loads by name: title,
 * header row, then one row per member under the columns the template names.
 */
class MemberExportTemplateTest {

	@Test
	void membersAreWrittenUnderTheTemplateColumns() throws Exception {
		String scenario = "{\"context\": {\"userId\": \"1\"}, \"seed\": {\"entities\": {"
				+ "\"epm_modelperm\": [{\"id\": 9653, \"model\": 965, \"modelpermentry\": [{\"eusers\": {\"$ref\": \"bos_user\", \"id\": 1}}]}],"
				+ TestModel.scenarioModel(965L, 966L)
				+ "\"epm_entitymembertree\": ["
				+ "{" + TestModel.scenarioMember(965L, 966L, "Entity") + "\"id\": 9651, \"number\": \"Entity\", \"parent\": 0, \"level\": 1, \"dseq\": 1, \"isleaf\": false},"
				+ "{" + TestModel.scenarioMember(965L, 966L, "E01") + "\"id\": 9652, \"number\": \"E01\", \"membersource\": \"4\", \"parent\": {\"$ref\": \"epm_entitymembertree\", \"id\": 9651}, \"level\": 2, \"dseq\": 1, \"isleaf\": true}]}}}";
		new ScenarioRunner(new PrintStream(new ByteArrayOutputStream(), true, "UTF-8")).run(JSON.parseObject(scenario));

		// exportData returns the key of the file in the temporary file cache, not its contents.
		String url = DimensionFactory.getDimMemExportPlugin("epm_entitymembertree", 965L, 966L, 0L, "Entity", 0L, 0L).exportData();

		try (InputStream in = CacheFactory.getCommonCacheFactory().getTempFileCache().getInputStream(url);
			 XSSFWorkbook book = new XSSFWorkbook(in)) {
			Sheet sheet = book.getSheetAt(0);
			assertEquals("Entity", sheet.getRow(0).getCell(0).getStringCellValue());
			Row head = sheet.getRow(2);
			Row e01 = sheet.getRow(3);
			StringBuilder cells = new StringBuilder();
			// Pairs each header with E01's cell in that column as "header=value;", using "" for a
			// missing cell, so one string comparison covers every column and its order.
			for (int i = 0; i < head.getLastCellNum(); i++) {
				String value = e01.getCell(i) == null ? "" : e01.getCell(i).getStringCellValue();
				cells.append(head.getCell(i).getStringCellValue()).append('=').append(value).append(';');
			}
			assertEquals("编码=E01;显示编码=E01;名称=E01;简称=E01;上级编码=Entity;汇总方式=加;负责人名称=;负责人编码=;执行人名称=;执行人编码=;"
					+ "是否抵销实体=否;创建人=;创建时间=;修改人=;修改时间=;是否末级=是;停用=可用;说明=;", cells.toString());
			// The last row index is 3, which is E01's row, so nothing is written after E01.
			assertEquals(3, sheet.getLastRowNum());
		}
	}
}
