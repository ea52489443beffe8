/*
 * Builds a target and a source model on one shared data source and seeds both cubes in the OLAP
 * server. Each test saves an input scheme with dimension mappings, runs DataIntegrationStart for
 * that scheme alone, then reads the target cube and the scheme's log. The ledger test writes to
 * entity E01 and the budget-model test to E02, so the two runs do not overlap in the shared target
 * cube.
 */
package kd.epm.eb.business.dataintegration;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.olap.server.OlapServer;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.store.EntityStore;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.eb.business.TestData;
import kd.epm.eb.business.TestModel;
import kd.epm.eb.business.dataintegration.entity.ExecuteCondition;
import kd.epm.eb.common.olapdao.BGCell;
import kd.epm.eb.olap.service.OlapManager;
import kd.epm.eb.olap.service.request.QueryRequest;

/**
 * Direct data integration of input schemes: the source rows (general-ledger balances in the data
 * store, or the cells of another model's cube) are mapped to members of the target dataset and
 * saved into its cube; a row whose member does not map is left out and logged as the scheme's error.
 */
public class DataIntegrationStartTest {

	/**
	 * TestModel reads these rows both to save the dimensions and members and to describe the
	 * seeded cube's dimensions.
	 */
	private static final String[][] DIMS = {
			// number, member entity, leaf members
			{ "Entity", "epm_entitymembertree", "E01,E02" },
			{ "Account", "epm_accountmembertree", "A01,A02" },
			{ "Metric", "epm_metricmembertree", "Money" } };
	/**
	 * Only B01 and B02 get an account map in the budget-model test; B09 has none and becomes the
	 * one failed cell.
	 */
	private static final String[][] SOURCE_DIMS = {
			{ "Entity", "epm_entitymembertree", "S01" },
			{ "Account", "epm_accountmembertree", "B01,B02,B09" },
			{ "Metric", "epm_metricmembertree", "Money" } };

	private static final TestModel TARGET = new TestModel(79100L, 79200L);
	private static final TestModel SOURCE = new TestModel(79500L, 79600L);
	/**
	 * The target's business model id, which every scheme and every run condition must carry.
	 */
	private static long bizModel;

	@BeforeAll
	public static void seed() throws Exception {
		// One data source serves both models, so both cubes are seeded together in a single OLAP
		// seed.
		DynamicObject dataSource = TARGET.saveDataSource("DIDS");
		bizModel = saveModel(TARGET, DIMS, dataSource);
		saveModel(SOURCE, SOURCE_DIMS, dataSource);
		// The target cube starts with no cells; the source cube holds B01 = 120, B02 = 80 and B09
		// = 50 for S01, which the second test reads.
		OlapServer.seed("{\"CUBEDS1" + TARGET.dataset + "\": {\"dimensions\": {" + TestModel.cubeDimensions(DIMS, "+")
				+ "}, \"measures\": [\"FMONEY\"], \"cells\": []}, \"CUBEDS1" + SOURCE.dataset + "\": {\"dimensions\": {"
				+ TestModel.cubeDimensions(SOURCE_DIMS, "+") + "}, \"measures\": [\"FMONEY\"], \"cells\": [" + cell("B01", 120)
				+ ',' + cell("B02", 80) + ',' + cell("B09", 50) + "]}}");
	}

	private static String cell(String account, int value) {
		// FMONEY is the cube's only measure and the value field named by the budget-model scheme.
		return "{\"Entity\": \"S01\", \"Account\": \"" + account + "\", \"Metric\": \"Money\", \"FMONEY\": " + value + "}";
	}

	/** The model with its dimensions and members, a business model and one dataset of all its dimensions; gives back the business model. */
	private static long saveModel(TestModel model, String[][] dims, DynamicObject dataSource) {
		model.saveModel("M" + model.id, "7", dataSource);
		return model.saveDataset(dims);
	}

	/** An enabled input scheme of the source type into the target dataset: dimension mappings (target, source field, member map, fixed member), single value field. */
	private static long saveScheme(String schemeType, String valueField, String sourceSetting, Object[][] dimMaps) {
		// Status, integration type and source metric type are the same "1" for every scheme; only
		// the scheme type, value field and source setting vary between tests.
		DynamicObject scheme = TestData.save("eb_integration", TARGET.nextId(), "number", "S" + schemeType, "model", TARGET.id,
				"dataset", TARGET.dataset, "bizmodel", bizModel, "status", "1", "integrationtype", "1", "schemetype", schemeType,
				"srcmetrictype", "1", "srcsinglemetric", valueField, "sourcesysinfo", sourceSetting);
		// Each dimMaps row is {target dimension, source field, member map, fixed member}. In the
		// ledger test the org value E01 lands on E01 with no map, and Metric takes the fixed Money
		// with no source field.
		for (Object[] dimMap : dimMaps) {
			DynamicObject row = scheme.getDynamicObjectCollection("dimmapentity").addNew();
			row.set("dimtarget", dimMap[0]);
			row.set("dimsource", dimMap[1]);
			row.set("dimmembmap", dimMap[2]);
			row.set("dimmembnum", dimMap[3]);
		}
		EntityStore.get().save(new DynamicObject[] { scheme });
		return scheme.getLong("id");
	}

