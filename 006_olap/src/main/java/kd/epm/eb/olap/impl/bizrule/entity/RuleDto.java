/*
 * Serializable carrier of one calculation rule's definition and the member sets collected for it
 * at run time. It holds identity and model fields, the formula and its MDX sides, period offset
 * settings, and maps of left and right members keyed by dimension. Its only behaviour beyond
 * accessors is that equals and hashCode use the id alone and toString returns the number. RuleBo
 * exposes most of these values read-only, so the collection fields that start null here make the
 * matching RuleBo getters fail until they are set.
 */
package kd.epm.eb.olap.impl.bizrule.entity;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.epm.eb.algo.olap.LeafFeature;
import kd.epm.eb.common.rule.ruleFunction.RuleFunction;

/**
 * 描述: 计算规则dto对象(只准备获取应该获取的数据，避免数据冗余繁重)
 */
public class RuleDto implements Serializable {

    /**
     * Fixed version id. Serializing an instance succeeds only if every non-null field value, such
     * as the leaf features and rule functions, is itself serializable.
     */
    private static final long serialVersionUID = 1L;


    /**
     * Sole input to equals and hashCode, so changing it while the DTO is a hash key or set element
     * changes where it is looked up.
     */
    private Long id;
    private Long modelId;
    private String number;
    private String name;
    private Long groupId;
    private Long bizCtrlRangeId;
    private Long mainDimensionId;
    private Long mainDimensionViewId;
    private String useScope;
    private String formulaString;
    /**
     * A Boolean wrapper, so an unset status is null, distinct from false.
     */
    private Boolean status;
    private String mdxLeft;
    private String mdxRight;
    private Long dataSetId;
    /**
     * Primitive, so it defaults to false rather than null.
     */
    private boolean skipSelf;
    private LeafFeature leafFeature;

    /**
     * A different type from leafFeature despite the shared simple name; the two are stored and
     * read independently.
     */
    private kd.epm.eb.olap.service.LeafFeature newLeafFeature;

    private String periodOffset;
    private String successors;
    private String offSuccessors;

    /**
     * Starts null, unlike the maps that have initialisers.
     */
    private Map<String, Set<String>> dimRefProp;

    /**
     * Maps with initialisers start empty; dimRefProp, the right item list, the function list, the
     * navigation map, both page maps and calcRefMember start null.
     */
    public RuleDto() {
    }

    /**
     * Sets only id, number and name; the other wrapper fields stay null and the primitive flags
     * false.
     */
    public RuleDto(Long id, String number, String name) {
        this.id = id;
        this.number = number;
        this.name = name;
    }

    /**
     * Text key to an Integer value; RuleBo.getOffsetMap exposes it read-only.
     */
    private Map<String, Integer> offsetMap = new HashMap<>(2);
    private Map<String, Set<String>> leftMembers = new HashMap<>(1);   //以维度编码为key,成员编码的set列表为value  {D001:[E0001,E0002,E0003],D002;[C0001,C0002]}

    //运行时候存放,右侧参数相关的配置
    private List<RuleRightItemDto> ruleRightItemDto;

    /**
     * Starts null, and RuleBo.getFunctions fails while it is null.
     */
    private List<RuleFunction> functions;

    //右侧收集的是全量模式下的成员,在计算过程中可能还需要转为批模式
    private Map<String, Map<String, Set<String>>> rightMembers = new HashMap<>(1);      //以维度编码为第一个key,第二个key为 成员的表达式,v,set为转换后的成员编码

    //收集原始的公式规则内部的表达式,为左侧取数自剔除公式引用成员自身做准备,主要处理 子孙范围
    private Map<String, Map<String, Set<String>>> oriRightMembers = new HashMap<>(1);

    //主要给左侧左右维度求补集专用的,用来对右侧参数用到的维度做特殊处理的
    private Map<String, Map<String, Set<String>>> filterRightMembers = new HashMap<>(1);

    //重建规则引擎才用到的一个获取公式使用的真实的参数用的
    private Map<String, Map<String, Set<String>>> rebuildFilterRightMembers = new HashMap<>(1);

    /**
     * Starts null, unlike rightMembers, so callers must check before reading it.
     */
    private Map<String, Map<String, String>> rightMemberCacheNav;       //以维度编码为第一个key,第二个key为 成员的表达式,value,为转换后的成员编码

    /**
     * This map and the next start null; RuleBo's getters for them throw NullPointerException until
     * they are set.
     */
    private Map<String, Map<String, Set<String>>> rightPageMembers; //减列用的右侧成员收集分页那里,以获取全量的参数id及其range等.

