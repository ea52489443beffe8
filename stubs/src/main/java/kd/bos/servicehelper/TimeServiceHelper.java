// Stand-in for the host platform's server time.
package kd.bos.servicehelper;

import java.sql.Timestamp;
import java.util.Date;

public class TimeServiceHelper {

	public static Date now() {
		return new Date();
	}

	public static Timestamp getTimeStamp() {
		return new Timestamp(System.currentTimeMillis());
	}
}
