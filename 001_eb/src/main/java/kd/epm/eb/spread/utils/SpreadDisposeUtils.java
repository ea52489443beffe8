package kd.epm.eb.spread.utils;

import java.util.Map;

/**
 * Clean-ups of the spreadsheet's own JSON before it is kept or exported.
 */
public class SpreadDisposeUtils {

	/**
	 * Takes the row filter off every sheet of the workbook JSON ("sheets" by name, each with its
	 * "rowFilter"), so the rows it hid are all there. Tells whether any sheet had one.
	 */
	@SuppressWarnings("unchecked")
	public static boolean removeRowFilter(Map<String, Object> spreadJson) {
		if (spreadJson == null)
			return false;
		Object sheets = spreadJson.get("sheets");
		// sheets must be a Map keyed by sheet name. A missing or other-shaped value gives false
		// and changes nothing.
		if (!(sheets instanceof Map))
			return false;
		boolean removed = false;
		for (Object sheet : ((Map<String, Object>) sheets).values()) {
			// The filter is removed in place on the given JSON. A sheet whose rowFilter is null
			// counts as having none.
			if (sheet instanceof Map && ((Map<String, Object>) sheet).remove("rowFilter") != null)
				removed = true;
		}
		return removed;
	}
}
