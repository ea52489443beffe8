/*
 * An immutable, serializable triple whose equality and hash go by value over all three parts, so
 * it can serve as a composite map key. Any part may be null.
 */
package kd.epm.eb.common.ebcommon.common;

import java.io.Serializable;
import java.util.Objects;

/**
 * 三元组：p1、p2、p3
 */
public class Tuple<P1, P2, P3> implements Serializable {
    private static final long serialVersionUID = 1L;

    public final P1 p1;
    public final P2 p2;
    public final P3 p3;

    public Tuple(P1 p1, P2 p2, P3 p3) {
        this.p1 = p1;
        this.p2 = p2;
        this.p3 = p3;
    }

    public static <P1, P2, P3> Tuple<P1, P2, P3> create(P1 p1, P2 p2, P3 p3) {
        return new Tuple<>(p1, p2, p3);
    }

    @Override
    public boolean equals(Object o) {
        // Any Tuple compares by its three parts, whatever its subclass or type arguments; null or
        // another type gives false.
        if (!(o instanceof Tuple)) {
            return false;
        }
        Tuple<?, ?, ?> t = (Tuple<?, ?, ?>) o;
        return Objects.equals(p1, t.p1) && Objects.equals(p2, t.p2) && Objects.equals(p3, t.p3);
    }

    @Override
    public int hashCode() {
        return Objects.hash(p1, p2, p3);
    }

    @Override
    public String toString() {
        // Null parts print as "null", e.g. (1, a, null).
        return "(" + p1 + ", " + p2 + ", " + p3 + ")";
    }
}
