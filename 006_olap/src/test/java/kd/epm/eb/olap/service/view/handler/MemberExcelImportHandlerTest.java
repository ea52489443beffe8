/*
 * Runs MemberExcelImportHandler in edit mode on single sheet rows for member E02, then reads E02's
 * stored name back. The first row names the unknown parent X99; it must fail with an error keyed
 * by row index 3, and the stored name must stay "E02". The second row names the root "Entity" as
 * parent and must store the new name.
 */
package kd.epm.eb.olap.service.view.handler;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collections;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.olap.service.view.context.MemberOperEnum;
import kd.epm.eb.olap.service.view.context.SaveMemberContext;
import kd.epm.eb.olap.service.view.valid.ValidResult;
import kd.epm.eb.olap.testmodel.OlapTestModel;

/**
 * Entity members edited from sheet rows: each row is checked by the import validators (a parent
 * the dimension lacks is refused and nothing is written); a valid row updates the stored member.
 */
class MemberExcelImportHandlerTest {

	@Test
	void validRowUpdatesTheMemberAndUnknownParentIsRefused() throws Exception {
		IModelCacheHelper cache = OlapTestModel.get();

		ValidResult<String> refused = importRow(cache, "E02", "E02 moved", "X99");
		assertFalse(refused.isOk());
		// The key is the row index passed to toMember in importRow, as text.
		assertEquals(Collections.singleton("3"), refused.getValidResultMap().keySet());
		assertEquals("E02", name());

		ValidResult<String> saved = importRow(cache, "E02", "E02 renamed", "Entity");
		// On failure the message shows both the overall error and the per-row errors.
		assertTrue(saved.isOk(), saved.getErrMsg() + saved.getValidResultMap());
		assertEquals("E02 renamed", name());
	}

	private static String name() {
		DynamicObject member = BusinessDataServiceHelper.loadSingle("epm_entitymembertree", "id,name",
				new QFilter[]{new QFilter("number", "=", "E02")});
		// Reads E02 from storage, so the check sees what the handler actually wrote.
		return member.getString("name");
	}

	private static ValidResult<String> importRow(IModelCacheHelper cache, String number, String name, String parent) {
		// Each row gets a fresh context, so nothing carries over from the refused import to the
		// next one.
		SaveMemberContext context = new SaveMemberContext(cache, "Entity", "epm_entitymembertree", "t_eb_StructOfEnt", 0L);
		context.setDatasetId(OlapTestModel.DATASET_ID);
		context.setOperationType(MemberOperEnum.EDIT);
		// number, show number, name, simple name, parent, aggregation
		String[] row = {number, number, name, number, parent, "+"};
		ValidResult<String> valid = new ValidResult<>();
		// The handler reports errors by filling valid, which is then returned to the test.
		new MemberExcelImportHandler(context).execute(Collections.singletonList(context.getVoUtils().toMember(row, 3)), valid);
		return valid;
	}
}
