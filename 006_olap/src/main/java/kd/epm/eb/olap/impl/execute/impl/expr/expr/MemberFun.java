/*
 * Models a member function in rule expressions. Its argument comes from one of three sources: a
 * dimension-group value, a nested set function or a fixed string. toMdx turns it into a
 * MemberOfShowNumber call whose arguments are that argument, the full member set of the function's
 * dimension under the rule's view, and the dimension root. toPanel wraps the argument panels in
 * "@Member(<dimension name>," and ")". doCheck validates where the function is placed, its dataset
 * and its dimension against the parent expression, and checkRuleEnlarge decides whether the left
 * side must widen on this dimension. Stored function values are always looked up by the function
 * key in the environment's function map.
 */
package kd.epm.eb.olap.impl.execute.impl.expr.expr;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.BaseCache;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.dao.formula.DimMemberPojo;
import kd.epm.eb.common.dao.formula.FormulaMemberPojo;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.enums.ruleFunctionEnums.FunctionItemEnum;
import kd.epm.eb.common.rule.edit.ToolEnum;
import kd.epm.eb.common.rule.ruleFunction.IRuleFunction;
import kd.epm.eb.common.rule.ruleFunction.RuleFunction;
import kd.epm.eb.common.rule.showbizrule.ReportShowBizRuleMemberBo;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.base.JsonUtils;
import kd.epm.eb.olap.impl.bizrule.entity.RuleDto;
import kd.epm.eb.olap.impl.execute.RuleEnlargeEvaluator;
import kd.epm.eb.olap.impl.execute.face.IExpress;
import kd.epm.eb.olap.impl.execute.impl.CheckEnvironment;
import kd.epm.eb.olap.impl.execute.impl.Environment;
import kd.epm.eb.olap.impl.execute.impl.Evaluator;
import kd.epm.eb.olap.impl.execute.impl.ParseExceptionCatcher;
import kd.epm.eb.olap.impl.execute.impl.expr.ParseUtils;
import kd.epm.eb.olap.impl.execute.impl.expr.panel.ExprPanel;
import kd.epm.eb.olap.impl.execute.impl.expr.panel.ExprPanelType;
import kd.epm.eb.olap.impl.execute.impl.expr.panel.PanelEnvironment;
import kd.epm.eb.olap.impl.execute.impl.expr.parse.ParseException;

import org.apache.commons.collections4.CollectionUtils;

public class MemberFun extends SingleMemberExpr {

    /**
     * When set, the argument is the DIMGROUP value stored for this function key, and it takes
     * precedence over stringFun and fixString in toMdx and getChildren.
     */
    private MdxMemberExpr dimGroup;

    /**
     * Argument used by toMdx when dimGroup is null; doCheck checks it with this expression
     * installed as its parent.
     */
    private SetFun stringFun;

    /**
     * Literal argument used by toMdx only when both other sources are null; its MDX is wrapped in
     * single quotes there.
     */
    private StringExpr fixString;

    public MemberFun() {
    }

    public MdxMemberExpr getDimGroup() {
        return dimGroup;
    }

    public void setDimGroup(MdxMemberExpr dimGroup) {
        this.dimGroup = dimGroup;
    }

    public SetFun getStringFun() {
        return stringFun;
    }

    public void setStringFun(SetFun stringFun) {
        this.stringFun = stringFun;
    }

    public StringExpr getFixString() {
        return fixString;
    }

    public void setFixString(StringExpr fixString) {
        this.fixString = fixString;
    }

