/*
 * Parses rule formula text with Parse2RPN and inspects the resulting expression tree, the MDX
 * built from it and the text FormulaVisit writes back. The first test checks operator precedence
 * inside an IF, the conversion of a percent literal, a numeric type despite a null branch, and a
 * stable round trip. The second expects ParseException for an unclosed bracket. The third checks
 * the MDX for a bare member reference in an Environment whose calculated dimension is Account.
 */
package kd.epm.eb.olap.impl.execute.impl.expr.parse;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collections;

import org.junit.jupiter.api.Test;

import kd.epm.eb.olap.impl.bizrule.entity.RuleDto;
import kd.epm.eb.olap.impl.bizrule.entity.RuleRightItemDto;
import kd.epm.eb.olap.impl.execute.impl.Environment;
import kd.epm.eb.olap.impl.execute.impl.expr.FunReturnType;
import kd.epm.eb.olap.impl.execute.impl.expr.expr.BinaryExpr;
import kd.epm.eb.olap.impl.execute.impl.expr.expr.IfExpr;
import kd.epm.eb.olap.impl.execute.impl.expr.expr.MdxMemberExpr;
import kd.epm.eb.olap.impl.execute.impl.visit.FormulaVisit;
import kd.epm.eb.olap.impl.execute.impl.visit.FormulaVisitContext;

/** A rule formula parsed into the rule's expressions, as the rule engine reads it. */
class RuleFormulaParseTest {

    private static final String FORMULA = "MBR:[a] = IF(MBR:[b] > 0 and MBR:[c] <> 1, null, MBR:[b] + MBR:[c] * 5%)";

    @Test
    void ifRuleKeepsPrecedenceAndTypes() {
        Parse2RPN parse = new Parse2RPN(FORMULA);
        parse.parse();
        // The root is the assignment: its left is the target member a, and its right is the IF.
        BinaryExpr rule = (BinaryExpr) parse.getExpr();
        assertEquals("a", ((MdxMemberExpr) rule.getLeft()).getName());
        IfExpr ifExpr = (IfExpr) rule.getRight();
        // "and" binds looser than ">" and "<>", so it becomes the root of the condition.
        assertEquals("and", ((BinaryExpr) ifExpr.getCondition()).getOperator());
        // The IF's right is its second output; with "*" binding tighter than "+", b + c * 5%
        // parses as b + (c * 5%).
        BinaryExpr sum = (BinaryExpr) ifExpr.getRight();
        assertEquals("+", sum.getOperator());
        // The multiplication's right operand is the literal 5%, stored as 0.05.
        assertEquals("0.05", ((BinaryExpr) sum.getRight()).getRight().toString());
        // the null output defers to the other output's type
        assertEquals(FunReturnType.Numeric, ifExpr.getReturnType());
        assertTrue(rule.getRight().checkRightHasNumber());
        // written back, the formula parses to the same text again
        String text = new FormulaVisit().visit(rule, new FormulaVisitContext()).getFormulaStr();
        Parse2RPN again = new Parse2RPN(text);
        again.parse();
        // The second pass is compared with the first written text, not with FORMULA, so the test
        // checks that writing back is stable.
        assertEquals(text, new FormulaVisit().visit(again.getExpr(), new FormulaVisitContext()).getFormulaStr());
    }

    @Test
    void unbalancedFormulaIsRejected() {
        // The bracket opened before MBR:[b] is never closed.
        assertThrows(ParseException.class, () -> new Parse2RPN("MBR:[a] = (MBR:[b] + 1").parse());
    }

    @Test
    void accountPlaceholderIsWrittenOnceWhenAccountIsCalculated() {
        // a right member without data set, account calculated and not fixed
        Parse2RPN parse = new Parse2RPN("MBR:[a] = MBR:[b]");
        parse.parse();
        RuleRightItemDto b = new RuleRightItemDto();
        b.setMemberKey("b");
        Environment env = new Environment();
        env.setRuleDto(new RuleDto());
        env.setCalcDimNumber("Account");
        // Only b is registered as a right item, and it has no data set.
        env.setRuleRightItemDtoMap(Collections.singletonMap("b", b));
        assertEquals("Value(${account})", ((BinaryExpr) parse.getExpr()).getRight().toMdx(env));
    }
}
