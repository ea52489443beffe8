package kd.epm.eb.cube.dimension.saveop;

import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.epm.eb.cube.dimension.savevalidator.ChangeTypeMemberSaveValidator;

/**
 * Save operation for ChangeType dimension members; adds the ChangeType member checks.
 */
public class ChangeTypeMemberSaveOp extends DimensionMemberSaveOp {

	/**
	 * Does not call super, so this validator is the only one this hook adds.
	 */
	@Override
	public void onAddValidators(AddValidatorsEventArgs e) {
		e.addValidator(new ChangeTypeMemberSaveValidator());
	}
}
