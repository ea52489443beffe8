// Stand-in for the host platform's id service (the one id generator, kd.bos.id.ID).
package kd.bos.servicehelper;

import kd.bos.id.ID;

public class DBServiceHelper {

	public static long genGlobalLongId() {
		return ID.genLongId();
	}

	public static String genStringId() {
		return ID.genStringId();
	}

	public static long[] genLongIds(String table, int count) {
		return ID.genLongIds(count);
	}

}
