/*
 * Seeds a model with Entity, Account and BudgetPeriod members, a distribution scheme sending
 * template T1 and accounts A1 and A2, and two business rules. R1 is bound to T1 and computes A1
 * from A2; R0 lists R1 as its successor. The single test parses the scheme's rules, expecting both
 * rules and their non-variable formula members. It then writes the business-rule snapshots and
 * expects one per rule, and unpacks R1's snapshot to check its number, its formula account rows
 * and its scope.
 */
package kd.epm.eb.formplugin.erp.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSON;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.business.TestData;
import kd.epm.eb.business.erp.dto.DisSchemeContext;
import kd.epm.eb.business.erp.dto.ErpRuleParseDto;
import kd.epm.eb.business.erp.dto.RuleSnapshotDto;
import kd.epm.eb.business.erp.dto.SnapshotConfigInfo;
import kd.epm.eb.business.erp.enums.EbStrategyEnum;
import kd.epm.eb.business.erp.helper.DisSchemeServiceHelper;
import kd.epm.eb.business.erp.service.ErpRuleFormpluginServiceInterface;
import kd.epm.eb.business.spi.EbErpMcSnapshotService;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.utils.base.DbUtils;
import kd.epm.eb.common.utils.compress.NewGzipUtils;
import kd.epm.eb.formplugin.TestModel;
import kd.epm.epbs.business.erp.bean.McDisSchemeDetailBean;
import kd.epm.epbs.business.erp.bean.McSnapshotDynamicBuilder;
import kd.epm.epbs.business.erp.service.McDisSchemeDetailService;

/**
 * The business-rule part of a distribution scheme that sends one template and accounts A1, A2:
 * the rule bound to the template and the rule it depends on are both snapshotted, and their
 * formula members are parsed into the member map.
 */
public class ErpRuleFormpluginServiceTest {

	private static final long MODEL = 81100L;
	private static final long SCHEME = 81110L;
	private static final long TEMPLATE = 81120L;
	private static final long RULE = 81130L;
	private static final long PRE_RULE = 81140L;

	/**
	 * Shared by the seed and rule(); nextId gives the keys for the rows written with raw SQL.
	 */
	private static final TestModel MODEL_DATA = new TestModel(MODEL, 81200L);
	private static long a1;
	private static long a2;
	private static long accountDim;
	private static long bizModel;
	private static long dataset;

	/**
	 * Saves the rule entity, then fills its other columns with a MERGE on fid. bizModel and
	 * accountDim must already be set, so seed() calls this only after creating them. The scope
	 * names scopeMember with range "10", and the formula text is left "=" right.
	 */
	private static void rule(long id, String number, String scopeMember, String leftMember, String rightMember, String successors) {
		TestData.save("eb_bizruleset", id, "model", MODEL, "number", number, "name", "name of " + number, "formulashow", number);
		String useScope = "[{\"dimensionNumber\":\"Account\",\"memberList\":[{\"number\":\"" + scopeMember + "\",\"range\":\"10\"}]}]";
		// the saved rule is already a row of its table (entity and table are one): the rest of its columns go in here
		DB.execute(DbUtils.EPM_DBROUTE, "MERGE INTO t_eb_bizruleset (fid, fmodel, fnumber, fname, fstatus, fbizctrlrangeid, "
				+ "fmaindimensionid, fusescope, fformulastring, fsuccessors) KEY (fid) VALUES (?, ?, ?, ?, '1', ?, ?, ?, ?, ?)",
				id, MODEL, number, "name of " + number, bizModel, accountDim, useScope, leftMember + "=" + rightMember, successors);
		// One formula account row per side, flagged "1" for the left and "0" for the right. Each
		// row pairs the account member with a variable CurrentPeriod, which the parse must leave
		// out.
		String[][] items = { { leftMember, "1" }, { rightMember, "0" } };
		for (String[] item : items) {
			long pk = MODEL_DATA.nextId();
			String json = "[{\"number\":\"" + item[0] + "\",\"dimNumber\":\"Account\",\"variable\":false},"
					+ "{\"number\":\"CurrentPeriod\",\"dimNumber\":\"BudgetPeriod\",\"variable\":true}]";
			DB.execute(DbUtils.EPM_DBROUTE, "INSERT INTO t_eb_bizruleformulaacc (fpkid, fruleid, fmemberkey, fdimenstionjsonfix, fisleft) "
					+ "VALUES (?, ?, ?, ?, ?)", pk, id, "formult" + pk, json, item[1]);
		}
	}

