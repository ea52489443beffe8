/*
 * Runs the adjust-bill-cube scenario against a cube server on a free local port, then reads the
 * cube back to check what unaudit and submit left there. The port is found by opening a
 * ServerSocket on port 0 and closing it, then handed to both sides: the OlapServer port property
 * and the scenario text's "port" value. The query fixes every dimension to one member except
 * Account and AuditTrail, which take two each, so up to four cells come back, keyed
 * "Account/AuditTrail"; three of them are checked.
 */
package kd.epm.eb.opplugin.Adjust;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.net.ServerSocket;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

import kd.bos.olap.server.OlapServer;
import kd.epm.eb.common.olapdao.BGCell;
import kd.epm.eb.olap.service.OlapCommService;
import kd.epm.eb.olap.service.request.QueryRequest;
import kd.epm.eb.opplugin.TestScenario;

/** Adjustment bills in the cube, run as the host runs them: unaudit takes the adjustments back from the budget, submit of a reducing bill occupies the budget. */
class BgmUnAuditOpTest {

	@Test
	void unauditTakesBackAndSubmitOccupies() throws Exception {
		int port;
		try (ServerSocket socket = new ServerSocket(0)) {
			port = socket.getLocalPort();
		}
		// The property is cleared in the finally block, so a later test in the same JVM does not
		// see this port.
		System.setProperty(OlapServer.PORT_PROPERTY, String.valueOf(port));
		try {
			String text = TestScenario.read("adjust-bill-cube.json")
					.replace("\"port\": \"8989\"", "\"port\": \"" + port + "\"");
			String out = TestScenario.run(text);

			Map<String, Set<String>> members = new HashMap<>();
			members.put("Account", new HashSet<>(Arrays.asList("A01", "A02")));
			members.put("AuditTrail", new HashSet<>(Arrays.asList("EntityInput", "BudgetOccupation")));
			String[][] fixed = {{"Entity", "E01"}, {"BudgetPeriod", "FY2024.M01"}, {"DataType", "Budget"}, {"ChangeType", "CT1"},
					{"Version", "V1"}, {"Currency", "CNY"}, {"Metric", "Money"}};
			for (String[] dim : fixed) {
				members.put(dim[0], Collections.singleton(dim[1]));
			}
			Map<String, BigDecimal> values = new HashMap<>();
			for (BGCell cell : OlapCommService.getInstance().queryList(new QueryRequest(1L, 11L, members))) {
				// Going through String.valueOf makes the BigDecimal from the value's text,
				// whatever numeric type getValue returns.
				values.put(cell.getMemberMap().get("Account") + "/" + cell.getMemberMap().get("AuditTrail"),
						new BigDecimal(String.valueOf(cell.getValue())));
			}
			// compareTo ignores scale, so 60 and 60.00 both pass; a cell that is missing gives
			// null here, and compareTo then throws NullPointerException instead of failing the
			// assertion.
			assertEquals(0, new BigDecimal("60").compareTo(values.get("A01/EntityInput")), values + "\n" + out);
			assertEquals(0, new BigDecimal("140").compareTo(values.get("A02/EntityInput")), values + "\n" + out);
			assertEquals(0, new BigDecimal("-30").compareTo(values.get("A01/BudgetOccupation")), values + "\n" + out);
		} finally {
			System.clearProperty(OlapServer.PORT_PROPERTY);
		}
	}
}
