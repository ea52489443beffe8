// Part of the host platform stand-in (stubs/, see README): not the platform's own code.
package kd.bos.schedule.api;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.lang.Lang;

/**
 * Stand-in for the host platform's job description: which task class runs, for whom, with which
 * parameters. {@link kd.bos.schedule.server.JobDispatcherProxy} runs it.
 */
public class JobInfo implements Serializable {

	private static final long serialVersionUID = 1L;

	private String id;
	private String number;
	private String name;
	private LocaleString lName;
	private String caption;
	private String appId;
	private JobType jobType = JobType.REALTIME;
	private String taskClassname;
	private Map<String, Object> params = new HashMap<>();
	private String runByUserId;
	private Lang runByLang;
	private boolean canStop;
	private boolean failNotify;
	private int timeout;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getNumber() {
		return number;
	}

	public void setNumber(String number) {
		this.number = number;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public LocaleString getlName() {
		return lName;
	}

	public void setlName(LocaleString lName) {
		this.lName = lName;
	}

	public String getCaption() {
		return caption;
	}

	public void setCaption(String caption) {
		this.caption = caption;
	}

	public String getAppId() {
		return appId;
	}

	public void setAppId(String appId) {
		this.appId = appId;
	}

	public JobType getJobType() {
		return jobType;
	}

	public void setJobType(JobType jobType) {
		this.jobType = jobType;
	}

	public String getTaskClassname() {
		return taskClassname;
	}

	public void setTaskClassname(String taskClassname) {
		this.taskClassname = taskClassname;
	}

	public Map<String, Object> getParams() {
		return params;
	}

	public void setParams(Map<String, Object> params) {
		this.params = params == null ? new HashMap<>() : new HashMap<>(params);
	}

	public String getRunByUserId() {
		return runByUserId;
	}

	public void setRunByUserId(String runByUserId) {
		this.runByUserId = runByUserId;
	}

	public void setRunByUserId(long runByUserId) {
		this.runByUserId = String.valueOf(runByUserId);
	}

	public Lang getRunByLang() {
		return runByLang;
	}

	public void setRunByLang(Lang runByLang) {
		this.runByLang = runByLang;
	}

	public boolean isCanStop() {
		return canStop;
	}

	public void setCanStop(boolean canStop) {
		this.canStop = canStop;
	}

	public boolean isFailNotify() {
		return failNotify;
	}

	public void setFailNotify(boolean failNotify) {
		this.failNotify = failNotify;
	}

	public int getTimeout() {
		return timeout;
	}

	public void setTimeout(int timeout) {
		this.timeout = timeout;
	}

	@Override
	public String toString() {
		return "JobInfo{id=" + id + ", number=" + number + ", taskClassname=" + taskClassname + ", jobType=" + jobType + "}";
	}
}
