package kd.epm.eb.ebSpread.common.variant;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Date;
import java.util.Objects;

/**
 * The value of a spreadsheet cell: nothing, text, a number or a date. Numbers compare by value
 * (1 and 1.00 are equal), other values by their text. encryptVariant stands for a value the user
 * may not see.
 */
public class Variant implements Serializable, Comparable<Variant> {

	private static final long serialVersionUID = 1L;

	/**
	 * One shared value; it compares and hashes by its text "******".
	 */
	public static final Variant encryptVariant = new Variant("******");

	private final Object value;

	public Variant() {
		this.value = null;
	}

	public Variant(Object value) {
		// Wrapping a Variant takes its inner value, so Variants are never nested.
		this.value = value instanceof Variant ? ((Variant) value).value : value;
	}

	public Object getValue() {
		return value;
	}

	public boolean isNull() {
		return value == null;
	}

	public boolean isEmpty() {
		// Only "" is empty; text of blanks is not.
		return value == null || (value instanceof String && ((String) value).isEmpty());
	}

	public boolean isNumber() {
		return value instanceof Number;
	}

	public boolean isDate() {
		return value instanceof Date;
	}

	public BigDecimal toBigDecimal() {
		if (value instanceof BigDecimal)
			return (BigDecimal) value;
		if (value instanceof Number)
			return new BigDecimal(value.toString());
		return null;
	}

	@Override
	public int compareTo(Variant o) {
		Object other = o == null ? null : o.value;
		// Null sorts first, and a null argument counts as a null value.
		if (value == null || other == null) {
			if (value == other)
				return 0;
			return value == null ? -1 : 1;
		}
		if (value instanceof Number && other instanceof Number)
			return toBigDecimal().compareTo(o.toBigDecimal());
		if (value instanceof Date && other instanceof Date)
			return ((Date) value).compareTo((Date) other);
		// Mixed kinds compare by text: the number 10 against the text "9" gives "10" before "9".
		return value.toString().compareTo(other.toString());
	}

	@Override
	public boolean equals(Object o) {
		if (this == o)
			return true;
		if (!(o instanceof Variant))
			return false;
		return compareTo((Variant) o) == 0;
	}

	@Override
	public int hashCode() {
		if (value instanceof Number)
			return toBigDecimal().stripTrailingZeros().hashCode();
		if (value != null) {
			// text with the same digits as a number compares equal to it, so it must hash alike
			try {
				return new BigDecimal(value.toString()).stripTrailingZeros().hashCode();
			} catch (NumberFormatException e) {
				// not numeric text
			}
		}
		// Non-numeric values hash by text, as they compare.
		return Objects.hashCode(value == null ? null : value.toString());
	}

	@Override
	public String toString() {
		if (value == null)
			return "";
		// toPlainString keeps 1E+3 as "1000".
		if (value instanceof BigDecimal)
			return ((BigDecimal) value).toPlainString();
		return value.toString();
	}
}
