/*
 * Defines the contract for a parsed rule-formula expression node: it reports its return type,
 * renders itself as MDX, as rule-panel parts and as a shadow-environment formula string, checks
 * itself, and analyzes member ranges. The default methods are shared helpers. Some merge the
 * dimensions whose permission scope an expression can enlarge across the two sides of an operator.
 * Others build function virtual members for the main dimension, compute a function's mock value by
 * running the rule again with this node as its right side, and render range-function arguments.
 * State is shared only through the Environment, PanelEnvironment and CheckEnvironment objects
 * passed in, plus a per-call analysis context set on OlapContext and cleared afterwards.
 */
package kd.epm.eb.olap.impl.execute.face;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.security.SecureRandom;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.dao.formula.DimMemberPojo;
import kd.epm.eb.common.dao.formula.FormulaMemberPojo;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.olapdao.AnalysisContext;
import kd.epm.eb.common.olapdao.BGCell;
import kd.epm.eb.common.olapdao.OlapContext;
import kd.epm.eb.common.rule.edit.FormulaMembPojo;
import kd.epm.eb.common.rule.edit.FormulaPojo;
import kd.epm.eb.common.rule.edit.ToolEnum;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.base.JsonUtils;
import kd.epm.eb.olap.impl.bizrule.entity.RuleDto;
import kd.epm.eb.olap.impl.execute.RuleEnlargeEvaluator;
import kd.epm.eb.olap.impl.execute.impl.CheckEnvironment;
import kd.epm.eb.olap.impl.execute.impl.Environment;
import kd.epm.eb.olap.impl.execute.impl.Evaluator;
import kd.epm.eb.olap.impl.execute.impl.ParseExceptionCatcher;
import kd.epm.eb.olap.impl.execute.impl.expr.FunReturnType;
import kd.epm.eb.olap.impl.execute.impl.expr.ParseUtils;
import kd.epm.eb.olap.impl.execute.impl.expr.expr.BinaryExpr;
import kd.epm.eb.olap.impl.execute.impl.expr.panel.ExprPanel;
import kd.epm.eb.olap.impl.execute.impl.expr.panel.PanelEnvironment;
import kd.epm.eb.olap.impl.execute.impl.expr.parse.Parse2RPN;
import kd.epm.eb.olap.impl.execute.impl.visit.FormulaVisit;
import kd.epm.eb.olap.impl.execute.impl.visit.FormulaVisitContext;
import kd.epm.eb.olap.impl.execute.impl.visit.FormulaVisitResult;
import kd.epm.eb.olap.service.FormulaStrProxyHandler;
import kd.epm.eb.olap.service.OlapManager;
import kd.epm.eb.olap.service.ShowBizRuleUtils;
import kd.epm.eb.olap.service.request.AlgoCalcRequest;
import kd.epm.eb.olap.service.request.Options;
import kd.epm.eb.olap.service.request.QueryRequest;

import org.apache.commons.collections4.CollectionUtils;

public interface IExpress {

    /**
     获取表达式返回的计算类型
     */
    FunReturnType getReturnType();

    /**
     mdx 输出
     */
    String toMdx(Environment env);

    /**
     规则组件格式输出
     */
    List<ExprPanel> toPanel(PanelEnvironment env);

    /**
     影子环境规则公式输出
     */
    String toShrekString(Environment env);

    /**
     表达式解析前的校验，仅对简单表达式做校验
     @param env
     */
    void doCheck(CheckEnvironment env);

    /**
     表达式返回类型
     @param env
     @return
     */
    default FunReturnType getReturnType(CheckEnvironment env) {
        // The default ignores the check environment and returns the context-free type, so an
        // implementation whose type depends on the checked context has to override this overload.
        return this.getReturnType();
    }

    Map<String, Set<String>> analyzeRange(Map<String, Set<String>> rangeMap, Evaluator evaluator);

    /**
     忽略的解析范围
     @return
     */
    default Map<String, Set<String>> createIgnoreRange() {
        // The map has a single key, "ignore", mapped to null rather than to a set, so a caller can
        // tell this marker from a real range by the key alone.
        Map<String, Set<String>> ignoreMap = Maps.newHashMapWithExpectedSize(1);
        ignoreMap.put("ignore", null);
        return ignoreMap;
    }

