package kd.epm.eb.spread.command.lockcontroller;

import kd.epm.eb.spread.template.ITemplateModel;
import kd.epm.eb.spread.template.spreadmanager.IEbSpreadManager;

/**
 * The lock context of a fixed template, whose controllers lock cells area by area through lock
 * styles.
 */
public class FixSpreadLockContext extends SpreadLockContext {

	public FixSpreadLockContext(IEbSpreadManager ebSpreadManager, ITemplateModel templateModel) {
		// Adds no state. It exists as the type that controlfix takes.
		super(ebSpreadManager, templateModel);
	}
}
