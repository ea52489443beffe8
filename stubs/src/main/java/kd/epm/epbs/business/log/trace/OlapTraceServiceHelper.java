package kd.epm.epbs.business.log.trace;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Stand-in for the other application (epbs, which can't be had): what the current thread's
 * OLAP writes are traced under: the operation (a bill or scheme number) and the operation logs
 * written with them.
 */
public final class OlapTraceServiceHelper {

	private static final ThreadLocal<String> OP_INFO = new ThreadLocal<>();
	private static final ThreadLocal<List<Object>> LOGS = ThreadLocal.withInitial(ArrayList::new);

	private OlapTraceServiceHelper() {
	}

	public static void setTraceOpInfo(String opInfo) {
		OP_INFO.set(opInfo);
	}

	public static String getTraceOpInfo() {
		return OP_INFO.get();
	}

	public static void setTraceLog(List<?> logs) {
		if (logs != null) {
			LOGS.get().addAll(logs);
		}
	}

	public static List<Object> getTraceLog() {
		return Collections.unmodifiableList(LOGS.get());
	}
}