    /**
     * 复制leftRange
     * @param leftRange
     * @return
     */
    default Map<String,Set<String>> getNewLeftRange(Map<String,Set<String>> leftRange){
        Map<String,Set<String>> newLeftRange=Maps.newHashMapWithExpectedSize(leftRange.size());
        // Each value set is copied into a new HashSet, so adding to or removing from a set in the
        // copy leaves the caller's leftRange sets untouched; the return value of put is discarded.
        leftRange.forEach((k,v)->{
            Set<String> set=newLeftRange.put(k,Sets.newHashSet(v));
        });
        return  newLeftRange;
    }

    /**
     * 检查规则能否扩大权限，表达式是否存在getValue，level等函数
     * 通过获得扩大权限的维度，来对解析范围放大
     *
     * @param evaluator
     * @return
     */
    default Set<String> checkRuleEnlarge(RuleEnlargeEvaluator evaluator) {
        // The default says the node enlarges no dimension. It returns a mutable, insertion-ordered
        // set so callers such as getRuleEnlarge can add to it.
        return Sets.newLinkedHashSet();
    }

    /**
     * 利用解析范围余额刚好范围，检查是否扩大了权限
     *
     * @param evaluator
     */
    default void checkRuleRealEnlarge(RuleEnlargeEvaluator evaluator) {

    }

    /**
     * 添加能放大权限的维度到环境 getLevels 函数返回，的解析 （计算）范围放大
     *
     * @param evaluator
     * @param enlargeDimNumbers
     * @param express
     */
    default void addRuleEnlargeDims(RuleEnlargeEvaluator evaluator, Set<String> enlargeDimNumbers, IExpress express) {
        // This is a no-op when either argument is null. Otherwise the given expression's
        // enlargeable dimensions are added into the caller-owned set, not into a new one.
        if (express == null || enlargeDimNumbers == null) {
            return;
        }
        Set<String> enlarge = express.checkRuleEnlarge(evaluator);
        if (CollectionUtils.isNotEmpty(enlarge)) {
            enlargeDimNumbers.addAll(enlarge);
        }
    }

    /**
     * 合并范围放大的维度
     * getLevels 函数，比较特殊，筛选出需要放大维度，
     * 一般的运算符，不会放大维度，凡是，只能放大运算符两边维度的并集
     *
     * @param leftDim  左边的能权限放大的维度
     * @param rightDim 右边能权限放大的维度
     * @return
     */
    default Set<String> getRuleEnlarge(Set<String> leftDim, Set<String> rightDim) {
        // A null side counts as "no information" and the other side is returned as is. When both
        // are present the union is written into leftDim itself, so the caller's left set is
        // changed and is the same object that comes back.
        if (leftDim == null && rightDim == null) {
            return Sets.newLinkedHashSet();
        } else if (leftDim == null) {
            return rightDim;
        } else if (rightDim == null) {
            return leftDim;
        } else {
            leftDim.addAll(rightDim);
            return leftDim;
        }
    }

    /**
     * 校验右边是否有数值的节点 , 右边数值, 左右两边都是数值 两种场景引擎都是不支持的
     */
    default boolean checkRightHasNumber() {
        // The default reports that the right side holds no numeric node.
        return false;
    }

    /**
     * 校验右边是否含有对其他数据集, 其他规则, 排序等计算类型的函数(aggr, getLevels, value, $account, rank, dense_rank等)
     */
    default boolean checkRightHasCalcFuncValue() {
        // The default reports that the right side holds no function that needs another dataset,
        // rule or ranking calculation.
        return false;
    }

    /**
     * 根据函数虚拟成员进行处理主维公式mdx的格式
     */
    default String handleMainMemMdxByFunVirtualMem(Environment env) {
        // Marks the environment as using a virtual member, then takes the first left-side member
        // of the main dimension as the member to replace.
        env.setHasVirMember(true);
        Map<String, Set<String>> leftMembers = env.getLeftMembers();
        String mainDimNumber = env.getMainDimNumber();
        Set<String> leftMemberSet = leftMembers.get(mainDimNumber);
        String memberNumber = leftMemberSet.iterator().next();
        IModelCacheHelper modelCache = env.getModelCache();
        Map<String, Long> viewMap = modelCache.getViewsByDataSet(env.getBizModelId());
        Map<String, Long> analyzeViewMap = env.getAnalyzeViewMap();
        // A view chosen in the analysis settings for the main dimension wins over the dataset's
        // default view for that dimension.
        Long viewId = analyzeViewMap.containsKey(mainDimNumber) ? analyzeViewMap.get(mainDimNumber) : viewMap.get(mainDimNumber);
        Dimension dimension = modelCache.getDimension(mainDimNumber);
        Member member = modelCache.getMember(mainDimNumber, viewId, memberNumber);
        Map<String, Map<String, String>> functionVirtualMap = env.getFunctionVirtualMap();
        // Records member number to virtual number under the main dimension, so later steps can map
        // the generated virtual member back to the real one.
        Map<String, String> memberMap = functionVirtualMap.computeIfAbsent(mainDimNumber, f -> new HashMap<>(16));
        String funVirMemNumber = getFunVirMemNumber(memberNumber);
        memberMap.put(memberNumber, funVirMemNumber);
        String longNumber = member.getLongNumber();
        // Rebuilds the long number with only its last "!" segment replaced by the virtual number,
        // e.g. "A!B!C" with member C becomes "A!B!C._fvm". Any ancestor path is kept.
        String[] split = longNumber.split("!");
        StringBuilder funVirMemLongNumberSb = new StringBuilder();
        for (int i = 0; i < split.length; i++) {
            String number = split[i];
            if (i == split.length - 1) {
                funVirMemLongNumberSb.append(funVirMemNumber);
            } else {
                funVirMemLongNumberSb.append(number).append("!");
            }
        }
        return ParseUtils.genLongNumberMdx(dimension.getShortNumber(), funVirMemLongNumberSb.toString());
    }

