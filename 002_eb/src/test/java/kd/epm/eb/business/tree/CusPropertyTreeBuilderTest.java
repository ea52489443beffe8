/*
 * Stores three custom properties, two on DIM_ID and one on another dimension, plus two values of
 * Region in reverse dseq order. It builds the tree with a CusPropertyTreeBuilder made from a
 * parameter that carries the model and the dimension. buildTree returns the root with the property
 * nodes. stepLoadTree then fills Region's values, and it receives the same PageCache and the
 * builder's getCacheTreeKey.
 */
package kd.epm.eb.business.tree;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static kd.epm.eb.business.TestData.store;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.TreeView;
import kd.bos.mvc.cache.PageCache;
import kd.epm.eb.common.enums.ShowTypeEnum;
import kd.epm.eb.common.member.f7.MemberF7Parameter;

/**
 * The custom property tree of a member selector: the dimension's properties in dseq order under a
 * hidden root, those with values expandable (their values loaded on expanding), the others leaves.
 */
public class CusPropertyTreeBuilderTest {

	private static final long MODEL_ID = 971001L;
	private static final long DIM_ID = 971010L;

	@Test
	public void propertiesWithValuesExpandToTheirValues() {
		store("eb_customproperty", "id", 971020L, "number", "Region", "name", "Region", "model", MODEL_ID, "dimension", DIM_ID, "dseq", 2);
		store("eb_customproperty", "id", 971021L, "number", "Size", "name", "Size", "model", MODEL_ID, "dimension", DIM_ID, "dseq", 1);
		// Other belongs to dimension 1. It must not appear even though its dseq of 0 is the
		// lowest.
		store("eb_customproperty", "id", 971022L, "number", "Other", "name", "Other", "model", MODEL_ID, "dimension", 1L, "dseq", 0);
		store("eb_custompropertyvalue", "id", 971031L, "number", "South", "name", "South", "property", 971020L, "dseq", 2);
		// North has the lower dseq but is stored second. The value order therefore has to come
		// from dseq, not from insertion.
		store("eb_custompropertyvalue", "id", 971030L, "number", "North", "name", "North", "property", 971020L, "dseq", 1);

		MemberF7Parameter param = new MemberF7Parameter();
		param.setModelId(MODEL_ID);
		param.setDimensionId(DIM_ID);
		param.setShowType(ShowTypeEnum.NAME);
		PageCache pageCache = new PageCache("property-tree");
		TreeView treeView = new TreeView();
		CusPropertyTreeBuilder builder = CusPropertyTreeBuilder.get(param);
		TreeNode root = builder.buildTree(treeView, pageCache);

		assertEquals("root", root.getId());
		List<String> properties = new ArrayList<>();
		for (TreeNode property : root.getChildren()) {
			properties.add(property.getId() + ":" + property.getText());
		}
		// Size (dseq 1) comes before Region (dseq 2). Node ids are the property ids.
		assertEquals("[971021:Size, 971020:Region]", properties.toString());
		// Size has no values, so its children are null rather than an empty list.
		assertNull(root.getTreeNode("971021").getChildren());
		TreeNode region = root.getTreeNode("971020");
		assertFalse(region.isLeaf());
		// Region can be expanded before its values are loaded, yet the node itself is marked
		// disabled.
		assertTrue(region.isDisabled());

		builder.stepLoadTree(root, Collections.singletonList("971020"), builder.getCacheTreeKey(), null, pageCache);
		List<String> values = new ArrayList<>();
		for (TreeNode value : region.getChildren()) {
			values.add(value.getId() + ":" + value.getParentid());
		}
		// The values follow dseq, North then South, and each has the property id as its parent id.
		assertEquals("[971030:971020, 971031:971020]", values.toString());
	}
}
