package kd.epm.epbs.common.util.job;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.form.CloseCallBack;
import kd.bos.form.IFormView;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.JobType;
import kd.bos.schedule.form.JobFormInfo;
import kd.bos.schedule.server.JobDispatcherProxy;

/**
 * Stand-in for the other application (epbs, which can't be had): builds a realtime job
 * (its task class, title and parameters) and runs it from a form, through the platform's job
 * dispatcher.
 */
public class RealTimeJobBuilder {

	private boolean canStop;
	private boolean showClose;
	private boolean canBackground;
	private String jobTitle;
	private String taskClassName;
	private final Map<String, Object> customParams = new LinkedHashMap<>();
	private JobFormInfo lastJobForm;

	public RealTimeJobBuilder setCanStop(boolean canStop) {
		this.canStop = canStop;
		return this;
	}

	public RealTimeJobBuilder setShowClose(boolean showClose) {
		this.showClose = showClose;
		return this;
	}

	public RealTimeJobBuilder setCanBackground(boolean canBackground) {
		this.canBackground = canBackground;
		return this;
	}

	public RealTimeJobBuilder setJobTitle(String jobTitle) {
		this.jobTitle = jobTitle;
		return this;
	}

	public RealTimeJobBuilder setTaskClassName(String taskClassName) {
		this.taskClassName = taskClassName;
		return this;
	}

	public RealTimeJobBuilder addCustomParams(String key, Object value) {
		customParams.put(key, value);
		return this;
	}

	/** Makes the job and its progress form for the view, and runs the job's task. */
	public void showForm(IFormView view, CloseCallBack closeCallBack) {
		JobInfo jobInfo = new JobInfo();
		jobInfo.setJobType(JobType.REALTIME);
		jobInfo.setNumber(taskClassName);
		jobInfo.setName(jobTitle);
		jobInfo.setCaption(jobTitle);
		jobInfo.setTaskClassname(taskClassName);
		jobInfo.setParams(new LinkedHashMap<>(customParams));
		jobInfo.setCanStop(canStop);
		JobFormInfo form = new JobFormInfo(jobInfo);
		form.setCloseCallBack(closeCallBack);
		lastJobForm = form;
		JobDispatcherProxy dispatcher = new JobDispatcherProxy();
		dispatcher.createJob(jobInfo);
		dispatcher.dispatch(jobInfo);
	}

	/** The progress form of the last job shown (showClose and canBackground are its buttons). */
	public JobFormInfo getLastJobForm() {
		return lastJobForm;
	}

	public boolean isShowClose() {
		return showClose;
	}

	public boolean isCanBackground() {
		return canBackground;
	}
}
