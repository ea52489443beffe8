/*
 * seed runs once per class. It saves the model and its dimension members through TestModel, loads
 * the OLAP cube with one budget cell, and then saves the base data, the control process, the
 * mapping rule and the default rule that a submit looks up. bill saves a new bill on that data
 * each time it is called. clearPort runs after all tests and removes the OLAP port system
 * property.
 */
package kd.epm.eb.control;

import java.math.BigDecimal;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.olap.server.OlapServer;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.store.EntityStore;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.eb.business.TestModel;
import kd.epm.eb.common.enums.BgControlPeriodTypeEnum;
import kd.epm.eb.common.enums.BgControlSettingTypeEnum;

/**
 * Data of the budget-control tests: a model with every base dimension (Scenario and Process too) whose
 * cube holds a budget of 100 for ORG1/ACC1 in January 2026, the control process of ORG1 (bill BILL
 * occupies its "amount" on submit), the bill's dimension-mapping rule and the model's default monthly
 * rule that allows no overrun. Every test class runs in its own JVM: each one that extends this starts
 * from the whole 100.
 */
abstract class BgControlTestData {

	/**
	 * Used as the bill's data entity, as the number and field table of its entity object, and as
	 * the field table of the default org/period field mapping.
	 */
	static final String BILL = "ctl_testbill";

	private static final long MODEL = 77100L;
	private static final String CUBE = "CTLCUBE";
	/**
	 * Each row's number is also the dimension name in the seeded cube cell. Several leaf members
	 * are given as a comma-separated list.
	 */
	private static final String[][] DIMS = {
			// number, member entity, leaf members
			{ "Entity", "epm_entitymembertree", "ORG1" },
			{ "Account", "epm_accountmembertree", "ACC1" },
			{ "Year", "epm_yearmembertree", "FY2026" },
			{ "Period", "epm_periodmembertree", "M_M01" },
			{ "Version", "epm_versionmembertree", "V1" },
			{ "Currency", "epm_currencymembertree", "CNY" },
			{ "DataType", "epm_datatypemembertree", "Budget,Actual" },
			{ "ChangeType", "epm_changetypemembertree", "CurrentPeriod,Occupation,Execute,ActualChanges" },
			{ "AuditTrail", "epm_audittrialmembertree", "ATTotal,EntityInput" },
			{ "Metric", "epm_metricmembertree", "Money" },
			{ "InternalCompany", "epm_icmembertree", "ICNone" },
			{ "Scenario", "epm_scenemembertree", "NoScenario" },
			{ "Process", "epm_processmembertree", "IRpt" } };

	private static final TestModel MODEL_DATA = new TestModel(MODEL, 77200L);

	/**
	 * Saves a row of the given entity with the field/value pairs through the model data helper and
	 * returns it.
	 */
	private static DynamicObject row(String entity, Object... fields) {
		return MODEL_DATA.row(entity, fields);
	}

	/**
	 * GregorianCalendar months start at 0, hence month - 1; date(1, 15) is 15 January 2026.
	 */
	private static Date date(int month, int day) {
		return new GregorianCalendar(2026, month - 1, day).getTime();
	}

