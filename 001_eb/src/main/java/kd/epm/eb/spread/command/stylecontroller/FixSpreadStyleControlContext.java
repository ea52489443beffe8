/*
 * A style context for fixed templates that gets its template model when it is built, so
 * fixed-template controllers can read it at once without a separate setter call.
 */
package kd.epm.eb.spread.command.stylecontroller;

import kd.epm.eb.spread.template.ITemplateModel;
import kd.epm.eb.spread.template.spreadmanager.IEbSpreadManager;

/**
 * The style context of a fixed template.
 */
public class FixSpreadStyleControlContext extends SpreadStyleControlContext {

	public FixSpreadStyleControlContext(IEbSpreadManager ebSpreadManager, ITemplateModel templateModel) {
		super(ebSpreadManager);
		setTemplateModel(templateModel);
	}
}