	@BeforeAll
	public static void seed() {
		// The order matters: business model and dataset first, since the dimensions take the
		// dataset and the rules take the business model and Account dimension.
		MODEL_DATA.saveModel("RULECUBE", "7", null);
		bizModel = MODEL_DATA.row("eb_businessmodel", "model", MODEL, "number", "BM1", "name", "BM1").getLong("id");
		dataset = MODEL_DATA.row("eb_dataset", "model", MODEL, "businessmodel", bizModel, "number", "DS1", "name", "DS1").getLong("id");
		// Each entry gives the dimension number, its member entity and a comma-separated member
		// list.
		String[][] dims = { { "Entity", "epm_entitymembertree", "ORG1" }, { "Account", "epm_accountmembertree", "A1,A2,A3" },
				{ "BudgetPeriod", "epm_bperiodmembertree", "FY2026" } };
		// Set before saveDimensions, which reads the dataset and the name prefix.
		MODEL_DATA.dataset = dataset;
		MODEL_DATA.namePrefix = "name of ";
		Map<String, DynamicObject> members = MODEL_DATA.saveDimensions(dims);
		a1 = members.get("A1").getLong("id");
		a2 = members.get("A2").getLong("id");
		// Index 1 is Account, following the order of dims.
		accountDim = MODEL_DATA.dimensions.get(1).getLong("id");
		TestData.save("epbs_mc_disscheme", SCHEME, "model", MODEL, "bizmodel", bizModel);
		// Master strategies for members, templates and business rules, so the scheme's details are
		// handled under each.
		for (String strategy : new String[] { "eb_member", "eb_template", "eb_bizrule" }) {
			MODEL_DATA.row("epbs_mc_strategy", "model", MODEL, "number", strategy, "ismaster", Boolean.TRUE);
		}
		// The scheme sends T1 and, below, each account under "dataset!Account"; A3 is not sent.
		MODEL_DATA.row("epbs_mc_scheme_detail", "scheme", SCHEME, "strategynum", "eb_template", "entitynumber", "eb_templateentity",
				"bizid", TEMPLATE, "optype", "2");
		for (long account : new long[] { a1, a2 }) {
			MODEL_DATA.row("epbs_mc_scheme_detail", "scheme", SCHEME, "strategynum", "eb_member", "entitynumber", "epm_accountmembertree",
					"bizid", account, "config", dataset + "!Account", "optype", "2");
		}
		TestData.save("eb_templateentity", TEMPLATE, "model", MODEL, "number", "T1", "name", "T1");

		// R1 (bound to the template) computes A1 from A2; R0, not bound, computes A2 from A1 and
		// has R1 as its successor, so R1 depends on it.
		rule(RULE, "R1", "A1", "A1", "A2", "");
		// R0 lists R1 as successor, which makes R0 a predecessor pulled in through R1 although
		// only R1 is bound to T1.
		rule(PRE_RULE, "R0", "A2", "A2", "A1", String.valueOf(RULE));
		// Binds R1 to the template; this link is the only thing that selects R1 from the scheme.
		DB.execute(DbUtils.EPM_DBROUTE, "INSERT INTO t_eb_leafbizruletempdis (fid, fbizrule, ftemplate) VALUES (?, ?, ?)",
				MODEL_DATA.nextId(), RULE, TEMPLATE);
	}

	@Test
	public void boundRuleAndItsPredecessorAreParsedAndSnapshotted() {
		DisSchemeContext context = DisSchemeServiceHelper.getDisSchemeContext(SCHEME);
		ErpRuleParseDto parseDto = ErpRuleFormpluginServiceInterface.getInstance().getErpRuleParseDto(context,
				context.getSelectedViewMembers(), ModelCacheContext.getOrCreate(MODEL));
		// The list order is fixed: the bound rule first, then its predecessor.
		assertEquals(Arrays.asList(RULE, PRE_RULE), parseDto.getRelationGraphRuleIdLongList());
		assertEquals(new HashSet<>(Arrays.asList(RULE, PRE_RULE)), parseDto.getAfterPredicateRuleSimpleObjectMap().keySet());
		// the formula members, variables left out, under view 0 of Account
		assertEquals(Collections.singletonMap("Account", Collections.singletonMap(0L, new HashSet<>(Arrays.asList(a1, a2)))),
				parseDto.getFormulaMemberMap());
		// Every formula member is among the seeded members, so no rule is reported as missing one.
		assertTrue(parseDto.getAbsentMemberRuleMap().isEmpty());

		List<McDisSchemeDetailBean> details = McDisSchemeDetailService.getInstance().queryList(SCHEME, -1);
		McSnapshotDynamicBuilder builder = new McSnapshotDynamicBuilder(SCHEME);
		// Snapshots are collected in the builder, and only save() writes them, so the query below
		// must come after it.
		new EbErpMcSnapshotService().createEbSnapshot(details, builder, context, EbStrategyEnum.BIZ_RULE, false);
		builder.save();

		DynamicObjectCollection snapshots = QueryServiceHelper.query("epbs_mc_snapshot", "bizid,data",
				new QFilter[] { new QFilter("scheme.id", "=", SCHEME), new QFilter("entitynumber", "=", "eb_bizruleset") });
		// toMap throws on a repeated bizid, so this also checks that each rule has just one
		// snapshot.
		Map<Long, String> dataByRule = snapshots.stream()
				.collect(Collectors.toMap(item -> item.getLong("bizid"), item -> item.getString("data")));
		assertEquals(new HashSet<>(Arrays.asList(RULE, PRE_RULE)), dataByRule.keySet());
		// The snapshot data is JSON whose replaceData is gzip text in base64, unpacked here into
		// the rule snapshot.
		RuleSnapshotDto snapshot = NewGzipUtils.unCompressFormBase64(
				JSON.parseObject(dataByRule.get(RULE), SnapshotConfigInfo.class).getReplaceData());
		assertEquals("R1", snapshot.getEbBizruleset().getNumberString());
		// The two formula account rows, left and right, written by rule().
		assertEquals(2, snapshot.getEbBizruleformulaaccList().size());
		Set<String> scope = snapshot.getFormulaConditionList().get(0).getMemberList().stream()
				.map(item -> item.getNumber()).collect(Collectors.toSet());
		// R1's scope names only A1, as set by its use-scope JSON.
		assertEquals(Collections.singleton("A1"), scope);
	}
}
