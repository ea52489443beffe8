package kd.epm.eb.common.pojo;

/**
 * A flag that a lambda can set.
 */
public class BooleanObj {

    /**
     * Starts false until mark is called.
     */
    private boolean value;

    public void mark(boolean value) {
        this.value = value;
    }

    public boolean marked() {
        return value;
    }
}
