/*
 * Inserts control-log and detail rows with chosen creation dates, runs the clean-up job with a
 * month limit, and counts the rows left for each id. A second test runs the job without the limit.
 */
package kd.epm.eb.control.task;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.db.DB;
import kd.bos.exception.KDBizException;
import kd.epm.eb.common.constant.BgBaseConstant;

/**
 * The control log clean-up job: logs older than "monthsago" go, with their details and any detail
 * left without its log; newer logs stay.
 */
public class ControlOperLogClearTaskTest {

	/**
	 * The current time moved back the given number of calendar months.
	 */
	private static Timestamp monthsAgo(int months) {
		Calendar c = Calendar.getInstance();
		c.add(Calendar.MONTH, -months);
		return new Timestamp(c.getTimeInMillis());
	}

	/**
	 * Counts the rows of the table with this fid, or 0 when the query returns no row.
	 */
	private static int count(String table, long id) {
		return DB.query(BgBaseConstant.epm, "select count(*) from " + table + " where fid = ?", new Object[] {id},
				rs -> rs.next() ? rs.getInt(1) : 0);
	}

	@Test
	public void clearsOldLogsAndOrphanDetails() {
		// The old log is 7 months old and the recent one 1 month; the orphan gets a detail row but
		// no log.
		long old = 910001L, recent = 910002L, orphan = 910003L;
		DB.execute(BgBaseConstant.epm, "insert into t_eb_bgcontroloperlog (fid, fcreatedate) values (?, ?)", old, monthsAgo(7));
		DB.execute(BgBaseConstant.epm, "insert into t_eb_bgcontroloperlog (fid, fcreatedate) values (?, ?)", recent, monthsAgo(1));
		for (long id : new long[] {old, recent, orphan}) {
			// Every detail is only a month old, so the old and orphan details are expected to go
			// because of their log, not their own date.
			DB.execute(BgBaseConstant.epm, "insert into t_eb_bgcontrollogdetail (fid, fcreatedate) values (?, ?)", id, monthsAgo(1));
		}

		Map<String, Object> params = new HashMap<>();
		// The limit is passed as the string "6", which falls between the 7-month and 1-month logs.
		params.put("monthsago", "6");
		new ControlOperLogClearTask().execute(null, params);

		assertEquals(0, count("t_eb_bgcontroloperlog", old));
		assertEquals(0, count("t_eb_bgcontrollogdetail", old));
		assertEquals(0, count("t_eb_bgcontrollogdetail", orphan));
		assertEquals(1, count("t_eb_bgcontroloperlog", recent));
		assertEquals(1, count("t_eb_bgcontrollogdetail", recent));
	}

	@Test
	public void refusesMissingMonths() {
		// With no "monthsago" entry the job is expected to throw instead of clearing anything.
		assertThrows(KDBizException.class,
				() -> new ControlOperLogClearTask().execute(null, Collections.<String, Object>emptyMap()));
	}
}