	/** A member map (eb_integration_map) of source number, target number pairs. */
	private static DynamicObject memberMap(String... pairs) {
		DynamicObject map = TestData.save("eb_integration_map", TARGET.nextId(), "number", "MAP" + TARGET.nextId());
		// Pairs are read two at a time and a trailing odd entry is skipped; ("6601", "A01",
		// "6602", "A02") gives two enabled rows.
		for (int i = 0; i + 1 < pairs.length; i += 2) {
			DynamicObject row = map.getDynamicObjectCollection("entryentity").addNew();
			row.set("sourcenumber", pairs[i]);
			row.set("targetnumber", pairs[i + 1]);
			row.set("state", Boolean.TRUE);
		}
		EntityStore.get().save(new DynamicObject[] { map });
		return map;
	}

	private static void run(long schemeId) {
		ExecuteCondition condition = new ExecuteCondition();
		condition.setModelId(TARGET.id);
		condition.setBizModelId(bizModel);
		condition.setActionId(TARGET.nextId());
		// The run is limited to the one scheme just saved.
		condition.setTargetSchemeIds(new HashSet<>(Collections.singletonList(schemeId)));
		DataIntegrationStart.getInstance(condition).run(false);
	}

	/** The target cube's Account -> value of an entity. */
	private static Map<String, Object> cube(String entity) {
		Map<String, Set<String>> members = new HashMap<>();
		members.put("Entity", new HashSet<>(Collections.singletonList(entity)));
		members.put("Account", new HashSet<>(Arrays.asList("A01", "A02")));
		members.put("Metric", new HashSet<>(Collections.singletonList("Money")));
		Map<String, Object> values = new TreeMap<>();
		for (BGCell cell : OlapManager.getInstance().queryList(new QueryRequest(TARGET.id, TARGET.dataset, members))) {
			// Values are kept as the text of the cube value, for example "120", to compare with
			// values(...).
			values.put(cell.getMemberMap().get("Account"), cell.getValue().toString());
		}
		return values;
	}

	/** The scheme's log: status, read and fail counts and the errors of its detail rows. */
	private static String log(long schemeId) {
		// Takes the first log found for the scheme, and load(...)[0] fails if the run saved none.
		DynamicObject log = BusinessDataServiceHelper.load("eb_integration_log", "*",
				new QFilter[] { new QFilter("integration", "=", schemeId) })[0];
		StringBuilder text = new StringBuilder(log.getString("status") + " readcount=" + log.getInt("readcount")
				+ " failcount=" + log.getInt("failcount"));
		DynamicObjectCollection details = log.getDynamicObjectCollection("detailentry");
		for (DynamicObject detail : details) {
			text.append(" | ").append(detail.getString("errormsg"));
		}
		return text.toString();
	}

	private static Map<String, Object> values(String a01, String a02) {
		Map<String, Object> values = new TreeMap<>();
		values.put("A01", a01);
		values.put("A02", a02);
		return values;
	}

	@Test
	public void generalLedgerRowsLandInCubeAndUnmappedRowIsLogged() {
		// Three ledger balances for org E01: accounts 6601 and 6602 are in the member map, while
		// 6699 is not.
		for (Object[] balance : new Object[][] { { "6601", "120" }, { "6602", "80" }, { "6699", "50" } }) {
			TestData.save("gl_balance", TARGET.nextId(), "org", "E01", "account", balance[0], "endlocal", new BigDecimal((String) balance[1]));
		}
		long scheme = saveScheme("1", "endlocal", null, new Object[][] {
				{ "Entity", "org", null, null },
				{ "Account", "account", memberMap("6601", "A01", "6602", "A02"), null },
				{ "Metric", null, null, "Money" } });

		run(scheme);

		assertEquals(values("120", "80"), cube("E01"));
		// All three rows are read and 6699 cannot be mapped, so readcount=3 and failcount=1, and
		// the single detail names target Account and source value 6699; the leading 2 is the log
		// status as stored.
		assertEquals("2 readcount=3 failcount=1 | 维度成员没有匹配上或非明细,目标维度：Account,源字段值：6699", log(scheme));
	}

	@Test
	public void budgetModelCellsLandInCubeAndUnmappedCellIsLogged() {
		// The source setting names the source dataset as JSON. S01 maps to E02, B01 and B02 map to
		// A01 and A02, and Metric carries over with neither a map nor a fixed member.
		long scheme = saveScheme("3", "FMONEY", "{\"dataset\":" + SOURCE.dataset + "}", new Object[][] {
				{ "Entity", "Entity", memberMap("S01", "E02"), null },
				{ "Account", "Account", memberMap("B01", "A01", "B02", "A02"), null },
				{ "Metric", "Metric", null, null } });

		run(scheme);

		assertEquals(values("120", "80"), cube("E02"));
		// As in the ledger test, three cells are read and B09, with no account map, is the one
		// failure.
		assertEquals("2 readcount=3 failcount=1 | 维度成员没有匹配上或非明细,目标维度：Account,源字段值：B09", log(scheme));
	}
}
