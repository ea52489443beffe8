package kd.epm.eb.olap.service.view.bean.vo;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import kd.epm.eb.common.enums.AggOprtEnum;
import kd.epm.eb.olap.service.view.context.SaveMemberContext;

/** An account row of a member import sheet: its texts become the member's codes. */
class AccountMemberExcelVOTest {

	@Test
	void sheetTextsBecomeMemberCodes() {
		// A context without a model cache is enough for these text conversions.
		SaveMemberContext context = new SaveMemberContext(null, "Account", "epm_accountmembertree", "t_eb_structofacct", 0L);
		AccountMemberExcelVO row = new AccountMemberExcelVO();

		// 减 is the sheet text for subtract.
		row.transAggoprt("减", context);
		assertEquals(AggOprtEnum.SUBSTRACT.getSign(), row.getAggoprt());
		// an unknown sign leaves the aggregation as it was, an empty one means add
		row.transAggoprt("?", context);
		assertEquals(AggOprtEnum.SUBSTRACT.getSign(), row.getAggoprt());
		row.transAggoprt("", context);
		assertEquals(AggOprtEnum.ADD.getSign(), row.getAggoprt());

		// 费用 becomes account type code 50, and 贷 becomes direction -1.
		row.transAccountType("费用", context);
		row.transDirection("贷", context);
		assertEquals("50", row.getAccountType());
		assertEquals("-1", row.getDrcrdirect());
	}
}