    @Override
    public String toMdx(Environment env) {
        Map<String, RuleFunction> funcMap = env.getFunctionMap();
        String funKey = this.getFunKey();
        RuleFunction ruleFunction = funcMap.get(funKey);
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("MemberOfShowNumber(");
        // Without a stored function for the key, the result is just "MemberOfShowNumber(,)" and no
        // member lookups are done.
        if(ruleFunction == null){
            stringBuilder.append(",)");
            return stringBuilder.toString();
        }
        if(dimGroup != null){
            Map<String, Object> allVal = ruleFunction.getAllVals();
            // The stored DIMGROUP value is rendered as a comma-separated range string and passed
            // through as Value(...).
            String accountRangeMemStr =this.getDimRangeInfoToString(allVal, FunctionItemEnum.DIMGROUP.getKey(),
                    ',',false ,env);
            stringBuilder.append("Value(").append(accountRangeMemStr).append(")");
        }
        else if(stringFun != null){
            stringBuilder.append(stringFun.toMdx(env));
        }
        else if(fixString != null){
            stringBuilder.append("'").append(fixString.toMdx()).append("'");
        }

        IModelCacheHelper modelCache = env.getModelCache();
        String dimNumber = this.getDimNumber();
        // A dimension with no entry in the rule's view map falls back to view id 0.
        Long viewId = env.getRuleDto().getViewMap().getOrDefault(dimNumber, 0L);
        Dimension dimension = modelCache.getDimension(dimNumber);
        // Requires the left side to hold the Account dimension with at least one member; only the
        // first member in iteration order is used, and only to pick the dataset when this
        // function's dimension is Account.
        String accountMemNum = env.getLeftMembers().get(SysDimensionEnum.Account.getNumber()).iterator().next();
        Member accountMember = modelCache.getMember(SysDimensionEnum.Account.getNumber(), null, accountMemNum);
        // The argument is followed by the member set and then the root, each separated by a comma,
        // so the output reads MemberOfShowNumber(arg,{...},root).
        stringBuilder.append(",").append(getAllMemberMdx(dimension, viewId,accountMember)).append(",");
        stringBuilder.append(getRootMemberMdx(modelCache, viewId)).append(")");
        return stringBuilder.toString();
    }

    /**
     * Builds a braced, comma-separated MDX set of every member of the dimension under the view.
     * For the Account dimension, members whose dataset id differs from accountMember's are dropped
     * first. An empty list yields "{}", because joining still adds the prefix and suffix.
     */
    public String getAllMemberMdx(Dimension dimension, Long viewId,Member accountMember){
        List<Member> allMembers = dimension.getAllMembers(viewId);
        if(dimension.getNumber().equals(SysDimensionEnum.Account.getNumber())){//科目只取该科目相关
            Long datasetId = accountMember.getDatasetId();
            allMembers = allMembers.stream().filter(e -> datasetId.equals(e.getDatasetId()))
                    .collect(Collectors.toList());
        }
        return allMembers.stream().map(item -> {
                    return ParseUtils.genLongNumberMdx(dimension.getShortNumber(), item.getLongNumber());
                })
                .collect(Collectors.joining(",", "{","}"));
    }

    /**
     * Returns the root member of this function's own dimension under the given view, written as an
     * MDX long-number reference.
     */
    public String getRootMemberMdx(IModelCacheHelper modelCache, Long viewId){
        String dimNumber = getDimNumber();
        Dimension dimension = modelCache.getDimension(dimNumber);
        Member rootMember = modelCache.getRootMember(dimNumber, viewId);
        return ParseUtils.genLongNumberMdx(dimension.getShortNumber(), rootMember.getLongNumber());
    }

