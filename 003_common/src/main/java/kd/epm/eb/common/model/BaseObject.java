package kd.epm.eb.common.model;

import java.io.Serializable;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * A model object that wraps a data object without copying it: subclasses read and write their
 * values through getObject().
 */
public abstract class BaseObject implements Serializable {

    private static final long serialVersionUID = 1L;

    private DynamicObject object;

    /**
     * Leaves the object null until setObject is called.
     */
    protected BaseObject() {
    }

    protected BaseObject(DynamicObject object) {
        this.object = object;
    }

    public DynamicObject getObject() {
        return object;
    }

    /**
     * Replaces the wrapped object; values a subclass reads afterwards come from the new one.
     */
    public void setObject(DynamicObject object) {
        this.object = object;
    }
}
