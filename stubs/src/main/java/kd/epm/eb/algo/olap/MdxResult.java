package kd.epm.eb.algo.olap;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Stand-in for the platform's MDX calculation engine (kd.epm.eb.algo.olap, which can't be had): the cells a
 * query gave back.
 */
public class MdxResult {

	private final List<Cell> cells;

	public MdxResult(List<Cell> cells) {
		this.cells = new ArrayList<>(cells);
	}

	public int getCellCount() {
		return cells.size();
	}

	public Iterator<Cell> getCellIterator() {
		return cells.iterator();
	}
}
