/*
 * Models a three-argument date-difference call: the first two arguments must evaluate to dates,
 * and the third selects the unit. The same three argument expressions feed every rendering. toMdx
 * joins their text, toPanel emits editor panel pieces with the mock result on the opening token,
 * and doCheck validates the types. getChildren and range analysis cover only begin and end, so the
 * unit argument adds no dimension range. Conversion to the multidimensional-calculation string is
 * refused with a ParseException.
 */
package kd.epm.eb.olap.impl.execute.impl.expr.expr;

import com.google.common.collect.Lists;

import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.epm.eb.common.utils.GlobalIdUtil;
import kd.epm.eb.common.utils.base.LambdaUtils;
import kd.epm.eb.common.utils.base.ObjUtils;
import kd.epm.eb.olap.impl.execute.face.IExpress;
import kd.epm.eb.olap.impl.execute.impl.CheckEnvironment;
import kd.epm.eb.olap.impl.execute.impl.Environment;
import kd.epm.eb.olap.impl.execute.impl.Evaluator;
import kd.epm.eb.olap.impl.execute.impl.RangeMapUtils;
import kd.epm.eb.olap.impl.execute.impl.expr.FunReturnType;
import kd.epm.eb.olap.impl.execute.impl.expr.panel.ExprPanel;
import kd.epm.eb.olap.impl.execute.impl.expr.panel.ExprPanelType;
import kd.epm.eb.olap.impl.execute.impl.expr.panel.PanelEnvironment;
import kd.epm.eb.olap.impl.execute.impl.expr.parse.ParseException;

import org.apache.commons.lang3.StringUtils;

/**
 * DateDif(&indate1,&indate2,type)
 */
public class DateDifFun extends AbstractFun {

    /**
     * These are the allowed unit letters. doCheck compares them ignoring case, so "d" and "Y" pass
     * while "W" fails.
     */
    private static String[] dateFmt = {"D", "M", "Y"};

    private IExpress begin;
    private IExpress end;
    private IExpress dateType;

    public DateDifFun() {

    }

    public DateDifFun(IExpress begin, IExpress end, IExpress dateType) {
        this.begin = begin;
        this.end = end;
        this.dateType = dateType;
    }

    @Override
    public List<IExpress> getChildren() {
        // Only the two date arguments are returned here; the unit expression is not listed as a
        // child.
        return Lists.newArrayList(begin, end);
    }

    @Override
    public FunReturnType getReturnType() {
        return FunReturnType.Numeric;
    }

    @Override
    public String toMdx(Environment env) {
        StringBuilder stringBuilder = new StringBuilder("DateDif(");
        stringBuilder.append(begin.toMdx(env));
        stringBuilder.append(",");
        stringBuilder.append(end.toMdx(env));
        stringBuilder.append(",");
        stringBuilder.append(dateType.toMdx(env));
        stringBuilder.append(")");
        return stringBuilder.toString();
    }

    @Override
    public List<ExprPanel> toPanel(PanelEnvironment env) {
        // An empty or missing mock result is shown as the literal text NULL on the opening token.
        String funcValue = ObjUtils.getString(getFuncMockCalcValue(env));
        if (StringUtils.isEmpty(funcValue)) {
            funcValue = "NULL";
        }

        String funKey = getFunKey();
        // Records the displayed value under this call's key with the "@DateDif(" label in the
        // panel environment before any panel is built.
        handleFuncValueMap(env, funKey, funcValue, "@DateDif(");

        List<ExprPanel> exprPanelList = Lists.newLinkedList();
        // The lambda needs an effectively final copy because funcValue may have been reassigned
        // just above.
        String finalFuncValue = funcValue;
        LambdaUtils.run(() -> {
            ExprPanel exprPanel = new ExprPanel(GlobalIdUtil.genStringId(), ExprPanelType.String, false);
            exprPanel.addShowStringAndValue("@DateDif(", finalFuncValue);
            exprPanel.addBackStageKeyAndSeq(exprPanel.getKey(), 0);
            exprPanelList.add(exprPanel);
        });

        exprPanelList.addAll(begin.toPanel(env));
        // Each comma separator gets a freshly generated id and uses that id as its own backstage
        // key with sequence 0. The argument pieces, by contrast, come from the child expressions.
        ExprPanel firstSplit = new ExprPanel(GlobalIdUtil.genStringId(), ExprPanelType.String, false);
        firstSplit.addShowStringAndValue(",", null);
        firstSplit.addBackStageKeyAndSeq(firstSplit.getKey(), 0);
        exprPanelList.add(firstSplit);

        exprPanelList.addAll(end.toPanel(env));
        ExprPanel secondSplit = new ExprPanel(GlobalIdUtil.genStringId(), ExprPanelType.String, false);
        secondSplit.addShowStringAndValue(",", null);
        secondSplit.addBackStageKeyAndSeq(secondSplit.getKey(), 0);
        exprPanelList.add(secondSplit);

        // The final order is: opening token, begin pieces, comma, end pieces, comma, unit pieces,
        // closing parenthesis.
        exprPanelList.addAll(dateType.toPanel(env));
        LambdaUtils.run(() -> {
            ExprPanel exprPanel = new ExprPanel(GlobalIdUtil.genStringId(), ExprPanelType.String, false);
            exprPanel.addShowStringAndValue(")", null);
            exprPanel.addBackStageKeyAndSeq(exprPanel.getKey(), 0);
            exprPanelList.add(exprPanel);
        });

        return exprPanelList;
    }

