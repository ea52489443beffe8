/*
 * Holds the period map a collection scheme uses to turn general-ledger period ids into budget
 * period numbers.
 */
package kd.epm.eb.business.dataGather.entity;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * 采集方案的总账取数设置
 */
public class DataGatherGLGather implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * 总账期间ID -> 预算期间编码
     */
    private final Map<Long, String> ebGLYearPeriodMap = new HashMap<>(16);

    /**
     * Returns the live map, so callers fill it in place; an unmapped period id looks up as null.
     */
    public Map<Long, String> getEbGLYearPeriodMap() {
        return ebGLYearPeriodMap;
    }
}
