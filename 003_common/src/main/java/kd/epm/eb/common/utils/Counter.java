/*
 * A mutable int count that starts at zero or at a given value; addOne adds one and setSize
 * overwrites it.
 */
package kd.epm.eb.common.utils;

/**
 * 计数器
 */
public class Counter {

    private int size;

    public Counter() {
        this(0);
    }

    public Counter(int size) {
        this.size = size;
    }

    public int getSize() {
        return size;
    }

    public void setSize(int size) {
        this.size = size;
    }

    public void addOne() {
        size++;
    }
}
