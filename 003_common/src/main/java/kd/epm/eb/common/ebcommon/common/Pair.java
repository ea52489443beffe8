package kd.epm.eb.common.ebcommon.common;

/**
 * 二元组：p1、p2 两个值 (kd.epm.eb.common.Pair, under the name the report code imports).
 */
public class Pair<P1, P2> extends kd.epm.eb.common.Pair<P1, P2> {
    private static final long serialVersionUID = 1L;

    public Pair(P1 p1, P2 p2) {
        super(p1, p2);
    }

    /**
     * Same as the constructor, but returns this subclass type.
     */
    public static <P1, P2> Pair<P1, P2> onePair(P1 p1, P2 p2) {
        return new Pair<>(p1, p2);
    }
}