    @Override
    public String toShrekString(Environment env) {
        throw new ParseException(ResManager.loadKDString("多维计算不支持@DateDif函数。", "DateDifFun_1", "epm-eb-olap"));
    }

    @Override
    public void doCheck(CheckEnvironment env) {

        // The year-or-month flag is on only while the two date arguments are checked. It is set
        // back to false before the type checks, so later checks see it off.
        env.setYearOrMonth(true);

        begin.doCheck(env);
        end.doCheck(env);

        env.setYearOrMonth(false);

        // Return types are read after both children ran doCheck, so each child has already been
        // validated.
        if (begin.getReturnType(env) != FunReturnType.Date) {
            throw new ParseException(ResManager.loadKDString("@DateDif第1个参数必须是Date函数或者右式度量为日期的成员，请检查。", "DateDifFun_2", "epm-eb-olap"));
        }
        if (end.getReturnType(env) != FunReturnType.Date) {
            throw new ParseException(ResManager.loadKDString("@DateDif第2个参数必须是Date函数或者右式度量为日期的成员，请检查。", "DateDifFun_3", "epm-eb-olap"));
        }
        // Only a literal string unit is checked here. A unit given by any other expression type
        // passes without a value check.
        if (dateType instanceof StringExpr) {
            String dateStr = ((StringExpr)dateType).toMdx();
            if (!StringUtils.equalsAnyIgnoreCase(dateStr, dateFmt)) {
                throw new ParseException(
                    ResManager.loadKDString("@DateDif第3个参数必须是D，M，Y或d，m，y字符，请检查。", "DateDifFun_4", "epm-eb-olap"));
            }
        }
    }

    @Override
    public Map<String, Set<String>> analyzeRange(Map<String, Set<String>> leftRange, Evaluator evaluator) {
        // getNewLeftRange derives the single range handed to both date arguments. Their results
        // are merged with RangeMapUtils.union over the evaluator's dimension count, and the unit
        // argument is not analyzed.
        Map<String, Set<String>> newLeftRange = getNewLeftRange(leftRange);
        Map<String, Set<String>> leftAnalyzeRange = begin.analyzeRange(newLeftRange, evaluator);
        Map<String, Set<String>> rightAnalyzeRange = end.analyzeRange(newLeftRange, evaluator);
        return RangeMapUtils.union(evaluator.getDimensionNum(), leftAnalyzeRange, rightAnalyzeRange);
    }

    public IExpress getBegin() {
        return begin;
    }

    public void setBegin(IExpress begin) {
        this.begin = begin;
    }

    public IExpress getEnd() {
        return end;
    }

    public void setEnd(IExpress end) {
        this.end = end;
    }

    public IExpress getDateType() {
        return dateType;
    }

    public void setDateType(IExpress dateType) {
        this.dateType = dateType;
    }

    @Override
    public boolean checkRightHasNumber() {
        // Reports true regardless of the arguments.
        return true;
    }

    @Override
    public boolean checkRightHasCalcFuncValue() {
        // Likewise reports true for every instance.
        return true;
    }
}
