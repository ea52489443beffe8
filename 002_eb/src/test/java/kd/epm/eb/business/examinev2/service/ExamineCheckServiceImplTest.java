package kd.epm.eb.business.examinev2.service;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.olap.server.OlapServer;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.store.EntityStore;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.enums.ExamineBehaviorEnum;
import kd.epm.eb.common.enums.ExamineCheckTypeEnum;
import kd.epm.eb.common.enums.ProcessTypeEnum;
import kd.epm.eb.common.examine.domain.report.ExamineCheckReport;
import kd.epm.eb.common.examine.domain.report.ExamineCheckResultForExamine;
import kd.epm.eb.common.examine.enums.ExamineCheckResultEnum;
import kd.epm.eb.common.examine.request.CheckRange;
import kd.epm.eb.common.examine.request.ReportCheckRange;
import kd.epm.eb.common.examine.request.ReportRelation;
import kd.epm.eb.common.examine.request.SingleExamineCheckRequest;

/**
 * The examine check of a report: the examine bound to the report's template, "TOTAL = A1 + A2",
 * holds for ORG1 (100 = 60 + 40) and fails for ORG2 (100 <> 60 + 30), so the report carries one
 * failing row, ORG2's, and is kept with that row.
 */
public class ExamineCheckServiceImplTest {

	private static final long MODEL = 78100L;
	private static final String CUBE = "EXMCUBE";
	private static final String[][] DIMS = {
			// number, member entity, leaf members
			{ "Entity", "epm_entitymembertree", "ORG1,ORG2" },
			{ "Account", "epm_accountmembertree", "TOTAL,A1,A2" },
			{ "Metric", "epm_metricmembertree", "Money" } };

	private static final long TEMPLATE = 78150L;
	private static final long PROCESS = 78160L;

	private static long ids = 78200L;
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

	private static String cell(String org, String account, int value) {
		return "{\"Entity\": \"" + org + "\", \"Account\": \"" + account + "\", \"Metric\": \"Money\", \"FMONEY\": " + value + "}";
	}

	@BeforeAll
	public static void seed() throws Exception {
		int port;
		try (ServerSocket socket = new ServerSocket(0)) {
			port = socket.getLocalPort();
		}
		System.setProperty(OlapServer.PORT_PROPERTY, String.valueOf(port));
		DynamicObject ds = row("epbs_datasource", "number", "EXMDS", "name", "EXMDS", "serveraddress", "127.0.0.1",
				"port", String.valueOf(port), "username", "u", "password", "p", "accountid",
				RequestContext.get().getAccountId());
		DynamicObject model = EntityStore.get().newObject("epm_model");
		model.set("id", MODEL);
		model.set("number", CUBE);
		model.set("shownumber", CUBE);
		model.set("name", CUBE);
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

		// a new-style model keeps each dataset in its own cube: "CUBE" + dataset number + dataset id
		StringBuilder cube = new StringBuilder("{\"CUBEDS1" + datasetId + "\": {\"dimensions\": {");
		int seq = 0;
		for (String[] dim : DIMS) {
			DynamicObject dimension = row("epm_dimension", "model", MODEL, "number", dim[0], "name", dim[0],
					"shortnumber", dim[0], "dseq", ++seq, "membermodel", dim[1], "issysdimension", Boolean.TRUE);
			busModel.getDynamicObjectCollection("viewentry").addNew().set("dimension", dimension.getLong("id"));
			dataset.getDynamicObjectCollection("entryentity").addNew().set("datasetdim", dimension.getLong("id"));
			DynamicObject root = member(dim[1], dim[0], 0L, 1, dimension.getLong("id"));
			cube.append(seq > 1 ? "," : "").append('"').append(dim[0]).append("\": [\"").append(dim[0]).append('"');
			for (String leaf : dim[2].split(",")) {
				member(dim[1], leaf, root.getLong("id"), 2, dimension.getLong("id"));
				cube.append(",{\"name\": \"").append(leaf).append("\", \"parent\": \"").append(dim[0])
						.append("\", \"aggType\": \"~\"}");
			}
			cube.append(']');
		}
		EntityStore.get().save(new DynamicObject[] { busModel, dataset });
		cube.append("}, \"measures\": [\"FMONEY\"], \"cells\": [")
				.append(cell("ORG1", "TOTAL", 100)).append(',').append(cell("ORG1", "A1", 60)).append(',')
				.append(cell("ORG1", "A2", 40)).append(',').append(cell("ORG2", "TOTAL", 100)).append(',')
				.append(cell("ORG2", "A1", 60)).append(',').append(cell("ORG2", "A2", 30)).append("]}}");
		OlapServer.seed(cube.toString());
	}

