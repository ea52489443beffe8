package kd.epm.eb.business.bizrule;

import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.epm.eb.business.TestModel;
import kd.epm.eb.common.utils.UpdateRecordHelper;
import kd.epm.eb.olap.impl.bizrule.RuleService;

/** Listing the rules of a model not yet upgraded runs the old-rule update service first and records it. */
class OldRuleUpdateTest {

	@Test
	void listingRulesUpdatesOldRulesOnce() {
		// Rows of this model take ids from 88400001 up.
		TestModel model = new TestModel(88400L, 88400000L);
		model.saveModel("OLDRULE", "1", null);
		model.saveDimensions(new String[][]{{"Entity", "epm_entitymembertree", "E1"}, {"Account", "epm_accountmembertree", "A1"}});
		model.row("eb_bizruleset", "model", model.id, "number", "R1", "name", "R1", "status", Boolean.TRUE,
				"bizctrlrange", 88401L, "formulastring", "", "usescope", "", "ifhasnotparam", Boolean.FALSE);

		// the rule has no left side, so the list stops at the formula check that comes after the update
		KDBizException e = assertThrows(KDBizException.class,
				() -> RuleService.getInstance().listRule(new QFilter("bizctrlrange", "=", 88401L), false, null));
		assertTrue(e.getMessage().contains("R1"), e.getMessage());
		// The update is recorded under "oldrule_" + model id even though the listing then threw,
		// so the update ran before the check.
		assertTrue(UpdateRecordHelper.isUpdated("oldrule_" + model.id));
	}
}
