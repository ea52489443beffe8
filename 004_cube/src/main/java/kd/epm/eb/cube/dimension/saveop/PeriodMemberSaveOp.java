package kd.epm.eb.cube.dimension.saveop;

import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.epm.eb.cube.dimension.savevalidator.PeriodMemberSaveValidator;

/**
 * Save operation for Period dimension members; adds the Period member checks.
 */
public class PeriodMemberSaveOp extends DimensionMemberSaveOp {

	/**
	 * Does not call super, so this validator is the only one this hook adds.
	 */
	@Override
	public void onAddValidators(AddValidatorsEventArgs e) {
		e.addValidator(new PeriodMemberSaveValidator());
	}
}
