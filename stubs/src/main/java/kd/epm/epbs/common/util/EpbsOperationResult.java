package kd.epm.epbs.common.util;

import java.io.Serializable;

/**
 * Stand-in for the other application (epbs, which can't be had): the result an extension
 * point gives back: success, message and data.
 */
public class EpbsOperationResult implements Serializable {

	private static final long serialVersionUID = 1L;

	private boolean success = true;
	private String msg;
	private Object data;

	public boolean isSuccess() {
		return success;
	}

	public void setSuccess(boolean success) {
		this.success = success;
	}

	public String getMsg() {
		return msg;
	}

	public void setMsg(String msg) {
		this.msg = msg;
	}

	public Object getData() {
		return data;
	}

	public void setData(Object data) {
		this.data = data;
	}
}
