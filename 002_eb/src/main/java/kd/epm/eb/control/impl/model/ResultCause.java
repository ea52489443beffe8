/*
 * An immutable pairing of a control line with a flag saying whether it went beyond its limit; the
 * private constructor means instances are made only through createFromControlParam.
 */
package kd.epm.eb.control.impl.model;

import kd.epm.eb.control.face.IControlParam;
import kd.epm.eb.control.face.IResultCause;

public class ResultCause implements IResultCause {

	private final IControlParam controlParam;

	private final boolean beyond;

	private ResultCause(IControlParam controlParam, boolean beyond) {
		this.controlParam = controlParam;
		this.beyond = beyond;
	}

	public static ResultCause createFromControlParam(IControlParam controlParam, boolean beyond) {
		return new ResultCause(controlParam, beyond);
	}

	@Override
	public IControlParam getControlParam() {
		return controlParam;
	}

	@Override
	public boolean isBeyond() {
		return beyond;
	}
}
