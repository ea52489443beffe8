// Part of the host platform stand-in (stubs/, see README): not the platform's own code.
package kd.bos.schedule.server;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import kd.bos.context.RequestContext;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.PlanInfo;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.executor.AbstractTask;

/**
 * Stand-in for the host platform's job dispatcher. Jobs and plans are kept in memory for the
 * process; there is no clock-driven scheduler: {@link #dispatch(JobInfo)} runs a job's task class
 * at once, in this thread, with the job's parameters, and gives back the run's TaskInfo.
 */
public class JobDispatcherProxy {

	private static final Map<String, JobInfo> JOBS = Collections.synchronizedMap(new LinkedHashMap<>());
	private static final Map<String, PlanInfo> PLANS = Collections.synchronizedMap(new LinkedHashMap<>());
	private static final List<TaskInfo> RUNS = new ArrayList<>();

	public String createJob(JobInfo jobInfo) {
		if (jobInfo.getId() == null) {
			jobInfo.setId(UUID.randomUUID().toString());
		}
		JOBS.put(jobInfo.getId(), jobInfo);
		return jobInfo.getId();
	}

	public String createPlan(PlanInfo planInfo) {
		if (planInfo.getJobId() == null || !JOBS.containsKey(planInfo.getJobId())) {
			throw new IllegalArgumentException("plan " + planInfo.getNumber() + ": no job " + planInfo.getJobId());
		}
		if (planInfo.getId() == null) {
			planInfo.setId(UUID.randomUUID().toString());
		}
		PLANS.put(planInfo.getId(), planInfo);
		return planInfo.getId();
	}

	/** Runs the job's task now; a task that throws ends as a failure (reason kept) and the exception goes on. */
	public TaskInfo dispatch(JobInfo jobInfo) {
		TaskInfo info = new TaskInfo();
		info.setId(UUID.randomUUID().toString());
		info.setJobId(jobInfo.getId());
		synchronized (RUNS) {
			RUNS.add(info);
		}
		info.setStatus("RUNNING");
		try {
			AbstractTask task;
			try {
				task = (AbstractTask) Class.forName(jobInfo.getTaskClassname()).getDeclaredConstructor().newInstance();
			} catch (ReflectiveOperationException | ClassCastException e) {
				throw new IllegalArgumentException("task class " + jobInfo.getTaskClassname() + ": " + e, e);
			}
			task.setTaskInfo(info);
			task.execute(RequestContext.get(), jobInfo.getParams());
			info.setStatus("COMPLETED");
		} catch (RuntimeException e) {
			info.setStatus("FAILURE");
			info.setFailureReason(String.valueOf(e.getMessage()));
			throw e;
		}
		return info;
	}

	public static JobInfo getJob(String jobId) {
		return JOBS.get(jobId);
	}

	/** The jobs created so far, in the order they were created. */
	public static List<JobInfo> getJobs() {
		synchronized (JOBS) {
			return new ArrayList<>(JOBS.values());
		}
	}

	/** Every run so far, the last one last. */
	public static List<TaskInfo> getRuns() {
		synchronized (RUNS) {
			return new ArrayList<>(RUNS);
		}
	}

	public static List<PlanInfo> getPlans() {
		synchronized (PLANS) {
			return new ArrayList<>(PLANS.values());
		}
	}
}
