package kd.epm.eb.spread.utils.ReportVar;

import kd.bos.exception.KDBizException;

/**
 * A template variable that can't be given a value (for example, no value set for the task).
 */
public class VarException extends KDBizException {

	/**
	 * The serial version is fixed so serialized instances stay readable while the fields stay the
	 * same.
	 */
	private static final long serialVersionUID = 1L;

	public VarException(String message) {
		super(message);
	}
}