    /**
     * 获取函数虚拟成员编码
     */
    default String getFunVirMemNumber(String member) {
        // An empty or null member yields an empty virtual number.
        String funVirMemNum = "";
        if (StringUtils.isEmpty(member)) {
            return funVirMemNum;
        }

        // 虚拟成员编码:成员编码._fvm
        funVirMemNum = member + "._fvm";
        // 超过50个字符 随机数 + 50个字符的方式进行处理
        if (funVirMemNum.length() > 50) {
            // The result is capped at 50 characters by cutting the member and padding with random
            // digits. For a 48-character member, "member._fvm" is 53 long, so digital = min(3, 45)
            // = 3. The member is cut to 42 characters and 3 digits plus "._fvm" are added, giving
            // 50. A member over 90 characters gives digital = 45, so the member part is cut to
            // nothing.
            int digital = Math.min(funVirMemNum.length() - 50, 50 - "._fvm".length());
            // 只获取对应的几位数
            String randomNum = getRandomNum(digital);
            // 超长需要去除对应的个数
            member = member.substring(0, 50 - "._fvm".length() - digital);
            funVirMemNum = member + randomNum + "._fvm";
        }

        return funVirMemNum;
    }

    /**
     * 根据传入的位数获取对应的随机数
     */
    default String getRandomNum(int digital) {
        // Builds a string of `digital` decimal digits, each from 0 to 9. A count of zero or less
        // gives an empty string.
        SecureRandom random = new SecureRandom();
        StringBuilder stringBuilder = new StringBuilder();
        for (int i = 0; i < digital; i++) {
            int randomNum = random.nextInt(10);
            stringBuilder.append(randomNum);
        }
        return stringBuilder.toString();
    }

    /**
     * 根据函数虚拟成员进行处理主维公式shrekstring的格式
     */
    default void handleMainMemShrekStringByFunVirtualMem(Environment env, StringBuilder mdx) {
        // Appends a value reference for the first left-side main-dimension member, e.g. main
        // dimension "Account" and member "X" give v('Account@X').
        if (env == null || mdx == null) {
            return;
        }
        Map<String, Set<String>> leftMembers = env.getLeftMembers();
        String mainDimNumber = env.getMainDimNumber();
        Set<String> leftMemberSet = leftMembers.get(mainDimNumber);
        String memberNumber = leftMemberSet.iterator().next();
        mdx.append("v('").append(mainDimNumber).append("@").append(memberNumber).append("')");
    }

