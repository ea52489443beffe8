/*
 * Holds two boxed flags for the page state, floating and visible, set through setters that return
 * this so both can be filled in one chain. Both stay null until set, so null must be handled
 * before unboxing.
 */
package kd.epm.eb.common.perioddistribution.domain.v2;

import java.io.Serializable;

/**
 * 状态pojo
 */
public class PeriodDisStatusPojo implements Serializable {

    /**
     * 是否浮动
     */
    private Boolean floatBoolean;

    /**
     * 是否可见
     */
    private Boolean visibleBoolean;

    public Boolean getFloatBoolean() {
        return floatBoolean;
    }

    public PeriodDisStatusPojo setFloatBoolean(Boolean floatBoolean) {
        this.floatBoolean = floatBoolean;
        return this;
    }

    public Boolean getVisibleBoolean() {
        return visibleBoolean;
    }

    public PeriodDisStatusPojo setVisibleBoolean(Boolean visibleBoolean) {
        this.visibleBoolean = visibleBoolean;
        return this;
    }
}
