package kd.bos.schedule.api;

/** Stand-in for the host platform's repeat mode of a schedule plan. */
public enum RepeatModeEnum {
	NONE, BYMINUTE, BYHOUR, BYDAY, BYWEEK, BYMONTH, BYYEAR
}
