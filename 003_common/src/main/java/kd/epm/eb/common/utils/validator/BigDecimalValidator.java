package kd.epm.eb.common.utils.validator;

import java.math.BigDecimal;

/**
 * Checks that a text is a plain decimal number ("-12.50", "3"); grouping commas must be removed
 * before.
 */
public class BigDecimalValidator {

    private static final BigDecimalValidator INSTANCE = new BigDecimalValidator();

    public static BigDecimalValidator getInstance() {
        return INSTANCE;
    }

    public boolean isValid(String value) {
        // Null, empty and all-space texts are not valid.
        if (value == null || value.trim().isEmpty()) {
            return false;
        }
        try {
            // The text is trimmed first, so surrounding spaces pass; exponent forms such as "1E5"
            // pass too.
            new BigDecimal(value.trim());
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }
}
