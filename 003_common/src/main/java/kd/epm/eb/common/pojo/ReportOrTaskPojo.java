package kd.epm.eb.common.pojo;

/**
 * The report or task a report page was opened from, kept in the page cache.
 */
public class ReportOrTaskPojo {
}
