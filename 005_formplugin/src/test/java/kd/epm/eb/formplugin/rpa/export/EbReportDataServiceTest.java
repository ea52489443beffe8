/*
 * Builds a budget model in the in-memory store: six dimensions, a business model and a dataset
 * that both list every dimension, a cube seeded with one cell, a dynamic template and an RPA
 * scheme that points at that template. It then calls getReportData and createWorkbook for ORG1.
 * getReportData fills a map keyed by template id whose inner keys are "row#col" strings, with
 * member numbers or BigDecimal values as values. The test finds the A2 row and the Money column by
 * their values, joins them into the value key, and reads the same position from the workbook
 * sheet.
 */
package kd.epm.eb.formplugin.rpa.export;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.tuple.Pair;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.olap.server.OlapServer;
import kd.bos.orm.store.EntityStore;
import kd.epm.eb.business.rpa.model.DBFModel;
import kd.epm.eb.formplugin.TestModel;
import kd.epm.eb.spread.template.BgTemplate;
import kd.epm.eb.spread.template.DefaultTemplateModel;
import kd.epm.eb.spread.template.arearangedim.DefaultAreaRangeEntry;
import kd.epm.eb.spread.template.arearangedim.DefaultRowColDimensionEntry;
import kd.epm.eb.spread.template.dimension.DefaultDimMember;
import kd.epm.eb.spread.template.dimension.DefaultDimension;
import kd.epm.eb.spread.template.metric.DefaultMetricDimMember;
import kd.epm.eb.spread.template.pagedim.DefaultPageDimensionEntry;
import kd.epm.eb.spread.template.partition.DefaultPartitionSetting;
import kd.epm.eb.spread.template.partition.PartitionInfo;
import kd.epm.eb.spread.template.headerarea.HeaderInfo;
import kd.epm.eb.spread.template.partition.RowColPartition;

/**
 * The RPA export reads a report of the scheme's template for one entity through the OLAP query of
 * the report: the one cell set in the cube (ORG1, FY2024, V1, Budget, A2, Money = 250) lands at the
 * row of A2 and the column of Money; the row of A1, which has no data, stays empty; the workbook
 * of the Excel export holds it on the sheet named after the template.
 */
class EbReportDataServiceTest {

	/**
	 * Used as the model id on the business model, the dataset, the template and the template
	 * model, so all of them resolve to one model.
	 */
	private static final long MODEL = 79100L;
	/**
	 * Each entry gives a dimension number, its member-tree entity and its member numbers. Account
	 * lists A1 and A2 so the template gets two rows, and only A2 has cube data.
	 */
	private static final String[][] DIMS = {
			{ "Entity", "epm_entitymembertree", "ORG1" },
			{ "BudgetPeriod", "epm_bperiodmembertree", "FY2024" },
			{ "Version", "epm_versionmembertree", "V1" },
			{ "DataType", "epm_datatypemembertree", "Budget" },
			{ "Account", "epm_accountmembertree", "A1,A2" },
			{ "Metric", "epm_metricmembertree", "Money" } };

	/**
	 * Shared helper that saves the model rows. It keeps the saved dimensions and the dataset id
	 * for the calls further down.
	 */
	private static final TestModel MODEL_DATA = new TestModel(MODEL, 79200L);

	/**
	 * The varargs are used as field name/value pairs, as in the template and scheme rows below.
	 */
	private static DynamicObject row(String entity, Object... fields) {
		return MODEL_DATA.row(entity, fields);
	}

	/**
	 * Builds a page dimension holding a single member. The dimension and the member each use the
	 * given code as both number and name.
	 */
	private static DefaultPageDimensionEntry page(String dim, String member) {
		DefaultPageDimensionEntry entry = new DefaultPageDimensionEntry();
		entry.setDimension(new DefaultDimension(null, dim, dim));
		entry.addOneMember(new DefaultDimMember(null, member, member, 10));
		return entry;
	}

