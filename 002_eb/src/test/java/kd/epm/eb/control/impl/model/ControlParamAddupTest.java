package kd.epm.eb.control.impl.model;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.eb.common.enums.BgControlSettingTypeEnum;
import kd.epm.eb.common.model.BizModel;
import kd.epm.eb.common.model.Dimension;
import kd.epm.eb.common.model.Member;
import kd.epm.eb.control.face.IControlParam;
import kd.epm.eb.control.utils.BalanceCheckUtils;

/**
 * Cumulative (month add-up) control: the balance is the smallest one over the current and the later
 * periods that hold values, so a budget cut in a later month can make a request go beyond.
 */
public class ControlParamAddupTest {

	@Test
	public void laterBudgetCutLimitsCumulativeBalance() {
		ControlParam param = addupParam("FY2024.M02", BgControlSettingTypeEnum.MONTH_ADDUP);
		param.setDefaultZero(true);
		param.setAmend(new BigDecimal("40"));

		param.getBudgetValues().put("FY2024.M01", new BigDecimal("100"));
		param.getBudgetValues().put("FY2024.M02", BigDecimal.ZERO);
		param.getBudgetValues().put("FY2024.M03", new BigDecimal("-50"));
		param.getBudgetValues().put("FY2024.M04", new BigDecimal("1000"));
		param.getActualValues().computeIfAbsent("Occupation", k -> new HashMap<>()).put("FY2024.M01", new BigDecimal("30"));

		param.calc(null, (java.util.Map<String, java.util.Map<String, BigDecimal>>) null, null, null, null, null, null, null);

		// up to M02: 100 - 30 = 70; up to M03: 50 - 30 = 20, and 40 goes beyond it by 20 (M04 is
		// later than every period checked)
		assertEquals(0, new BigDecimal("20").compareTo(param.getBalance()));
		assertTrue(param.isBeyondBudget());
		assertEquals(0, new BigDecimal("20").compareTo(param.getBeyondBalanceValue()));
	}

	/** A cumulative param of the non-EB model 81002 at this budget period, every member set. */
	private static ControlParam addupParam(String period, BgControlSettingTypeEnum type) {
		DynamicObject modelObj = BusinessDataServiceHelper.newDynamicObject("epm_model");
		modelObj.set("id", 81002L);
		modelObj.set("reporttype", "7");
		BizModel model = new BizModel(modelObj);
		List<Dimension> dims = Arrays.asList(new Dimension(1L, "Entity", "Entity"), new Dimension(2L, "Account", "Account"),
				new Dimension(3L, "BudgetPeriod", "BudgetPeriod"), new Dimension(4L, "ChangeType", "ChangeType"));
		model.setDimension(dims);
		ControlParam param = new ControlParam();
		param.setBizModel(model);
		String[] numbers = { "E01", "A01", period, "Occupation" };
		for (int i = 0; i < dims.size(); i++) {
			Member member = new Member(dims.get(i));
			member.setNumber(numbers[i]);
			param.setMember(true, member);
			param.setMember(false, member);
		}
		BgControlSetting setting = BgControlSetting.createDefault();
		setting.setSettingType(type);
		param.setSetting(setting);
		return param;
	}

	@Test
	public void quarterAmountAddsUpQuartersNotMonths() {
		String stem = "81002!Entity_E01!Account_A01!BudgetPeriod_";
		Map<String, BigDecimal> amends = new TreeMap<>();
		amends.put(stem + "FY2024.M01!", new BigDecimal("10"));
		amends.put(stem + "FY2024.M02!", new BigDecimal("20"));
		// the months rolled up to their quarter
		amends.put(stem + "FY2024.Q1!", new BigDecimal("30"));
		amends.put(stem + "FY2024.Q2!", new BigDecimal("5"));
		Map<String, List<IControlParam>> params = Collections.singletonMap(stem + "FY2024.Q2!",
				Collections.singletonList(addupParam("FY2024.Q2", BgControlSettingTypeEnum.QUARTER_ADDUP)));

		BalanceCheckUtils.calcSumPeriodAmount(null, amends, null, params, new HashMap<>(), null);

		// Q2 up to date: Q1 30 + Q2 5; the months are not counted again
		assertEquals(0, new BigDecimal("35").compareTo(amends.get(stem + "FY2024.Q2!")));
		assertEquals(0, new BigDecimal("30").compareTo(amends.get(stem + "FY2024.M02!")));
	}

	@Test
	public void queriedBalanceWithoutOccupationIsCalculated() {
		ControlParam param = addupParam("FY2024.M01", BgControlSettingTypeEnum.MONTH_ADDUP);
		param.setQueryBalanceAndBudOccFlag(true);
		param.setAmend(new BigDecimal("40"));
		param.getBudgetValues().put("FY2024.M01", new BigDecimal("100"));

		param.calc(null, (java.util.Map<String, java.util.Map<String, BigDecimal>>) null, null, null, null, null, null, null);

		// no occupation and none in transit: the whole budget is left
		assertEquals(0, new BigDecimal("100").compareTo(param.getBalance()));
	}

	@Test
	public void quarterToDateTypeIsReadBackFromTheStoredRule() {
		BgControlSetting setting = BgControlSetting.createDefault();
		setting.setSettingType(BgControlSettingTypeEnum.QUARTER_BY_YEAR_CURR_GROSS);

		assertEquals(BgControlSettingTypeEnum.QUARTER_BY_YEAR_CURR_GROSS, setting.getSettingType());
	}
}
