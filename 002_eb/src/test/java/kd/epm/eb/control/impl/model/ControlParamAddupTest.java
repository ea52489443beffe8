package kd.epm.eb.control.impl.model;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.eb.common.enums.BgControlSettingTypeEnum;
import kd.epm.eb.common.model.BizModel;
import kd.epm.eb.common.model.Dimension;
import kd.epm.eb.common.model.Member;

/**
 * Cumulative (month add-up) control: the balance is the smallest one over the current and the later
 * periods that hold values, so a budget cut in a later month can make a request go beyond.
 */
public class ControlParamAddupTest {

	@Test
	public void laterBudgetCutLimitsCumulativeBalance() {
		DynamicObject modelObj = BusinessDataServiceHelper.newDynamicObject("epm_model");
		modelObj.set("id", 81001L);
		modelObj.set("reporttype", "7");
		BizModel model = new BizModel(modelObj);
		List<Dimension> dims = Arrays.asList(new Dimension(1L, "Entity", "Entity"), new Dimension(2L, "Account", "Account"),
				new Dimension(3L, "BudgetPeriod", "BudgetPeriod"), new Dimension(4L, "ChangeType", "ChangeType"));
		model.setDimension(dims);

		ControlParam param = new ControlParam();
		param.setBizModel(model);
		String[] numbers = { "E01", "A01", "FY2024.M02", "Occupation" };
		for (int i = 0; i < dims.size(); i++) {
			Member member = new Member(dims.get(i));
			member.setNumber(numbers[i]);
			param.setMember(true, member);
			param.setMember(false, member);
		}
		BgControlSetting setting = BgControlSetting.createDefault();
		setting.setSettingType(BgControlSettingTypeEnum.MONTH_ADDUP);
		param.setSetting(setting);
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
}
