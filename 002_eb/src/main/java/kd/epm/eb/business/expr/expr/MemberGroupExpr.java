package kd.epm.eb.business.expr.expr;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import kd.epm.eb.business.expr.Evaluator;
import kd.epm.eb.business.expr.Member;
import kd.epm.eb.business.expr.Type;
import kd.epm.eb.business.expr.face.IExpress;

/**
 * 成员组合：当前坐标上把各维度换成组合里的成员后的数据值；组合里有成员不在检查的立方体中时为空
 */
public class MemberGroupExpr implements IExpress {
    private final List<MemberExpr> realMembers;

    public MemberGroupExpr(List<MemberExpr> realMembers) {
        this.realMembers = realMembers == null ? new ArrayList<>(2) : realMembers;
    }

    public List<MemberExpr> getRealMembers() {
        return realMembers;
    }

    /**
     * 组合的标识："维度%成员!" 依次相连，与审核项的 memberKey 对应
     */
    public String getMemberKey() {
        StringBuilder key = new StringBuilder();
        for (MemberExpr member : realMembers) {
            key.append(member.getDimNumber()).append('%').append(member.getNumber()).append('!');
        }
        return key.toString();
    }

    @Override
    public Object calc(Evaluator evaluator) {
        List<Member> members = new ArrayList<>(realMembers.size());
        for (MemberExpr memberExpr : realMembers) {
            Member member = evaluator.getMember(memberExpr);
            if (member == null) {
                return null;
            }
            members.add(member);
        }
        return evaluator.push(members).evaluatorCurrent();
    }

    @Override
    public Type getReturnType() {
        return Type.Number;
    }

    @Override
    public String getShowString(Evaluator evaluator) {
        return toString();
    }

    @Override
    public String toString() {
        return realMembers.stream().map(MemberExpr::toString).collect(Collectors.joining(":", "[", "]"));
    }
}
