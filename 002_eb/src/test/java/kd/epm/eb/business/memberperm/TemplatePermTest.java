/*
 * Checks template permission export, import, the template-user update and the all-permission check
 * against one model seeded once for the class from a scenario file. Export and import run through
 * their task classes, each given a serialized context inside a parameter map. Results are read
 * back from the task's data JSON, the temp file cache and the t_eb_templateuser table. No test
 * here resets the seeded rows, so rows one test writes stay visible to tests run after it.
 */
package kd.epm.eb.business.memberperm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.cache.CacheFactory;
import kd.bos.context.RequestContext;
import kd.bos.db.DB;
import kd.bos.runner.ScenarioRunner;
import kd.epm.eb.business.DimensionView.TemplateUserUpdateService;
import kd.epm.eb.business.bailorg.entity.SimpleObject;
import kd.epm.eb.business.memberperm.context.TempPermExportContext;
import kd.epm.eb.business.memberperm.context.TempPermImportContext;
import kd.epm.eb.business.memberperm.task.TempPermExportTask;
import kd.epm.eb.business.memberperm.task.TempPermImportTask;
import kd.epm.eb.business.memberperm.util.PermImpExpUtil;
import kd.epm.eb.business.templateperm.TemplatePermServiceHelper;
import kd.epm.eb.common.constant.BgFormConstant;
import kd.epm.eb.common.permission.enums.PermOpType;
import kd.epm.eb.common.templateperm.TemplateTypeEnum;

/**
 * Template permissions (t_eb_templateuser, the table of eb_templateuser_entity) of the model of
 * scenarios/template-permission-export-import-update.json (seed only): zhang has template T1 on E01 (removed, V2) and
 * on E02 (an old row with no view group).
 */
class TemplatePermTest {

	/**
	 * Model id of the seeded scenario; every test reads or writes this model's rows.
	 */
	private static final long MODEL = 9800L;

	@BeforeAll
	static void seed() throws Exception {
		JSONObject scenario = JSON.parseObject(new String(
				Files.readAllBytes(Paths.get("../scenarios/template-permission-export-import-update.json")), StandardCharsets.UTF_8));
		// Dropping the steps key hands the runner only the scenario's remaining sections, so the
		// tests below act on the seeded data themselves.
		scenario.remove("steps");
		// The runner's printed output goes to an in-memory stream that is never read.
		new ScenarioRunner(new PrintStream(new ByteArrayOutputStream(), true, "UTF-8")).run(scenario);
	}

	@Test
	void exportWritesTheRowsWithTheirRemoveFlag() throws Exception {
		TempPermExportContext context = new TempPermExportContext(MODEL);
		TempPermExportTask task = new TempPermExportTask();
		// The task takes its context as a serialized string under the parameter map built by
		// params.
		task.execute(RequestContext.get(), params(PermImpExpUtil.serializeContext(context)));

		// The task data is JSON whose PermOpResult entry is itself a JSON string; its fileUrl
		// names the exported workbook in the temp file cache.
		String result = JSON.parseObject(task.getTaskInfo().getData()).getString("PermOpResult");
		List<String> rows = new ArrayList<>();
		try (XSSFWorkbook book = new XSSFWorkbook(CacheFactory.getCommonCacheFactory().getTempFileCache()
				.getInputStream(JSON.parseObject(result).getString("fileUrl")))) {
			// Each row of the first sheet is flattened to its displayed cell texts, each followed
			// by '|'. The POI row iterator skips cells that were never created, so a missing cell
			// would shift the later columns left.
			for (Row row : book.getSheetAt(0)) {
				StringBuilder line = new StringBuilder();
				row.forEach(cell -> line.append(new DataFormatter().formatCellValue(cell)).append('|'));
				rows.add(line.toString());
			}
		}
		// Y in the last column is the remove flag of the E01 row.
		assertTrue(rows.contains("用户|zhang|Zhang|T1|Template 1|预算模板|VG1|VG1|E01|E01|成员|仅成员|Y|"), rows.toString());
	}

