/*
 * Checks the examine and template parts of a distribution-scheme snapshot for one model. The
 * @BeforeAll seed saves the model, a business model with its dataset, the dimensions, the scheme
 * with its strategies and detail rows, one template and one examine bound to that template. Each
 * snapshot test runs createEbSnapshot for one strategy, saves the builder, then reads the stored
 * epbs_mc_snapshot row. It unpacks the row's compressed data and inspects it.
 */
package kd.epm.eb.business.spi;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSON;

import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.store.EntityStore;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.business.TestModel;
import kd.epm.eb.business.erp.dto.DisSchemeContext;
import kd.epm.eb.business.erp.dto.ExamineSnapshotDto;
import kd.epm.eb.business.erp.dto.SnapshotConfigInfo;
import kd.epm.eb.business.erp.dto.TemplateSnapshot;
import kd.epm.eb.business.erp.enums.EbStrategyEnum;
import kd.epm.eb.business.erp.helper.DisSchemeServiceHelper;
import kd.epm.eb.common.utils.compress.NewGzipUtils;
import kd.epm.epbs.business.erp.bean.McDisSchemeDetailBean;
import kd.epm.epbs.business.erp.bean.McSnapshotDynamicBuilder;
import kd.epm.epbs.business.erp.service.McDisSchemeDetailService;

/**
 * The examine part of a distribution scheme that sends one report template and account A1 of its
 * model: the snapshot holds the examine bound to the template, with its formula shown by member
 * names.
 */
public class EbErpMcSnapshotServiceTest {

	/**
	 * Fixed ids for the model, scheme, template and examine, reused in the seed and in the
	 * assertions.
	 */
	private static final long MODEL = 79100L;
	private static final long SCHEME = 79110L;
	private static final long TEMPLATE = 79120L;
	private static final long EXAMINE = 79130L;
	/**
	 * Each row lists a dimension number, its member entity and comma-separated leaf numbers;
	 * Account gets A1 and A2.
	 */
	private static final String[][] DIMS = {
			// number, member entity, leaf members
			{ "Entity", "epm_entitymembertree", "ORG1" },
			{ "Account", "epm_accountmembertree", "A1,A2" },
			{ "BudgetPeriod", "epm_bperiodmembertree", "FY2026" } };

	private static final TestModel MODEL_DATA = new TestModel(MODEL, 79200L);
	/**
	 * Id of the saved member A1; set in seed and used in the scheme detail and the examine range.
	 */
	private static long a1;
	private static long bizModel;
	private static long dataset;

	/**
	 * Stores a row of the given entity through the shared TestModel.
	 */
	private static DynamicObject row(String entity, Object... fields) {
		return MODEL_DATA.row(entity, fields);
	}

	@BeforeAll
	public static void seed() {
		MODEL_DATA.saveModel("ERPCUBE", "7", null);
		// accounts belong to a dataset of a business model; the scheme sends that business model
		bizModel = row("eb_businessmodel", "model", MODEL, "number", "BM1", "name", "BM1").getLong("id");
		dataset = row("eb_dataset", "model", MODEL, "businessmodel", bizModel, "number", "DS1", "name", "DS1").getLong("id");
		// Both fields are set before saveDimensions. Members are thus saved with this dataset, and
		// their names start with "name of ", which the examine formula assertion depends on.
		MODEL_DATA.dataset = dataset;
		MODEL_DATA.namePrefix = "name of ";
		a1 = MODEL_DATA.saveDimensions(DIMS).get("A1").getLong("id");
		// The scheme is saved directly with a fixed id so the detail rows and the queries can
		// refer to SCHEME.
		DynamicObject scheme = EntityStore.get().newObject("epbs_mc_disscheme");
		scheme.set("id", SCHEME);
		scheme.set("model", MODEL);
		scheme.set("bizmodel", bizModel);
		EntityStore.get().save(new DynamicObject[] { scheme });
		// Member, template and examine strategies are all registered as master for the model.
		row("epbs_mc_strategy", "model", MODEL, "number", "eb_member", "ismaster", Boolean.TRUE);
		row("epbs_mc_strategy", "model", MODEL, "number", "eb_template", "ismaster", Boolean.TRUE);
		row("epbs_mc_strategy", "model", MODEL, "number", "eb_examine", "ismaster", Boolean.TRUE);
		// The scheme sends template T1 with op type "2".
		row("epbs_mc_scheme_detail", "scheme", SCHEME, "strategynum", "eb_template", "entitynumber", "eb_templateentity",
				"bizid", TEMPLATE, "optype", "2");
		// It also sends account A1; its config joins the dataset id and "Account" with '!'.
		row("epbs_mc_scheme_detail", "scheme", SCHEME, "strategynum", "eb_member", "entitynumber", "epm_accountmembertree",
				"bizid", a1, "config", dataset + "!Account", "optype", "2");

		DynamicObject template = EntityStore.get().newObject("eb_templateentity");
		template.set("id", TEMPLATE);
		template.set("model", MODEL);
		template.set("number", "T1");
		template.set("name", "T1");
		// its page shows account A1
		template.set("data", "{\"@type\":\"kd.epm.eb.spread.template.DefaultTemplateModel\",\"modelId\":" + MODEL
				+ ",\"pagemembentry\":[{\"@type\":\"kd.epm.eb.spread.template.pagedim.DefaultPageDimensionEntry\","
				+ "\"dimension\":{\"@type\":\"kd.epm.eb.spread.template.dimension.DefaultDimension\",\"number\":\"Account\"},"
				+ "\"members\":[{\"@type\":\"kd.epm.eb.spread.template.dimension.DefaultDimMember\",\"number\":\"A1\",\"scope\":10}]}]}");
		EntityStore.get().save(new DynamicObject[] { template });

		DynamicObject examine = EntityStore.get().newObject("eb_examine");
		examine.set("id", EXAMINE);
		examine.set("model", MODEL);
		examine.set("number", "EX1");
		examine.set("name", "EX1");
		// The formula refers to members as "dimension|number"; the snapshot is expected to show
		// them by name.
		examine.set("formula", "\"Account|A1\" >= \"Account|A2\"");
		examine.set("maindimension", "0-Account");
		// The examine's range on Account is A1 with range "10", given by A1's saved id.
		examine.set("rangediminfo", "{\"Account\": [{\"id\": \"" + a1 + "\", \"number\": \"A1\", \"range\": \"10\"}]}");
		examine.set("status", "1");
		// Binds the examine to the template through the ebtemplates entry.
		examine.getDynamicObjectCollection("ebtemplates").addNew().set("fbasedataid_id", TEMPLATE);
		EntityStore.get().save(new DynamicObject[] { examine });
	}

