/*
 * Saves account members and control rules for model 88001 and builds control params with just an
 * account path. It then checks which rule each param is given, and how the no-rule case of model
 * 88002 behaves with the flag false or true.
 */
package kd.epm.eb.control.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.common.model.BizModel;
import kd.epm.eb.common.model.Dimension;
import kd.epm.eb.common.model.Member;
import kd.epm.eb.control.face.IControlParam;
import kd.epm.eb.control.impl.model.ControlParam;

/**
 * The control rule of a control line: the rule on the nearest account of the line's account path
 * wins over one on a farther parent; an account no rule names takes the model's default rule; a
 * model with no rule at all is not controlled on a bill, and a rule query for it is refused
 * (EB090002).
 */
public class BgControlRuleUtilsTest {

	/**
	 * Saves an account member with a fixed id and number so that a rule's accounts entry can point
	 * at it.
	 */
	private static DynamicObject account(long id, String number) {
		DynamicObject account = BusinessDataServiceHelper.newDynamicObject("epm_accountmembertree");
		account.set("id", id);
		account.set("number", number);
		SaveServiceHelper.save(new DynamicObject[] { account });
		return account;
	}

	/**
	 * Each rule is enabled ("1") with control type and period class 0. It gets an accounts row
	 * only when an account is given; the default rule gets none.
	 */
	private static void rule(long modelId, String number, boolean isDefault, DynamicObject account) {
		DynamicObject rule = BusinessDataServiceHelper.newDynamicObject(BgControlRuleUtils.RULE_ENTITY);
		rule.set("model", modelId);
		rule.set("number", number);
		rule.set("isdefault", isDefault);
		rule.set("status", "1");
		rule.set("controltype", 0);
		rule.set("periodclassify", 0);
		if (account != null) {
			rule.getDynamicObjectCollection("accounts").addNew().set("account", account);
		}
		SaveServiceHelper.save(new DynamicObject[] { rule });
	}

	/**
	 * Builds a param with only a model and an account member. The account's number is the last
	 * segment of its "!"-separated long number: "A!A1!A11!A111" yields A111, with ancestors A, A1
	 * and A11.
	 */
	private static IControlParam param(long modelId, String accountLongNumber) {
		DynamicObject model = BusinessDataServiceHelper.newDynamicObject("epm_model");
		model.set("id", modelId);
		model.set("name", "M" + modelId);
		ControlParam param = new ControlParam();
		param.setBizModel(new BizModel(model));
		String[] path = accountLongNumber.split("!");
		Member account = new Member(null, path[path.length - 1], path[path.length - 1]);
		account.setLongNumber(accountLongNumber);
		account.setDimension(new Dimension(1L, "Account", "Account"));
		param.setMember(true, account);
		return param;
	}

	@Test
	public void nearestAccountRuleThenDefaultThenNoControl() {
		long modelId = 88001L;
		// Model 88001 gets a default rule plus rules on A1 and A11, two ancestors at different
		// depths of the same path.
		rule(modelId, "DEFAULT", true, null);
		rule(modelId, "R_A1", false, account(88011L, "A1"));
		rule(modelId, "R_A11", false, account(88012L, "A11"));

		// A111's path holds both A1 and A11; A11 is nearer, so R_A11 is expected. B1's path names
		// no ruled account, so it falls to DEFAULT.
		IControlParam deep = param(modelId, "A!A1!A11!A111");
		IControlParam other = param(modelId, "B!B1");
		BgControlRuleUtils.getInterface().queryControlRule(null, Arrays.asList(deep, other));
		assertEquals("R_A11", deep.getSetting().getRuleNumber());
		assertEquals("DEFAULT", other.getSetting().getRuleNumber());
		assertTrue(other.getSetting().isDefault());
		assertFalse(deep.getSetting().isNoCtrl());

		// Model 88002 has no rules at all.
		IControlParam noRule = param(88002L, "A!A1");
		BgControlRuleUtils.getInterface().queryControlRule(null, Collections.singletonList(noRule));
		// With true the check returns, and the setting then reads as not controlled. With false,
		// the same param makes the check throw EB090002.
		BgControlRuleUtils.getInterface().checkHasCtrlRule(null, Collections.singletonList(noRule), true);
		assertTrue(noRule.getSetting().isNoCtrl());
		KDBizException e = assertThrows(KDBizException.class,
				() -> BgControlRuleUtils.getInterface().checkHasCtrlRule(null, Collections.singletonList(noRule), false));
		assertEquals("EB090002", e.getErrorCode().getCode());
	}
}
