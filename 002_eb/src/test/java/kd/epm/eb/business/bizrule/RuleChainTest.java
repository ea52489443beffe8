/*
 * Loads the scenario file, points its data source at a free local port, drops the scenario's steps
 * and runs only its seed, once for all tests. The tests then rebuild the rule graph of model 9500
 * to check the successor chain and the refusal of a cycle. They also execute the chain on one
 * edited cell and read the cube back. The first test enables R3 and turns it off again in a
 * finally block, so the shared seeded data is as seeded for the other test in either run order.
 */
package kd.epm.eb.business.bizrule;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.math.BigDecimal;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.olap.server.OlapServer;
import kd.bos.orm.store.EntityStore;
import kd.bos.runner.ScenarioRunner;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.eb.common.rule.execute.RuleExecuteTypeEnum;
import kd.epm.eb.common.olapdao.BGCell;
import kd.epm.eb.olap.service.OlapManager;
import kd.epm.eb.olap.service.request.QueryRequest;

/**
 * Business rules of the model of scenarios/rule-chain-graph-execute.json (seed only, on a free port of the OLAP
 * stand-in): R1 (A1 = A2) and R2 (A3 = A1) chain, R3 (A2 = A1, disabled) closes a cycle once enabled.
 */
class RuleChainTest {

	private static final long MODEL = 9500L;
	private static final long DATASET = 9520L;

	@BeforeAll
	static void seed() throws Exception {
		int port;
		// Port 0 makes the system pick a free port; it is read back and the socket closed, so the
		// port is released for the property set next.
		try (ServerSocket socket = new ServerSocket(0)) {
			port = socket.getLocalPort();
		}
		System.setProperty(OlapServer.PORT_PROPERTY, String.valueOf(port));
		JSONObject scenario = JSON.parseObject(new String(
				Files.readAllBytes(Paths.get("../scenarios/rule-chain-graph-execute.json")), StandardCharsets.UTF_8));
		// The first seeded data source gets the same port as the system property, so both name one
		// port.
		scenario.getJSONObject("seed").getJSONObject("entities").getJSONArray("epbs_datasource").getJSONObject(0)
				.put("port", String.valueOf(port));
		// Without steps, run only saves the scenario's seed entities, and its printed output goes
		// into a buffer that is never read.
		scenario.remove("steps");
		new ScenarioRunner(new PrintStream(new ByteArrayOutputStream(), true, "UTF-8")).run(scenario);
	}

	@Test
	void graphUpdateChainsTheRulesAndRefusesACycle() {
		RuleGraphService.getInstance().updateGraphByModel(MODEL);
		// Rule 9601 must list rule 9602 as its only successor, stored as the text "9602".
		assertEquals("9602", BusinessDataServiceHelper.loadSingle(9601L, "eb_bizruleset").getString("successors"));

		DynamicObject r3 = BusinessDataServiceHelper.loadSingle(9603L, "eb_bizruleset");
		r3.set("status", Boolean.TRUE);
		EntityStore.get().save(new DynamicObject[] {r3});
		try {
			// With R3 enabled the graph update throws, and the message must spell the loop as
			// R1->R3->R1.
			KDBizException e = assertThrows(KDBizException.class, () -> RuleGraphService.getInstance().updateGraphByModel(MODEL));
			assertTrue(e.getMessage().contains("R1->R3->R1"), e.getMessage());
		} finally {
			// Restoring status here keeps R3 disabled even when an assertion above fails.
			r3.set("status", Boolean.FALSE);
			EntityStore.get().save(new DynamicObject[] {r3});
		}
	}

	@Test
	void executionWritesTheChainIntoTheCube() {
		RuleGraphService.getInstance().updateGraphByModel(MODEL);
		// Adjusting A2 to 100 runs R1 (A1 = A2) and then R2 (A3 = A1), so all three accounts are
		// expected at 100.
		RuleExecutionService.getInstance().executeRuleChain(null, DATASET, MODEL,
				Collections.singletonList(new BGCell(cell("A2"), new BigDecimal("100"))), RuleExecuteTypeEnum.ADJUST.getType());

		Map<String, Set<String>> members = new HashMap<>();
		cell("A1").forEach((dim, member) -> members.put(dim, Collections.singleton(member)));
		// All members are fixed as in the input cell except Account, which widens to A1, A2 and A3
		// so one query returns all three.
		members.put("Account", new HashSet<>(Arrays.asList("A1", "A2", "A3")));
		Map<String, String> values = new TreeMap<>();
		for (BGCell c : OlapManager.getInstance().queryList(new QueryRequest(MODEL, DATASET, members))) {
			// The values are normalized through stripTrailingZeros and toPlainString, so 100.00
			// and 100 both compare as "100".
			values.put(c.getMemberMap().get("Account"), new BigDecimal(c.getValue().toString()).stripTrailingZeros().toPlainString());
		}
		Map<String, String> expected = new TreeMap<>();
		expected.put("A1", "100");
		expected.put("A2", "100");
		expected.put("A3", "100");
		assertEquals(expected, values);
	}

	private static Map<String, String> cell(String account) {
		Map<String, String> cell = new HashMap<>();
		String[][] members = {{"Entity", "E01"}, {"Account", account}, {"BudgetPeriod", "FY2024.M01"}, {"Version", "V1"},
				{"Currency", "CNY"}, {"AuditTrail", "EntityInput"}, {"ChangeType", "CurrentPeriod"},
				{"InternalCompany", "ICNone"}, {"DataType", "Budget"}, {"Metric", "Money"}};
		for (String[] m : members) {
			cell.put(m[0], m[1]);
		}
		return cell;
	}
}