    private Map<String, Set<String>> unionPageRightMembers;  //合并rightPageMembers但仅仅是存放需要排除的成员用到和所有的公式而不是每个公式一个列表
    private Map<String, Set<String>> calcRefMember;
    private boolean ifHasNotParam; //是批参数及其大批量的,这种都要告警或者提示给前段人员,在没有条件情况下要走特殊策略
    /**
     * Text key to a view id; starts empty and is replaced whole by setViewMap.
     */
    private Map<String, Long> viewMap = new HashMap<>(16);
    private String ruleView;

    /**
     * 这个变量主要解决年份偏移用的,例如设置 -3(Y)年的时候,通过这个变量存放年份是向过去那个减还是向未来那个加
     * 例如 设置+3 如果是true表示年份增加,false表示年份减少
     * 不能直接使用periodOffset
     */
    private Map<String, Boolean> yearOffsetMap = new HashMap<>(2);


    /**
     * 针对规则中定义的自定义期间取值
     * key偏移方式：y，Y2021，d，2022-12-31
     */
    private Map<String, String> definePeriodMap = new HashMap<>(2);
    /**
     * Explicitly false until setLeftMainMemNotCalc changes it.
     */
    private boolean leftMainMemNotCalc = false;

    private String notLeafStoreDim;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Long getModelId() {
        return modelId;
    }

