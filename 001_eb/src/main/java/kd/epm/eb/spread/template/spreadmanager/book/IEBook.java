package kd.epm.eb.spread.template.spreadmanager.book;

import java.io.IOException;
import java.io.Serializable;
import java.util.Iterator;

import kd.epm.eb.spread.template.spreadmanager.sheet.ISheet;

/**
 * The sheets of a report, in order.
 */
public interface IEBook extends Serializable {

	/**
	 * Sheets are numbered from 0 up to getSheetCount() - 1.
	 */
	ISheet getSheet(int index);

	int getSheetCount();

	void addSheet(ISheet sheet);

	Iterator<ISheet> iterator();

	/**
	 * The book as the spreadsheet control reads it: every sheet with the rows and columns it
	 * really uses, its cells and its spans.
	 */
	String toJsonWithRealRowCol() throws IOException;
}
