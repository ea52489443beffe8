/*
 * Holds the context of one expression evaluation: the cube, the current member of each dimension,
 * the function factory, and the data reader that fetches the value at those members. push()
 * derives a child whose current-member array is a copy, so moving a dimension to another member
 * leaves the parent unchanged. The version id, median cache, dimension index map and the
 * evalMembers, evalValues and filterKeys collections stay shared by reference along the whole
 * chain. Other settings such as mainDim, modelCache, number or isRelate are not passed to children
 * and start at their defaults.
 */
package kd.epm.eb.business.expr;

import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.servicehelper.DBServiceHelper;
import kd.epm.eb.business.expr.calc.FunCalc;
import kd.epm.eb.business.expr.calc.FunCalcFactory;
import kd.epm.eb.business.expr.expr.MemberExpr;
import kd.epm.eb.business.expr.face.IExpress;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.examine.bo.ExamineItem;

import org.apache.commons.collections4.CollectionUtils;

//调期计算的上下文项
public class Evaluator {

    private Evaluator parent; //上级
    private FunCalcFactory funCalcFactory;
    private IDataReader dataReader;
    private Member[] currentMembers;
    private Cube cube;
    private boolean isRelate = false; //数据是否要关联穿透
    /**
     * Generated once by the no-argument constructor and copied into every child, so all contexts
     * derived by push carry one id.
     */
    private String version;
    private Map<String, ExamineItem> examineItemMap;

    /**
     * Keeps insertion order. push() hands the same instance to every child, so entries added in a
     * child are visible to its ancestors.
     */
    private Map<String, Member[]> evalMembers=Maps.newLinkedHashMapWithExpectedSize(16);
    private Map<String, Object> evalValues=Maps.newHashMapWithExpectedSize(16);
    private Set<String> filterKeys=Sets.newHashSetWithExpectedSize(16);

    /**
     * Only a root uses this fresh map; the child constructor replaces it with the parent's
     * instance.
     */
    private Map<String, Object> medianCache = new HashMap<>(16);
    private boolean allNull;
    private String mainDim;
    private Map<Long, String> templateIdToNumMap;
    private IModelCacheHelper modelCache;
    private String number;
    private Map<String,Integer> dimIndexMap;

    public Evaluator(){
        // Only a root created this way gets a new id from DBServiceHelper.genStringId().
        version = DBServiceHelper.genStringId();
    }

    public Evaluator (Evaluator parent, FunCalcFactory funCalcFactory, IDataReader dataReader,
                      Cube cube,Map<String,Integer> dimIndexMap,Member[] currentMembers, Map<String, Object> medianCache){
        this.parent = parent;
        // Requires a non-null parent, whose version is inherited.
        this.version = parent.getVersion();
        this.funCalcFactory = funCalcFactory;
        this.dataReader = dataReader;
        this.cube = cube;
        this.currentMembers = currentMembers;
        this.medianCache = medianCache;
        this.dimIndexMap = dimIndexMap;
    }

    public boolean isRelate() {
        return isRelate;
    }

    public void setRelate(boolean relate) {
        isRelate = relate;
    }

    public Map<String, ExamineItem> getExamineItemMap() {
        return examineItemMap;
    }

    public void setExamineItemMap(Map<String, ExamineItem> examineItemMap) {
        this.examineItemMap = examineItemMap;
    }

    public String getVersion() {
        return version;
    }

    public Evaluator getParent() {
        return parent;
    }

    public void setParent(Evaluator parent) {
        this.parent = parent;
    }

    public Cube getCube() {
        return cube;
    }

    public void setCube(Cube cube) {
        this.cube = cube;
    }

    public void setFunCalcFactory(FunCalcFactory funCalcFactory) {
        this.funCalcFactory = funCalcFactory;
    }

    public void setDataReader(IDataReader dataReader) {
        this.dataReader = dataReader;
    }

    public Member[] getCurrentMembers() {
        return currentMembers;
    }

    public void setCurrentMembers(Member[] currentMembers) {
        this.currentMembers = currentMembers;
    }

    public Map<String, Object> getMedianCache() {
        return medianCache;
    }

