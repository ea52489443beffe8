package kd.epm.eb.control.face;

/**
 * What a control call works on: a bill (by id, object or entries) or a set of members.
 */
public interface ICalcParameter {

	String getBizId();

	String getBizNumber();

	/**
	 * true when the parameter holds enough to work on.
	 */
	boolean check();
}
