/*
 * Reads the data value at the current coordinate with one dimension's member swapped in. calc asks
 * the evaluator to resolve the dimension and member numbers, then pushes that member and reads the
 * current value.
 */
package kd.epm.eb.business.expr.expr;

import kd.epm.eb.business.expr.Evaluator;
import kd.epm.eb.business.expr.Member;
import kd.epm.eb.business.expr.Type;
import kd.epm.eb.business.expr.face.IExpress;

/**
 * 成员表达式：当前坐标上把该维度换成这个成员后的数据值；成员不在检查的立方体中时为 null
 */
public class MemberExpr implements IExpress {
    private final String dimNumber;
    private final String number;

    public MemberExpr(String dimNumber, String number) {
        this.dimNumber = dimNumber;
        this.number = number;
    }

    public String getDimNumber() {
        return dimNumber;
    }

    public String getNumber() {
        return number;
    }

    @Override
    public Object calc(Evaluator evaluator) {
        Member member = evaluator.getMember(this);
        // A member the evaluator cannot resolve gives null, not an error.
        if (member == null) {
            return null;
        }
        return evaluator.push(member).evaluatorCurrent();
    }

    @Override
    public Type getReturnType() {
        return Type.Number;
    }

    @Override
    public String toString() {
        return dimNumber + "@" + number;
    }
}
