package kd.epm.eb.control.face;

import java.math.BigDecimal;
import java.util.Map;
import java.util.Set;

import kd.epm.eb.common.model.BizModel;
import kd.epm.eb.common.model.Member;

/**
 * An amount that takes budget on a member combination of a control model: a control line of the
 * current call, or a control record kept from earlier calls.
 */
public interface IControlAmount {

	BizModel getBizModel();

	/**
	 * @param bg true for the member on the budget side (after mapping), false for the member the
	 *           bill asked for
	 */
	Member getMember(boolean bg, String dimension);

	/**
	 * true when the amount only occupies budget; false when it is executed.
	 */
	boolean isOccupation();

	/**
	 * Keys of the budget member combinations above this one (its own key left out), built over the
	 * members that hold data (model id to "dimension_member").
	 */
	Set<String> getParentMemberkeyByBudget(Map<Long, Set<String>> dimTree);

	/**
	 * The amount that takes budget.
	 */
	BigDecimal getOccValue();

	/**
	 * The budget-side members as JSON (dimension number to member number); "" when unknown.
	 */
	String getBgMemberJson();

	/**
	 * "requesting organisation id!requesting account id", 0 for one that is not set.
	 */
	String getReqKey();

	/**
	 * The account that asked for the budget.
	 */
	Member getReqAccountOcc();

	/**
	 * The organisation that asked for the budget.
	 */
	Member getReqOrgUnitOcc();
}
