/*
 * Contract for the nodes of an audit formula: evaluation against an Evaluator, a declared result
 * type, optional preparation, and display as text or as result-panel segments. Both display
 * defaults fall back to toString.
 */
package kd.epm.eb.business.expr.face;

import java.util.ArrayList;
import java.util.List;

import kd.epm.eb.business.examinev2.PanelEnvironment;
import kd.epm.eb.business.examinev2.vo.ExprPanel;
import kd.epm.eb.business.examinev2.vo.ExprPanelTypeEnum;
import kd.epm.eb.business.expr.Evaluator;
import kd.epm.eb.business.expr.Type;

/**
 * 审核公式中的一个表达式节点
 */
public interface IExpress {

    /**
     * 在求值上下文（当前成员坐标、取数器）上计算表达式的值
     */
    Object calc(Evaluator evaluator);

    Type getReturnType();

    /**
     * 计算前的准备（子表达式改变后重新调用）
     */
    default void init(Evaluator evaluator) {
    }

    /**
     * 表达式在检查结果中显示的文本
     */
    default String getShowString(Evaluator evaluator) {
        return toString();
    }

    /**
     * 表达式按段输出到审核结果面板；常量等不取数的表达式是一段文本
     */
    default List<ExprPanel> toPanel(PanelEnvironment env) {
        List<ExprPanel> panels = new ArrayList<>(1);
        // The whole node becomes one String-typed segment holding toString, under a key created by
        // the environment, with the last argument left null.
        panels.add(new ExprPanel(env.createKey(), ExprPanelTypeEnum.String, toString(), null));
        return panels;
    }
}
