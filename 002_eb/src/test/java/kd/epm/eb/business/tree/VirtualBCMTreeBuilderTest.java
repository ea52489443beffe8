/*
 * Registers a fixed member query under the fi/bcm MemberQueryMsService name, then builds the tree
 * of dimension DIM with backfill on and one selected member. The test then checks three things the
 * one build call leaves behind: where each node sits in the returned root, the flat member list
 * stored on the parameter, and the checked ids in the tree view's state.
 */
package kd.epm.eb.business.tree;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.TreeView;
import kd.bos.mvc.cache.PageCache;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.epm.eb.common.member.f7.MemberF7Parameter;

/**
 * The virtual member tree is built from the other application's member query: nodes under their
 * parents, an orphan under the dimension root, and a backfilled selection matched by number.
 */
public class VirtualBCMTreeBuilderTest {

	/** The other application's member query, answering one tree. */
	public static class MemberQuery {
		/**
		 * A JSON object keyed by member id, each entry linked to its parent by parentId. Member
		 * 103 names parent 999, which is none of the returned ids, so it is the orphan the test
		 * expects under root 100.
		 */
		public String queryMemberTree(String params) {
			return "{\"100\":{\"name\":\"Dim\",\"number\":\"DIM\",\"parentId\":\"0\",\"data\":{\"level\":\"1\",\"dseq\":\"1\",\"isleaf\":\"false\"}},"
					+ "\"101\":{\"name\":\"A\",\"number\":\"A\",\"parentId\":\"100\",\"data\":{\"level\":\"2\",\"dseq\":\"1\",\"isleaf\":\"false\"}},"
					+ "\"102\":{\"name\":\"A1\",\"number\":\"A1\",\"parentId\":\"101\",\"data\":{\"level\":\"3\",\"dseq\":\"1\",\"isleaf\":\"true\"}},"
					+ "\"103\":{\"name\":\"B\",\"number\":\"B\",\"parentId\":\"999\",\"data\":{\"level\":\"2\",\"dseq\":\"2\",\"isleaf\":\"true\"}}}";
		}
	}

	@Test
	public void buildsTreeFromMemberQuery() {
		// Registered before the builder is created, so the tree has member data to come from.
		DispatchServiceHelper.register("fi", "bcm", "MemberQueryMsService", new MemberQuery());
		MemberF7Parameter param = new MemberF7Parameter();
		param.setDimensionNumber("DIM");
		param.setFunctionType(1);
		param.setBackFillVirtualMember(true);
		List<String[]> selected = new ArrayList<>();
		// The second and third values are "A1", the number of member 102, while the first value is
		// "old". The checked id is expected to be 102, so the match goes by number.
		selected.add(new String[] {"old", "A1", "A1"});
		param.setSelectedVirtualMember(selected);

		TreeView treeView = new TreeView();
		TreeNode root = VirtualBCMTreeBuilder.get(param).buildTree(treeView, new PageCache("virtual-tree"));

		assertEquals("100", root.getId());
		// The two children are 101 and the orphan 103; 102 hangs one level lower, under 101.
		assertEquals(2, root.getChildren().size());
		TreeNode a = root.getTreeNode("101");
		assertEquals("102", a.getChildren().get(0).getId());
		// A leaf is expected to have null children, not an empty list.
		assertNull(root.getTreeNode("102").getChildren());
		assertEquals("100", root.getTreeNode("103").getParentid());
		List<Map<String, Object>> members = param.getVirtualMembers();
		// One entry per queried member, the root included, with the root first.
		assertEquals(4, members.size());
		assertEquals("100", members.get(0).get("id"));
		assertEquals(Collections.singletonList("102"), new ArrayList<>(treeView.getTreeState().getCheckedNodeIds()));
	}
}
