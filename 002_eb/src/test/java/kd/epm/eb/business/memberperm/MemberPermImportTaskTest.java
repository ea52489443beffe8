/*
 * Seeds a model, an Entity dimension with a root and two children, and one user through
 * TestData.store. It takes the data-permission column layout from PermImpExpUtil, writes an import
 * workbook whose titles sit at that layout's column indexes, saves the file to the temp file cache
 * and runs MemberPermImportTask on the serialized context. The stored records are then checked,
 * MemberPermExportTask runs on an export context that shares the same op context, and its workbook
 * is parsed back. Finally a workbook written by SXSSFWorkbook is imported through the same
 * context. header writes rows 0 to 4 and the data rows start at index 5.
 */
package kd.epm.eb.business.memberperm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static kd.epm.eb.business.TestData.store;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.cache.CacheFactory;
import kd.bos.context.RequestContext;
import kd.epm.eb.business.bailorg.entity.SimpleObject;
import kd.epm.eb.business.billimpexp.Column;
import kd.epm.eb.business.billimpexp.Table;
import kd.epm.eb.business.memberperm.context.MemberPermExportContext;
import kd.epm.eb.business.memberperm.context.MemberPermImportContext;
import kd.epm.eb.business.memberperm.context.MemberPermOpContext;
import kd.epm.eb.business.memberperm.task.MemberPermExportTask;
import kd.epm.eb.business.memberperm.task.MemberPermImportTask;
import kd.epm.eb.business.memberperm.util.PermImpExpUtil;
import kd.epm.eb.common.permission.MembPermRecordUtil;
import kd.epm.eb.common.permission.enums.DimMembPermType;
import kd.epm.eb.common.permission.enums.PermGroupEnum;
import kd.epm.eb.common.permission.enums.PermOpType;
import kd.epm.eb.common.permission.pojo.DimMembPermDetailRecord;
import kd.epm.eb.common.permission.pojo.DimMembPermRecord;

/**
 * A data-permission import file is read row by row: a valid row becomes the user's permission
 * record on the member, and a row granting write without read is rejected; the export task writes
 * the record back out.
 */
public class MemberPermImportTaskTest {

	/**
	 * These fixed ids tie the seeded rows, the contexts and the assertions together.
	 */
	private static final long MODEL_ID = 960001L;
	private static final long DIM_ID = 960010L;
	private static final long USER_ID = 960100L;

	/**
	 * Stores one Entity tree row under MODEL_ID and DIM_ID. The number doubles as name and
	 * shownumber, so the member columns of the file match whichever one the importer reads. A
	 * parent of 0 marks the root.
	 */
	private static void member(long id, String number, long parent, int level, int seq) {
		store("epm_entitymembertree", "id", id, "number", number, "name", number, "shownumber", number, "parent", parent,
				"aggoprt", "ADD", "level", level, "dseq", seq, "membersource", "0", "disable", Boolean.FALSE,
				"enable", Boolean.TRUE, "storagetype", "1", "model", MODEL_ID, "dimension", DIM_ID);
	}

