/*
 * Seeds a model, its Account dimension, a permission-control setting that names that dimension,
 * two business models with one dataset each, and an Account tree whose two leaves belong to
 * different datasets. It then builds a fix-spread report manager for a template bound to the first
 * dataset. The test checks that building succeeds although the viewpoint holds A02 from the other
 * dataset, and that A01 ends up marked as without permission.
 */
package kd.epm.eb.spread.template.spreadmanager.fix;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.store.EntityStore;
import kd.epm.eb.spread.template.BaseEntry;
import kd.epm.eb.spread.template.BgTemplate;
import kd.epm.eb.spread.template.afix.FixTemplateModel;
import kd.epm.eb.spread.template.dimension.DefaultDimMember;
import kd.epm.eb.spread.template.dimension.DefaultDimension;
import kd.epm.eb.spread.template.viewpointdim.DefaultViewPointDimensionEntry;

class FixSpreadManagerTest {

	private static final long MODEL_ID = 950001L;

	/**
	 * Sets fields from alternating name and value pairs, then saves and returns the object; the
	 * loop needs i + 1 inside the array, so a trailing name with no value is ignored.
	 */
	private static DynamicObject store(String entity, Object... fields) {
		DynamicObject obj = EntityStore.get().newObject(entity);
		for (int i = 0; i + 1 < fields.length; i += 2) {
			obj.set((String) fields[i], fields[i + 1]);
		}
		EntityStore.get().save(new DynamicObject[] {obj});
		return obj;
	}

	/**
	 * dseq is the id modulo 10 (950012 gives 2). Only level 1 is not a leaf, so the root comes out
	 * as a non-leaf. The root passes dataset 0, so it belongs to neither dataset.
	 */
	private static void account(long id, String number, long parent, int level, long dataset) {
		store("epm_accountmembertree", "id", id, "number", number, "name", number, "parent", parent, "level", level,
				"dseq", (int) (id % 10), "isleaf", level > 1, "model", MODEL_ID, "dimension", 950010L, "dataset", dataset,
				"membersource", "0", "enable", "1", "disable", Boolean.FALSE, "aggoprt", "ADD", "storagetype", "1");
	}

	@Test
	void managerWithModelSetBuildsPermissionsForTheDatasetBusinessModel() {
		store("epm_model", "id", MODEL_ID, "number", "FM01", "shownumber", "FM01", "name", "FM01", "reporttype", "7");
		DynamicObject dim = store("epm_dimension", "id", 950010L, "model", MODEL_ID, "number", "Account", "name", "Account",
				"shortnumber", "A", "dseq", 1, "membermodel", "epm_accountmembertree", "issysdimension", Boolean.TRUE);
		// Built by hand rather than through store because its permcontroldim entry must reference
		// the saved dimension object, not a plain value.
		DynamicObject setting = EntityStore.get().newObject("eb_permcontroldim");
		setting.set("model", MODEL_ID);
		setting.getDynamicObjectCollection("permcontroldim").addNew().set("fbasedataid", dim);
		EntityStore.get().save(new DynamicObject[] {setting});
		store("eb_businessmodel", "id", 950030L, "model", MODEL_ID);
		store("eb_businessmodel", "id", 950031L, "model", MODEL_ID);
		// Dataset 950020 belongs to business model 950030 and dataset 950021 to 950031, so A01 and
		// A02 sit under different business models.
		store("eb_dataset", "id", 950020L, "model", MODEL_ID, "businessmodel", 950030L);
		store("eb_dataset", "id", 950021L, "model", MODEL_ID, "businessmodel", 950031L);
		account(950011L, "Account", 0L, 1, 0L);
		account(950012L, "A01", 950011L, 2, 950020L);
		account(950013L, "A02", 950011L, 2, 950021L);

		BgTemplate base = new BgTemplate();
		// The template's dataset decides which business model's permissions the manager builds.
		base.setDatasetID(950020L);
		FixTemplateModel template = new FixTemplateModel();
		template.setTemplateBaseInfo(base);
		DefaultDimension account = new DefaultDimension();
		account.setNumber("Account");
		// the permissions of the dataset's business model cover the accounts of its own datasets only,
		// so A02 of the other business model is not refused while A01, with no grant, is
		template.addViewpointmembentry(new DefaultViewPointDimensionEntry(account, new DefaultDimMember(950013L, "A02", "A02", 10)));
		FixSpreadManager manager = new FixSpreadManager();
		// The model is set before buildReportManager, which is the scenario this test names.
		manager.setModelobj(new BaseEntry(MODEL_ID, "FM01", "FM01"));

		assertDoesNotThrow(() -> manager.buildReportManager(template));
		// A01 sits under the template's own business model, but no user grant for it is seeded.
		assertTrue(manager.getMemberPerm().isNoperm("Account", "A01", null));
	}
}
