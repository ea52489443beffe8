package kd.epm.eb.cube.dimension.saveop;

import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.epm.eb.cube.dimension.savevalidator.YearMemberSaveValidator;

/**
 * Save operation for Year dimension members; adds the Year member checks.
 */
public class YearMemberSaveOp extends DimensionMemberSaveOp {

	/**
	 * Does not call super, so this validator is the only one this hook adds.
	 */
	@Override
	public void onAddValidators(AddValidatorsEventArgs e) {
		e.addValidator(new YearMemberSaveValidator());
	}
}
