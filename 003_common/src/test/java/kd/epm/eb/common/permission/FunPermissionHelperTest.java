package kd.epm.eb.common.permission;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collections;
import java.util.Set;

import org.junit.jupiter.api.Test;

import kd.bos.cache.ThreadCache;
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

	/**
	 * A grant on every model (object 0) gives the BGM application the models of its own report type only.
	 */
	@Test
	void fullGrantGivesOnlyTheModelsOfTheApplication() {
		model(880201L, ApplicationTypeEnum.EB.getIndex());
		model(880202L, ApplicationTypeEnum.BGMD.getIndex());
		PermissionServiceHelper.userDirectAssignPerm(78L, "epm_model", 0L,
				Collections.singletonMap("bgm", Collections.singletonMap("epm_model", Collections.singletonList("47150e89000000ac"))), true);

		Set<Long> models = FunPermissionHelper.getRoleModel(78L, "epm_model", ApplicationTypeEnum.BGM);
		assertTrue(models.contains(880202L));
		assertFalse(models.contains(880201L));
	}

	/**
	 * The models a user may use are cached for one request only: a later request on the same thread sees a new grant.
	 */
	@Test
	void laterRequestSeesANewGrant() {
		model(880301L, ApplicationTypeEnum.EB.getIndex());
		model(880302L, ApplicationTypeEnum.EB.getIndex());
		PermissionServiceHelper.userDirectAssignPerm(79L, "epm_model", 880301L, Collections.emptyMap(), true);
		assertEquals(Collections.singleton(880301L), FunPermissionHelper.getRoleModel(79L, "epm_model", ApplicationTypeEnum.EB));

		PermissionServiceHelper.userDirectAssignPerm(79L, "epm_model", 880302L, Collections.emptyMap(), true);
		ThreadCache.clear(); // the host clears the thread cache at the end of each request
		assertTrue(FunPermissionHelper.getRoleModel(79L, "epm_model", ApplicationTypeEnum.EB).contains(880302L));
	}
}
