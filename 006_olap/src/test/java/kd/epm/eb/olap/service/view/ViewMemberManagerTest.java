/*
 * Checks where a dimension member added to a view is placed in the sequence. Saved view members
 * form one parent with two children, and an unsaved entity member is built into view 940001 under
 * that parent.
 */
package kd.epm.eb.olap.service.view;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.store.EntityStore;
import kd.epm.eb.olap.service.view.bean.DimensionViewMember;

class ViewMemberManagerTest {

	/**
	 * Saves a member of view 940001; parent is either 0L or the parent row itself.
	 */
	private static DynamicObject viewMember(long id, Object parent, int level, int dseq) {
		DynamicObject obj = EntityStore.get().newObject("eb_viewmember");
		obj.set("id", id);
		obj.set("parent", parent);
		obj.set("view", 940001L);
		obj.set("level", level);
		obj.set("dseq", dseq);
		EntityStore.get().save(new DynamicObject[] {obj});
		return obj;
	}

	@Test
	void memberAddedUnderAParentGoesAfterItsLastSibling() {
		DynamicObject parent = viewMember(940010L, 0L, 1, 1);
		viewMember(940011L, parent, 2, 3);
		viewMember(940012L, parent, 2, 5);
		DynamicObject dimMember = EntityStore.get().newObject("epm_entitymembertree");
		dimMember.set("id", 940020L);
		dimMember.set("number", "E09");
		dimMember.set("level", 2);
		dimMember.set("dseq", 1);
		DynamicObject dimension = EntityStore.get().newObject("epm_dimension");
		dimension.set("number", "Entity");
		dimMember.set("dimension", dimension);

		DimensionViewMember built = ViewMemberManager.getInstance().buildViewMemberByOldMember(dimMember, 940001L, 940010L, true, "V1");

		// The children hold dseq 3 and 5, so the new member takes 5 + 1 = 6; its own dseq of 1 is
		// not used.
		assertEquals(Integer.valueOf(6), built.getDseq());
	}
}
