/*
 * Stores a model, an Account dimension, two datasets, and an account root with two child accounts,
 * each tied to one dataset. It builds the tree with MemberTreeBuilder, with the permission check
 * off and leaves shown. For each top-level child it records the node id and the id of that node's
 * first child.
 */
package kd.epm.eb.business.tree;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static kd.epm.eb.business.TestData.store;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.TreeView;
import kd.bos.mvc.cache.PageCache;
import kd.bos.orm.store.EntityStore;
import kd.epm.eb.common.member.f7.MemberF7Parameter;

/**
 * The account tree of a member selector: the accounts hang under the nodes of the datasets they
 * belong to, the datasets under the dimension root.
 */
public class MemberTreeBuilderTest {

	private static final long MODEL_ID = 970001L;
	private static final long DIM_ID = 970010L;

	/**
	 * dseq is the id's last digit, so 970012 gets 2. isleaf is true for every level below 1, which
	 * leaves only the root as a non-leaf. The parent is 0L for the root and the loaded root object
	 * for the children.
	 */
	private static void account(long id, String number, Object parent, int level, long dataset) {
		store("epm_accountmembertree", "id", id, "number", number, "name", number, "parent", parent, "level", level,
				"dseq", (int) (id % 10), "isleaf", level > 1, "model", MODEL_ID, "dimension", DIM_ID, "dataset", dataset,
				"membersource", "0", "enable", "1", "disable", Boolean.FALSE, "aggoprt", "ADD", "storagetype", "1");
	}

	@Test
	public void accountsHangUnderTheirDatasets() {
		DynamicObject model = store("epm_model", "id", MODEL_ID, "number", "MT01", "shownumber", "MT01", "name", "MT01",
				"reporttype", "7");
		store("epm_dimension", "id", DIM_ID, "model", MODEL_ID, "number", "Account", "name", "Account",
				"shortnumber", "A", "dseq", 1, "membermodel", "epm_accountmembertree", "issysdimension", Boolean.TRUE);
		store("eb_dataset", "id", 970020L, "model", MODEL_ID, "number", "DS1", "name", "Sales");
		store("eb_dataset", "id", 970021L, "model", MODEL_ID, "number", "DS2", "name", "Costs");
		account(970011L, "Account", 0L, 1, 0L);
		// The children take their parent as an object, so the root is read back from EntityStore
		// after it is stored.
		DynamicObject root = EntityStore.get().load("epm_accountmembertree", 970011L);
		account(970012L, "A01", root, 2, 970021L);
		// A01 goes to Costs (970021) and A02 to Sales (970020), crosswise to their own number
		// order.
		account(970013L, "A02", root, 2, 970020L);

		MemberF7Parameter param = new MemberF7Parameter();
		param.setModelId(MODEL_ID);
		param.setModel(model);
		param.setDimensionId(DIM_ID);
		param.setDimensionNumber("Account");
		param.setEntityNumber("epm_accountmembertree");
		param.setVerifyPermission(false);
		param.setShowLeaf(true);
		TreeNode tree = MemberTreeBuilder.get(param).buildTree(new TreeView(), new PageCache("member-tree"));

		assertEquals("970011", tree.getId());
		List<String> shape = new ArrayList<>();
		for (TreeNode dataset : tree.getChildren()) {
			shape.add(dataset.getId() + ":" + (dataset.getChildren() == null ? null : dataset.getChildren().get(0).getId()));
		}
		// The Sales node holds A02 and the Costs node holds A01. Each account therefore hangs by
		// its dataset field.
		assertEquals("[970020:970013, 970021:970012]", shape.toString());
	}
}
