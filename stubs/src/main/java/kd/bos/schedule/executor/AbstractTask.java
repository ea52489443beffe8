// Part of the host platform stand-in (stubs/, see README): not the platform's own code.
package kd.bos.schedule.executor;

import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.context.RequestContext;
import kd.bos.schedule.api.TaskInfo;

/**
 * Stand-in for the host platform's base of a scheduled or background task. The host (here
 * {@link kd.bos.schedule.server.JobDispatcherProxy}, or the scenario runner) calls
 * {@link #execute(RequestContext, Map)} with the job's parameters; what the task feeds back
 * (progress, custom data) lands in its {@link TaskInfo}.
 */
public abstract class AbstractTask {

	private TaskInfo taskInfo = new TaskInfo();

	public abstract void execute(RequestContext requestContext, Map<String, Object> map);

	public void feedbackProgress(int progress) {
		taskInfo.setProgress(progress);
	}

	/** Hands data back to whoever waits for the task (a form's close callback reads it from the TaskInfo). */
	public void feedbackCustomdata(Map<String, Object> data) {
		taskInfo.setData(data == null ? null : JSON.toJSONString(data));
	}

	public TaskInfo getTaskInfo() {
		return taskInfo;
	}

	public void setTaskInfo(TaskInfo taskInfo) {
		this.taskInfo = taskInfo;
	}
}
