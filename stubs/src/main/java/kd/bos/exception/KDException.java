// Stand-in for the host platform's exception with an error code; the message is the code's message filled
// with the arguments.
package kd.bos.exception;

import java.util.IllegalFormatException;

public class KDException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	private final ErrorCode errorCode;
	private final Object[] args;

	public KDException(String message) {
		super(message);
		this.errorCode = new ErrorCode("", message);
		this.args = new Object[0];
	}

	public KDException(ErrorCode errorCode, Object... args) {
		super(format(errorCode, args), causeIn(args));
		this.errorCode = errorCode;
		this.args = args;
	}

	public KDException(Throwable cause, ErrorCode errorCode, Object... args) {
		super(messageOf(cause, errorCode, args), cause);
		this.errorCode = errorCode;
		this.args = args;
	}

	/** The code's message filled with the arguments; the cause's message where the code leaves a place unfilled. */
	private static String messageOf(Throwable cause, ErrorCode code, Object[] args) {
		String m = format(code, args);
		if ((m == null || m.contains("%s")) && cause != null) {
			return cause.getMessage();
		}
		return m;
	}

	private static Throwable causeIn(Object[] args) {
		if (args != null) {
			for (Object a : args) {
				if (a instanceof Throwable) {
					return (Throwable) a;
				}
			}
		}
		return null;
	}

	private static String format(ErrorCode code, Object[] args) {
		String message = code == null ? null : code.getMessage();
		if (message == null || args == null || args.length == 0) {
			return message;
		}
		try {
			return String.format(message, args);
		} catch (IllegalFormatException e) {
			return message;
		}
	}

	public ErrorCode getErrorCode() {
		return errorCode;
	}

	public Object[] getArgs() {
		return args;
	}
}
