/*
 * Represents one fixed member of one dimension, looked up by dimension number and member number in
 * the model cache. Parse2RPN creates it from a bare or back-quoted word passed where a single
 * member is expected, taking the dimension from the function's dimension argument. Checking, MDX
 * rendering and panel rendering all go through getMember, so a missing member fails with a
 * ParseException on each of those paths.
 */
package kd.epm.eb.olap.impl.execute.impl.expr.expr;

import com.google.common.collect.Lists;

import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.olap.impl.execute.face.IExpress;
import kd.epm.eb.olap.impl.execute.impl.CheckEnvironment;
import kd.epm.eb.olap.impl.execute.impl.Environment;
import kd.epm.eb.olap.impl.execute.impl.Evaluator;
import kd.epm.eb.olap.impl.execute.impl.expr.FunReturnType;
import kd.epm.eb.olap.impl.execute.impl.expr.ParseUtils;
import kd.epm.eb.olap.impl.execute.impl.expr.panel.ExprPanel;
import kd.epm.eb.olap.impl.execute.impl.expr.panel.ExprPanelType;
import kd.epm.eb.olap.impl.execute.impl.expr.panel.PanelEnvironment;
import kd.epm.eb.olap.impl.execute.impl.expr.parse.ParseException;

/**
 * 某维度的一个固定成员；公式中作为函数参数写作 `成员编码`，维度取自函数的维度参数。
 */
public class FixMemberExpr extends SingleMemberExpr {

    private String memberNumber;

    public FixMemberExpr() {
    }

    public FixMemberExpr(String dimNumber, String memberNumber) {
        setDimNumber(dimNumber);
        this.memberNumber = memberNumber;
    }

    public String getMemberNumber() {
        return memberNumber;
    }

    /**
     * Resolves the member under the view mapped to this dimension; a null view map or an unmapped
     * dimension gives a null view id. It throws instead of returning null, so callers use the
     * result directly, e.g. dimension Account with member X not found gives "member not found:
     * Account.X".
     */
    private Member getMember(IModelCacheHelper modelCache, Map<String, Long> viewMap) {
        Long viewId = viewMap == null ? null : viewMap.get(getDimNumber());
        Member member = modelCache.getMember(getDimNumber(), viewId, memberNumber);
        if (member == null) {
            throw new ParseException("member not found: " + getDimNumber() + "." + memberNumber);
        }
        return member;
    }

    @Override
    public List<IExpress> getChildren() {
        return null;
    }

    @Override
    public FunReturnType getReturnType() {
        return FunReturnType.Word;
    }

    @Override
    public String toMdx(Environment env) {
        IModelCacheHelper modelCache = env.getModelCache();
        Dimension dimension = modelCache.getDimension(getDimNumber());
        Member member = getMember(modelCache, env.getRuleDto().getViewMap());
        // MDX is built from the dimension's short number and the member's long number, not from
        // the numbers written in the formula.
        return ParseUtils.genLongNumberMdx(dimension.getShortNumber(), member.getLongNumber());
    }

    @Override
    public String toShrekString(Environment env) {
        return getDimNumber() + "@" + memberNumber;
    }

    @Override
    public List<ExprPanel> toPanel(PanelEnvironment env) {
        Member member = getMember(env.getModelCache(), env.getViewMap());
        ExprPanel panel = new ExprPanel(env.createKey(), ExprPanelType.String, false);
        panel.addShowStringAndValue(member.getName(), null);
        return Lists.newArrayList(panel);
    }

    @Override
    public void doCheck(CheckEnvironment env) {
        // Checks existence only, with no view map, so the view-specific lookup is first exercised
        // when the expression is rendered.
        getMember(env.getModelCache(), null);
    }

    @Override
    public Map<String, Set<String>> analyzeRange(Map<String, Set<String>> leftRange, Evaluator evaluator) {
        return createIgnoreRange();
    }

    @Override
    public String toString() {
        return "`" + memberNumber + "`";
    }
}
