/*
 * A mutable, serializable grid coordinate with value equality, so it can serve as a map or set
 * key.
 */
package kd.epm.eb.common.utils;

import java.io.Serializable;

/**
 * 表格上的点：x 列、y 行
 */
public class Point implements Serializable {
    private static final long serialVersionUID = 1L;

    public int x;
    public int y;

    public Point(int x, int y) {
        this.x = x;
        this.y = y;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Point && ((Point) o).x == x && ((Point) o).y == y;
    }

    @Override
    public int hashCode() {
        // Matches equals. For example, (1,2) hashes to 33, the same as (0,33). Changing x or y
        // while the point is a key breaks lookups.
        return 31 * x + y;
    }

    @Override
    public String toString() {
        return x + ":" + y;
    }
}
