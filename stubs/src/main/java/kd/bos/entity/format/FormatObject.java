package kd.bos.entity.format;

import java.io.Serializable;

/** Stand-in for the host platform's formats a user chose: the date pattern and the number separators. */
public class FormatObject implements Serializable {

	private static final long serialVersionUID = 1L;

	private String datePattern = "yyyy-MM-dd";
	private char groupingSeparator = ',';
	private char decimalSeparator = '.';

	public String getDatePattern() {
		return datePattern;
	}

	public void setDatePattern(String datePattern) {
		this.datePattern = datePattern;
	}

	public char getGroupingSeparator() {
		return groupingSeparator;
	}

	public void setGroupingSeparator(char groupingSeparator) {
		this.groupingSeparator = groupingSeparator;
	}

	public char getDecimalSeparator() {
		return decimalSeparator;
	}

	public void setDecimalSeparator(char decimalSeparator) {
		this.decimalSeparator = decimalSeparator;
	}
}
