package kd.epm.eb.common.utils.base;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;

import org.junit.jupiter.api.Test;

class ObjUtilsTest {

	/**
	 * A Double, a BigDecimal or a decimal string converts to its whole part.
	 */
	@Test
	void decimalNumbersAndStringsConvert() {
		assertEquals(Integer.valueOf(3), ObjUtils.getInteger(3.0d));
		assertEquals(Integer.valueOf(2), ObjUtils.getInteger("2.5"));
		assertEquals(Long.valueOf(7), ObjUtils.getLong(new BigDecimal("7.00")));
	}
}