	@BeforeAll
	public static void seed() throws Exception {
		DynamicObject model = MODEL_DATA.saveModel(CUBE, "4", MODEL_DATA.saveDataSource("CTLDS"));
		// Members come back keyed by number; V1 and Money are taken from them below.
		Map<String, DynamicObject> members = MODEL_DATA.saveDimensions(DIMS);
		DynamicObject version = members.get("V1");
		DynamicObject metric = members.get("Money");
		// The cube gets exactly one cell: 100 on Budget/CurrentPeriod/ATTotal for ORG1, ACC1,
		// FY2026, M_M01 and V1. Every other cell, occupation included, starts empty.
		OlapServer.seed("{\"" + CUBE + "\": {\"dimensions\": {" + TestModel.cubeDimensions(DIMS, "+")
				+ "}, \"measures\": [\"FMONEY\"], \"cells\": [{\"Entity\": \"ORG1\", \"Account\": \"ACC1\", "
				+ "\"Year\": \"FY2026\", \"Period\": \"M_M01\", \"Version\": \"V1\", \"Currency\": \"CNY\", "
				+ "\"DataType\": \"Budget\", \"ChangeType\": \"CurrentPeriod\", \"AuditTrail\": \"ATTotal\", "
				+ "\"Metric\": \"Money\", \"InternalCompany\": \"ICNone\", \"Scenario\": \"NoScenario\", "
				+ "\"Process\": \"IRpt\", \"FMONEY\": 100}]}}");

		DynamicObject org = row("bos_org", "number", "ORG1", "name", "ORG1");
		row("bd_expenseitem", "number", "ACC1", "name", "ACC1");
		row("bd_currency", "number", "CNY", "name", "CNY");
		// V1 is both the version and the acversion, effective from 1 January, which is before
		// every bill's date of 15 January.
		row("eb_startversion", "model", MODEL, "version", version.getLong("id"), "acversion", version.getLong("id"),
				"effectivetime", date(1, 1));
		// The default field mapping reads the bill's organisation from "org" and its period from
		// "bizdate".
		row("eb_bgcontroldefault", "fieldtable", BILL, "orgfield", "org", "periodfield", "bizdate");
		DynamicObject billType = row("bos_entityobject", "number", BILL, "fieldtable", BILL);
		DynamicObject process = EntityStore.get().newObject("eb_bgcontrolprocess");
		process.set("id", MODEL_DATA.nextId());
		process.set("number", "CP1");
		process.set("name", "CP1");
		process.set("enable", "1");
		DynamicObject entry = process.getDynamicObjectCollection("entryentity").addNew();
		entry.set("bill", billType);
		// Submit occupies the bill's "amount" and audit executes the same field. The close, reopen
		// and return calls in the other tests act on this occupation.
		entry.set("takeoperation", "submit");
		entry.set("runoperation", "audit");
		entry.set("occfield", "amount");
		entry.set("exefield", "amount");
		EntityStore.get().save(new DynamicObject[] { process });
		// Binds the process to ORG1, the organisation every bill carries.
		row("eb_bgcontrolprocessorg", "org", org, "controlprocess", process);

		DynamicObject rule = EntityStore.get().newObject("eb_adddimmaterule");
		rule.set("id", MODEL_DATA.nextId());
		rule.set("number", "MR1");
		rule.set("name", "MR1");
		rule.set("bill", billType);
		rule.set("status", Boolean.TRUE);
		// The card maps bill fields to dimensions: org to Entity, account to Account, bizdate to
		// Year and currency to Currency. The metric is fixed to the Money member.
		DynamicObject card = rule.getDynamicObjectCollection("cardentity").addNew();
		card.set("model", model);
		card.set("entityfield", "org");
		card.set("accountfield", "account");
		card.set("yearfield", "bizdate");
		card.set("currencyfield", "currency");
		card.set("metricfield", metric);
		card.set("priority", 1);
		EntityStore.get().save(new DynamicObject[] { rule });
		// default rule of the model: monthly control, no overrun allowed
		row("eb_bgcontrolrulemain", "model", MODEL, "number", "DEFAULT", "isdefault", Boolean.TRUE, "status", "1",
				"periodclassify", BgControlPeriodTypeEnum.MONTH.getIndex(),
				"controltype", BgControlSettingTypeEnum.MONTH.getIndex(),
				"coefficient", BigDecimal.ONE, "isbeyond", Boolean.FALSE, "controlallowance", BigDecimal.ZERO);
	}

	@AfterAll
	public static void clearPort() {
		System.clearProperty(OlapServer.PORT_PROPERTY);
	}

	/**
	 * Each call saves a new bill dated 15 January on ORG1, CNY and ACC1, so the bill has an id and
	 * can be submitted or undone by id.
	 */
	static DynamicObject bill(String billNo, String amount) {
		return row(BILL, "billno", billNo, "org", find("bos_org", "ORG1"), "bizdate", date(1, 15),
				"currency", find("bd_currency", "CNY"), "account", find("bd_expenseitem", "ACC1"),
				"amount", new BigDecimal(amount));
	}

	/**
	 * Loads the single record with this number; only id, number and name are read.
	 */
	private static DynamicObject find(String entity, String number) {
		return BusinessDataServiceHelper.loadSingle(entity, "id,number,name",
				new QFilter[] { new QFilter("number", "=", number) });
	}
}