	@Test
	void importSavesTheGoodRowAndRefusesTheUnknownUser() throws Exception {
		String url;
		// Builds the import workbook in memory: row 0 names the model, row 1 is blank, row 2 holds
		// the headers and rows 3 and 4 the data.
		try (XSSFWorkbook book = new XSSFWorkbook(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
			Sheet sheet = book.createSheet();
			row(sheet, 0, "体系*", "TPMODEL");
			row(sheet, 1, "");
			row(sheet, 2, "用户类型*", "用户编码*", "用户名称", "模板编码*", "模板名称", "模板类型*", "视图组编码*", "视图组名称",
					"组织编码*", "组织名称", "组织类型*", "组织范围*", "移除");
			// A row that can be saved: zhang on E02, marked for removal.
			row(sheet, 3, "用户", "zhang", "", "T1", "", "预算模板", "VG1", "", "E02", "", "成员", "仅成员", "Y");
			// Names a user the seed does not contain, so this row should fail while the other is
			// kept.
			row(sheet, 4, "用户", "nobody", "", "T1", "", "预算模板", "VG1", "", "E01", "", "成员", "仅成员", "");
			book.write(out);
			// The bytes are stored in the temp file cache, and the returned url is what the import
			// context points at.
			url = CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl("tempperm.xlsx",
					new ByteArrayInputStream(out.toByteArray()), 3600);
		}
		TempPermImportContext context = new TempPermImportContext();
		context.setModelId(MODEL);
		context.setOpType(PermOpType.TEMPPERMIMPORT);
		context.setFileUrls(Collections.singletonList(new SimpleObject(0L, "tempperm.xlsx", url)));
		TempPermImportTask task = new TempPermImportTask();
		task.execute(RequestContext.get(), params(PermImpExpUtil.serializeContext(context)));

		// FAILED_PART in the task data shows the import was only partly applied, because of the
		// unknown-user row.
		assertTrue(task.getTaskInfo().getData().contains("FAILED_PART"), task.getTaskInfo().getData());
		List<String> saved = new ArrayList<>();
		// Reads each stored row that has a sign key as "key isexclude version", sorted by key, so
		// the expected list has a fixed order.
		DB.query(BgFormConstant.DBROUTE,
				"SELECT fsign_key, fisexclude, fversion FROM t_eb_templateuser WHERE fmodelid = ? AND fsign_key IS NOT NULL ORDER BY fsign_key",
				new Object[] {MODEL}, rs -> {
					while (rs.next()) {
						saved.add(rs.getString(1) + " " + rs.getString(2) + " " + rs.getString(3));
					}
					return null;
				});
		// Two rows are expected, both excluded and at version V2. Their keys differ only in the
		// third part.
		assertEquals(Arrays.asList("9840!9811!9821!9830 1 V2", "9840!9811!9822!9830 1 V2"), saved);
	}

	@Test
	void secondUpdateChangesNothing() {
		// The first update changes one row and the second changes none, so a repeated run leaves
		// the table as it is.
		assertEquals(1, TemplateUserUpdateService.update(MODEL));
		assertEquals(0, TemplateUserUpdateService.update(MODEL));
	}

	@Test
	void anotherUsersPermissionsAreNotTheManagersAll() {
		// admin (the current user) manages the model, zhang does not
		assertFalse(TemplatePermServiceHelper.getUserTemplatePermDetails(MODEL, TemplateTypeEnum.BUDGET, 9811L, null, 9831L)
				.isHasAllPerm());
	}

	/**
	 * Wraps the serialized context under "context", the single entry each task call here is given.
	 */
	private static Map<String, Object> params(String context) {
		Map<String, Object> params = new HashMap<>();
		params.put("context", context);
		return params;
	}

	/**
	 * Writes the values as string cells from column 0 onward; row(sheet, 1, "") therefore leaves a
	 * single empty-string cell.
	 */
	private static void row(Sheet sheet, int index, String... values) {
		Row row = sheet.createRow(index);
		for (int i = 0; i < values.length; i++) {
			row.createCell(i).setCellValue(values[i]);
		}
	}
}
