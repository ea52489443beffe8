package kd.epm.eb.formplugin.rpa.export;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.net.ServerSocket;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.tuple.Pair;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.olap.server.OlapServer;
import kd.bos.orm.store.EntityStore;
import kd.epm.eb.business.rpa.model.DBFModel;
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

	private static final long MODEL = 79100L;
	private static final String[][] DIMS = {
			{ "Entity", "epm_entitymembertree", "ORG1" },
			{ "BudgetPeriod", "epm_bperiodmembertree", "FY2024" },
			{ "Version", "epm_versionmembertree", "V1" },
			{ "DataType", "epm_datatypemembertree", "Budget" },
			{ "Account", "epm_accountmembertree", "A1,A2" },
			{ "Metric", "epm_metricmembertree", "Money" } };

	private static long ids = 79200L;
	private static long datasetId;

	private static DynamicObject row(String entity, Object... fields) {
		DynamicObject obj = EntityStore.get().newObject(entity);
		obj.set("id", ++ids);
		for (int i = 0; i + 1 < fields.length; i += 2) {
			obj.set((String) fields[i], fields[i + 1]);
		}
		EntityStore.get().save(new DynamicObject[] { obj });
		return obj;
	}

	private static DynamicObject member(String entity, String number, long parent, int level, long dimId) {
		return row(entity, "number", number, "name", number, "shownumber", number, "parent", parent,
				"aggoprt", "ADD", "level", level, "dseq", (int) (ids % 1000), "membersource", "0",
				"disable", Boolean.FALSE, "enable", Boolean.TRUE, "simplename", number, "storagetype", "1",
				"model", MODEL, "dimension", dimId, "isleaf", level > 1, "dataset", datasetId,
				"longnumber", level > 1 ? "!" + number : number);
	}

	private static DefaultPageDimensionEntry page(String dim, String member) {
		DefaultPageDimensionEntry entry = new DefaultPageDimensionEntry();
		entry.setDimension(new DefaultDimension(null, dim, dim));
		entry.addOneMember(new DefaultDimMember(null, member, member, 10));
		return entry;
	}

	@Test
	void reportCellValueLandsAtItsRowAndColumn() throws Exception {
		int port;
		try (ServerSocket socket = new ServerSocket(0)) {
			port = socket.getLocalPort();
		}
		System.setProperty(OlapServer.PORT_PROPERTY, String.valueOf(port));
		DynamicObject ds = row("epbs_datasource", "number", "RPADS", "name", "RPADS", "serveraddress", "127.0.0.1",
				"port", String.valueOf(port), "username", "u", "password", "p", "accountid",
				RequestContext.get().getAccountId());
		DynamicObject model = EntityStore.get().newObject("epm_model");
		model.set("id", MODEL);
		model.set("number", "RPAM");
		model.set("shownumber", "RPAM");
		model.set("name", "RPAM");
		model.set("reporttype", "7");
		model.set("datasource", ds);
		EntityStore.get().save(new DynamicObject[] { model });
		DynamicObject busModel = EntityStore.get().newObject("eb_businessmodel");
		busModel.set("id", ++ids);
		busModel.set("model", MODEL);
		DynamicObject dataset = EntityStore.get().newObject("eb_dataset");
		datasetId = ++ids;
		dataset.set("id", datasetId);
		dataset.set("number", "DS1");
		dataset.set("name", "DS1");
		dataset.set("model", MODEL);
		dataset.set("businessmodel", busModel.getLong("id"));
		StringBuilder cube = new StringBuilder("{\"CUBEDS1" + datasetId + "\": {\"dimensions\": {");
		long orgId = 0L;
		int seq = 0;
		for (String[] dim : DIMS) {
			DynamicObject dimension = row("epm_dimension", "model", MODEL, "number", dim[0], "name", dim[0],
					"shortnumber", dim[0], "dseq", ++seq, "membermodel", dim[1], "issysdimension", Boolean.TRUE);
			busModel.getDynamicObjectCollection("viewentry").addNew().set("dimension", dimension.getLong("id"));
			dataset.getDynamicObjectCollection("entryentity").addNew().set("datasetdim", dimension.getLong("id"));
			DynamicObject root = member(dim[1], dim[0], 0L, 1, dimension.getLong("id"));
			cube.append(seq > 1 ? "," : "").append('"').append(dim[0]).append("\": [\"").append(dim[0]).append('"');
			for (String leaf : dim[2].split(",")) {
				long id = member(dim[1], leaf, root.getLong("id"), 2, dimension.getLong("id")).getLong("id");
				if ("ORG1".equals(leaf)) {
					orgId = id;
				}
				cube.append(",{\"name\": \"").append(leaf).append("\", \"parent\": \"").append(dim[0])
						.append("\", \"aggType\": \"+\"}");
			}
			cube.append(']');
		}
		EntityStore.get().save(new DynamicObject[] { busModel, dataset });
		cube.append("}, \"measures\": [\"FMONEY\"], \"cells\": [{\"Entity\": \"ORG1\", \"BudgetPeriod\": \"FY2024\", "
				+ "\"Version\": \"V1\", \"DataType\": \"Budget\", \"Account\": \"A2\", \"Metric\": \"Money\", \"FMONEY\": 250}]}}");
		OlapServer.seed(cube.toString());

		// a dynamic template: Account A1, A2 down the rows, version V1 with the metric Money across
		DefaultTemplateModel templateModel = new DefaultTemplateModel();
		BgTemplate base = new BgTemplate();
		base.setTemplatetype(1);
		templateModel.setTemplateBaseInfo(base);
		templateModel.setModelId(MODEL);
		for (String[] dim : DIMS) {
			if (!"Account".equals(dim[0]) && !"Metric".equals(dim[0]) && !"Version".equals(dim[0])) {
				templateModel.addPagemembentry(page(dim[0], dim[2]));
			}
		}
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
		DefaultMetricDimMember money = new DefaultMetricDimMember();
		money.setNumber("Money");
		money.setName("Money");
		money.setDimnumber("Metric");
		cols.getMetricDimMmebers().add(money);
		partitions.getColPartition().add(cols);
		templateModel.setPartitionSetting(partitions);
		DynamicObject template = row("eb_templateentity", "number", "T1", "name", "Budget sheet", "templatetype", "1",
				"model", MODEL, "dataset", datasetId, "data", templateModel.toJson());

		DynamicObject scheme = EntityStore.get().newObject("eb_rpascheme");
		scheme.set("model", model);
		scheme.getDynamicObjectCollection("entrytemplate").addNew().set("template", template);
		scheme.set("period", row("epm_bperiodmembertree", "number", "FY2024", "name", "FY2024"));
		scheme.set("version", row("epm_versionmembertree", "number", "V1", "name", "V1"));
		scheme.set("datatype", row("epm_datatypemembertree", "number", "Budget", "name", "Budget"));
		EntityStore.get().save(new DynamicObject[] { scheme });

		Map<Long, Map<Integer, Pair<String, String>>> floatRanges = new HashMap<>();
		Map<Long, Map<String, Object>> reportData = new HashMap<>();
		Map<Long, Map<String, List<DBFModel>>> remarks = new HashMap<>();
		EbReportDataService.getInstance().getReportData(scheme, orgId, 0L, "ORG1", floatRanges, reportData, remarks);

		Map<String, Object> cells = reportData.get(template.getLong("id"));
		String a2Cell = null;
		String moneyCell = null;
		for (Map.Entry<String, Object> cell : cells.entrySet()) {
			if ("A2".equals(cell.getValue())) {
				a2Cell = cell.getKey();
			} else if ("Money".equals(cell.getValue())) {
				moneyCell = cell.getKey();
			}
		}
		String valueCell = a2Cell.split("#")[0] + "#" + moneyCell.split("#")[1];
		assertEquals(0, new BigDecimal("250").compareTo((BigDecimal) cells.get(valueCell)), cells.toString());
		assertEquals(1, cells.values().stream().filter(v -> v instanceof BigDecimal).count(), cells.toString());

		// the Excel export holds the same report on a sheet named after the template
		Workbook workbook = EbReportDataService.getInstance().createWorkbook(scheme, orgId, 0L, "ORG1", floatRanges, remarks);
		Sheet sheet = workbook.getSheet("Budget sheet");
		assertEquals(250, sheet.getRow(Integer.parseInt(a2Cell.split("#")[0])).getCell(Integer.parseInt(moneyCell.split("#")[1])).getNumericCellValue(), 0.001);
	}
}