	@Test
	public void importsDataPermissionRows() throws Exception {
		store("epm_model", "id", MODEL_ID, "number", "PM01", "shownumber", "PM01", "name", "PM01", "reporttype", "4");
		store("epm_dimension", "id", DIM_ID, "model", MODEL_ID, "number", "Entity", "name", "Entity", "shortnumber", "E",
				"dseq", 1, "membermodel", "epm_entitymembertree", "issysdimension", Boolean.TRUE);
		member(960011L, "Entity", 0L, 1, 1);
		member(960012L, "PE01", 960011L, 2, 1);
		member(960013L, "PE02", 960011L, 2, 2);
		store("bos_user", "id", USER_ID, "number", "pu01", "name", "pu01");

		MemberPermOpContext opContext = new MemberPermOpContext();
		opContext.setPermGroup(PermGroupEnum.DATA);
		opContext.setDimObjs(Collections.singletonList(new SimpleObject(DIM_ID, "Entity", "Entity")));
		// The table supplies each column's title and Excel index. header places the titles from
		// it, so the written file lines up with what the importer expects.
		Table table = PermImpExpUtil.getMemberPermTable(opContext, false);

		String url;
		try (XSSFWorkbook workbook = new XSSFWorkbook(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
			Sheet sheet = workbook.createSheet("perm");
			header(sheet, table);
			// PE01 gets a Y only in the column that the assertions below show to be read. PE02
			// gets a Y only in the next column, and its row is the one the import turns down.
			row(sheet, 5, "用户", "pu01", "pu01", "Entity", "Entity", "PE01", "PE01", "", "Y", "", "");
			row(sheet, 6, "用户", "pu01", "pu01", "Entity", "Entity", "PE02", "PE02", "", "", "Y", "");
			workbook.write(out);
			// The import reads the file back only through this URL. 3600 is the lifetime passed to
			// the cache.
			url = CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl("perm.xlsx",
					new ByteArrayInputStream(out.toByteArray()), 3600);
		}

		MemberPermImportContext context = new MemberPermImportContext();
		context.setMemberPermOpContext(opContext);
		context.setModelId(MODEL_ID);
		context.setOpType(PermOpType.DATAPERMIMPORT);
		context.setTableInfo(table);
		List<SimpleObject> files = new ArrayList<>();
		files.add(new SimpleObject(0L, "perm.xlsx", url));
		context.setFileUrls(files);
		Map<String, Object> params = new HashMap<>();
		// The task receives the context only in serialized form, under the "context" key.
		params.put("context", PermImpExpUtil.serializeContext(context));

		MemberPermImportTask task = new MemberPermImportTask();
		task.execute(RequestContext.get(), params);

		Map<Long, DimMembPermRecord> records = MembPermRecordUtil.readMainRecordByModel(MODEL_ID, PermGroupEnum.DATA);
		// The single record belongs to pu01 and holds one detail, for PE01. The PE02 row added
		// nothing.
		assertEquals(1, records.size());
		DimMembPermRecord record = records.values().iterator().next();
		assertEquals(Long.valueOf(USER_ID), record.getUid());
		assertEquals(1, record.getAllDetailRecords().size());
		DimMembPermDetailRecord detail = record.getAllDetailRecords().values().iterator().next()[0];
		assertEquals(Long.valueOf(960012L), detail.getMemberId());
		assertTrue(DimMembPermType.READ.hasPerm(detail.getPermVal()));
		assertTrue(!DimMembPermType.WRITE.hasPerm(detail.getPermVal()));
		// The import completes without throwing and reports the rejected row through FAILED_PART
		// in its task data.
		assertTrue(task.getTaskInfo().getData().contains("FAILED_PART"), task.getTaskInfo().getData());

		// the export task writes the imported record back out as one row of a workbook
		MemberPermExportContext exportContext = new MemberPermExportContext();
		exportContext.setMemberPermOpContext(opContext);
		exportContext.setModelId(MODEL_ID);
		exportContext.setOpType(PermOpType.DATAPERMEXPORT);
		// The same params map is reused. Replacing "context" turns it into the export's input.
		params.put("context", PermImpExpUtil.serializeContext(exportContext));
		MemberPermExportTask export = new MemberPermExportTask();
		export.execute(RequestContext.get(), params);
		// The task data is JSON whose PermOpResult is itself a JSON string holding fileUrl, so it
		// is parsed twice.
		String result = JSON.parseObject(export.getTaskInfo().getData()).getString("PermOpResult");
		String fileUrl = JSON.parseObject(result).getString("fileUrl");
		List<String> exported = new ArrayList<>();
		try (XSSFWorkbook workbook = new XSSFWorkbook(CacheFactory.getCommonCacheFactory().getTempFileCache().getInputStream(fileUrl))) {
			Sheet sheet = workbook.getSheetAt(0);
			for (Row row : sheet) {
				StringBuilder line = new StringBuilder();
				// Every cell is read with getStringCellValue, which POI refuses for numeric cells,
				// so this only works while the export writes text cells. The '|' after each value
				// lets the assertion match adjacent columns.
				row.forEach(cell -> line.append(cell.getStringCellValue()).append('|'));
				exported.add(line.toString());
			}
		}
		// The PE01 row exports read as Y followed directly by write as N.
		assertTrue(exported.stream().anyMatch(line -> line.contains("pu01|") && line.contains("PE01|") && line.contains("Y|N|")), exported.toString());

		// a file whose texts are inline strings, as a streaming workbook writes them, is read the same way
		try (SXSSFWorkbook workbook = new SXSSFWorkbook(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
			Sheet sheet = workbook.createSheet("perm");
			header(sheet, table);
			row(sheet, 5, "用户", "pu01", "pu01", "Entity", "Entity", "PE02", "PE02", "", "Y", "", "");
			workbook.write(out);
			url = CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl("perm2.xlsx",
					new ByteArrayInputStream(out.toByteArray()), 3600);
		}
		// Only the file list changes, so the second import runs with the same model, op context
		// and table.
		context.setFileUrls(Collections.singletonList(new SimpleObject(0L, "perm2.xlsx", url)));
		params.put("context", PermImpExpUtil.serializeContext(context));
		new MemberPermImportTask().execute(RequestContext.get(), params);
		// After the first import only pu01's record existed, so the first record is taken as that
		// user's.
		record = MembPermRecordUtil.readMainRecordByModel(MODEL_ID, PermGroupEnum.DATA).values().iterator().next();
		assertTrue(record.getAllDetailRecords().values().stream().anyMatch(d -> d[0].getMemberId().equals(960013L)
				&& DimMembPermType.READ.hasPerm(d[0].getPermVal())), record.getAllDetailRecords().toString());
	}

	/** The model, business model and dimension rows, a blank row, then the column titles. */
	private static void header(Sheet sheet, Table table) {
		// Row 0 holds the model number, row 1 an empty business model, row 2 the dimension number,
		// and row 3 stays blank.
		row(sheet, 0, "model", "PM01");
		row(sheet, 1, "bizmodel", "");
		row(sheet, 2, "dimension", "Entity");
		row(sheet, 3, "");
		// There are 11 slots, matching the 11 values of each data row. Only columns that refer to
		// the file get a title, and a column index of 11 or more would throw
		// ArrayIndexOutOfBoundsException.
		String[] titles = new String[11];
		for (Column column : table.getColumns().values()) {
			if (column.isRefFile()) {
				// Slots without such a column stay null, and row skips them.
				titles[column.getExcelColIndex()] = column.getTitle();
			}
		}
		row(sheet, 4, titles);
	}

	private static void row(Sheet sheet, int index, String... values) {
		Row row = sheet.createRow(index);
		for (int i = 0; i < values.length; i++) {
			// A null creates no cell. An empty string still creates an empty text cell.
			if (values[i] != null) {
				row.createCell(i).setCellValue(values[i]);
			}
		}
	}
}