    default Object getFuncMockCalcValue(PanelEnvironment env) {
        Object funcValue = "";
        // The try/finally ensures the analysis context, which is set on OlapContext only when the
        // panel environment has one, is always cleared even when parsing or calculation fails.
        try {

            AlgoCalcRequest request = new AlgoCalcRequest();
            request.setModelId(env.getModelCache().getModelobj().getId());
            request.setDatasetId(env.getLeftDataSetId());
            // 解析出右边的内容
            Parse2RPN parse2RPN = new Parse2RPN(env.getRuleDto().getFormulaString());
            // The rule's whole formula is parsed again and its top node is cast to BinaryExpr. The
            // left side is rendered from that tree, and the right side is rendered from this node,
            // so only this function is calculated.
            parse2RPN.parse();
            IExpress expr = parse2RPN.getExpr();
            FormulaVisit formulaVisit = new FormulaVisit();
            FormulaVisitResult leftResult = formulaVisit.visit(((BinaryExpr) expr).getLeft(), new FormulaVisitContext());
            // 右边要处理函数，但是函数值使用模拟数据进行填充
            FormulaVisitResult rightResult = formulaVisit.visit(this, new FormulaVisitContext());
            String mockFormulaStr = leftResult.getFormulaStr() + " = " + rightResult.getFormulaStr();
            // 赋值数量直接与源规则保持一致
            RuleDto mockRuleDto = (RuleDto) new FormulaStrProxyHandler(env.getRuleDto(), mockFormulaStr).bind();
            request.setRules(Lists.newArrayList(mockRuleDto));
            request.setMemberInfo(env.getLeftMemberCollect());
            request.setViewMap(env.getRuleDto().getViewMap());
            // 如果分析参数中存在数据集，需要赋值，普通的规则验算不存在多个数据集的情况
            if (env.getAnalysisContext() != null) {
                // With analysis parameters present, the request is switched to analysis mode
                // without algorithm aggregation. The analysis context is narrowed to the left
                // dataset before it is set for the current call.
                Options options = new Options();
                options.setUseAnalysis(true);
                options.setUseAlgoAgg(false);
                request.setOptions(options);
                AnalysisContext newAnalysisContext = ShowBizRuleUtils.getAnalysisContext(env.getAnalysisContext(), env.getLeftDataSetId());
                OlapContext.setAnalysisContext(newAnalysisContext);
            }

            // The calculation runs on a copy, so filtering rule range members changes newRequest's
            // member info and not the original request.
            AlgoCalcRequest newRequest = new AlgoCalcRequest(
                    request.getModelId(),
                    request.getDatasetId(),
                    request.getViewMap(),
                    request.getMemberInfo(),
                    request.getRules(),
                    request.getOptions()
            );
            OlapManager.getInstance().filterRulesRangeMember(newRequest, env.getModelCache());

            List<BGCell> bgCells;
            boolean hasEmptyMem = false;
            // 当其中一个维度都没有传成员时，跳过运算只通过查询接口去按照传入的成员进行查询即可
            for (Map.Entry<String, Set<String>> entry : newRequest.getMemberInfo().entrySet()) {
                if (entry.getValue().isEmpty()) {
                    hasEmptyMem = true;
                    break;
                }
            }
            if (hasEmptyMem) {
                QueryRequest queryRequest = new QueryRequest(request.getModelId(), request.getDatasetId(), request.getMemberInfo());
                queryRequest.setOptions(new Options());
                bgCells = OlapManager.getInstance().queryList(queryRequest);
            } else {
                bgCells = OlapManager.getInstance().singleCalc(newRequest);
            }

            // Only the first returned cell's value is used. With no cells the result stays the
            // empty string.
            if (!bgCells.isEmpty()) {
                funcValue = bgCells.get(0).getValue();
            }
        } finally {
            OlapContext.clearAnalysisContext();
        }

        return funcValue;
    }

    /**
     * 缓存函数虚拟成员的运算值
     */
    default void handleFuncValueMap(PanelEnvironment env, String funKey, String funcValue, String showInPageFuncKey) {
        // 有公式id 直接缓存模型的即可
        if (funKey != null) {
            // With a formula key the value is cached directly under that key, and a later call
            // with the same key overwrites it.
            env.getFuncValueMap().put(funKey, funcValue);
        } else {
            // 没有公式id 需要通过函数的单据头的id进行映射
            Map<String, Integer> showInPageFuncCountMap = env.getShowInPageFuncCountMap();
            // Without a formula key, values are stored per page key under a call counter that
            // starts at 1. The first call for key K stores at 1 and moves the counter to 2, the
            // second stores at 2, and so on, so repeated calls on one page keep their order.
            Integer count = showInPageFuncCountMap.computeIfAbsent(showInPageFuncKey, k -> 1);
            Map<String, Map<Integer, String>> showInPageFuncValueMap = env.getShowInPageFuncValueMap();
            Map<Integer, String> countValueMap = showInPageFuncValueMap.computeIfAbsent(showInPageFuncKey, k -> new HashMap<>(16));
            // 缓存模拟运算值，并记录当前方法调用的次数，供后续按页面的多次重复调用值获取
            countValueMap.put(count++, funcValue);
            showInPageFuncCountMap.put(showInPageFuncKey, count);
        }
    }

