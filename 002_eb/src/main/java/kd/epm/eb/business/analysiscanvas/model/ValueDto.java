/*
 * An immutable holder for one changed cell's value, its change time, and the dimension-to-view map
 * it was edited under. The time may be null, and buildChangeCell checks for that.
 */
package kd.epm.eb.business.analysiscanvas.model;

import java.io.Serializable;
import java.util.Map;

/**
 * 变更单元格的值、变更时间与视图
 */
public class ValueDto implements Serializable {

    private static final long serialVersionUID = 1L;

    private final Object v;

    private final Long t;

    private final Map<String, Long> viewMap;

    public ValueDto(Object v, Long t, Map<String, Long> viewMap) {
        this.v = v;
        this.t = t;
        this.viewMap = viewMap;
    }

    public Object getV() {
        return v;
    }

    public Long getT() {
        return t;
    }

    public Map<String, Long> getViewMap() {
        return viewMap;
    }
}
