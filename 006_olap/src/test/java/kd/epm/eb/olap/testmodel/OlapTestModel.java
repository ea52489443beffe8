/*
 * Builds the shared test model once per JVM. get seeds under the class lock and then returns the
 * model cache for MODEL_ID on every call. Seeding reads the scenario JSON and points its first
 * data source at a free local port and the current account. It then fills default fields into
 * every member row of the three member trees, runs the scenario, and creates the cube for the
 * dataset from the fresh model cache.
 */
package kd.epm.eb.olap.testmodel;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;

import org.apache.commons.io.IOUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.context.RequestContext;
import kd.bos.runner.ScenarioRunner;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Model;
import kd.epm.eb.common.shrek.controller.ShrekOlapServiceHelper;
import kd.epm.eb.common.shrek.service.ShrekConfigServiceHelper;

/**
 * The model of olap-model-900.json (model 900, dataset 920, dimensions Entity, Account and Metric),
 * seeded once per test run on a free port of the OLAP stand-in, with its cube built.
 */
public final class OlapTestModel {

	public static final long MODEL_ID = 900L;
	public static final long DATASET_ID = 920L;

	/**
	 * Read and written only inside the synchronized get, and set only after seed returns, so a
	 * failed seed is retried on the next call.
	 */
	private static boolean seeded;

	private OlapTestModel() {
	}

	public static synchronized IModelCacheHelper get() throws Exception {
		if (!seeded) {
			seed();
			seeded = true;
		}
		return ModelCacheContext.getOrCreate(MODEL_ID);
	}

	private static void seed() throws Exception {
		int port;
		// Port 0 lets the operating system pick a free port; the socket closes at once, and only
		// the number is kept.
		try (ServerSocket socket = new ServerSocket(0)) {
			port = socket.getLocalPort();
		}
		JSONObject scenario;
		try (InputStream in = OlapTestModel.class.getResourceAsStream("/olap-model-900.json")) {
			scenario = JSON.parseObject(IOUtils.toString(in, StandardCharsets.UTF_8));
		}
		JSONObject entities = scenario.getJSONObject("seed").getJSONObject("entities");
		JSONObject source = entities.getJSONArray("epbs_datasource").getJSONObject(0);
		source.put("port", String.valueOf(port));
		source.put("accountid", RequestContext.get().getAccountId());
		for (String tree : new String[]{"epm_entitymembertree", "epm_accountmembertree", "epm_metricmembertree"}) {
			for (Object row : entities.getJSONArray(tree)) {
				JSONObject member = (JSONObject) row;
				String number = member.getString("number");
				for (Object[] field : new Object[][]{{"name", number}, {"shownumber", number}, {"simplename", number},
						{"aggoprt", "ADD"}, {"creator", 1L}, {"membersource", "0"}, {"disable", false}, {"enable", true},
						{"storagetype", "1"}, {"isexchangerate", false}, {"model", MODEL_ID}, {"drcrdirect", "1"},
						{"dataset", DATASET_ID}, {"offsetsource", "0"}}) {
					// putIfAbsent keeps values already in the JSON, so only missing fields get
					// defaults, such as name, show number and simple name equal to the member
					// number.
					member.putIfAbsent((String) field[0], field[1]);
				}
			}
		}
		// The runner's output goes to an in-memory stream that is never read.
		new ScenarioRunner(new PrintStream(new ByteArrayOutputStream(), true, "UTF-8")).run(scenario);
		IModelCacheHelper cache = ModelCacheContext.getOrCreate(MODEL_ID);
		Model model = cache.getModelobj();
		// The cube is created only after the scenario has stored the model, dataset and members it
		// is built from.
		ShrekOlapServiceHelper.createCube(model, cache.getDataSet(DATASET_ID), cache, ShrekConfigServiceHelper.getDefaultConfig(model));
	}
}