    /**
     * 检查 Range函数父节点，和 CanGetName ,CanGetNumber 父节点 ， 都不满足时抛出异常
     *
     * @param env
     * @param funcName
     */
    default void checkRangeAndGetNumberGetNameContain(CheckEnvironment env, String funcName) {
        // The function is allowed only when its parent is a range function, or when its special
        // parent is a get-number or get-name function. Otherwise the exception helper is called
        // with the function name.
        boolean canContain = ToolEnum.rangeFunctionBoolean(env.getParentToolEnum()) || ToolEnum.getNumberAndGetNameFunctionBoolean(env.getSpParentToolEnum());
        if (!canContain) {
            ParseExceptionCatcher.throwRangeOrGetNumberGetNameException(funcName);
        }
    }

    /**
     * 取得范围维度的表达式
     *
     * @param allVal        Range的函数解析值
     * @param key           Range函数参数的KEY
     * @param separate      成员之间的分隔符
     * @param needBracket   是否 需要有(3)之类的括号
     * @param env
     * @return        各维度成员mdx按分隔符拼接后的整体格式
     */
    default String getDimRangeInfoToString(Map<String, Object> allVal, String key, char separate, boolean needBracket, Environment env){
        // The value under key is a JSON string that is read as a FormulaMemberPojo holding the
        // referenced dimension members.
        String keyInfo = (String) allVal.get(key);
        FormulaMemberPojo formulaMemberPojo = JsonUtils.readValue(keyInfo, FormulaMemberPojo.class);
        IModelCacheHelper modelCache =env.getModelCache();
        Map<String, Long> viewMap =env.getRuleDto().getViewMap();
        Set<String> fixDimension =env.getFixDimension();
        StringBuilder memberStr=new StringBuilder();
        if (needBracket){
            memberStr.append('(');
        }
        for (DimMemberPojo refDimMember : formulaMemberPojo.getRefDimMembers()){
            String dimNumber = refDimMember.getDimNumber();
            Dimension dimension = modelCache.getDimension(dimNumber);
            // 固定维度不参与拼接
            if (fixDimension.contains(dimNumber)){
                continue;
            }
            // Members are resolved with the rule's view for their dimension. Tree-keeping
            // dimensions are rendered by long number and the others by plain number.
            Member member = dimension.getMember(viewMap.get(dimNumber), refDimMember.getNumber());
            if (dimension.isKeepTree()){
                memberStr.append(ParseUtils.genLongNumberMdx(dimension.getShortNumber(),member.getLongNumber()));
            }else {
                memberStr.append(ParseUtils.genLongNumberMdx(dimension.getShortNumber(),member.getNumber()));
            }
            memberStr.append(separate);
        }
        // Removes the final character, which is the trailing separator after the last member. With
        // ',' and brackets, two members give "(m1,m2)".
        memberStr.deleteCharAt(memberStr.length()-1);
        if (needBracket){
            memberStr.append(')');
        }
        return memberStr.toString();
    }

    /**
     * 根据成员名称找到对应公式，取得账户维度成员所在的数据集
     */
    default Long getRangeDatasetId(CheckEnvironment env,String memberName) {
        // 0 is the "not found" result when the environment is missing, the name is empty, or no
        // formula is registered under that name.
        Long datasetId=0L;
        if (env==null || StringUtils.isEmpty(memberName)){ return datasetId; }
        FormulaPojo leftDimension = env.getFormulaPojoMap().get(memberName);
        if (leftDimension==null){ return datasetId; }
        String accoutNumber="";
        // When Account is the main dimension, the formula's own number is the account. Otherwise
        // the first non-main member whose dimension is Account supplies it.
        if (env.getMainDimNumber().equals(SysDimensionEnum.Account.getNumber())){
            accoutNumber= leftDimension.getNumberString();
        }else {
            List<FormulaMembPojo> notMainMemberList = leftDimension.getNotMainMemberList();
            if (CollectionUtils.isNotEmpty(notMainMemberList)){
                for (FormulaMembPojo formulaMembPojo : notMainMemberList){
                    if (formulaMembPojo.getDimNumber().equals(SysDimensionEnum.Account.getNumber())){
                        accoutNumber= formulaMembPojo.getNumberString();
                        break;
                    }
                }
            }
        }
        IModelCacheHelper modelCache =env.getModelCache();
        // The account member is looked up with a null view, and its dataset id is returned. If no
        // member is found the result stays 0.
        Member member = modelCache.getMember(SysDimensionEnum.Account.getNumber(), null, accoutNumber);
        if (member!=null){
            datasetId=member.getDatasetId();
        }
        return datasetId;
    }
}
