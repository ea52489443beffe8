/*
 * Seeds model 960 with an Entity root over the leaves E01 and E02, plus a budget-control record
 * whose org unit is E02's id 9603. It then imports one sheet row under each leaf through
 * MemberExcelImportHandler. The row under E01 must be stored with E01 as parent, while the row
 * under E02 must fail at row key "3" and leave no member behind.
 */
package kd.epm.eb.formplugin.dimension.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Collections;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.runner.ScenarioRunner;
import kd.epm.eb.formplugin.TestModel;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.olap.service.view.context.SaveMemberContext;
import kd.epm.eb.olap.service.view.handler.MemberExcelImportHandler;
import kd.epm.eb.olap.service.view.valid.ValidResult;

/**
 * Entity members added from sheet rows: the import validators ask MemberCheckUtils which parents
 * may get children; a child of a free leaf is stored, one under a leaf that budget control
 * records point at is refused at its row.
 */
class MemberExcelImportAddTest {

	@Test
	void childOfAFreeLeafIsStoredAndOneUnderAControlledLeafIsRefused() throws Exception {
		// The seed holds the entity rows, linked by "$ref" parents with 0 for the root, and a raw
		// SQL insert for the control record that marks E02.
		String scenario = "{\"seed\": {\"entities\": {"
				+ TestModel.scenarioModel(960L, 961L)
				+ "\"epm_entitymembertree\": ["
				+ "{" + TestModel.scenarioMember(960L, 961L, "Entity") + "\"id\": 9601, \"number\": \"Entity\", \"parent\": 0, \"level\": 1, \"dseq\": 1},"
				+ "{" + TestModel.scenarioMember(960L, 961L, "E01") + "\"id\": 9602, \"number\": \"E01\", \"parent\": {\"$ref\": \"epm_entitymembertree\", \"id\": 9601}, \"level\": 2, \"dseq\": 1},"
				+ "{" + TestModel.scenarioMember(960L, 961L, "E02") + "\"id\": 9603, \"number\": \"E02\", \"parent\": {\"$ref\": \"epm_entitymembertree\", \"id\": 9601}, \"level\": 2, \"dseq\": 2}]},"
				+ "\"sql\": [{\"sql\": \"INSERT INTO t_eb_bgcontrolrecord (fid, fmodelid, forgunitid) VALUES (?, ?, ?)\", \"params\": [96001, 960, 9603]}]}}";
		// The runner's printed output is dropped; the run only seeds the data read below.
		new ScenarioRunner(new PrintStream(new ByteArrayOutputStream(), true, "UTF-8")).run(JSON.parseObject(scenario));
		// The cache is taken after seeding, so it sees the members just stored.
		IModelCacheHelper cache = ModelCacheContext.getOrCreate(960L);

		ValidResult<String> saved = importRow(cache, "E0101", "E01");
		assertTrue(saved.isOk(), saved.getErrMsg() + saved.getValidResultMap());
		DynamicObject child = member("E0101");
		assertNotNull(child);
		assertEquals(9602L, child.getLong("parent.id"));

		// E02 is the leaf named by the control record, so its new child must be refused.
		ValidResult<String> refused = importRow(cache, "E0201", "E02");
		assertFalse(refused.isOk());
		// The only error key is "3", the row number passed to toMember, and the message must name
		// the refused child addition.
		assertEquals(Collections.singleton("3"), refused.getValidResultMap().keySet());
		assertTrue(refused.getValidResultMap().toString().contains("不可新增下级成员"), refused.getValidResultMap().toString());
		assertNull(member("E0201"));
	}

	/**
	 * Returns null when no member has the number, which the refused case relies on.
	 */
	private static DynamicObject member(String number) {
		return BusinessDataServiceHelper.loadSingle("epm_entitymembertree", "id,parent",
				new QFilter[]{new QFilter("number", "=", number)});
	}

	private static ValidResult<String> importRow(IModelCacheHelper cache, String number, String parent) {
		// A new context for each row, so the two imports share no state except the cache.
		SaveMemberContext context = new SaveMemberContext(cache, "Entity", "epm_entitymembertree", "t_eb_StructOfEnt", 0L);
		// number, show number, name, simple name, parent, aggregation
		String[] row = {number, number, number, number, parent, "+"};
		ValidResult<String> valid = new ValidResult<>();
		// The row is turned into a member as row 3 and imported alone; all errors go into valid
		// rather than being thrown.
		new MemberExcelImportHandler(context).execute(Collections.singletonList(context.getVoUtils().toMember(row, 3)), valid);
		return valid;
	}
}
