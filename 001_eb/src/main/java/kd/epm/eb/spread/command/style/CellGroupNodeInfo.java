package kd.epm.eb.spread.command.style;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A column of the sheet that opens or closes a group of the columns after it: its column, how
 * many columns it groups, its level and whether the group is collapsed.
 */
public class CellGroupNodeInfo implements Serializable {

	private static final long serialVersionUID = 1L;

	private int col;

	private int count;

	private int level;

	private boolean collapsed;

	/**
	 * Values are stored without checks, and there are no setters.
	 */
	public CellGroupNodeInfo(int col, int count, int level, boolean collapsed) {
		this.col = col;
		this.count = count;
		this.level = level;
		this.collapsed = collapsed;
	}

	public Map<String, Object> toValueMap() {
		// A LinkedHashMap keeps the keys in the order they are put: col, count, level, collapsed.
		Map<String, Object> map = new LinkedHashMap<>(4);
		map.put("col", col);
		map.put("count", count);
		map.put("level", level);
		map.put("collapsed", collapsed);
		return map;
	}
}
