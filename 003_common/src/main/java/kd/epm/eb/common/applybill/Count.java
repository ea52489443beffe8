package kd.epm.eb.common.applybill;

/**
 * A count that a callee can change, e.g. the number of member combinations of a row.
 */
public class Count {

    /**
     * Mutable, so a callee can pass a new value back through setCount.
     */
    private int count;

    public Count(int count) {
        this.count = count;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }
}
