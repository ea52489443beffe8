/*
 * Set function over an explicit comma-separated list of member numbers, stored as the "dimmember"
 * value of the rule function named by functionKey. toMdx writes them as a braced MDX set of
 * long-number references, and toPanel shows their names. doCheck requires Account members to share
 * the left-side dataset, and analyzeRange expands each listed member to all its detail members. It
 * has no child expressions.
 */
package kd.epm.eb.olap.impl.execute.impl.expr.expr;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.exception.KDBizException;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.BaseCache;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.enums.RangeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.rule.ruleFunction.IRuleFunction;
import kd.epm.eb.common.rule.ruleFunction.RuleFunction;
import kd.epm.eb.common.rule.ruleFunction.RuleFunctionUtils;
import kd.epm.eb.olap.impl.execute.face.IExpress;
import kd.epm.eb.olap.impl.execute.impl.CheckEnvironment;
import kd.epm.eb.olap.impl.execute.impl.Environment;
import kd.epm.eb.olap.impl.execute.impl.Evaluator;
import kd.epm.eb.olap.impl.execute.impl.ParseExceptionCatcher;
import kd.epm.eb.olap.impl.execute.impl.expr.ParseUtils;
import kd.epm.eb.olap.impl.execute.impl.expr.panel.ExprPanel;
import kd.epm.eb.olap.impl.execute.impl.expr.panel.ExprPanelType;
import kd.epm.eb.olap.impl.execute.impl.expr.panel.PanelEnvironment;

public class SimpleMemberSetFun extends SetFun {

    /**
     * Key that finds this function's stored values in the environment's function map, or in the
     * rule's function list during analyzeRange.
     */
    private String functionKey;

    @Override
    public List<IExpress> getChildren() {
        return null;
    }

    public SimpleMemberSetFun(String tupleKey) {
        functionKey = tupleKey;
    }

    @Override
    public String toMdx(Environment env) {
        IModelCacheHelper modelCache = env.getModelCache();
        String dimNumber = getDimNumber();
        Map<String, Long> viewMap = env.getRuleDto().getViewMap();
        // Unlike analyzeRange, no default is applied here, so a dimension missing from the view
        // map passes a null view id to the member lookup.
        Long viewId = viewMap.get(dimNumber);
        Dimension dimension = modelCache.getDimension(dimNumber);
        Map<String, RuleFunction> functionMap = env.getFunctionMap();
        RuleFunction ruleFunction = functionMap.get(functionKey);
        String memberNumber = (String) ruleFunction.getValue("dimmember");
        String[] split = memberNumber.split(",");
        // A linked set drops repeated long numbers but keeps listing order, so "A,B,A" yields two
        // entries.
        Set<String> longNumbers = Sets.newLinkedHashSet();
        for (String memNumber : split) {
            Member member = modelCache.getMember(dimNumber, viewId, memNumber);
            longNumbers.add(member.getLongNumber());
        }
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("{");
        for (String longNumber : longNumbers) {
            String mdxStr = ParseUtils.genLongNumberMdx(dimension.getShortNumber(), longNumber);
            stringBuilder.append(mdxStr).append(",");
        }
        // split always returns at least one element, so there is always a trailing comma to remove
        // here.
        stringBuilder.setLength(stringBuilder.length()-1);
        stringBuilder.append("}");
        return stringBuilder.toString();
    }

