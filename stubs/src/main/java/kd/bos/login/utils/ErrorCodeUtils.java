// Stand-in for the host platform: a system error code carrying a message.
package kd.bos.login.utils;

import kd.bos.exception.ErrorCode;

public class ErrorCodeUtils {

	public static ErrorCode getSystemErrorCode(String message) {
		return new ErrorCode("bos.systemError", message);
	}
}
