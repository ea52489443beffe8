package kd.bos.schedule.api;

/**
 * Stand-in for the host platform's job type: a job run at once for the user who asks (REALTIME)
 * or one run by the scheduler on a plan (BIZ).
 */
public enum JobType {
	REALTIME, BIZ
}