    public void setModelId(Long modelId) {
        this.modelId = modelId;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getUseScope() {
        return useScope;
    }

    public void setUseScope(String useScope) {
        this.useScope = useScope;
    }

    public String getFormulaString() {
        return formulaString;
    }

    public void setFormulaString(String formulaString) {
        this.formulaString = formulaString;
    }

    public Boolean getStatus() {
        return status;
    }

    public void setStatus(Boolean status) {
        this.status = status;
    }

    public String getMdxLeft() {
        return mdxLeft;
    }

    public void setMdxLeft(String mdxLeft) {
        this.mdxLeft = mdxLeft;
    }

    public String getMdxRight() {
        return mdxRight;
    }

    public void setMdxRight(String mdxRight) {
        this.mdxRight = mdxRight;
    }

    public LeafFeature getLeafFeature() {
        return leafFeature;
    }

    public void setLeafFeature(LeafFeature leafFeature) {
        this.leafFeature = leafFeature;
    }

    public kd.epm.eb.olap.service.LeafFeature getNewLeafFeature() {
        return newLeafFeature;
    }

    public void setNewLeafFeature(kd.epm.eb.olap.service.LeafFeature newLeafFeature) {
        this.newLeafFeature = newLeafFeature;
    }

    public String getPeriodOffset() {
        return periodOffset;
    }

    public void setPeriodOffset(String periodOffset) {
        this.periodOffset = periodOffset;
    }

    public String getSuccessors() {
        return successors;
    }

    public void setSuccessors(String successors) {
        this.successors = successors;
    }

    public String getOffSuccessors() {
        return offSuccessors;
    }

    public void setOffSuccessors(String offSuccessors) {
        this.offSuccessors = offSuccessors;
    }

    public Map<String, Set<String>> getDimRefProp() {
        return dimRefProp;
    }

    public void setDimRefProp(Map<String, Set<String>> dimRefProp) {
        this.dimRefProp = dimRefProp;
    }

    public Long getGroupId() {
        return groupId;
    }

    public void setGroupId(Long groupId) {
        this.groupId = groupId;
    }

    public Long getBizCtrlRangeId() {
        return bizCtrlRangeId;
    }

    public void setBizCtrlRangeId(Long bizCtrlRangeId) {
        this.bizCtrlRangeId = bizCtrlRangeId;
    }

    public Long getMainDimensionId() {
        return mainDimensionId;
    }

    public void setMainDimensionId(Long mainDimensionId) {
        this.mainDimensionId = mainDimensionId;
    }

    public Map<String, Integer> getOffsetMap() {
        return offsetMap;
    }

    public void setOffsetMap(Map<String, Integer> offsetMap) {
        this.offsetMap = offsetMap;
    }

    public Map<String, Set<String>> getLeftMembers() {
        return leftMembers;
    }

    /**
     * Replaces the map object, so read-only views already handed out by RuleBo keep showing the
     * old map.
     */
    public void setLeftMembers(Map<String, Set<String>> leftMembers) {
        this.leftMembers = leftMembers;
    }

    public Map<String, Map<String, Set<String>>> getRightMembers() {
        return rightMembers;
    }

    /**
     * Replaces the whole nested map; as with setLeftMembers, earlier RuleBo views still point at
     * the previous map.
     */
    public void setRightMembers(Map<String, Map<String, Set<String>>> rightMembers) {
        this.rightMembers = rightMembers;
    }

    public Map<String, Map<String, String>> getRightMemberCacheNav() {
        return rightMemberCacheNav;
    }

    public void setRightMemberCacheNav(Map<String, Map<String, String>> rightMemberCacheNav) {
        this.rightMemberCacheNav = rightMemberCacheNav;
    }

    public Map<String, Set<String>> getUnionPageRightMembers() {
        return unionPageRightMembers;
    }

    public void setUnionPageRightMembers(Map<String, Set<String>> unionPageRightMembers) {
        this.unionPageRightMembers = unionPageRightMembers;
    }

    public Map<String, Map<String, Set<String>>> getRightPageMembers() {
        return rightPageMembers;
    }

    public void setRightPageMembers(Map<String, Map<String, Set<String>>> rightPageMembers) {
        this.rightPageMembers = rightPageMembers;
    }

    public List<RuleFunction> getFunctions() {
        return functions;
    }

    public void setFunctions(List<RuleFunction> functions) {
        this.functions = functions;
    }

    public Long getDataSetId() {
        return dataSetId;
    }

    public void setDataSetId(Long dataSetId) {
        this.dataSetId = dataSetId;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (o == null || getClass() != o.getClass())
            return false;
        RuleDto ruleDto = (RuleDto) o;
        // Only the id counts, so two rules with null ids are equal; hashCode uses the same single
        // field.
        return Objects.equals(id, ruleDto.id);
    }

    @Override
    public int hashCode() {
        return Objects.hash(id);
    }

    @Override
    public String toString() {
        // Returns null when the number was never set.
        return number;
    }

    public void setRuleRightItemDto(List<RuleRightItemDto> ruleRightItemDto) {
        this.ruleRightItemDto = ruleRightItemDto;
    }

    public List<RuleRightItemDto> getRuleRightItemDto() {
        return ruleRightItemDto;
    }

    public boolean isSkipSelf() {
        return skipSelf;
    }

    public void setSkipSelf(boolean skipSelf) {
        this.skipSelf = skipSelf;
    }

    public void setCalcRefMember(Map<String, Set<String>> calcRefMember) {
        this.calcRefMember = calcRefMember;
    }

    public Map<String, Set<String>> getCalcRefMember() {
        return calcRefMember;
    }

    public boolean isIfHasNotParam() {
        return ifHasNotParam;
    }

    public void setIfHasNotParam(boolean ifHasNotParam) {
        this.ifHasNotParam = ifHasNotParam;
    }

    public Map<String, Long> getViewMap() {
        return viewMap;
    }

    public void setViewMap(Map<String, Long> viewMap) {
        this.viewMap = viewMap;
    }

    public Long getMainDimensionViewId() {
        return mainDimensionViewId;
    }

    public void setMainDimensionViewId(Long mainDimensionViewId) {
        this.mainDimensionViewId = mainDimensionViewId;
    }

    public String getRuleView() {
        return ruleView;
    }

    public void setRuleView(String ruleView) {
        this.ruleView = ruleView;
    }

    public boolean isLeftMainMemNotCalc() {
        return leftMainMemNotCalc;
    }

    public void setLeftMainMemNotCalc(boolean leftMainMemNotCalc) {
        this.leftMainMemNotCalc = leftMainMemNotCalc;
    }



    public Map<String, Map<String, Set<String>>> getOriRightMembers() {
        return oriRightMembers;
    }

    public void setOriRightMembers(Map<String, Map<String, Set<String>>> oriRightMembers) {
        this.oriRightMembers = oriRightMembers;
    }

    public Map<String, Boolean> getYearOffsetMap() {
        return yearOffsetMap;
    }

    public void setYearOffsetMap(Map<String, Boolean> yearOffsetMap) {
        this.yearOffsetMap = yearOffsetMap;
    }

    public Map<String, String> getDefinePeriodMap() {
        return definePeriodMap;
    }

    public void setDefinePeriodMap(Map<String, String> definePeriodMap) {
        this.definePeriodMap = definePeriodMap;
    }

    public String getNotLeafStoreDim() {
        return notLeafStoreDim;
    }

    public void setNotLeafStoreDim(String notLeafStoreDim) {
        this.notLeafStoreDim = notLeafStoreDim;
    }

    public Map<String, Map<String, Set<String>>> getFilterRightMembers() {
        return filterRightMembers;
    }

    public void setFilterRightMembers(Map<String, Map<String, Set<String>>> filterRightMembers) {
        this.filterRightMembers = filterRightMembers;
    }

    public Map<String, Map<String, Set<String>>> getRebuildFilterRightMembers() {
        return rebuildFilterRightMembers;
    }

    public void setRebuildFilterRightMembers(Map<String, Map<String, Set<String>>> rebuildFilterRightMembers) {
        this.rebuildFilterRightMembers = rebuildFilterRightMembers;
    }
}
