/*
 * Starts an EsServer on a free port and points the audit config system property at it. It then
 * sets an adjustment save context and calls enhanceCommandWithAudit on a save command. The
 * assertions tie the audit id and event that the call puts in the command's properties to the
 * fields of the single document logged to the audit index. tearDown clears the save context and
 * the property so later tests start without them.
 */
package kd.epm.eb.common.elasticsearch;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import java.net.ServerSocket;
import java.util.List;

import com.alibaba.fastjson.JSONObject;

import kd.bos.es.server.EsServer;
import kd.bos.olap.dataSources.SaveCommandInfo;
import kd.epm.eb.common.olapdao.OlapContext;
import kd.epm.eb.common.olapdao.SaveDataContext;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/**
 * A save to the cube under an adjustment is marked for audit and logged to the audit index of
 * Elasticsearch (the loopback stand-in), through ElasticSearchService.
 */
class OlapDataAuditServiceTest {

	private EsServer server;

	@AfterEach
	void tearDown() {
		OlapContext.clearSaveDataContext();
		System.clearProperty(OlapDataAuditService.AUDIT_CONFIG_KEY);
		// server is still null if the test fails before EsServer.start, so stop is guarded.
		if (server != null) {
			server.stop();
		}
	}

	@Test
	void saveUnderAdjustmentIsMarkedAndLoggedToTheAuditIndex() throws Exception {
		int port;
		// Binding port 0 makes the OS pick a free port. The socket is closed again so
		// EsServer.start can use that number.
		try (ServerSocket socket = new ServerSocket(0)) {
			port = socket.getLocalPort();
		}
		// full-width digits, as typed with a Chinese input method, still name the port
		System.setProperty(OlapDataAuditService.AUDIT_CONFIG_KEY,
				"ip=127.0.0.1\nport=" + toFullWidth(String.valueOf(port)) + "\nindex=eb_audit");
		server = EsServer.start(port);

		OlapContext.setSaveDataContext(new SaveDataContext(OlapDataAuditEventEnum.Adjust));
		SaveCommandInfo command = new SaveCommandInfo();
		command.addDimensions("Entity", "Account");
		command.setMeasures(new String[]{"FMONEY"});
		OlapDataAuditService.getInstance().enhanceCommandWithAudit("M01", "CUBEM01", command);

		String auditId = command.getProperties().get(OlapDataAuditService.PROP_AUDIT_ID);
		assertNotNull(auditId);
		assertEquals("adjust", command.getProperties().get(OlapDataAuditService.PROP_AUDIT_EVENT));

		// Exactly one document is expected, in index eb_audit, the name set in the config above.
		List<String> docs = server.getDocuments("eb_audit");
		assertEquals(1, docs.size());
		JSONObject doc = JSONObject.parseObject(docs.get(0));
		assertEquals(auditId, doc.getString("auditId"));
		assertEquals("adjust", doc.getString("event"));
		assertEquals("M01", doc.getString("model"));
		assertEquals("CUBEM01", doc.getString("cube"));
		assertEquals("[\"Entity\",\"Account\"]", doc.getJSONArray("dimensions").toJSONString());
	}

	private static String toFullWidth(String digits) {
		StringBuilder sb = new StringBuilder();
		for (char c : digits.toCharArray()) {
			// Adding 0xFEE0 maps an ASCII digit to its full-width form, e.g. '5' (0x35) becomes
			// U+FF15.
			sb.append((char) (c + 0xFEE0));
		}
		return sb.toString();
	}
}
