// Part of the host platform stand-in (stubs/, see README): not the platform's own code.
package kd.bos.schedule.api;

import java.io.Serializable;
import java.util.Date;

/** Stand-in for the host platform's schedule plan: when a created job is run again. */
public class PlanInfo implements Serializable {

	private static final long serialVersionUID = 1L;

	private String id;
	private String jobId;
	private String name;
	private String number;
	private Date startTime;
	private Date endTime;
	private RepeatModeEnum repeatMode = RepeatModeEnum.NONE;
	private int period;
	private String cronExpression;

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

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getNumber() {
		return number;
	}

	public void setNumber(String number) {
		this.number = number;
	}

	public Date getStartTime() {
		return startTime;
	}

	public void setStartTime(Date startTime) {
		this.startTime = startTime;
	}

	/** The plan's start given as a calendar (what callers building a plan pass). */
	public void setStartTime(java.util.Calendar startTime) {
		this.startTime = startTime == null ? null : startTime.getTime();
	}

	public Date getEndTime() {
		return endTime;
	}

	public void setEndTime(Date endTime) {
		this.endTime = endTime;
	}

	/** The plan's end given as a calendar. */
	public void setEndTime(java.util.Calendar endTime) {
		this.endTime = endTime == null ? null : endTime.getTime();
	}

	public RepeatModeEnum getRepeatMode() {
		return repeatMode;
	}

	public void setRepeatMode(RepeatModeEnum repeatMode) {
		this.repeatMode = repeatMode;
	}

	public int getPeriod() {
		return period;
	}

	public void setPeriod(int period) {
		this.period = period;
	}

	public String getCronExpression() {
		return cronExpression;
	}

	public void setCronExpression(String cronExpression) {
		this.cronExpression = cronExpression;
	}

	@Override
	public String toString() {
		return "PlanInfo{id=" + id + ", jobId=" + jobId + ", number=" + number + ", repeatMode=" + repeatMode + "}";
	}
}
