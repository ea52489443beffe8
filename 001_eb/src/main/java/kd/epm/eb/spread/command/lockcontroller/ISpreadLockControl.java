package kd.epm.eb.spread.command.lockcontroller;

/**
 * Locks cells of a report for one reason (its key names it in logs): on a dynamic template
 * through control, on a fixed one through controlfix.
 */
public interface ISpreadLockControl {

	/**
	 * The controllers here return their own class name as the key.
	 */
	String getLockKey();

	void control(SpreadLockContext lockContext);

	void controlfix(FixSpreadLockContext fixSpreadLockContext);
}
