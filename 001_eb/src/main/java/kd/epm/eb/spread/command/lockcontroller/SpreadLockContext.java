package kd.epm.eb.spread.command.lockcontroller;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.IFormView;
import kd.epm.eb.spread.command.style.AreasStyle;
import kd.epm.eb.spread.template.ITemplateModel;
import kd.epm.eb.spread.template.spreadmanager.IEbSpreadManager;

/**
 * What the lock controllers of a report work on: the spread manager, the template and the form,
 * and what they decide: cells to lock ({row, col}), lock styles, and whether the controllers after
 * the current one are to be skipped.
 */
public class SpreadLockContext {

	private IEbSpreadManager ebSpreadManager;

	private ITemplateModel templateModel;

	/**
	 * Not set by the constructor, so it stays null until setFormView is called.
	 */
	private IFormView formView;

	private boolean stopcommand;

	/**
	 * Never null: the lists are made here and the getters return the live lists, so controllers
	 * add to them directly.
	 */
	private final List<Integer[]> lockCells = new ArrayList<>(16);

	private final List<AreasStyle> areasStyles = new ArrayList<>(16);

	public SpreadLockContext(IEbSpreadManager ebSpreadManager, ITemplateModel templateModel) {
		this.ebSpreadManager = ebSpreadManager;
		this.templateModel = templateModel;
	}

	public IEbSpreadManager getEbSpreadManager() {
		return ebSpreadManager;
	}

	public void setEbSpreadManager(IEbSpreadManager ebSpreadManager) {
		this.ebSpreadManager = ebSpreadManager;
	}

	public ITemplateModel getTemplateModel() {
		return templateModel;
	}

	public void setTemplateModel(ITemplateModel templateModel) {
		this.templateModel = templateModel;
	}

	public IFormView getFormView() {
		return formView;
	}

	public void setFormView(IFormView formView) {
		this.formView = formView;
	}

	public boolean isStopcommand() {
		return stopcommand;
	}

	public void setStopcommand(boolean stopcommand) {
		this.stopcommand = stopcommand;
	}

	/** Cells a controller locks, each {row, col}; those of every controller are kept. */
	public void setLockCells(List<Integer[]> cells) {
		// Despite its name this appends. A null list is ignored, earlier cells stay, and
		// duplicates are not removed.
		if (cells != null)
			lockCells.addAll(cells);
	}

	public List<Integer[]> getLockCells() {
		return lockCells;
	}

	public List<AreasStyle> getAreasStyles() {
		return areasStyles;
	}
}
