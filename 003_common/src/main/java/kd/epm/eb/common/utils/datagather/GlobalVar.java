package kd.epm.eb.common.utils.datagather;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Settings of data gathering shared by all its services; they can be changed at run time.
 */
public class GlobalVar {

    /**
     * How many organisations one general-ledger query carries; starts at 50 or at the system
     * property eb.datagather.splitSize when that is a positive number.
     */
    public static final AtomicInteger splitSize = new AtomicInteger(initialSplitSize());

    /**
     * Read once, when the class loads. An absent, unparseable, zero or negative property gives 50.
     */
    private static int initialSplitSize() {
        Integer value = Integer.getInteger("eb.datagather.splitSize");
        return value != null && value > 0 ? value : 50;
    }
}
