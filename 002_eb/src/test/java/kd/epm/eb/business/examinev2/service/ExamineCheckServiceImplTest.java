/*
 * Seeds a model with one dataset whose cube holds TOTAL, A1 and A2 for two organizations, then
 * saves an enabled examine bound to one template. It sends a single check request for a report
 * process over that template. The result is read both from the returned report and from the result
 * rows stored for the process, so both what is computed and what is saved are checked.
 */
package kd.epm.eb.business.examinev2.service;

import static org.junit.jupiter.api.Assertions.assertEquals;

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

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.olap.server.OlapServer;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.store.EntityStore;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.business.TestModel;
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

	/**
	 * These ids are only referenced: the examine binds to TEMPLATE, and stored results are looked
	 * up by PROCESS.
	 */
	private static final long TEMPLATE = 78150L;
	private static final long PROCESS = 78160L;

	private static final TestModel MODEL_DATA = new TestModel(MODEL, 78200L);

	private static String cell(String org, String account, int value) {
		return "{\"Entity\": \"" + org + "\", \"Account\": \"" + account + "\", \"Metric\": \"Money\", \"FMONEY\": " + value + "}";
	}

	@BeforeAll
	public static void seed() throws Exception {
		MODEL_DATA.saveModel(CUBE, "7", MODEL_DATA.saveDataSource("EXMDS"));
		// Saving the dataset after the model sets MODEL_DATA.dataset, which the cube name below
		// and the request both use.
		MODEL_DATA.saveDataset(DIMS);
		// a new-style model keeps each dataset in its own cube: "CUBE" + dataset number + dataset id
		OlapServer.seed("{\"CUBEDS1" + MODEL_DATA.dataset + "\": {\"dimensions\": {" + TestModel.cubeDimensions(DIMS, "~")
				+ "}, \"measures\": [\"FMONEY\"], \"cells\": [" + cell("ORG1", "TOTAL", 100) + ',' + cell("ORG1", "A1", 60)
				+ ',' + cell("ORG1", "A2", 40) + ',' + cell("ORG2", "TOTAL", 100) + ',' + cell("ORG2", "A1", 60) + ','
				+ cell("ORG2", "A2", 30) + "]}}");
	}

	private static Set<String> set(String... numbers) {
		return new LinkedHashSet<>(Arrays.asList(numbers));
	}

	@Test
	public void violatingCellIsFlaggedGoodCellPasses() {
		DynamicObject examine = EntityStore.get().newObject("eb_examine");
		examine.set("id", MODEL_DATA.nextId());
		examine.set("model", MODEL);
		examine.set("number", "EX1");
		examine.set("name", "total check");
		// Members are quoted as "dimension|number"; with Account as the main dimension, each
		// organization gives a row with TOTAL on the left and A1 + A2 on the right.
		examine.set("formula", "\"Account|TOTAL\" = \"Account|A1\" + \"Account|A2\"");
		examine.set("maindimension", "0-Account");
		examine.set("checkinfluence", ExamineBehaviorEnum.PROHIBIT.getValue());
		examine.set("failoverway", ExamineCheckTypeEnum.EXACT.getValue());
		examine.set("status", "1");
		// This template row matches the template id set on the request range below.
		examine.getDynamicObjectCollection("ebtemplates").addNew().set("fbasedataid_id", TEMPLATE);
		EntityStore.get().save(new DynamicObject[] { examine });

		Map<String, Set<String>> range = new HashMap<>();
		range.put("Entity", set("ORG1", "ORG2"));
		range.put("Account", set("TOTAL", "A1", "A2"));
		range.put("Metric", set("Money"));
		List<ReportRelation> relations = Arrays.asList(new ReportRelation(), new ReportRelation());
		ReportCheckRange reportRange = new ReportCheckRange();
		reportRange.setDatasetId(MODEL_DATA.dataset);
		reportRange.setTemplateId(TEMPLATE);
		reportRange.setReportProcessId(PROCESS);
		// One check range, numbered 1, covers both organizations, all three accounts and Money.
		reportRange.setCheckRangeList(new ArrayList<>(Collections.singletonList(new CheckRange(1, new HashMap<>(), range, relations))));
		SingleExamineCheckRequest request = new SingleExamineCheckRequest();
		request.setModelId(MODEL);
		request.setProcessTypeEnum(ProcessTypeEnum.REPORT);
		request.setReportCheckRange(reportRange);

		ExamineCheckReport report = ExamineCheckServiceImpl.getInstance().singleCheck(request);

		// One failing row is enough to make the whole report NoPass.
		assertEquals(ExamineCheckResultEnum.NoPass, report.getExamineCheckResultEnum());
		ExamineCheckResultForExamine result = report.getExamineCheckResultForExamineList().get(0);
		assertEquals(1, result.getExamineCheckResultItemList().size());
		List<String> failed = result.getExamineCheckResultItemList().get(0).getItrMemberList();
		// The failed row's members follow the order of getDiffDimensions, so the Entity position
		// is looked up, not fixed.
		assertEquals("ORG2", failed.get(result.getDiffDimensions().indexOf("Entity")));
		assertEquals("100", result.getExamineCheckResultItemList().get(0).getMainRow().getLeftValue());
		// ORG2's left side is TOTAL = 100 and its right side is A1 + A2 = 60 + 30 = 90, both given
		// as plain strings.
		assertEquals("90", result.getExamineCheckResultItemList().get(0).getMainRow().getRightValue());

		// the report is kept: one failing row, on ORG2
		DynamicObjectCollection rows = QueryServiceHelper.query("eb_examine_result_report", "id,status,entity.number",
				new QFilter[] { new QFilter("reportprocess.id", "=", PROCESS) });
		// Only ORG2's failing row is stored for the process; ORG1, which passes, adds no row.
		assertEquals(1, rows.size());
		assertEquals(ExamineCheckResultEnum.NoPass.getIndex(), rows.get(0).getInt("status"));
		assertEquals("ORG2", rows.get(0).getString("entity.number"));
	}
}