	@Test
	void reportCellValueLandsAtItsRowAndColumn() throws Exception {
		// The saved model row is placed on the scheme later. The business model and dataset refer
		// only to the numeric MODEL id.
		DynamicObject model = MODEL_DATA.saveModel("RPAM", "7", MODEL_DATA.saveDataSource("RPADS"));
		DynamicObject busModel = EntityStore.get().newObject("eb_businessmodel");
		busModel.set("id", MODEL_DATA.nextId());
		busModel.set("model", MODEL);
		DynamicObject dataset = EntityStore.get().newObject("eb_dataset");
		long datasetId = MODEL_DATA.nextId();
		dataset.set("id", datasetId);
		dataset.set("number", "DS1");
		dataset.set("name", "DS1");
		dataset.set("model", MODEL);
		dataset.set("businessmodel", busModel.getLong("id"));
		// Stores the dataset id on the helper before saveDimensions runs.
		MODEL_DATA.dataset = datasetId;
		// saveDimensions returns saved members keyed by number. ORG1's id is the org id passed to
		// both service calls.
		long orgId = MODEL_DATA.saveDimensions(DIMS).get("ORG1").getLong("id");
		// Every dimension the helper saved is added to the business model's view entries and to
		// the dataset's dimension entries.
		for (DynamicObject dimension : MODEL_DATA.dimensions) {
			busModel.getDynamicObjectCollection("viewentry").addNew().set("dimension", dimension.getLong("id"));
			dataset.getDynamicObjectCollection("entryentity").addNew().set("datasetdim", dimension.getLong("id"));
		}
		EntityStore.get().save(new DynamicObject[] { busModel, dataset });
		// The cube name is "CUBEDS1" followed by the dataset id digits. Its only cell sets FMONEY
		// to 250 at A2/Money, so any other value in the report would come from somewhere other
		// than this cube.
		OlapServer.seed("{\"CUBEDS1" + datasetId + "\": {\"dimensions\": {" + TestModel.cubeDimensions(DIMS, "+")
				+ "}, \"measures\": [\"FMONEY\"], \"cells\": [{\"Entity\": \"ORG1\", \"BudgetPeriod\": \"FY2024\", "
				+ "\"Version\": \"V1\", \"DataType\": \"Budget\", \"Account\": \"A2\", \"Metric\": \"Money\", \"FMONEY\": 250}]}}");

		// a dynamic template: Account A1, A2 down the rows, version V1 with the metric Money across
		DefaultTemplateModel templateModel = new DefaultTemplateModel();
		BgTemplate base = new BgTemplate();
		base.setTemplatetype(1);
		templateModel.setTemplateBaseInfo(base);
		templateModel.setModelId(MODEL);
		for (String[] dim : DIMS) {
			// Version, Account and Metric are left out because the area places them on rows or
			// columns. Entity ORG1, BudgetPeriod FY2024 and DataType Budget become page members.
			if (!"Account".equals(dim[0]) && !"Metric".equals(dim[0]) && !"Version".equals(dim[0])) {
				templateModel.addPagemembentry(page(dim[0], dim[2]));
			}
		}
		// Account runs down the rows; Version and then Metric run across the columns. The headers
		// repeat this order.
		DefaultAreaRangeEntry area = new DefaultAreaRangeEntry();
		area.getRowdimensions().add(new DefaultDimension(null, "Account", "Account"));
		area.getColdimensions().add(new DefaultDimension(null, "Version", "Version"));
		area.getColdimensions().add(new DefaultDimension(null, "Metric", "Metric"));
		area.getRowHeaders().add(new HeaderInfo("Dimension", "Account"));
		area.getColHeaders().add(new HeaderInfo("Dimension", "Version"));
		area.getColHeaders().add(new HeaderInfo("Dimension", "Metric"));
		area.setMetricInRow(false);
		templateModel.setAreaRangeEntry(area);
		DefaultPartitionSetting partitions = new DefaultPartitionSetting();
		partitions.setPartitionInfo(new PartitionInfo("A1"));
		// Account members are added in the order A1 then A2, which sets their row order in the
		// report.
		RowColPartition rows = new RowColPartition();
		DefaultRowColDimensionEntry accounts = new DefaultRowColDimensionEntry();
		accounts.setDimension(new DefaultDimension(null, "Account", "Account"));
		accounts.addOneMember(new DefaultDimMember(null, "A1", "A1", 10));
		accounts.addOneMember(new DefaultDimMember(null, "A2", "A2", 10));
		rows.addOneRowColDimensionEntry(accounts);
		partitions.getRowPartition().add(rows);
		RowColPartition cols = new RowColPartition();
		DefaultRowColDimensionEntry versions = new DefaultRowColDimensionEntry();
		versions.setDimension(new DefaultDimension(null, "Version", "Version"));
		versions.addOneMember(new DefaultDimMember(null, "V1", "V1", 10));
		cols.addOneRowColDimensionEntry(versions);
		// Money joins the column partition as a metric member, not as a row/column dimension entry
		// like V1.
		DefaultMetricDimMember money = new DefaultMetricDimMember();
		money.setNumber("Money");
		money.setName("Money");
		money.setDimnumber("Metric");
		cols.getMetricDimMmebers().add(money);
		partitions.getColPartition().add(cols);
		templateModel.setPartitionSetting(partitions);
		// The serialized template model is stored in the "data" field. "Budget sheet" is the name
		// the workbook sheet is later looked up by.
		DynamicObject template = row("eb_templateentity", "number", "T1", "name", "Budget sheet", "templatetype", "1",
				"model", MODEL, "dataset", datasetId, "data", templateModel.toJson());

		// The scheme's period, version and data type match the seeded cell, so the query for ORG1
		// reaches it.
		DynamicObject scheme = EntityStore.get().newObject("eb_rpascheme");
		scheme.set("model", model);
		scheme.getDynamicObjectCollection("entrytemplate").addNew().set("template", template);
		scheme.set("period", row("epm_bperiodmembertree", "number", "FY2024", "name", "FY2024"));
		scheme.set("version", row("epm_versionmembertree", "number", "V1", "name", "V1"));
		scheme.set("datatype", row("epm_datatypemembertree", "number", "Budget", "name", "Budget"));
		EntityStore.get().save(new DynamicObject[] { scheme });

		// getReportData fills all three maps. floatRanges and remarks are passed on to
		// createWorkbook afterwards.
		Map<Long, Map<Integer, Pair<String, String>>> floatRanges = new HashMap<>();
		Map<Long, Map<String, Object>> reportData = new HashMap<>();
		Map<Long, Map<String, List<DBFModel>>> remarks = new HashMap<>();
		EbReportDataService.getInstance().getReportData(scheme, orgId, 0L, "ORG1", floatRanges, reportData, remarks);

		// The inner map for the template is found by the saved template row's id.
		Map<String, Object> cells = reportData.get(template.getLong("id"));
		String a2Cell = null;
		String moneyCell = null;
		// A header cell whose value is "A2" gives the row key and one whose value is "Money" gives
		// the column key. If either is missing, its variable stays null and the split below
		// throws.
		for (Map.Entry<String, Object> cell : cells.entrySet()) {
			if ("A2".equals(cell.getValue())) {
				a2Cell = cell.getKey();
			} else if ("Money".equals(cell.getValue())) {
				moneyCell = cell.getKey();
			}
		}
		// Takes the row index from the A2 key and the column index from the Money key; for example
		// "4#0" and "2#1" give "4#1".
		String valueCell = a2Cell.split("#")[0] + "#" + moneyCell.split("#")[1];
		// compareTo ignores scale, so 250 and 250.00 both pass. The cast expects the value at that
		// key to be a BigDecimal.
		assertEquals(0, new BigDecimal("250").compareTo((BigDecimal) cells.get(valueCell)), cells.toString());
		// Exactly one BigDecimal among all values proves A1's row got no number.
		assertEquals(1, cells.values().stream().filter(v -> v instanceof BigDecimal).count(), cells.toString());

		// the Excel export holds the same report on a sheet named after the template
		Workbook workbook = EbReportDataService.getInstance().createWorkbook(scheme, orgId, 0L, "ORG1", floatRanges, remarks);
		// getSheet returns null if no sheet carries the template name, and the next line would
		// then throw.
		Sheet sheet = workbook.getSheet("Budget sheet");
		// The same row and column indices from the report keys address the POI sheet, compared
		// within 0.001.
		assertEquals(250, sheet.getRow(Integer.parseInt(a2Cell.split("#")[0])).getCell(Integer.parseInt(moneyCell.split("#")[1])).getNumericCellValue(), 0.001);
	}
}
