/*
 * Holds a found element and its index; the setters return this, so both can be set in one chained
 * call.
 */
package kd.epm.eb.common.pojo;

/**
 * An element found in a list, with its position.
 */
public class TargetPojo<T> {

    private T target;

    /**
     * Nullable, so an unset index stays null.
     */
    private Integer indexInteger;

    public T getTarget() {
        return target;
    }

    public TargetPojo<T> setTarget(T target) {
        this.target = target;
        return this;
    }

    public Integer getIndexInteger() {
        return indexInteger;
    }

    public TargetPojo<T> setIndexInteger(Integer indexInteger) {
        this.indexInteger = indexInteger;
        return this;
    }
}
