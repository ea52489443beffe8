package kd.epm.eb.cube.dimension.saveop;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.epm.eb.common.enums.ApplicationTypeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.cube.dimension.savevalidator.UserDefinedMemberSaveValidator;

/**
 * Save operation for Project dimension members; most hooks only delegate to the base class.
 */
public class UserDefineMemberSaveOp extends DimensionMemberSaveOp {

	@Override
	public void onAddValidators(AddValidatorsEventArgs e) {
		e.addValidator(new UserDefinedMemberSaveValidator());
	}

	@Override
	public void beginOperationTransaction(BeginOperationTransactionArgs e) {
		super.beginOperationTransaction(e);
	}

	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		super.onPreparePropertys(e);
	}

	@Override
	public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
		super.beforeExecuteOperationTransaction(e);
	}

	@Override
	public void endOperationTransaction(EndOperationTransactionArgs e) {

		//项目
		DynamicObject savedMember = e.getDataEntities()[0];
		// View member properties are synced only on edit and only when the model's report type is
		// BGMD. This runs before the base end-of-transaction handling, so the base logic sees the
		// synced state.
		if(!isAdd
				&& ApplicationTypeEnum.BGMD.getIndex().equals( savedMember.getString( "model.reporttype" ) ) ){
			updateViewMemberProperties(e.getDataEntities()[0]);
		}

		super.endOperationTransaction(e);
	}

	@Override
	public SysDimensionEnum getCurrentDimensionEnum() {
		return SysDimensionEnum.Project;
	}
}
