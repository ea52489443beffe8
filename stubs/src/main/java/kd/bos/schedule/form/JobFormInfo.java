// Part of the host platform stand-in (stubs/, see README): not the platform's own code.
package kd.bos.schedule.form;

import java.io.Serializable;

import kd.bos.form.CloseCallBack;
import kd.bos.schedule.api.JobInfo;

/**
 * Stand-in for the host platform's description of the progress form that runs a realtime job: the
 * job, how long the form waits, and the callback that gets the task's result when it closes.
 */
public class JobFormInfo implements Serializable {

	private static final long serialVersionUID = 1L;

	private JobInfo jobInfo;
	private int timeout;
	private CloseCallBack closeCallBack;

	public JobFormInfo(JobInfo jobInfo) {
		this.jobInfo = jobInfo;
	}

	public JobInfo getJobInfo() {
		return jobInfo;
	}

	public void setJobInfo(JobInfo jobInfo) {
		this.jobInfo = jobInfo;
	}

	public int getTimeout() {
		return timeout;
	}

	public void setTimeout(int timeout) {
		this.timeout = timeout;
	}

	public CloseCallBack getCloseCallBack() {
		return closeCallBack;
	}

	public void setCloseCallBack(CloseCallBack closeCallBack) {
		this.closeCallBack = closeCallBack;
	}
}
