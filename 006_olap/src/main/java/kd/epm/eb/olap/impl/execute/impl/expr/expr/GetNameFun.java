/*
 * Renders and validates a GetName call that wraps one member expression tied to this function's
 * dimension. setMemberExpr copies that dimension number onto the member, so the dimension must be
 * set before the member is attached. doCheck allows the call only inside an if condition or under
 * a MemberFun, records the referenced dimension, then checks the member with this call as parent.
 * toPanel builds editor pieces around the member's own panels, and the result type is String.
 */
package kd.epm.eb.olap.impl.execute.impl.expr.expr;

import com.google.common.collect.Lists;

import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.enums.ruleFunctionEnums.RuleFunctionEnum;
import kd.epm.eb.common.rule.edit.ToolEnum;
import kd.epm.eb.common.utils.base.ObjUtils;
import kd.epm.eb.olap.impl.execute.face.IExpress;
import kd.epm.eb.olap.impl.execute.impl.CheckEnvironment;
import kd.epm.eb.olap.impl.execute.impl.Environment;
import kd.epm.eb.olap.impl.execute.impl.Evaluator;
import kd.epm.eb.olap.impl.execute.impl.ParseExceptionCatcher;
import kd.epm.eb.olap.impl.execute.impl.expr.FunReturnType;
import kd.epm.eb.olap.impl.execute.impl.expr.panel.ExprPanel;
import kd.epm.eb.olap.impl.execute.impl.expr.panel.ExprPanelType;
import kd.epm.eb.olap.impl.execute.impl.expr.panel.PanelEnvironment;

/**
 * 获取指定维度指定单个成员的名称
 */
public class GetNameFun extends SingleMemberExpr {

    private SingleMemberExpr memberExpr;

    public void setMemberExpr(SingleMemberExpr memberExpr) {
        // The dimension number is copied at attach time. A later change to this function's
        // dimension does not reach a member that is already attached.
        memberExpr.setDimNumber(getDimNumber());
        this.memberExpr = memberExpr;
    }

    public SingleMemberExpr getMemberExpr() {
        return memberExpr;
    }

    @Override
    public String toMdx(Environment env) {
        return "GetName(" + memberExpr.toMdx(env) + ")";
    }

    @Override
    public List<ExprPanel> toPanel(PanelEnvironment env) {
        String funcValue = ObjUtils.getString(getFuncMockCalcValue(env));
        String funKey = getFunKey();
        handleFuncValueMap(env, funKey, funcValue, "@GetName(");

        List<ExprPanel> panels = Lists.newLinkedList();
        int seq = 0;

        // The pieces created here use ids funKey+0, funKey+1 and funKey+2, so each is distinct
        // while they all share the backstage key funKey.
        ExprPanel panel = new ExprPanel(getFunKey() + seq, ExprPanelType.String, false);
        panel.addShowStringAndValue("@GetName(", funcValue);
        panel.addBackStageKeyAndSeq(getFunKey(), seq++);
        panels.add(panel);

        ExprPanel panel1 = new ExprPanel(getFunKey() + seq, ExprPanelType.String, false);
        // The dimension must exist in the model cache. Its name is shown followed by a comma, e.g.
        // a dimension named Entity yields "Entity,".
        Dimension dimension = env.getModelCache().getDimension(getDimNumber());
        panel1.addShowStringAndValue(dimension.getName() + ",", null);
        panel1.addBackStageKeyAndSeq(getFunKey(), seq++);
        panels.add(panel1);

        panels.addAll(memberExpr.toPanel(env));

        ExprPanel panel2 = new ExprPanel(getFunKey() + seq, ExprPanelType.String, false);
        panel2.addShowStringAndValue(")", null);
        // seq is 2 here and is not incremented, because this is the last piece.
        panel2.addBackStageKeyAndSeq(getFunKey(), seq);
        panels.add(panel2);
        return panels;
    }

    @Override
    public void doCheck(CheckEnvironment env) {
        String funcName = RuleFunctionEnum.GetName.getName();
        IExpress parentExpress = env.getParentExpress();
        boolean parentIsMemFun = parentExpress instanceof MemberFun;

        // Either context is enough. Outside both, ParseExceptionCatcher raises the error for this
        // function name.
        if (!env.isIfCondition() && !parentIsMemFun) {
            ParseExceptionCatcher.throwIfConditionOrMemberException(funcName);
        }

        // 记录当前函数参考的维度信息
        String currentFunDimNumber = getDimNumber();
        env.addFunRefDimension(getFunKey(), currentFunDimNumber);

        // 当前区域特殊处理
        env.setSpParentToolEnum(ToolEnum.GetName);

        // The parent is set to this call for the member check and then cleared to null, not to the
        // previous parent. The special tool marker is cleared the same way.
        env.setParentExpress(this);
        memberExpr.doCheck(env);
        env.setParentExpress(null);

        env.setSpParentToolEnum(null);
    }

    @Override
    public Map<String, Set<String>> analyzeRange(Map<String, Set<String>> leftRange, Evaluator evaluator) {
        Map<String, Set<String>> newLeftRange = getNewLeftRange(leftRange);
        // Range analysis passes the adjusted range straight through to the member.
        return memberExpr.analyzeRange(newLeftRange, evaluator);
    }

    @Override
    public List<IExpress> getChildren() {
        return Lists.newArrayList(memberExpr);
    }

    @Override
    public FunReturnType getReturnType() {
        return FunReturnType.String;
    }
}
