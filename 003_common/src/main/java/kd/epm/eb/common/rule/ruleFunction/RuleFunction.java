/*
 * Base type for rule functions. It holds a function's name, key, display text, owning rule id and
 * its configuration stored as a compressed JSON string, and gives map-style access to that
 * configuration. getAllVals decodes compFuncInfoStr through RuleFunctionUtils. setAllVals and
 * setValue serialize and compress a map back into it, so the compressed string is the only stored
 * copy of the config. Most behaviour here is a default for subclasses: genNewFunParseStr throws,
 * genRefMember handles only IsChild, analyzeRealMember converts to the matching subclass and
 * delegates, and the quote and attribute hooks return null. toDynamicObj turns the function into
 * an eb_rulefunctionsentity record.
 */
package kd.epm.eb.common.rule.ruleFunction;

import com.google.common.collect.Sets;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.BaseCache;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.dao.memberQuote.MemberQuoteDao;
import kd.epm.eb.common.entity.property.CustomPropertyValue;

public class RuleFunction implements IRuleFunction {

    /**
     * Id of the rule this function belongs to; toDynamicObj writes it as ruleid.
     */
    protected long bizRuleId;

    /**
     * Identifies this function inside its rule; subclasses such as RelativeRuleFunction write it
     * between brackets in the parse text.
     */
    protected String functionKey;

    /**
     * 函数的展示文本
     */
    protected String functionShowStr;

    /**
     * Name that RuleFunctionFactory maps to a subclass through RuleFunctionEnum; it is also stored
     * as functiontype.
     */
    protected String functionName;

    /**
     * Referenced members per key, set and read only by callers. The transient keyword keeps it out
     * of Java serialization, and RuleFunctionFactory does not copy it when converting to a
     * subclass.
     */
    private transient Map<String, Set<String>> refMembs = null;

    /**
     * 函数的配置信息
     */
    protected String compFuncInfoStr;


    public RuleFunction() {

    }

    public RuleFunction(String functionName) {
        this.functionName = functionName;
    }

    /**
     * A null configuration is stored as an empty string without compression; any other text is
     * compressed before it is stored.
     */
    public RuleFunction(String functionKey, String functionInfoStr, String functionName) {
        this.functionKey = functionKey;
        this.functionName = functionName;
        if (functionInfoStr == null) {
            this.compFuncInfoStr = "";
        } else
            this.compFuncInfoStr = RuleFunctionUtils.getCompressFunctionInfoStr(functionInfoStr);
    }

    @Override
    public String getFunctionKey() {
        return this.functionKey;
    }

    @Override
    public void setFunctionKey(String key) {
        this.functionKey = key;
    }

    @Override
    public String getFunctionName() {
        return this.functionName;
    }

    public void setFunctionName(String functionName) {
        this.functionName = functionName;
    }

    @Override
    public long getBizRuleId() {
        return bizRuleId;
    }

    @Override
    public void setBizRuleId(long bizRuleId) {
        this.bizRuleId = bizRuleId;
    }

    @Override
    public String getFunctionShowStr() {
        StringBuilder sb = new StringBuilder();
        if (functionShowStr != null && !functionShowStr.startsWith("@")) {
            sb.append('@');
        }
        sb.append(functionShowStr);
        return sb.toString();
    }

    @Override
    public void setFunctionShowStr(String showStr) {
        this.functionShowStr = showStr;
    }

    /**
     * Decodes the stored config and serializes it again, so callers get the plain JSON form rather
     * than the compressed one.
     */
    @Override
    public String getFunctionInfoStr() {
        return SerializationUtils.toJsonString(getAllVals());
    }

    /**
     * 子类拥有自己的展示文本的获取方式
     * 基类拥有自己默认的展示文本的获取方式
     * 这里统一调用子类的拼装内部参数内容
     */
    @Override
    public String genNewFunParseStr() {
        throw new IllegalStateException("Unexpected value: " + this.functionName);
    }

    /**
     * 生成函数引用成员
     */
    public FunctionRefMember genRefMemberFirst(Map<String, Set<String>> leftMemberScope, IModelCacheHelper modelCache, Map<String, Long> viewMap, Map<String, Set<String>> dimViewMemberMap, Map<Long, Map<String, Long>> dimViewMap) {
        // This call is dispatched to the subclass's genRefMember. When the result reports all
        // members, the set comes from dimViewMemberMap, a cache the caller shares across calls,
        // keyed "dimension_viewId". For example, the key is "Entity_0" when viewMap has no entry
        // for Entity. On a cache miss, every member of the dimension in that view is loaded once.
        FunctionRefMember functionRefMember = genRefMember(leftMemberScope, modelCache, viewMap, dimViewMap);
        if (functionRefMember.isAllMember()) {
            String dimNumber = functionRefMember.getDimNumber();
            Long viewId = viewMap.getOrDefault(dimNumber, 0L);
            Set<String> memberSet = dimViewMemberMap.computeIfAbsent(dimNumber + "_" + viewId, v -> {
                List<Member> members = modelCache.getMembers(viewId, dimNumber);
                return members.stream().map(BaseCache::getNumber).collect(Collectors.toSet());
            });
            functionRefMember.setMembers(memberSet);
        }
        return functionRefMember;
    }


