/*
 * Holds two values whose public fields p1 and p2 can be read and reassigned directly. Equality and
 * hash code follow both values, and nulls are allowed, so a pair used as a map key must not change
 * while it is in the map.
 */
package kd.epm.eb.common;

import java.io.Serializable;
import java.util.Objects;

/**
 * 二元组：p1、p2 两个值
 */
public class Pair<P1, P2> implements Serializable {
    private static final long serialVersionUID = 1L;

    public P1 p1;
    public P2 p2;

    public Pair(P1 p1, P2 p2) {
        this.p1 = p1;
        this.p2 = p2;
    }

    public static <P1, P2> Pair<P1, P2> onePair(P1 p1, P2 p2) {
        return new Pair<>(p1, p2);
    }

    @Override
    public int hashCode() {
        return Objects.hash(p1, p2);
    }

    @Override
    public boolean equals(Object o) {
        // Any Pair can match, whatever its type arguments, since generic types are erased at run
        // time.
        if (!(o instanceof Pair)) {
            return false;
        }
        Pair<?, ?> p = (Pair<?, ?>) o;
        return Objects.equals(p1, p.p1) && Objects.equals(p2, p.p2);
    }

    @Override
    public String toString() {
        return "(" + p1 + ", " + p2 + ")";
    }
}
