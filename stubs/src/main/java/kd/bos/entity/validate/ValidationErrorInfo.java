// Part of the host platform stand-in (stubs/, see README): not the platform's own code.
package kd.bos.entity.validate;

import java.io.Serializable;

/**
 * Stand-in for the host platform's one message of a validation or operation: which data entity
 * (primary key and index), which entry row, a code, a title, the text and its level. Printed as its
 * text.
 */
public class ValidationErrorInfo implements Serializable {

	private static final long serialVersionUID = 1L;

	private final String entryKey;
	private final Object pkValue;
	private final int dataEntityIndex;
	private final int rowIndex;
	private final String errorCode;
	private final String title;
	private final String message;
	private final ErrorLevel level;

	public ValidationErrorInfo(String entryKey, Object pkValue, int dataEntityIndex, int rowIndex, String errorCode,
			String title, String message, ErrorLevel level) {
		this.entryKey = entryKey;
		this.pkValue = pkValue;
		this.dataEntityIndex = dataEntityIndex;
		this.rowIndex = rowIndex;
		this.errorCode = errorCode;
		this.title = title;
		this.message = message;
		this.level = level;
	}

	public String getEntryKey() {
		return entryKey;
	}

	public Object getPkValue() {
		return pkValue;
	}

	public int getDataEntityIndex() {
		return dataEntityIndex;
	}

	public int getRowIndex() {
		return rowIndex;
	}

	public String getErrorCode() {
		return errorCode;
	}

	public String getTitle() {
		return title;
	}

	public String getMessage() {
		return message;
	}

	public ErrorLevel getLevel() {
		return level;
	}

	@Override
	public String toString() {
		return message;
	}
}