    /**
     * 获取面板
     */
    @Override
    public List<ExprPanel> toPanel(PanelEnvironment env) {
        IModelCacheHelper modelCache = env.getModelCache();
        String dimNumber = getDimNumber();
        Dimension dimension = modelCache.getDimension(dimNumber);
        Map<String, RuleFunction> functionMap = env.getFunctionMap();
        RuleFunction ruleFunction = functionMap.get(functionKey);
        String memberNumber = (String) ruleFunction.getValue("dimmember");
        String[] split = memberNumber.split(",");
        StringBuilder sb = new StringBuilder();
        // The view id starts at 0, is replaced by the environment's view map entry when that map
        // is non-empty (null if it has no entry for this dimension), and is finally resolved by
        // RuleFunctionUtils when the function stores "allvals_view_number".
        Long viewId = 0L;
        Map<String, Long> viewMap = env.getViewMap();
        if (viewMap != null && !viewMap.isEmpty()) {
            viewId = viewMap.get(dimNumber);
        }
        Map<String, Object> allValues = ruleFunction.getAllVals();
        if (allValues.containsKey("allvals_view_number")) {
            viewId = RuleFunctionUtils.getDimensionViewId(allValues, dimNumber, viewMap,  "allvals_view_number", modelCache.getModelobj().getId(), dimension.getId());
        }
        for (String memNumber : split) {
            Member member = dimension.getMember(viewId, memNumber);
            // Names are joined in listing order without removing repeats, unlike toMdx.
            sb.append(member.getName()).append(",");
        }
        sb.setLength(sb.length()-1);
        List<ExprPanel> panels = Lists.newLinkedList();
        ExprPanel panel = new ExprPanel(env.createKey(), ExprPanelType.String, false);
        panel.addShowStringAndValue(sb.toString(), null);
        panels.add(panel);
        return panels;
    }

    @Override
    public void doCheck(CheckEnvironment env) {
        String dimNumber = getDimNumber();
        // Only Account members are checked; other dimensions pass without any lookup.
        if(!SysDimensionEnum.Account.getNumber().equals(dimNumber)){
            return;
        }

        Long leftDataSetId = env.getDataSetId();
        IModelCacheHelper modelCache = env.getModelCache();
        Map<String, IRuleFunction> functionMap = env.getFunctionMap();
        IRuleFunction ruleFunction = functionMap.get(functionKey);
        String memberNumber = (String) ruleFunction.getValue("dimmember");
        String[] split = memberNumber.split(",");
        for (String memNumber : split) {
            // The lookup passes a null view, and every listed member must carry the left-side
            // dataset id, otherwise a business exception is thrown.
            Member member = modelCache.getMember(dimNumber, null, memNumber);
            if(!leftDataSetId.equals(member.getDatasetId())){
                throw new KDBizException(ParseExceptionCatcher.loadNoLink());
            }
        }

    }

    @Override
    public Map<String, Set<String>> analyzeRange(Map<String, Set<String>> leftRange, Evaluator evaluator) {
        // The result always holds an entry for this dimension, and that entry stays empty when no
        // rule function matches functionKey.
        String dimNumber = this.getDimNumber();
        HashMap<String, Set<String>> resultMap = new HashMap<>();
        Set<String> members = Sets.newLinkedHashSet();
        resultMap.put(dimNumber, members);
        List<RuleFunction> functions = evaluator.getRuleDto().getFunctions();
        Optional<RuleFunction> optional = functions.stream()
                .filter(fun -> this.functionKey.equals(fun.getFunctionKey()))
                .findFirst();
        if(!optional.isPresent()){
            return resultMap;
        }
        IModelCacheHelper modelCache = evaluator.getModelCache();
        RuleFunction ruleFunction = optional.get();
        String memberNumbers = (String) ruleFunction.getValue("dimmember");
        String[] split = memberNumbers.split(",");
        Long viewId = evaluator.getRuleDto().getViewMap().getOrDefault(dimNumber, 0L);
        for (String memberNumber : split) {
            // Each listed member expands to all its detail members under the rule's view, 0 by
            // default. For example, a listed "A" whose details are A1 and A2 contributes both.
            List<Member> member = modelCache.getMember(dimNumber, viewId, memberNumber, RangeEnum.ALL_DETAIL.getIndex());
            Set<String> collect = member.stream().map(BaseCache::getNumber).collect(Collectors.toSet());
            members.addAll(collect);
        }
        return resultMap;
    }


}
