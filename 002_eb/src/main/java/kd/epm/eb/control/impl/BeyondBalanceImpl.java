package kd.epm.eb.control.impl;

import kd.epm.eb.control.face.IControlParameter;
import kd.epm.eb.control.face.IControlResult;

/**
 * @desc 是否超预算：按预占、执行的流程计算并校验余额（参数已开启只校验余额，不写管控记录），
 * 超出时不报错，结果（超出原因）返回给调用方
 */
public class BeyondBalanceImpl extends RequestBudgetImpl {

	public BeyondBalanceImpl(IControlParameter parameter) {
		super(parameter);
	}

	public IControlResult isBeyond() {
		return requestBudget();
	}

	/**
	 * Left empty so an over-budget result does not throw. isBeyond hands the result, beyond or
	 * not, back to the caller.
	 */
	@Override
	protected void checkResult(IControlParameter parameter) {
		// the result, beyond or not, goes back to the caller
	}
}