    /**
     * 生成函数引用成员
     */
    @Override
    public FunctionRefMember genRefMember(Map<String, Set<String>> leftMemberScope, IModelCacheHelper modelCache, Map<String, Long> viewMap, Map<Long, Map<String, Long>> dimViewMap) {
        // Only IsChild is handled here, giving the single configured member of the configured
        // dimension. Any other name returns an empty FunctionRefMember with nothing set, so a
        // subclass must override this for real results.
        FunctionRefMember functionRefMember = new FunctionRefMember();
        if ("IsChild".equals(this.functionName)) {
            Map<String, Object> allVals = this.getAllVals();
            String dimNumber = (String) allVals.get("dimensionlist");
            String memNumber = (String) allVals.get("dimmember");
            functionRefMember.setDimNumber(dimNumber);
            functionRefMember.setMembers(Sets.newHashSet(memNumber));
        }
        return functionRefMember;
    }


    /**
     * 解析出依赖的实际成员
     *
     * @param modelCache      模型缓存
     * @param viewMap         维度视图
     * @param dimNumber       生成的成员的维度
     * @param currMemberMap   当前函数依赖的维度及对应的成员
     * @param currDataSetId   当前数据集
     */
    @Override
    public Set<String> analyzeRealMember(IModelCacheHelper modelCache, Map<String, Long> viewMap, String dimNumber, Map<String, Set<String>> currMemberMap, Map<String, String> leftMemberMap, Long currDataSetId, boolean yvRelationHasMem, Map<String, Long> viewNumberMap) {
        // Converts this instance, for example one deserialized as a plain RuleFunction, into the
        // subclass for its name and calls that subclass's override.
        RuleFunction realFunction = RuleFunctionFactory.getRealFunction(this);
        return realFunction.analyzeRealMember(modelCache, viewMap, dimNumber, currMemberMap, leftMemberMap, currDataSetId, yvRelationHasMem, viewNumberMap);
    }

    @Override
    public DynamicObject toDynamicObj() {
        DynamicObject obj = BusinessDataServiceHelper.newDynamicObject("eb_rulefunctionsentity");
        // A new global id is generated on every call, so calling twice yields two distinct
        // records.
        long genGlobalLongId = DB.genGlobalLongId();
        obj.set("id", genGlobalLongId);

        Object functionName = this.getFunctionName();
        obj.set("functiontype", functionName);

        Object functionKey = this.getFunctionKey();
        obj.set("functionkey", functionKey);

        Object functionInfoStr = this.getFunctionInfoStr();
        obj.set("functioninfostr", functionInfoStr);

        Object bizRuleId = this.getBizRuleId();
        obj.set("ruleid", bizRuleId);

        // The raw field is stored rather than getFunctionShowStr, so no '@' is added here.
        obj.set("functionshowstr", this.functionShowStr);
        return obj;
    }

    @Override
    public void setAllVals(Map<String, Object> allVals) {
        // Replaces the whole config with the given map; keys missing from it are lost, not merged.
        String functionInfoStr = SerializationUtils.toJsonString(allVals);
        this.compFuncInfoStr = RuleFunctionUtils.getCompressFunctionInfoStr(functionInfoStr);
    }

    @Override
    public <T> T getValue(String key) {
        // The cast is unchecked, so a wrong T only surfaces as a ClassCastException where the
        // caller uses the value.
        return (T) getAllVals().get(key);
    }

    @Override
    public void setValue(String key, Object value) {
        // Read-modify-write of the full config: the map is decoded, changed, then serialized and
        // compressed back. Each call therefore costs a full decode and encode.
        Map<String, Object> allVals = getAllVals();
        allVals.put(key, value);
        setAllVals(allVals);
    }

    public Map<String, Set<String>> getRefMembs() {
        return refMembs;
    }

    public void setRefMembs(Map<String, Set<String>> refMembs) {
        this.refMembs = refMembs;
    }

    @Override
    public Map<String, Object> getAllVals() {
        return RuleFunctionUtils.getAllVals(this.compFuncInfoStr);
    }

    @Override
    public List<MemberQuoteDao> genFunctionRefQuote(Long modelId, Long bizctrlrangeidLong, Long ruleId, Map<Long, Map<String, Long>> dimViewMap){
        // Base default: callers get null, not an empty list. Subclasses such as
        // RelativeRuleFunction override it.
        return null;
    }

    /**
     * The attribute hooks below all default to null in the base class.
     */
    public CustomPropertyValue handleAttributeValueGenRefMember(Map<String, Set<String>> leftMemberScope, IModelCacheHelper modelCache, Map<String, Long> viewMap, Map<Long, Map<String, Long>> dimViewMap){
        return null;
    }

    public CustomPropertyValue handleAttributeValueByAnalyzeRealMember(IModelCacheHelper modelCache,
                                                                       Map<String, Long> viewMap, String dimNumber, Set<String> refMembers, Map<String, String> leftMemberMap, Long currDataSetId, Map<String, Set<String>> currMemberMap, boolean yvRelationHasMem, Map<String, Long> viewNumberMap){
        return null;
    }

    public CustomPropertyValue handleAttributeValueGenFunctionRefQuote(Long modelId, Long bizctrlrangeidLong, Long ruleId, Map<Long, Map<String, Long>> dimViewMap){
        return null;
    }

    @Override
    public Long getDimensionViewId(Map<String, Object> allVals, String dimNumber, Map<String, Long> viewMap, String viewNumberKey, Long modelId, Map<String, Long> viewNumberMap){
       return RuleFunctionUtils.getDimensionViewId(allVals, dimNumber, viewMap, viewNumberKey, modelId, viewNumberMap);
    }

    @Override
    public String getCompFuncInfoStr(){
        return compFuncInfoStr;
    }

    @Override
    public void setCompFuncInfoStr(String compFuncInfoStr){
        this.compFuncInfoStr = compFuncInfoStr;
    }
}
