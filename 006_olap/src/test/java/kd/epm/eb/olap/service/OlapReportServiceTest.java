/*
 * Seeds the test model and saves E01 = 100 and E02 = 50 under A01/Money through OlapCommService.
 * It then exports a query over Entity members "Entity" and E01 and keys each exported cell as
 * entity/account. The expected result is E01 alone at 100, and the parent "Entity" at 150, the sum
 * of both saved children.
 */
package kd.epm.eb.olap.service;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.junit.jupiter.api.Test;

import kd.epm.eb.common.olapdao.BGCell;
import kd.epm.eb.olap.service.request.QueryRequest;
import kd.epm.eb.olap.service.request.SaveRequest;
import kd.epm.eb.olap.testmodel.OlapTestModel;

/**
 * The report's data: cells saved through OlapCommService land in the model's cube on the OLAP
 * stand-in, and the report export (a report query without rules) reads them back, the parent
 * member adding up its children.
 */
class OlapReportServiceTest {

	@Test
	void savedCellsAreReadBackByTheExportWithTheParentAddingUp() throws Exception {
		OlapTestModel.get();
		OlapCommService.getInstance().save(new SaveRequest(OlapTestModel.MODEL_ID, OlapTestModel.DATASET_ID,
				Arrays.asList(cell("E01", "100"), cell("E02", "50"))));

		Map<String, Set<String>> members = new HashMap<>();
		// E02 is saved but not queried; it appears only through its parent's total.
		members.put("Entity", new HashSet<>(Arrays.asList("Entity", "E01")));
		members.put("Account", Collections.singleton("A01"));
		members.put("Metric", Collections.singleton("Money"));
		List<BGCell> cells = OlapReportService.getInstance().export(1L,
				Collections.singletonList(new QueryRequest(OlapTestModel.MODEL_ID, OlapTestModel.DATASET_ID, members)));

		Map<String, String> values = new TreeMap<>();
		for (BGCell cell : cells) {
			values.put(cell.getMemberMap().get("Entity") + "/" + cell.getMemberMap().get("Account"),
					new BigDecimal(cell.getValue().toString()).stripTrailingZeros().toPlainString());
		}
		Map<String, String> expected = new TreeMap<>();
		expected.put("E01/A01", "100");
		// 150 is 100 from E01 plus 50 from E02.
		expected.put("Entity/A01", "150");
		assertEquals(expected, values);
	}

	private static BGCell cell(String entity, String value) {
		Map<String, String> members = new HashMap<>();
		members.put("Entity", entity);
		members.put("Account", "A01");
		members.put("Metric", "Money");
		return new BGCell(members, new BigDecimal(value));
	}
}
