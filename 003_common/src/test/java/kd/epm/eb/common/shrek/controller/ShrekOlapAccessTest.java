/*
 * Seeds a datasource on a free local port, a model, a dataset holding two dimensions, and their
 * member rows. It then builds the model cache and creates the dataset's cube. Cells go in through
 * a BgmdOlapWriter from BgmdShrekDao, and a filtered query reads back E01 and the Entity root for
 * A01. The ids must agree across rows: members carry model 900, dataset 920 and their own
 * dimension id, and the dataset's entries list dimensions 910 and 911.
 */
package kd.epm.eb.common.shrek.controller;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.net.ServerSocket;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.olap.dataSources.SelectCommandInfo;
import kd.bos.orm.store.EntityStore;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dataset;
import kd.epm.eb.common.cache.impl.Model;
import kd.epm.eb.common.olapdao.BGCell;
import kd.epm.eb.common.olapdao.BgmdOlapWriter;
import kd.epm.eb.common.olapdao.BgmdShrekDao;
import kd.epm.eb.common.shrek.service.ShrekConfigServiceHelper;
import kd.epm.eb.common.shrek.util.ShrekOlapUtils;

import org.junit.jupiter.api.Test;

/**
 * OLAP access: the model's cube is built from the model cache (dimensions and members), cells are
 * written through BgmdShrekDao and read back through ShrekOlapServiceHelper, the parent member
 * adding up its children; a cell naming a member the model lacks is not written.
 */
class ShrekOlapAccessTest {

	/**
	 * Saves one row with the given id. fields are name/value pairs; a trailing unpaired name is
	 * skipped because the loop needs i + 1 in range, so ("a", 1, "b") sets only a.
	 */
	private static DynamicObject row(String entity, long id, Object... fields) {
		DynamicObject obj = EntityStore.get().newObject(entity);
		obj.set("id", id);
		for (int i = 0; i + 1 < fields.length; i += 2) {
			obj.set((String) fields[i], fields[i + 1]);
		}
		EntityStore.get().save(new DynamicObject[]{obj});
		return obj;
	}

	/**
	 * Every member row gets model 900 and dataset 920, matching the model and dataset saved in the
	 * test.
	 */
	private static void member(String entity, long id, String number, long parent, int level, int seq, long dimId) {
		row(entity, id, "number", number, "name", number, "shownumber", number, "parent", parent, "aggoprt", "ADD",
				"level", level, "dseq", seq, "creator", 1L, "membersource", "0", "disable", Boolean.FALSE,
				"enable", Boolean.TRUE, "simplename", number, "storagetype", "1", "isexchangerate", Boolean.FALSE,
				"model", 900L, "dimension", dimId, "drcrdirect", "1", "dataset", 920L, "offsetsource", "0");
	}

	@Test
	void cubeIsBuiltWrittenAndReadWithTheParentAddingUp() throws Exception {
		int port;
		try (ServerSocket socket = new ServerSocket(0)) {
			port = socket.getLocalPort();
		}
		// The datasource belongs to the current account and points at the free port. The model
		// refers to it as datasource 501.
		row("epbs_datasource", 501L, "number", "DS1", "name", "DS1", "serveraddress", "127.0.0.1",
				"port", String.valueOf(port), "username", "u", "password", "p",
				"accountid", RequestContext.get().getAccountId());
		row("epm_model", 900L, "number", "CUBE900", "shownumber", "M900", "name", "M900", "reporttype", "7",
				"datasource", 501L);
		// Built by hand rather than with row because its dimensions go into the entryentity
		// collection, one entry per dimension id.
		DynamicObject dataset = EntityStore.get().newObject("eb_dataset");
		dataset.set("id", 920L);
		dataset.set("number", "DS920");
		dataset.set("name", "DS920");
		dataset.set("model", 900L);
		dataset.set("businessmodel", 930L);
		for (long dimId : new long[]{910L, 911L}) {
			DynamicObject entry = dataset.getDynamicObjectCollection("entryentity").addNew();
			entry.set("datasetdim", dimId);
		}
		EntityStore.get().save(new DynamicObject[]{dataset});
		row("epm_dimension", 910L, "model", 900L, "number", "Entity", "name", "Entity", "shortnumber", "E",
				"dseq", 1, "membermodel", "epm_entitymembertree", "issysdimension", Boolean.TRUE, "version", 0L);
		row("epm_dimension", 911L, "model", 900L, "number", "Account", "name", "Account", "shortnumber", "A",
				"dseq", 2, "membermodel", "epm_accountmembertree", "issysdimension", Boolean.TRUE, "version", 0L);
		member("epm_entitymembertree", 9101L, "Entity", 0L, 1, 1, 910L);
		member("epm_entitymembertree", 9102L, "E01", 9101L, 2, 1, 910L);
		member("epm_entitymembertree", 9103L, "E02", 9101L, 2, 2, 910L);
		member("epm_accountmembertree", 9111L, "Account", 0L, 1, 1, 911L);
		member("epm_accountmembertree", 9112L, "A01", 9111L, 2, 1, 911L);

		// Every row is saved before the cache for model 900 is first requested.
		IModelCacheHelper cache = ModelCacheContext.getOrCreate(900L);
		Model model = cache.getModelobj();
		Dataset cube = cache.getDataSet(920L);
		// The writer below saves to this number, so cube creation and writing use the same cube.
		String cubeNumber = ShrekOlapUtils.getCubeNumber(cube);
		ShrekOlapServiceHelper.createCube(model, cube, cache, ShrekConfigServiceHelper.getDefaultConfig(model));

		// try-with-resources closes the writer before the query below runs.
		try (BgmdOlapWriter writer = BgmdShrekDao.getInstance().save(cache, cubeNumber, Arrays.asList("Entity", "Account"), null)) {
			assertTrue(writer.addValue(cell("E01", "A01", "100"), 0L));
			assertTrue(writer.addValue(cell("E02", "A01", "50"), 0L));
			assertFalse(writer.addValue(cell("E99", "A01", "7"), 0L));
		}

		SelectCommandInfo query = ShrekOlapServiceHelper.getDefaultSelectCommand();
		query.addDims("Entity", "Account");
		query.addMeasures("FMONEY");
		// The Entity filter names the root and E01 but not E02. Rows come back for E01 (100) and
		// for the root, which adds 100 and 50 to 150.
		query.addFilter("Entity", "Entity", "E01");
		query.addFilter("Account", "A01");
		Map<String, String> values = new TreeMap<>();
		try (ShrekOlapReader reader = ShrekOlapServiceHelper.queryReader(model, cube, query, null)) {
			while (reader.hasNext()) {
				// Each row is read as measure, then Entity member, then Account member, giving
				// keys such as E01/A01.
				Object[] row = reader.next();
				// stripTrailingZeros and toPlainString turn a value such as 150.00 into "150", so
				// the comparison ignores scale.
				values.put(row[1] + "/" + row[2], new BigDecimal(row[0].toString()).stripTrailingZeros().toPlainString());
			}
		}
		Map<String, String> expected = new TreeMap<>();
		expected.put("E01/A01", "100");
		expected.put("Entity/A01", "150");
		assertEquals(expected, values);
	}

	/**
	 * Maps both dimensions to member numbers and pairs them with the parsed decimal value.
	 */
	private static BGCell cell(String entity, String account, String value) {
		Map<String, String> members = new HashMap<>();
		members.put("Entity", entity);
		members.put("Account", account);
		return new BGCell(members, new BigDecimal(value));
	}
}
