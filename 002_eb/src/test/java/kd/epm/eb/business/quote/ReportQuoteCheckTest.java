/*
 * Checks how the report quote check maps requested entities to the templates that use them. Each
 * test stores schemes, scheme assignments, template-org rows and task processes for its own model,
 * builds a CheckQuote for one view and entity set, and compares getResourceMap's result with an
 * expected map.
 */
package kd.epm.eb.business.quote;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static kd.epm.eb.business.TestData.store;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.epm.eb.business.quote.impl.ReportQuoteCheckImpl;
import kd.epm.eb.common.enums.RangeEnum;

/**
 * The member quote check of report templates: an entity maps to the templates assigned to it by a
 * report scheme of the checked view (the template, or the applied template by type) and to the
 * templates of its task processes; a scheme of another view does not count.
 */
public class ReportQuoteCheckTest {

	@Test
	public void mapsEntitiesToTheTemplatesThatUseThem() {
		long modelId = 840001L;
		// Report type "7" is the value both tests give their model.
		store("epm_model", "id", modelId, "number", "QM01", "shownumber", "QM01", "name", "QM01", "reporttype", "7");
		DynamicObject scheme = store("eb_rptscheme", "id", 841L, "orgview", 85L);
		// A second scheme on view 86, while the check below asks about view 85.
		DynamicObject otherView = store("eb_rptscheme", "id", 842L, "orgview", 86L);
		store("eb_schemeassign", "id", 843L, "model", modelId, "scheme", scheme);
		store("eb_schemeassign", "id", 844L, "model", modelId, "scheme", otherView);
		String only = RangeEnum.ONLY.getIndStr();
		// With template type "0" the template comes from the template field, so 811 maps to 901.
		store("eb_templateorg", "scheme", scheme, "org", 811L, "orgrange", only, "templatetype", "0", "template", 901L);
		// With template type "1" the applytemplate field is used instead, so 812 maps to 902.
		store("eb_templateorg", "scheme", scheme, "org", 812L, "orgrange", only, "templatetype", "1", "applytemplate", 902L);
		// This row is on the other view's scheme, so 903 must not appear under 812.
		store("eb_templateorg", "scheme", otherView, "org", 812L, "orgrange", only, "templatetype", "0", "template", 903L);
		// A task process on view 85 adds 904 to the templates of 811.
		store("eb_taskprocess", "orgview", 85L, "org", 811L, "template", 904L);

		CheckQuote checkQuote = new CheckQuote(modelId, 1L, 85L, new HashSet<>(Arrays.asList(811L, 812L)), null, true);
		Map<Long, Set<Long>> result = new ReportQuoteCheckImpl().getResourceMap(checkQuote, new Object[0]);

		Map<Long, Set<Long>> expected = new HashMap<>();
		// 811 collects 901 from its scheme row and 904 from its task process; 812 gets only 902.
		expected.put(811L, new HashSet<>(Arrays.asList(901L, 904L)));
		expected.put(812L, new HashSet<>(Arrays.asList(902L)));
		assertEquals(expected, result);
	}

	/** A template assigned to an org with all its descendants is keyed by the requested descendant. */
	@Test
	public void treeAssignmentIsKeyedByTheCoveredEntity() {
		long modelId = 840101L, dimId = 840102L, viewId = 840103L;
		store("epm_model", "id", modelId, "number", "QM02", "shownumber", "QM02", "name", "QM02", "reporttype", "7");
		// An Entity dimension with its view, where E11 is a child of E1.
		store("epm_dimension", "id", dimId, "model", modelId, "number", "Entity", "membermodel", "epm_entitymembertree");
		store("eb_dimensionview", "id", viewId, "model", modelId, "dimension", dimId, "number", "V1");
		store("eb_viewmember", "id", 851L, "model", modelId, "dimension", dimId, "view", viewId, "memberid", 821L, "number", "E1");
		// The parent is given as the view member id 851, not as the member id 821.
		store("eb_viewmember", "id", 852L, "model", modelId, "dimension", dimId, "view", viewId, "memberid", 822L, "number", "E11",
				"parent", 851L);
		DynamicObject scheme = store("eb_rptscheme", "id", 845L, "orgview", viewId);
		store("eb_schemeassign", "id", 846L, "model", modelId, "scheme", scheme);
		// The ALL range assigns 905 to member 821 and its descendants.
		store("eb_templateorg", "id", 847L, "scheme", scheme, "org", 821L, "orgrange", RangeEnum.ALL.getIndStr(),
				"templatetype", "0", "template", 905L);

		// Only descendant 822 is requested, and the result is keyed by 822 rather than by 821.
		CheckQuote checkQuote = new CheckQuote(modelId, 1L, viewId, new HashSet<>(Arrays.asList(822L)), null, true);

		assertEquals(Collections.singletonMap(822L, Collections.singleton(905L)),
				new ReportQuoteCheckImpl().getResourceMap(checkQuote, new Object[0]));
	}
}
