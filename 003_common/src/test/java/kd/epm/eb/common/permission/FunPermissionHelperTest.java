package kd.epm.eb.common.permission;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Collections;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.store.EntityStore;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.epm.eb.common.enums.ApplicationTypeEnum;

class FunPermissionHelperTest {

	private static void model(long id, String reportType) {
		DynamicObject model = EntityStore.get().newObject("epm_model");
		model.set("id", id);
		model.set("number", "M" + id);
		model.set("reporttype", reportType);
		EntityStore.get().save(new DynamicObject[] {model});
	}

	/**
	 * One grant of a permission item on two models is seen by the item check and by the models the user may use,
	 * which keep only the models whose ReportType is the application's.
	 */
	@Test
	void grantGivesItemAndModelsOfTheApplication() {
		model(880101L, ApplicationTypeEnum.EB.getIndex());
		model(880102L, ApplicationTypeEnum.BGMD.getIndex());
		for (long model : new long[] {880101L, 880102L}) {
			PermissionServiceHelper.userDirectAssignPerm(77L, "epm_model", model,
					Collections.singletonMap("eb", Collections.singletonMap("eb_templatemanager", Collections.singletonList("47150e89000000ac"))), true);
		}

		assertEquals(1, FunPermissionHelper.checkItemPermission(77L, 880101L, "eb", "eb_templatemanager", "47150e89000000ac"));
		assertEquals(Collections.singleton(880101L), FunPermissionHelper.$getEffectiveByPermModel(77L, "eb_templatemanager", ApplicationTypeEnum.EB));
	}
}
