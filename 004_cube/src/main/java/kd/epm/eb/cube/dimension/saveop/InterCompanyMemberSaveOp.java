package kd.epm.eb.cube.dimension.saveop;

import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.epm.eb.cube.dimension.savevalidator.InterCompanyMemberSaveValidator;

/**
 * Save operation for InternalCompany dimension members; adds the InternalCompany member checks.
 */
public class InterCompanyMemberSaveOp extends DimensionMemberSaveOp {

	/**
	 * Does not call super, so this validator is the only one this hook adds.
	 */
	@Override
	public void onAddValidators(AddValidatorsEventArgs e) {
		e.addValidator(new InterCompanyMemberSaveValidator());
	}
}
