/*
 * Shared workspace of the style controllers for one report: the constructor takes the spread
 * manager, the template and form are set afterwards, and each controller reads these inputs and
 * appends its decisions to the result lists. The lists are final and handed out live by their
 * getters, so controllers add to them in place and later controllers see what earlier ones added.
 * Nothing here applies the results to the spreadsheet itself.
 */
package kd.epm.eb.spread.command.stylecontroller;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import kd.bos.form.IFormView;
import kd.epm.eb.spread.command.style.AreasStyle;
import kd.epm.eb.spread.template.ITemplateModel;
import kd.epm.eb.spread.template.spreadmanager.IEbSpreadManager;
import kd.epm.eb.spread.template.spreadmanager.sheet.ECell;

/**
 * What the style controllers of a report work on (spread manager, template, form) and what they
 * decide: styles per cell block, rows and columns to fit, column widths and row heights, and the
 * cells that get a drop-down list (enum) or a selector (F7) for their metric.
 */
public class SpreadStyleControlContext {

	private IEbSpreadManager ebSpreadManager;

	/**
	 * Null until setTemplateModel is called, so controllers that read it must allow for null.
	 */
	private ITemplateModel templateModel;

	private IFormView formView;

	/**
	 * Styles from every controller collect here in the order they are added; duplicate and
	 * overlapping areas are kept as they come.
	 */
	private final List<AreasStyle> areasStyles = new ArrayList<>(16);

	private final List<Integer> autofitrows = new ArrayList<>(16);

	private final List<Integer> autofitcols = new ArrayList<>(16);

	/**
	 * Column widths here and row heights below, each entry giving one size for a group of indices.
	 */
	private final List<RowColsWidth> colsWidths = new ArrayList<>(16);

	private final List<RowColsWidth> rowsheigths = new ArrayList<>(16);

	private final List<ECell> rowEnumCells = new ArrayList<>(16);

	private final List<ECell> colEnumCells = new ArrayList<>(16);

	private final List<ECell> rowF7EnumCells = new ArrayList<>(16);

	private final List<ECell> colF7EnumCells = new ArrayList<>(16);

	public SpreadStyleControlContext(IEbSpreadManager ebSpreadManager) {
		this.ebSpreadManager = ebSpreadManager;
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

	public List<AreasStyle> getAreasStyles() {
		return areasStyles;
	}

	public List<Integer> getAutofitrows() {
		return autofitrows;
	}

	public List<Integer> getAutofitcols() {
		return autofitcols;
	}

	public List<RowColsWidth> getColsWidths() {
		return colsWidths;
	}

	public List<RowColsWidth> getRowsheigths() {
		return rowsheigths;
	}

	public List<ECell> getRowEnumCells() {
		return rowEnumCells;
	}

	public List<ECell> getColEnumCells() {
		return colEnumCells;
	}

	public List<ECell> getRowF7EnumCells() {
		return rowF7EnumCells;
	}

	public List<ECell> getColF7EnumCells() {
		return colF7EnumCells;
	}

	/**
	 * One width (or height) for some columns (or rows).
	 */
	public static class RowColsWidth implements Serializable {

		private static final long serialVersionUID = 1L;

		private final List<Integer> rowcols;

		private final int width;

		/**
		 * Stores the given list itself, so later changes the caller makes to that list show in
		 * this entry.
		 */
		public RowColsWidth(List<Integer> rowcols, int width) {
			this.rowcols = rowcols;
			this.width = width;
		}

		public List<Integer> getRowcols() {
			return rowcols;
		}

		public int getWidth() {
			return width;
		}
	}
}