	/** The template is snapshotted as sent, its page members replaced against the scheme's. */
	@Test
	public void templateIsSnapshottedWithItsMembers() {
		McSnapshotDynamicBuilder builder = new McSnapshotDynamicBuilder(SCHEME);
		// Passing TEMPLATE limits this run to the template strategy; -1 is passed to queryList as
		// given.
		new EbErpMcSnapshotService().createEbSnapshot(McDisSchemeDetailService.getInstance().queryList(SCHEME, -1), builder,
				DisSchemeServiceHelper.getDisSchemeContext(SCHEME), EbStrategyEnum.TEMPLATE, false);
		// Snapshots are written only on save, so the query below would otherwise find none.
		builder.save();

		DynamicObjectCollection snapshots = QueryServiceHelper.query("epbs_mc_snapshot", "data",
				new QFilter[] { new QFilter("scheme.id", "=", SCHEME), new QFilter("entitynumber", "=", "eb_templateentity") });
		assertEquals(1, snapshots.size());
		// The stored data is a SnapshotConfigInfo JSON; replaceData is a base64 gzip string
		// unpacked here into the sent TemplateSnapshot.
		TemplateSnapshot sent = NewGzipUtils.unCompressFormBase64(
				JSON.parseObject(snapshots.get(0).getString("data"), SnapshotConfigInfo.class).getReplaceData());
		assertEquals("T1", sent.getNumber());
		assertTrue(sent.getData().contains("\"number\":\"A1\""), sent.getData());
	}

	@Test
	public void templateAndItsExamineAreSnapshotted() {
		List<McDisSchemeDetailBean> details = McDisSchemeDetailService.getInstance().queryList(SCHEME, -1);
		McSnapshotDynamicBuilder builder = new McSnapshotDynamicBuilder(SCHEME);
		DisSchemeContext context = DisSchemeServiceHelper.getDisSchemeContext(SCHEME);
		// With the EXAMINE strategy the snapshot covers the examine bound to the sent template.
		new EbErpMcSnapshotService().createEbSnapshot(details, builder, context, EbStrategyEnum.EXAMINE, false);
		builder.save();

		DynamicObjectCollection snapshots = QueryServiceHelper.query("epbs_mc_snapshot", "entitynumber,bizid,data",
				new QFilter[] { new QFilter("scheme.id", "=", SCHEME), new QFilter("entitynumber", "=", "eb_examine") });
		assertEquals(1, snapshots.size());
		// The snapshot's bizid is the examine's id.
		assertEquals(EXAMINE, snapshots.get(0).getLong("bizid"));
		SnapshotConfigInfo config = JSON.parseObject(snapshots.get(0).getString("data"), SnapshotConfigInfo.class);
		ExamineSnapshotDto origin = NewGzipUtils.unCompressFormBase64(config.getOriginData());
		// A1 and A2 show as "[name of " plus their number, the name prefix set in seed.
		assertEquals("[name of A1] >= [name of A2]", origin.getFormulaName());
	}

	/** The history parse parameters keep the scheme's templates under the template strategy. */
	@Test
	public void lastParseKeepsTemplatesUnderTheTemplateStrategy() {
		// The last parse parameters map a strategy number to the ids it sends; under the template
		// strategy only TEMPLATE is expected.
		assertEquals(Collections.singleton(TEMPLATE), DisSchemeServiceHelper.getDisSchemeContext(SCHEME)
				.getLastParseParam().get(EbStrategyEnum.TEMPLATE.getNumber()));
	}
}
