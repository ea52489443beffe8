package kd.epm.eb.spread.command.rangedefined;

import java.io.Serializable;

import kd.epm.eb.spread.template.spreadmanager.sheet.ECell;

/**
 * A formula for the spreadsheet to put in a cell; without a formula of its own it takes the
 * cell's.
 */
public class FormulaCell implements Serializable {

	private static final long serialVersionUID = 1L;

	private int r;

	private int c;

	private String f;

	public FormulaCell(ECell cell, String formula) {
		this.r = cell.getRow();
		this.c = cell.getCol();
		// A null formula falls back to the cell's own formula, which may itself be null; an empty
		// string is kept as given.
		this.f = formula != null ? formula : cell.getFormula();
	}

	public int getR() {
		return r;
	}

	public int getC() {
		return c;
	}

	public String getF() {
		return f;
	}
}
