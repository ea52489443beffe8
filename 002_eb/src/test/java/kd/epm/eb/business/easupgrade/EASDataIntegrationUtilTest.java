package kd.epm.eb.business.easupgrade;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.business.dataintegration.entity.IntegrationExecStatus;
import kd.epm.eb.business.easupgrade.utils.EASDataIntegrationUtil;

/**
 * Data integration helpers: EAS numbers are looked up in a local copy of the EAS base table, made
 * on first use; a run's progress comes from its scheme logs.
 */
public class EASDataIntegrationUtilTest {

	/** The first lookup copies the EAS table; numbers map to the EAS ids, unknown numbers to nothing. */
	@Test
	public void mapsVersionNumbersToEasIdsThroughSyncedTable() {
		// "if not exists" lets the test run again on the same database without failing. The table
		// stands in the EAS route, not the model's.
		DB.execute(DBRoute.of("epm_eas"), "create table if not exists T_MBG_VERSION (fversionid varchar(50), fnumber varchar(50))");
		DB.execute(DBRoute.of("epm_eas"), "insert into T_MBG_VERSION (fversionid, fnumber) values (?, ?)", "eas-v1", "V1");
		DB.execute(DBRoute.of("epm_eas"), "insert into T_MBG_VERSION (fversionid, fnumber) values (?, ?)", "eas-v2", "V2");

		// V9 is not in the table and V1 is not asked for, so only V2 is mapped.
		Map<String, String> numberIds = EASDataIntegrationUtil.getNumberIdMapFromEas("fversion", Arrays.asList("V2", "V9"), 71L);

		Map<String, String> expected = new HashMap<>();
		expected.put("V2", "eas-v2");
		assertEquals(expected, numberIds);
	}

	/** The progress of a run is the share of its scheme logs that are no longer waiting or running. */
	@Test
	public void progressCountsFinishedSchemeLogs() {
		long actionId = 97001L;
		String[] statuses = {IntegrationExecStatus.SUCCESS.getVal(), IntegrationExecStatus.FAIL.getVal(),
				IntegrationExecStatus.ING.getVal(), IntegrationExecStatus.WAIT.getVal()};
		for (String status : statuses) {
			DynamicObject log = BusinessDataServiceHelper.newDynamicObject("eb_integration_log");
			log.set("actionid", actionId);
			log.set("status", status);
			SaveServiceHelper.save(new DynamicObject[] {log});
		}

		// Two of the four logs (success, fail) are finished: 2 / 4 = 50. An action with no logs at
		// all counts as complete, 100.
		assertEquals(50, EASDataIntegrationUtil.getExecProgress(actionId));
		assertEquals(100, EASDataIntegrationUtil.getExecProgress(97002L));
	}
}
