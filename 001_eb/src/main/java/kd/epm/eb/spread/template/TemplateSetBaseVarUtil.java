package kd.epm.eb.spread.template;

import java.util.List;

/**
 * Checks of the member a template's page dimension is opened with.
 */
public class TemplateSetBaseVarUtil {

	/**
	 * The member the page dimension may show: the chosen one when it is within the dimension's
	 * range (filterIds), otherwise the first member of the range. A dimension without a range keeps
	 * the chosen member. A member other than the chosen one tells the caller to lock the dimension.
	 */
	public static Long doPageDimControlInValid(ITemplateModel templateModel, String dimNumber, Long memberId, List<Long> filterIds) {
		if (filterIds == null || filterIds.isEmpty() || filterIds.contains(memberId)) {
			return memberId;
		}
		// E.g. range [5, 7] and member 9 give 5; a null member outside the range also gives the
		// first.
		return filterIds.get(0);
	}
}
