package kd.epm.eb.control.face;

/**
 * 控制结果的原因：the control line that caused the result.
 */
public interface IResultCause {

	IControlParam getControlParam();

	/**
	 * true when the line goes beyond its budget and the setting forbids it; false when it only
	 * warns.
	 */
	boolean isBeyond();
}
