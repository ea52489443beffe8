/*
 * Classifies a rule as OlapCalc or AlgoCalc. check first rejects rules that have functions or
 * offsets, or right items that are period-shifted, reference a function or come from another data
 * set. It then parses the formula into an expression tree and requires a BinaryExpr whose left
 * side is a member. isSimple walks the right side recursively and allows only members, numbers,
 * null words, binary operations and IF.
 */
package kd.epm.eb.olap.service;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;

import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.olap.impl.bizrule.entity.RuleDto;
import kd.epm.eb.olap.impl.bizrule.entity.RuleRightItemDto;
import kd.epm.eb.olap.impl.execute.face.IExpress;
import kd.epm.eb.olap.impl.execute.impl.expr.expr.BinaryExpr;
import kd.epm.eb.olap.impl.execute.impl.expr.expr.IfExpr;
import kd.epm.eb.olap.impl.execute.impl.expr.expr.MdxMemberExpr;
import kd.epm.eb.olap.impl.execute.impl.expr.expr.NumberExpr;
import kd.epm.eb.olap.impl.execute.impl.expr.expr.WordExpr;
import kd.epm.eb.olap.impl.execute.impl.expr.parse.Parse2RPN;
import kd.epm.eb.olap.service.enums.CheckResult;

/**
 * 判断规则能否直接在多维库上运算：右侧只有成员、数值、四则运算和 IF，没有函数、期间偏移，且成员都在规则所在的数据集
 */
public class CheckRuleSimpleUtils {

    private CheckRuleSimpleUtils() {
    }

    public static CheckResult check(IModelCacheHelper modelCache, RuleDto ruleDto) {
        if (ruleDto == null || CollectionUtils.isNotEmpty(ruleDto.getFunctions()) || MapUtils.isNotEmpty(ruleDto.getOffsetMap())) {
            return CheckResult.AlgoCalc;
        }
        if (ruleDto.getRuleRightItemDto() != null) {
            for (RuleRightItemDto item : ruleDto.getRuleRightItemDto()) {
                // A right item with no data set id counts as belonging to the rule's own data set.
                boolean otherDataSet = item.getDataSetId() != null && !item.getDataSetId().equals(ruleDto.getDataSetId());
                if (item.isPeriodshift() || item.getRefFunctionKey() != null || otherDataSet) {
                    return CheckResult.AlgoCalc;
                }
            }
        }
        Parse2RPN parse2RPN = new Parse2RPN(ruleDto.getFormulaString());
        // parse must run before getExpr reads the resulting tree.
        parse2RPN.parse();
        IExpress expr = parse2RPN.getExpr();
        // The top node must be a binary expression with a member on its left side; any other shape
        // falls back to AlgoCalc.
        if (!(expr instanceof BinaryExpr) || !(((BinaryExpr) expr).getLeft() instanceof MdxMemberExpr)) {
            return CheckResult.AlgoCalc;
        }
        return isSimple(((BinaryExpr) expr).getRight()) ? CheckResult.OlapCalc : CheckResult.AlgoCalc;
    }

    private static boolean isSimple(IExpress express) {
        // A null child counts as simple and does not block the rule.
        if (express == null || express instanceof MdxMemberExpr || express instanceof NumberExpr) {
            return true;
        }
        if (express instanceof WordExpr) {
            // A word is allowed only when its isNull reports true.
            return ((WordExpr) express).isNull();
        }
        if (express instanceof BinaryExpr) {
            return isSimple(((BinaryExpr) express).getLeft()) && isSimple(((BinaryExpr) express).getRight());
        }
        if (express instanceof IfExpr) {
            IfExpr ifExpr = (IfExpr) express;
            // An IF is simple only when its condition and both branches are simple.
            return isSimple(ifExpr.getCondition()) && isSimple(ifExpr.getLeft()) && isSimple(ifExpr.getRight());
        }
        return false;
    }
}
