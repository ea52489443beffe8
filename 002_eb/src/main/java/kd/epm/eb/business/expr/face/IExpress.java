package kd.epm.eb.business.expr.face;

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
}