	private static DynamicObject member(String entity, String number, long parent, int level, long dimId) {
		return row(entity, "number", number, "name", number, "shownumber", number, "parent", parent,
				"aggoprt", "ADD", "level", level, "dseq", (int) (ids % 1000), "membersource", "0",
				"disable", Boolean.FALSE, "enable", Boolean.TRUE, "simplename", number, "storagetype", "1",
				"model", MODEL, "dimension", dimId, "isleaf", level > 1, "dataset", datasetId,
				"longnumber", level > 1 ? "!" + number : number);
	}

	private static Set<String> set(String... numbers) {
		return new LinkedHashSet<>(Arrays.asList(numbers));
	}

	@Test
	public void violatingCellIsFlaggedGoodCellPasses() {
		DynamicObject examine = EntityStore.get().newObject("eb_examine");
		examine.set("id", ++ids);
		examine.set("model", MODEL);
		examine.set("number", "EX1");
		examine.set("name", "total check");
		examine.set("formula", "\"Account|TOTAL\" = \"Account|A1\" + \"Account|A2\"");
		examine.set("maindimension", "0-Account");
		examine.set("checkinfluence", ExamineBehaviorEnum.PROHIBIT.getValue());
		examine.set("failoverway", ExamineCheckTypeEnum.EXACT.getValue());
		examine.set("status", "1");
		examine.getDynamicObjectCollection("ebtemplates").addNew().set("fbasedataid_id", TEMPLATE);
		EntityStore.get().save(new DynamicObject[] { examine });

		Map<String, Set<String>> range = new HashMap<>();
		range.put("Entity", set("ORG1", "ORG2"));
		range.put("Account", set("TOTAL", "A1", "A2"));
		range.put("Metric", set("Money"));
		List<ReportRelation> relations = Arrays.asList(new ReportRelation(), new ReportRelation());
		ReportCheckRange reportRange = new ReportCheckRange();
		reportRange.setDatasetId(datasetId);
		reportRange.setTemplateId(TEMPLATE);
		reportRange.setReportProcessId(PROCESS);
		reportRange.setCheckRangeList(new ArrayList<>(Collections.singletonList(new CheckRange(1, new HashMap<>(), range, relations))));
		SingleExamineCheckRequest request = new SingleExamineCheckRequest();
		request.setModelId(MODEL);
		request.setProcessTypeEnum(ProcessTypeEnum.REPORT);
		request.setReportCheckRange(reportRange);

		ExamineCheckReport report = ExamineCheckServiceImpl.getInstance().singleCheck(request);

		assertEquals(ExamineCheckResultEnum.NoPass, report.getExamineCheckResultEnum());
		ExamineCheckResultForExamine result = report.getExamineCheckResultForExamineList().get(0);
		assertEquals(1, result.getExamineCheckResultItemList().size());
		List<String> failed = result.getExamineCheckResultItemList().get(0).getItrMemberList();
		assertEquals("ORG2", failed.get(result.getDiffDimensions().indexOf("Entity")));
		assertEquals("100", result.getExamineCheckResultItemList().get(0).getMainRow().getLeftValue());
		assertEquals("90", result.getExamineCheckResultItemList().get(0).getMainRow().getRightValue());

		// the report is kept: one failing row, on ORG2
		DynamicObjectCollection rows = QueryServiceHelper.query("eb_examine_result_report", "id,status,entity.number",
				new QFilter[] { new QFilter("reportprocess.id", "=", PROCESS) });
		assertEquals(1, rows.size());
		assertEquals(ExamineCheckResultEnum.NoPass.getIndex(), rows.get(0).getInt("status"));
		assertEquals("ORG2", rows.get(0).getString("entity.number"));
	}
}
