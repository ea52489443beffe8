package kd.epm.eb.common.rule.ruleFunction;

import java.io.Serializable;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.dao.memberQuote.MemberQuoteDao;

/**
 * 所有规则函数都继承的函数，
 * 该接口定义所有函数的共有方法
 */
public interface IRuleFunction extends Serializable {
    /**
     * 函数在规则中对应的key
     * @return
     */
    String getFunctionKey();

    /***
     * setFunctionKey
     * @param functionKey
     */
    void setFunctionKey(String functionKey);

    /**
     * 函数名
     * @return
     */
    String getFunctionName();

    /**
     * 规则ID
     * @return
     */
    long getBizRuleId();

    /**
     * 设置规则ID
     * @param bizRuleId
     */
    void setBizRuleId(long bizRuleId);

    /**
     * 该函数在规则中的原始书写格式
     * @return
     */
    String getFunctionShowStr();

    /**
     * 设置该函数在规则中的原始书写格式
     * @param functionShowStr
     */
    void setFunctionShowStr(String functionShowStr);

    /**
     * 该函数参数的json格式字符串
     * @return
     */
    String getFunctionInfoStr();

    /**
     * 生成新的parseStr串，这个串是吧函数嵌套的其他的函数变换为key的串
     * @return
     */
    String genNewFunParseStr();

    /**
     * 生成函数的维度成员引用
     * @param memberMap 规则左侧的成员编码
     * @param viewMap 当前维度所需的的视图
     * @return
     */
    FunctionRefMember genRefMember(Map<String, Set<String>> memberMap, IModelCacheHelper modelCache, Map<String, Long> viewMap, Map<Long, Map<String, Long>> dimViewMap);

    /***
     * 根据函数获取维度成员
     * @param modelCache
     * @param viewMap key 维度编码 viewNumber
     * @param dimNumber
     * @param currMemberMap  当前维度成员集合
     * @param leftMemberMap  左侧维度成员集合
     * @return
     */
    Set<String> analyzeRealMember(IModelCacheHelper modelCache, Map<String, Long> viewMap, String dimNumber, Map<String, Set<String>> currMemberMap, Map<String, String> leftMemberMap, Long currDataSetId, boolean yvRelationHasMem, Map<String, Long> viewNumberMap);
    
    /**
     * 转换成函数DO
     * @return
     */
    DynamicObject toDynamicObj();

    /**
     * 将函数原始数据转换成Map放入内存，方便后续处理，最好不要修改这个内容
     * 这是个map，key为fieldName,value为根据函数，动态调整每个字段放内容。
     * @return
     */
    Map<String, Object> getAllVals();

    /**
     * 获取某个字段的值，该字段的名称就是Map原始的字段信息
     * @param key
     * @return
     */
    <T> T getValue(String key);

    /**
     * 设置某个字段的值，该字段的名称就是Map原始的字段信息
     * @param key
     * @param value
     */
    void setValue(String key,Object value);

    /**
     * 该函数引用到的成员
     * @param modelId
     * @param orgId
     * @return
     */
    List<MemberQuoteDao> genFunctionRefQuote(Long modelId, Long orgId, Long bizRuleId, Map<Long, Map<String, Long>> dimViewMap);

    /**
     * Resolves the view id of a dimension from allVals under viewNumberKey, with defaultViewMap
     * and viewNumberMap as the other inputs.
     */
    Long getDimensionViewId(Map<String, Object> allVals, String dimNumber, Map<String, Long> defaultViewMap, String viewNumberKey, Long modelId, Map<String, Long> viewNumberMap);

    /**
     * Replaces the parameter map that every getValue, and all the parse and resolve methods, read
     * from.
     */
    void setAllVals(Map<String, Object> allVals);

    /**
     * Holds a second JSON string of function info kept beside getFunctionInfoStr.
     */
    String getCompFuncInfoStr();

    void setCompFuncInfoStr(String compPostFuncInfoStr);
}
