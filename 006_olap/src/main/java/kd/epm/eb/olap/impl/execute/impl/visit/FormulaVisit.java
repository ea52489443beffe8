/*
 * Turns an expression tree back into formula text by recursing over its node types.
 * FormulaVisitContext tracks nesting depth across the whole recursion, so that nested binary
 * operations get parentheses. Each enter has to be paired with an exit, or later siblings will be
 * bracketed wrongly. visit only wraps the resulting text in a FormulaVisitResult.
 */
package kd.epm.eb.olap.impl.execute.impl.visit;

import kd.epm.eb.olap.impl.execute.face.IExpress;
import kd.epm.eb.olap.impl.execute.impl.expr.expr.AbstractFun;
import kd.epm.eb.olap.impl.execute.impl.expr.expr.BinaryExpr;
import kd.epm.eb.olap.impl.execute.impl.expr.expr.FixMemberExpr;
import kd.epm.eb.olap.impl.execute.impl.expr.expr.IfExpr;
import kd.epm.eb.olap.impl.execute.impl.expr.expr.MdxMemberExpr;
import kd.epm.eb.olap.impl.execute.impl.expr.expr.OtherFun;
import kd.epm.eb.olap.impl.execute.impl.expr.expr.StringExpr;
import kd.epm.eb.olap.impl.execute.impl.expr.expr.WordExpr;

/**
 * 把表达式还原为可再次解析（Parse2RPN）的公式文本
 */
public class FormulaVisit {

    public FormulaVisitResult visit(IExpress express, FormulaVisitContext context) {
        return new FormulaVisitResult(toFormula(express, context));
    }

    private String toFormula(IExpress express, FormulaVisitContext context) {
        // A missing child renders as empty text, so an absent IF branch leaves an empty slot
        // between the commas.
        if (express == null) {
            return "";
        }
        if (express instanceof BinaryExpr) {
            BinaryExpr binary = (BinaryExpr) express;
            // Depth is read before enter, so only a binary nested inside another binary or inside
            // an IF is bracketed. For example, a + b * c with * as the right child renders "a + (b
            // * c)", while the top level stays bare.
            boolean bracket = context.getDepth() > 0;
            context.enter();
            String str = toFormula(binary.getLeft(), context) + " " + binary.getOperator() + " " + toFormula(binary.getRight(), context);
            context.exit();
            return bracket ? "(" + str + ")" : str;
        }
        if (express instanceof IfExpr) {
            IfExpr ifExpr = (IfExpr) express;
            // IF raises the depth too, so any binary argument inside it, such as a comparison used
            // as the condition, comes out in parentheses.
            context.enter();
            String str = "IF(" + toFormula(ifExpr.getCondition(), context) + "," + toFormula(ifExpr.getLeft(), context)
                    + "," + toFormula(ifExpr.getRight(), context) + ")";
            context.exit();
            return str;
        }
        if (express instanceof MdxMemberExpr) {
            return "MBR:[" + ((MdxMemberExpr) express).getName() + "]";
        }
        if (express instanceof StringExpr) {
            // String constants are written back inside single quotes, with the value inserted as
            // is.
            return "'" + ((StringExpr) express).getValue() + "'";
        }
        if (express instanceof WordExpr) {
            return ((WordExpr) express).getName();
        }
        if (express instanceof FixMemberExpr) {
            return "`" + ((FixMemberExpr) express).getMemberNumber() + "`";
        }
        if (express instanceof OtherFun) {
            return ((OtherFun) express).getBaseStr();
        }
        // Other functions are written back from their stored base text; when that text is null
        // they fall through to toString below.
        if (express instanceof AbstractFun && ((AbstractFun) express).getBaseStr() != null) {
            return ((AbstractFun) express).getBaseStr();
        }
        // 数值等常量
        return express.toString();
    }
}