    @Override
    public List<ExprPanel> toPanel(PanelEnvironment env) {
        List<ExprPanel> panels = Lists.newLinkedList();
        int seq = 0;
        ExprPanel panel1 = new ExprPanel(this.getFunKey()+seq, ExprPanelType.String, false);
        Dimension dimension = env.getModelCache().getDimension(this.getDimNumber());
        panel1.addShowStringAndValue("@Member("+dimension.getName()+",", null);
        // The post-increment registers the opening panel with 0 and leaves seq at 1 for the
        // closing panel.
        panel1.addBackStageKeyAndSeq(this.getFunKey(),seq++);
        panels.add(panel1);
        if(this.dimGroup != null){
            IRuleFunction ruleFunction = env.getFunctionMap().get(this.getFunKey());
            Map<String, Object> allVal = ruleFunction.getAllVals();
            String keyInfo = (String) allVal.get(FunctionItemEnum.DIMGROUP.getKey());
            FormulaMemberPojo formulaMemberPojo = JsonUtils.readValue(keyInfo, FormulaMemberPojo.class);
            String memberKey = this.dimGroup.getName();
            ExprPanel panel2 = new ExprPanel(memberKey, ExprPanelType.Member, true);
            List<DimMemberPojo> refDimMembers = formulaMemberPojo.getRefDimMembers();
            StringBuilder stringBuilder = new StringBuilder();
            // Referenced member names are joined with "|", for example X and Y give "X|Y".
            for (DimMemberPojo refDimMember : refDimMembers) {
                stringBuilder.append(refDimMember.getName()).append("|");
            }
            // Drops the trailing "|". This requires at least one referenced member, since an empty
            // list would ask for a length of -1.
            stringBuilder.setLength(stringBuilder.length()-1);
            Map<String, ReportShowBizRuleMemberBo> ruleMemberMap = env.getRuleMemberMap();
            ReportShowBizRuleMemberBo ruleMemberBo = ruleMemberMap.get(memberKey);
            // The panel's current value comes from the rule member map keyed by the dimGroup name,
            // and is null when there is no entry or no value.
            String val = ruleMemberBo != null && ruleMemberBo.getValue() != null ? ruleMemberBo.getValue()
                    .toString() : null;
            panel2.addShowStringAndValue(stringBuilder.toString(), val);
            panels.add(panel2);
        }
        if(stringFun != null){
            panels.addAll(stringFun.toPanel(env));
        }

        if(fixString != null){
            panels.addAll(fixString.toPanel(env));
        }
        ExprPanel panel3 = new ExprPanel(this.getFunKey()+seq, ExprPanelType.String, false);
        panel3.addShowStringAndValue(")", null);
        panel3.addBackStageKeyAndSeq(this.getFunKey(),seq);
        panels.add(panel3);
        return panels;
    }

