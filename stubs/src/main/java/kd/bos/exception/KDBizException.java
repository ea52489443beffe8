// Stand-in for the host platform's business exception: a rule broken, with the message shown to the user.
package kd.bos.exception;

public class KDBizException extends KDException {

	private static final long serialVersionUID = 1L;

	public KDBizException(String message) {
		super(message);
	}

	public KDBizException(ErrorCode errorCode, Object... args) {
		super(errorCode, args);
	}

	public KDBizException(Throwable cause, ErrorCode errorCode, Object... args) {
		super(cause, errorCode, args);
	}
}