    public Evaluator push(){
        // Array clone is shallow: the child gets its own slots but the same Member objects. This
        // call requires currentMembers to be set.
        Member[] cloneCurrentMembers = this.currentMembers.clone();
        Evaluator cloneEvaluator=new Evaluator(this,this.funCalcFactory,this.dataReader,
                this.cube,this.dimIndexMap,cloneCurrentMembers,this.medianCache);

        // These three collections are shared, not copied.
        cloneEvaluator.setEvalMembers(this.getEvalMembers());
        cloneEvaluator.setEvalValues(this.getEvalValues());
        cloneEvaluator.setFilterKeys(this.getFilterKeys());
        return cloneEvaluator;
    }

    public Evaluator push(List<Member> members){
        // An empty list or a context without current members returns this itself rather than a
        // child.
        if(CollectionUtils.isEmpty(members) || this.currentMembers==null)
            return this;
        Evaluator cloneEvaluator=push();
        Member[] currentMembers=cloneEvaluator.getCurrentMembers();
        // A member whose dimension has seq 3 goes to slot 2. If two members share a dimension, the
        // later one wins.
        for (Member member : members) {
            int seq = member.getDimension().getSeq();
            // seq is 1-based.
            currentMembers[seq-1]=member;
        }
        cloneEvaluator.setCurrentMembers(currentMembers);
        return cloneEvaluator;
    }

    public Evaluator push(Member member) {
        // Returns this unchanged for a null member or when no current members are set.
        if (member == null || this.currentMembers == null)
            return this;
        Evaluator cloneEvaluator=push();
        Member[] currentMembers=cloneEvaluator.getCurrentMembers();
        int seq=member.getDimension().getSeq();
        // seq is 1-based, as in push(List).
        currentMembers[seq-1]=member;
        cloneEvaluator.setCurrentMembers(currentMembers);
        return cloneEvaluator;
    }


    public Member getMember(MemberExpr memberExpr) {
        String dimNumber = memberExpr.getDimNumber();
        // Returns null when the cube has no dimension with this number.
        Dimension dimension = cube.getDimensionMap().get(dimNumber);
        if (dimension == null)
            return null;
        return dimension.getMember(memberExpr.getNumber());
    }

    public Member getMember(String dimNumber, String memNumber) {
        // dimNumber must name a dimension of the cube.
        Dimension dimension = cube.getDimensionMap().get(dimNumber);
        return dimension.getMember(memNumber);
    }

    public Object evaluatorCurrent() {
        // The reader receives this whole context, so the value depends on the current members and
        // settings at call time.
        return dataReader.getByEvaluator(this);
    }

    public boolean isAllNull() {
        return allNull;
    }

    public void setAllNull(boolean allNull) {
        this.allNull = allNull;
    }

    public String getMainDim() {
        return mainDim;
    }

    public void setMainDim(String mainDim) {
        this.mainDim = mainDim;
    }

    public Map<Long, String> getTemplateIdToNumMap() {
        return templateIdToNumMap;
    }

    public void setTemplateIdToNumMap(Map<Long, String> templateIdToNumMap) {
        this.templateIdToNumMap = templateIdToNumMap;
    }

    public IModelCacheHelper getModelCache() {
        return modelCache;
    }

    public void setModelCache(IModelCacheHelper modelCache) {
        this.modelCache = modelCache;
    }

    public FunCalc getFunCalc(String funName,IExpress[] args) {
        // Resolving the function by name and arguments is left to the factory held here, which
        // push() passes unchanged to children.
        return funCalcFactory.getFunCalc(funName,args);
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getNumber() {
        return number;
    }

    public void setDimIndexMap(Map<String, Integer> dimIndexMap) {
        this.dimIndexMap = dimIndexMap;
    }

    public Map<String, Integer> getDimIndexMap() {
        return dimIndexMap;
    }

    public void setEvalMembers(Map<String, Member[]> evalMembers) {
        this.evalMembers = evalMembers;
    }

    public Map<String, Member[]> getEvalMembers() {
        return evalMembers;
    }

    public void setEvalValues(Map<String, Object> evalValues) {
        this.evalValues = evalValues;
    }

    public Map<String, Object> getEvalValues() {
        return evalValues;
    }

    public void setFilterKeys(Set<String> filterKeys) {
        this.filterKeys = filterKeys;
    }

    public Set<String> getFilterKeys() {
        return filterKeys;
    }
}