    @Override
    public void doCheck(CheckEnvironment env) {
        // Fails unless the enclosing tool allows range functions.
        boolean b = ToolEnum.rangeFunctionBoolean(env.getParentToolEnum());
        if(!b){
            ParseExceptionCatcher.throwRangeException();
        }
        String currentFunDimNumber = this.getDimNumber();
        Set<String> currentDataSetDimSet = env.getCurrentDataSetDimSet();
        // The function's dimension must belong to the current dataset.
        if(!currentDataSetDimSet.contains(currentFunDimNumber)){
            ParseExceptionCatcher.throwRelationFunDimNotInDatasetException();
        }
        // Registers this function's dimension before the parent comparison and before checking the
        // nested set, so later lookups through getFunctionRefDimension can resolve it by function
        // key.
        env.addFunRefDimension(this.getFunKey(),currentFunDimNumber);
        IExpress parentExpress = env.getParentExpress();
        if(parentExpress != null){
            String parentDimNumber = ParseUtils.getExpressDimNumber(parentExpress, env.getFunctionRefDimension());
            // A parent expression must resolve to the same dimension as this function.
            if(!currentFunDimNumber.equals(parentDimNumber)){
                ParseExceptionCatcher.throwRelationFunDimNotEqualsParentException(parentDimNumber,this.getDimNumber());
            }
        }
        if(stringFun != null){
            // Makes this expression the parent while the nested set is checked, then sets the
            // parent to null rather than restoring any earlier value.
            env.setParentExpress(this);
            stringFun.doCheck(env);
            env.setParentExpress(null);
        }

        if(this.dimGroup != null){
            IRuleFunction function = env.getFunctionMap().get(this.getFunKey());
            Map<String, Object> allValues = function.getAllVals();
            if(allValues.containsKey(FunctionItemEnum.DIMGROUP.getKey())){
                String dimGroupStr = (String) allValues.get(FunctionItemEnum.DIMGROUP.getKey());
                FormulaMemberPojo formulaMemberPojo = JsonUtils.readValue(dimGroupStr, FormulaMemberPojo.class);
                Set<String> dimSet = formulaMemberPojo.getRefDimMembers().stream()
                                .map(DimMemberPojo::getDimNumber)
                                .collect(Collectors.toSet());
                Long rangeDataSetId = env.getRangeDataSetId();
                IModelCacheHelper modelCache = env.getModelCache();
                // Only with a range dataset set: referenced dimensions missing from that dataset
                // are reported comma-joined. For example, references to Account and Entity against
                // a dataset holding only Account report "Entity".
                if (IDUtils.isNotEmptyLong(rangeDataSetId)) {
                    List<Dimension> dimensionList = modelCache.getDimensionList(rangeDataSetId);
                    Set<String> dimSetByDataset = dimensionList.stream().map(BaseCache::getNumber)
                            .collect(Collectors.toSet());
                    dimSet.removeAll(dimSetByDataset);
                    if (CollectionUtils.isNotEmpty(dimSet)) {
                        ParseExceptionCatcher.throwMemberDimGroupException(StringUtils.join(dimSet, ","),
                                env.getParentToolEnum().getCode());
                    }
                }
                // 多维维度包含科目且不跨业务模型获取
                DimMemberPojo accountDimMemPojo = formulaMemberPojo.getRefDimMemberByDimNum(
                        SysDimensionEnum.Account.getNumber());
                // A referenced Account member must belong to the same dataset as the one being
                // checked.
                if(accountDimMemPojo != null){
                    Member accountMem = modelCache.getMember(SysDimensionEnum.Account.getNumber(), null, accountDimMemPojo.getNumber());
                    if(!env.getDataSetId().equals(accountMem.getDatasetId())){
                        throw new ParseException(ParseExceptionCatcher.loadNotDataSetString());
                    }
                }
            }
        }

    }

    @Override
    public Map<String, Set<String>> analyzeRange(Map<String, Set<String>> leftRange, Evaluator evaluator) {
        // The result comes only from getNewLeftRange; none of the argument sources is consulted
        // here.
        return getNewLeftRange(leftRange);
    }

    @Override
    public List<IExpress> getChildren() {
        // Returns a list holding only the first non-null source in precedence order, or null, not
        // an empty list, when none is set.
        if(dimGroup != null){
            return Lists.newArrayList(dimGroup);
        }
        if(stringFun != null){
            return Lists.newArrayList(stringFun);
        }
        if(fixString != null){
            return Lists.newArrayList(fixString);
        }
        return null;
    }

    @Override
    public Set<String> checkRuleEnlarge(RuleEnlargeEvaluator evaluator) {
        RuleDto ruleDto = evaluator.getRuleDto();
        Map<String, Set<String>> leftMembers = ruleDto.getLeftMembers();
        String dimNumber = getDimNumber();
        // If the nested set reports nothing to enlarge, this function reports nothing either,
        // whatever the left side holds.
        if(stringFun!=null) {
            Set<String> ruleEnlarge = stringFun.checkRuleEnlarge(evaluator);
            if(CollectionUtils.isEmpty(ruleEnlarge)){
                //返回空说明子级不用处理
                return Sets.newLinkedHashSet();
            }
        }
        Set<String> leftMember = leftMembers.get(dimNumber);
        // Exactly one left member means no enlargement. A missing or empty left set, or two or
        // more members such as {E1, E2}, returns a set holding this dimension number.
        if(!kd.epm.eb.common.utils.CollectionUtils.isEmpty(leftMember) && leftMember.size()<=1){
            //左侧这个维度只有一个成员，不需要扩大
            return Sets.newLinkedHashSet();
        }
        return Sets.newHashSet(dimNumber);
    }
}
