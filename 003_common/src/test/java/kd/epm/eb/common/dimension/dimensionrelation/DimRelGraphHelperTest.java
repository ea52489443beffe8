package kd.epm.eb.common.dimension.dimensionrelation;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class DimRelGraphHelperTest {

	/**
	 * When A1 allows only C1 and B1 only C2, no Account member follows A1 and B1, even though a
	 * later pre-node D1 (related to C2 after A1 and B1) allows C2.
	 */
	@Test
	void preNodesWithNoCommonTargetAllowNothingWhateverFollows() {
		DimRelGraphNode a1 = new DimRelGraphNode("Entity", 1L, "A1");
		DimRelGraphNode b1 = new DimRelGraphNode("Version", 2L, "B1");
		DimRelGraphNode d1 = new DimRelGraphNode("DataType", 3L, "D1");
		DimRelGraphNode c1 = new DimRelGraphNode("Account", 4L, "C1");
		DimRelGraphNode c2 = new DimRelGraphNode("Account", 5L, "C2");
		DimRelGraph graph = new DimRelGraph(7L);
		DimRelGraphHelper.addNode2Graph(graph, a1, c1, null, null);
		DimRelGraphHelper.addNode2Graph(graph, b1, c2, null, null);
		DimRelGraphHelper.addNode2Graph(graph, d1, c2, null, null, a1, b1);
		graph.build();

		assertTrue(DimRelGraphHelper.getPostNode(null, 0L, null, "Account", graph, a1, b1, d1).isEmpty());
	}
}
