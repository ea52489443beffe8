package kd.epm.eb.spread.command.stylecontroller;

/**
 * Sets one kind of style on a report: on a dynamic template through control, on a fixed one
 * through controlFix. A controller made for one kind of template leaves the other kind as it is.
 */
public interface ISpreadStyleControl {

	/**
	 * Both methods default to doing nothing, so a controller overrides only the one for its kind
	 * of template.
	 */
	default void control(SpreadStyleControlContext styleControlContext) {
		// a controller for fixed templates has nothing to set on a dynamic one
	}

	default void controlFix(FixSpreadStyleControlContext styleControlContext) {
		// a controller for dynamic templates has nothing to set on a fixed one
	}
}
