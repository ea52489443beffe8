// Part of the host platform stand-in (stubs/, see README): not the platform's own code.
package kd.bos.schedule.api;

import java.io.Serializable;

/**
 * Stand-in for the host platform's record of one run of a job: its progress, the custom data the
 * task fed back (as JSON) and how it ended. A form's close callback receives it as JSON under
 * "taskinfo".
 */
public class TaskInfo implements Serializable {

	private static final long serialVersionUID = 1L;

	private String id;
	private String jobId;
	private int progress;
	private String data;
	private String status = "BEGIN";
	private String failureReason;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getJobId() {
		return jobId;
	}

	public void setJobId(String jobId) {
		this.jobId = jobId;
	}

	public int getProgress() {
		return progress;
	}

	public void setProgress(int progress) {
		this.progress = progress;
	}

	/** The custom data the task fed back, as JSON; null when it fed back none. */
	public String getData() {
		return data;
	}

	public void setData(String data) {
		this.data = data;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public String getFailureReason() {
		return failureReason;
	}

	public void setFailureReason(String failureReason) {
		this.failureReason = failureReason;
	}

	public boolean isFailure() {
		return "FAILURE".equals(status);
	}

	public boolean isTaskEnd() {
		return "COMPLETED".equals(status) || isFailure();
	}
}
