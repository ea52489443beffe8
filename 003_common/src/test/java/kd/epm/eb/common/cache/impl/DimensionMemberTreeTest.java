/*
 * Saves member rows of one entity type into the entity store, then lets a Model and Dimension pair
 * load them into a member tree. The test then checks parent links, child order, long numbers, leaf
 * flags, and lookups by number and by id. Every row must be saved before the dimension's members
 * are first read, so the rows are created before the model and dimension are.
 */
package kd.epm.eb.common.cache.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.store.EntityStore;

import org.junit.jupiter.api.Test;

/**
 * The model cache reads a dimension's members from its member entity (AbstractDimension.initData)
 * and builds the member tree: parents, children in dseq order, long numbers, leaves.
 */
class DimensionMemberTreeTest {

	/**
	 * The same name is passed to setMemberModel, which is how the dimension finds the rows saved
	 * by member.
	 */
	private static final String ENTITY = "epm_entitymembertree";

	/**
	 * Saves one enabled member row under model 100. A parent of 0 marks the root; level, dseq and
	 * dimension come from the caller, and the name is the number plus " name".
	 */
	private static void member(long id, String number, long parent, int level, int seq, long dimensionId) {
		DynamicObject obj = EntityStore.get().newObject(ENTITY);
		obj.set("id", id);
		obj.set("number", number);
		obj.set("name", number + " name");
		obj.set("shownumber", number);
		obj.set("parent", parent);
		obj.set("aggoprt", "ADD");
		obj.set("level", level);
		obj.set("dseq", seq);
		obj.set("creator", 1L);
		obj.set("membersource", "0");
		obj.set("disable", Boolean.FALSE);
		obj.set("enable", Boolean.TRUE);
		obj.set("simplename", number);
		obj.set("storagetype", "0");
		obj.set("isexchangerate", Boolean.FALSE);
		obj.set("model", 100L);
		obj.set("dimension", dimensionId);
		EntityStore.get().save(new DynamicObject[]{obj});
	}

	@Test
	void membersAreLoadedIntoATreeOrderedBySeq() {
		member(7001L, "Entity", 0L, 1, 1, 10L);
		// E02 is saved before E01 but has dseq 2, so the expected child order [E01, E02] comes
		// from dseq, not from the order of saving.
		member(7002L, "E02", 7001L, 2, 2, 10L);
		member(7003L, "E01", 7001L, 2, 1, 10L);
		member(7004L, "E011", 7003L, 3, 1, 10L);
		// a member of another dimension of the model stays out
		member(7005L, "X01", 7001L, 2, 3, 11L);

		Model model = new Model();
		model.setId(100L);
		model.setNumber("M01");
		model.setReportType("7");
		// Dimension id 10 matches the dimension field of the first four rows. X01 carries 11, so
		// it is expected to be absent.
		Dimension dimension = new Dimension();
		dimension.setId(10L);
		dimension.setNumber("Entity");
		dimension.setShortNumber("E");
		dimension.setMemberModel(ENTITY);
		model.addDimension(dimension);

		Member root = dimension.getRootMember().get(0);
		assertEquals("Entity", root.getNumber());
		assertEquals(dimension, root.getDimension());
		assertEquals("[E01, E02]", root.getChildren().toString());

		Member leaf = dimension.getMember("E011");
		// The long number joins root, parent and member numbers with '!'.
		assertEquals("Entity!E01!E011", leaf.getLongNumber());
		assertTrue(leaf.isLeaf());
		assertFalse(dimension.getMember("E01").isLeaf());
		assertEquals("E01", leaf.getParent().getNumber());
		assertNull(dimension.getMember("X01"));

		// Members are expected depth first in dseq order: Entity, then E01 with its child E011,
		// then E02. The count of 4 leaves out X01.
		List<String> all = dimension.getAllMembers().stream().map(Member::getNumber).collect(Collectors.toList());
		assertEquals("[Entity, E01, E011, E02]", all.toString());
		assertEquals(4, dimension.getMemberSize());
		assertEquals("E011", dimension.getMember(7004L).getNumber());
	}
}
