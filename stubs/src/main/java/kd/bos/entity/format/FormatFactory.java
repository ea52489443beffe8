// Part of the host platform stand-in (stubs/, see README): not the platform's own code.
package kd.bos.entity.format;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.Format;
import java.text.SimpleDateFormat;

/**
 * Stand-in for the host platform's factory of value formatters: for a kind of value, the formatter
 * that turns a user's {@link FormatObject} into a java.text.Format.
 */
public abstract class FormatFactory {

	private static final FormatFactory NUMBER = new FormatFactory() {
		@Override
		public Format getFormat(FormatObject fo) {
			DecimalFormatSymbols symbols = new DecimalFormatSymbols();
			symbols.setGroupingSeparator(fo.getGroupingSeparator());
			symbols.setDecimalSeparator(fo.getDecimalSeparator());
			return new DecimalFormat("#,##0.00", symbols);
		}
	};

	private static final FormatFactory DATE = new FormatFactory() {
		@Override
		public Format getFormat(FormatObject fo) {
			return new SimpleDateFormat(fo.getDatePattern());
		}
	};

	public static FormatFactory get(FormatTypes type) {
		switch (type) {
			case Number:
				return NUMBER;
			case Date:
				return DATE;
			default:
				return null;
		}
	}

	public abstract Format getFormat(FormatObject fo);
}
