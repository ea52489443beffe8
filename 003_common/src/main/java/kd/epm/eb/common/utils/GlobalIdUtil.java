/*
 * Thin static wrappers that hand out platform-generated unique ids, one at a time, as a batch of
 * count, or as text.
 */
package kd.epm.eb.common.utils;

import kd.bos.id.ID;

/**
 * 全局唯一 ID
 */
public class GlobalIdUtil {

    public static long genGlobalLongId() {
        return ID.genLongId();
    }

    public static long[] genGlobalLongIds(int count) {
        return ID.genLongIds(count);
    }

    public static String genStringId() {
        return ID.genStringId();
    }
}
