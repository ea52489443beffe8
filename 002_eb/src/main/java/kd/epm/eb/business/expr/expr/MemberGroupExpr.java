/*
 * Reads the data value at the current coordinate with several members swapped in at once, and
 * records what it read on the evaluator. calc resolves each MemberExpr, skips one that matches the
 * cube's fixed member for its dimension, and pushes the rest. It stores the coordinate and the
 * value under the group's member key. It also clears the evaluator's all-null flag and sets its
 * relate flag, as the value and the examine item call for. toPanel looks up the same key in the
 * panel environment.
 */
package kd.epm.eb.business.expr.expr;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.epm.eb.business.examinev2.PanelEnvironment;
import kd.epm.eb.business.examinev2.vo.ExprPanel;
import kd.epm.eb.business.examinev2.vo.ExprPanelTypeEnum;
import kd.epm.eb.business.examinev2.vo.ReportShowExamineMemberBo;
import kd.epm.eb.business.expr.Evaluator;
import kd.epm.eb.business.expr.Member;
import kd.epm.eb.business.expr.Type;
import kd.epm.eb.business.expr.face.IExpress;
import kd.epm.eb.common.examine.bo.ExamineItem;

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
        // E.g. Account@A1 then Entity@E1 gives "Account%A1!Entity%E1!"; the same members in
        // another order give a different key.
        StringBuilder key = new StringBuilder();
        for (MemberExpr member : realMembers) {
            key.append(member.getDimNumber()).append('%').append(member.getNumber()).append('!');
        }
        return key.toString();
    }

    /**
     * 取数后记下本次取数的坐标与值（供结果去重、范围复核），有值时本单元格不再算全空，
     * 取到相关审核项时本单元格算与检查范围相关。固定维度不在立方体坐标中：成员与固定成员相同即可，不同则为空。
     */
    @Override
    public Object calc(Evaluator evaluator) {
        List<Member> members = new ArrayList<>(realMembers.size());
        // Without a cube there are no fixed members, so any unresolved member makes the result
        // null.
        Map<String, String> fixMemberMap = evaluator.getCube() == null ? null : evaluator.getCube().getFixMemberMap();
        for (MemberExpr memberExpr : realMembers) {
            Member member = evaluator.getMember(memberExpr);
            if (member == null) {
                // An unresolved member equal to its dimension's fixed member is left out of the
                // pushed coordinate. Any other unresolved member, or one whose dimension has no
                // fixed member, ends calc with null before anything is recorded.
                if (fixMemberMap != null && memberExpr.getNumber().equals(fixMemberMap.get(memberExpr.getDimNumber()))) {
                    continue;
                }
                return null;
            }
            members.add(member);
        }
        Evaluator current = evaluator.push(members);
        Object value = current.evaluatorCurrent();
        String memberKey = getMemberKey();
        // A later read with the same key overwrites both the coordinate and the value, and the
        // value is stored even when null.
        if (current.getCurrentMembers() != null) {
            evaluator.getEvalMembers().put(memberKey, current.getCurrentMembers());
        }
        evaluator.getEvalValues().put(memberKey, value);
        // The flag is only cleared here, never set back to true.
        if (value != null) {
            evaluator.setAllNull(false);
        }
        Map<String, ExamineItem> examineItemMap = evaluator.getExamineItemMap();
        ExamineItem examineItem = examineItemMap == null ? null : examineItemMap.get(memberKey);
        // Likewise, relate is only ever set to true here.
        if (examineItem != null && examineItem.isRelate()) {
            evaluator.setRelate(true);
        }
        return value;
    }

    /**
     * 一段成员取数：展示名称、取到的值，以及取数单元格的维度成员（本行的取数信息按成员组合标识取自环境）
     */
    @Override
    public List<ExprPanel> toPanel(PanelEnvironment env) {
        String memberKey = getMemberKey();
        // The panel key is the member key, the same key used to look up the environment's map.
        ExprPanel panel = new ExprPanel(memberKey, ExprPanelTypeEnum.Member, toString(), null);
        ReportShowExamineMemberBo memberBo = env.getExamineMemberBoMap() == null ? null : env.getExamineMemberBoMap().get(memberKey);
        if (memberBo != null) {
            panel.setShowString(memberBo.getShowName());
            panel.setValue(memberBo.getValue() == null ? null : memberBo.getValue().toString());
            panel.getDimMemberInfo().putAll(memberBo.getDimToMemMap());
        } else {
            // Without recorded data the panel keeps toString as its text, and its dimension info
            // comes from the group's own members.
            for (MemberExpr member : realMembers) {
                panel.getDimMemberInfo().put(member.getDimNumber(), member.getNumber());
            }
        }
        List<ExprPanel> panels = new ArrayList<>(1);
        panels.add(panel);
        return panels;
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
        // E.g. "[Account@A1:Entity@E1]".
        return realMembers.stream().map(MemberExpr::toString).collect(Collectors.joining(":", "[", "]"));
    }
}
