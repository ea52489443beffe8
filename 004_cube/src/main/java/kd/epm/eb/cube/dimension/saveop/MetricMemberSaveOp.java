package kd.epm.eb.cube.dimension.saveop;

import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.epm.eb.cube.dimension.savevalidator.MetricMemberSaveValidator;

/**
 * Save operation for Metric dimension members; adds the Metric member checks.
 */
public class MetricMemberSaveOp extends DimensionMemberSaveOp {

	/**
	 * Does not call super, so this validator is the only one this hook adds.
	 */
	@Override
	public void onAddValidators(AddValidatorsEventArgs e) {
		e.addValidator(new MetricMemberSaveValidator());
	}
}
