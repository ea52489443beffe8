/*
 * Answers dimension, member, view and dataset queries against one cached Model held in a field.
 * Most methods forward to the static ModelCacheServiceHelper, or to the Model's own lookups, and
 * pass the held model along. A few build their result here: member-number sets, dimension number
 * arrays and index maps, scope containment checks, the analyze-view lookup and the version log
 * line. The model is set by the constructor, which may run a dimension version check first, and
 * can be swapped through setModelobj. Every later call reads whichever model is current, and
 * several overloads treat a null or zero view id as "no view" and take the view-less path.
 */
package kd.epm.eb.common.cache;

import com.google.common.collect.Sets;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.common.cache.impl.Dataset;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.cache.impl.Model;
import kd.epm.eb.common.cache.impl.View;
import kd.epm.eb.common.cache.threadlocal.EpmThreadLocalUtils;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.StringUtils;

import org.apache.commons.collections4.CollectionUtils;
import org.jetbrains.annotations.NotNull;

/**
 * Holds no lock. Each query reads the model field at call time, so a setModelobj on a shared
 * instance changes the answers of every later call.
 */
public class ModelCacheHelper implements IModelCacheHelper {
    /**
     * Used only by logModelVersion.
     */
    private static final Log log = LogFactory.getLog(ModelCacheHelper.class);
    /**
     * The one source for every lookup. It is not final, because setModelobj replaces it.
     */
    private Model model;

    /**
     * The dimension version check runs only when the model's own isCheckVersion flag and
     * EpmThreadLocalUtils.needDimCheckVersion for this model id both allow it. The flag is tested
     * first, so the thread-local lookup is skipped when the flag is off.
     */
    public ModelCacheHelper(@NotNull Model model) {
        this.model = model;
        if(this.model.isCheckVersion() && EpmThreadLocalUtils.needDimCheckVersion(model.getId())){
            this.model.checkDimensionVersion();
        }
    }

    @Override
    public Model getModelobj() {
        return this.model;
    }

    /**
     * Unlike the constructor, this runs no dimension version check on the new model.
     */
    @Override
    public void setModelobj(Model model) {
        this.model = model;
    }

    /**
     * Both getDimension overloads forward to Model. getDefaultViewIdOnDim and getMemberNumber
     * treat a null result as a missing dimension.
     */
    @Override
    public Dimension getDimension(String dimensionNumber) {
        return model.getDimension(dimensionNumber);
    }
    @Override
    public Dimension getDimension(Long dimensionId) {
        return model.getDimension(dimensionId);
    }

    @Override
    public Map<Dimension, Collection<Member>> getMembers(Map<String, Collection<String>> dimAndMembers, Map<String, Long> viewIds) {
        return ModelCacheServiceHelper.getMembers(model, dimAndMembers, viewIds);
    }
    @Override
    public List<Member> getMembers(String dimensionNumber, Collection<String> memberNumber) {
        return ModelCacheServiceHelper.getMembers(model, dimensionNumber,memberNumber);
    }
    /**
     * A null or 0L view id takes the view-less lookup. For example, getMembers("D", 0L, nums)
     * returns the same as getMembers("D", nums).
     */
    @Override
    public List<Member> getMembers(String dimensionNumber, Long viewId, Collection<String> memberNumber) {
        if (viewId == null || viewId == 0L) {
            return ModelCacheServiceHelper.getMembers(model, dimensionNumber,memberNumber);
        } else {
            return ModelCacheServiceHelper.getMembers(model, dimensionNumber, viewId, memberNumber);
        }
    }

    /**
     * The id-based overload passes viewId through unchanged, including null or 0L, and leaves any
     * handling of those values to ModelCacheServiceHelper.
     */
    @Override
    public List<Member> getMembers(String dimensionNumber, Long viewId, List<Long> memberIds) {
        return ModelCacheServiceHelper.getMembers(model, dimensionNumber,viewId,memberIds);
    }

    /**
     * Passes a null view id, so this equals getMembers(dimension, null, memberNumber).
     */
    @Override
    public List<Member> getMembers(Dimension dimension, Collection<String> memberNumber) {
        return ModelCacheServiceHelper.getMembers(dimension,null,memberNumber);
    }

    @Override
    public List<Member> getMembers(Dimension dimension, Long viewId, Collection<String> memberNumber) {
        return ModelCacheServiceHelper.getMembers(dimension,viewId,memberNumber);
    }

    /**
     * Unions the matches from each view in viewIds. A null dimension, or a null or empty number
     * collection, gives an empty list.
     */
    @Override
    public List<Member> getMembersByViews(Dimension dimension, Collection<Long> viewIds, Collection<String> memberNumber) {
        if(dimension != null && memberNumber != null && !memberNumber.isEmpty()){
            List<Member> members;
            if(viewIds != null){
                // The LinkedHashSet drops members that equal one already found, using Member's
                // equals and hashCode, and keeps first-seen order. For views [A, B] where member X
                // is found in both, X appears once, at its position from view A.
                Set<Member> _members = Sets.newLinkedHashSet();
                for(Long _viewId : viewIds){
                    _members.addAll(getMembers(dimension,_viewId,memberNumber));
                }
                members =new ArrayList<>(_members);
            } else{
                // Only a null viewIds reaches the view-less lookup. An empty viewIds collection
                // runs the loop zero times and returns an empty list.
                members = getMembers(dimension,null,memberNumber);
            }
            return members;
        }

        // Collections.emptyList is immutable, so callers must not add to this result.
        return Collections.emptyList();
    }

    @Override
    public List<Member> getMembers(String dimensionNumber) {
        return ModelCacheServiceHelper.getMembers(model,dimensionNumber);
    }

    @Override
    public List<Member> getMembers(String dimensionNumber, int level) {
        return ModelCacheServiceHelper.getMembers(model,dimensionNumber,level);
    }

    /**
     * The view id comes first in this overload. A null or 0L id lists the dimension's members
     * without a view.
     */
    @Override
    public List<Member> getMembers(Long viewId, String dimensionNumber) {
        if (viewId == null || viewId == 0L) {
            return ModelCacheServiceHelper.getMembers(model,dimensionNumber);
        } else {
            return ModelCacheServiceHelper.getMembers(model,dimensionNumber,viewId);
        }
    }

    /**
     * The same null-or-zero rule as getMembers(Long, String), but the result is a map keyed by
     * string.
     */
    @Override
    public Map<String,Member> getMemberMap(Long viewId, String dimensionNumber) {
        if (viewId == null || viewId == 0L) {
            return ModelCacheServiceHelper.getMemberMap(model,dimensionNumber);
        } else {
            return ModelCacheServiceHelper.getMemberMap(model,dimensionNumber,viewId);
        }
    }
    
    /**
     * No null-or-zero normalization here: viewId and hasViewMember go straight to
     * ModelCacheServiceHelper.
     */
    @Override
    public List<Member> getMembers(Long viewId, String dimensionNumber,boolean hasViewMember) {
        return ModelCacheServiceHelper.getMembers(model,dimensionNumber,viewId,hasViewMember);
    }
    
    @Override
    public Member getMember(String dimensionNumber, String memberNumber) {
        return ModelCacheServiceHelper.getMember(model,dimensionNumber,memberNumber);
    }

    /**
     * The overloads without a busModelId pass null for it.
     */
    @Override
    public Member getMemberByAnyView(String dimensionNumber, String memberNumber) {
        return ModelCacheServiceHelper.getMemberByAnyView(model, null,dimensionNumber,memberNumber);
    }
    
    @Override
    public Member getMemberByAnyView(Long busModelId, String dimensionNumber, String memberNumber) {
        return ModelCacheServiceHelper.getMemberByAnyView(model,busModelId,dimensionNumber,memberNumber);
    }
    @Override
    public Member getMemberByAnyView(Long busModelId, String dimensionNumber, Long memberId) {
        return ModelCacheServiceHelper.getMemberByAnyView(model,busModelId,dimensionNumber,memberId);
    }

    @Override
    public Member getMemberByAnyView(String dimensionNumber, Long memberId) {
        return ModelCacheServiceHelper.getMemberByAnyView(model, null,dimensionNumber,memberId);
    }

    /**
     * A null or 0L view id falls back to the view-less lookup by member number.
     */
    @Override
    public Member getMember(String dimensionNumber, Long viewId, String memberNumber) {
        if (viewId == null || viewId == 0L) {
            return ModelCacheServiceHelper.getMember(model,dimensionNumber,memberNumber);
        } else {
            return ModelCacheServiceHelper.getMember(model,dimensionNumber,viewId,memberNumber);
        }
    }
    
    
    @Override
    public Member getMemberByShowNumber(String dimensionNumber,Long viewId,String memberShowNumber){
        return ModelCacheServiceHelper.getMemberByShowNumber(model,dimensionNumber,viewId,memberShowNumber);
    }

    @Override
    public Member getRootMember(String dimensionNumber, Long viewId) {
        return ModelCacheServiceHelper.getRootMember(model,dimensionNumber,viewId);
    }

    @Override
    public Member getMember(String dimensionNumber, Long memberId) {
        return ModelCacheServiceHelper.getMember(model,dimensionNumber,memberId);
    }
    
    /**
     * The same fallback for lookup by member id.
     */
    @Override
    public Member getMember(String dimensionNumber,Long viewId,Long memberId) {
        if (viewId == null || viewId== 0L) {
            return ModelCacheServiceHelper.getMember(model,dimensionNumber,memberId);
        }else {
            return ModelCacheServiceHelper.getMember(model,dimensionNumber,viewId,memberId);
        }
    }

    /**
     * Unlike the other view-aware lookups, an empty view id per IDUtils.isEmptyLong returns null
     * instead of falling back to a view-less search.
     */
    @Override
    public Member getMemberByVid(String dimensionNumber, Long viewId, Long vId) {
        if (IDUtils.isEmptyLong(viewId)) {
            return null;
        }

        return ModelCacheServiceHelper.getMemberByVid(model, dimensionNumber, viewId, vId);
    }

    @Override
    public Map<Long,String> getMemberRate(String dimensionNumber, Long memberId) {
        return ModelCacheServiceHelper.getMemberRate(model,dimensionNumber,memberId);
    }

    @Override
    public List<Member> getMember(String dimensionNumber, String memberNumber, int range) {
        return ModelCacheServiceHelper.getMember(model,dimensionNumber,memberNumber,range);
    }
    @Override
    public List<Member> getMemberByAnyView(String dimensionNumber, Long busModelId, String memberNumber, int range) {
        return ModelCacheServiceHelper.getMemberByAnyView(model,dimensionNumber,busModelId,memberNumber,range);
    }

    /**
     * Delegates with rangeLevel 0. The five-argument overload then turns a null view into 0L.
     */
    @Override
    public List<Member> getMember(String dimensionNumber, Long viewId, String memberNumber, int range) {
        return getMember(dimensionNumber,viewId,memberNumber,range,0);
    }

    /**
     * A null view becomes 0L instead of choosing another overload. The dimension object is
     * resolved here and passed in, and the result uses rangeLevel 0. The final false matches the
     * non-IncludeCosmic variants; the IncludeCosmic methods pass true.
     */
    @Override
    public List<Member> getMember(String dimensionNumber, Long viewId, Long memberId, int range) {
        if(viewId == null){
            viewId = 0L;
        }

        return ModelCacheServiceHelper.getMemberById(model,model.getDimension(dimensionNumber), viewId,memberId,range,0,false);
    }

    /**
     * A null view becomes 0L, and the final false excludes what the IncludeCosmic variants add
     * with true.
     */
    @Override
    public List<Member> getMember(String dimensionNumber, Long viewId, String memberNumber, int range, int rangeLevel) {
        if(viewId == null){
            viewId = 0L;
        }

        return ModelCacheServiceHelper.getMember(model,dimensionNumber,viewId,memberNumber,range,rangeLevel,false);
    }

    /**
     * Returns a fresh HashSet of the keys of the view's, or the dimension's, getAllMemberMap, so
     * callers may change it without touching the cache.
     */
    @Override
    public Set<String> getMemberNumber(String dimensionNumber, Long viewId){
        if(StringUtils.isEmpty(dimensionNumber)){
            return Collections.emptySet();
        }
        // This immutable empty set is returned when the dimension is not found, or when a view id
        // is given but the view is absent. Only the found branches return a mutable copy.
        Set<String> allMemberNumbers = Collections.emptySet();
        Dimension dimension = getModelobj().getDimension(dimensionNumber);
        if(dimension != null){
            // A view id for which IDUtils.isNotNull fails reads the whole dimension's map instead
            // of a view's.
            if(IDUtils.isNotNull(viewId)){
                View view = dimension.getView(viewId);
                if(view != null){
                    allMemberNumbers = new HashSet<>(view.getAllMemberMap().keySet());
                }
            }else{
                allMemberNumbers = new HashSet<>(dimension.getAllMemberMap().keySet());
            }
        }
        return allMemberNumbers;
    }

    @Override
    public List<Member> getChildren(Member member,boolean hasIncludeSelf) {
        return ModelCacheServiceHelper.getChildren(member, hasIncludeSelf);
    }

    /**
     * The chain runs view 0L, then rangeLevel 0, then the sort lookup with the IncludeCosmic flag
     * false.
     */
    @Override
    public List<Member> getMemberSort(String dimensionNumber, String memberNumber, int range) {
        return getMemberSort(dimensionNumber,0L,memberNumber,range);
    }

    @Override
    public List<Member> getMemberSort(String dimensionNumber, Long viewId, String memberNumber, int range) {
        return getMemberSort(dimensionNumber, viewId, memberNumber, range,0);
    }

    /**
     * A null view becomes 0L. The false flag is the non-Cosmic variant of getMemberSort.
     */
    @Override
    public List<Member> getMemberSort(String dimensionNumber, Long viewId, String memberNumber, int range, int rangeLevel) {
        if(viewId == null){
            viewId = 0L;
        }
        return ModelCacheServiceHelper.getMemberSort(model,dimensionNumber,viewId,memberNumber,range,rangeLevel,false);
    }

    /**
     * Chains through 0L as the view and rangeLevel 0 into the getMember lookup with the flag true.
     */
    @Override
    public List<Member> getMembersIncludeCosmic(String dimensionNumber, String memberNumber, int range) {
        return getMemberIncludeCosmic(dimensionNumber,0L,memberNumber,range);
    }

    @Override
    public List<Member> getMemberIncludeCosmic(String dimensionNumber, Long viewId, String memberNumber, int range) {
        return getMemberIncludeCosmic( dimensionNumber,viewId,memberNumber,range, 0);
    }

    /**
     * A null view becomes 0L, and the true flag is the only difference from getMember(String,
     * Long, String, int, int).
     */
    @Override
    public List<Member> getMemberIncludeCosmic(String dimensionNumber, Long viewId, String memberNumber, int range, int rangeLevel) {
        if(viewId == null){
            viewId = 0L;
        }
        return ModelCacheServiceHelper.getMember(model,dimensionNumber,viewId,memberNumber,range,rangeLevel,true);
    }

    @Override
    public List<Member> getMemberSortIncludeCosmic(String dimensionNumber, String memberNumber, int range) {
        return getMemberSortIncludeCosmic(dimensionNumber,0L,memberNumber,range);
    }

    @Override
    public List<Member> getMemberSortIncludeCosmic(String dimensionNumber, Long viewId, String memberNumber, int range) {
        return getMemberSortIncludeCosmic(dimensionNumber,viewId,memberNumber,range,0);
    }

    /**
     * The same as getMemberSort(String, Long, String, int, int) except that it passes true for the
     * last flag.
     */
    @Override
    public List<Member> getMemberSortIncludeCosmic(String dimensionNumber, Long viewId, String memberNumber, int range, int rangeLevel) {
        if(viewId == null){
            viewId = 0L;
        }
        return ModelCacheServiceHelper.getMemberSort(model,dimensionNumber,viewId,memberNumber,range,rangeLevel,true);
    }

    /**
     * Defaults sortByNumber to false.
     */
    @Override
    public Member getMemberOffset(String dimensionNumber, String memberNumber, int offset) {
        return getMemberOffset(dimensionNumber,memberNumber,offset,false);
    }

    @Override
    public Member getMemberOffset(String dimensionNumber, String memberNumber, int offset, boolean sortByNumber) {
        return ModelCacheServiceHelper.getMemberOffset(model,dimensionNumber,memberNumber,offset,sortByNumber);
    }

    /**
     * Defaults sortByNumber to false. getLevelMembers returns a List<Member> and getMemberIndex an
     * int, matching the levelMembers and index parameters taken here.
     */
    @Override
    public Member getMemberOffset(String dimensionNumber, String memberNumber, int offset, List<Member> levelMembers, int index) {
        return getMemberOffset(dimensionNumber,memberNumber,offset,false,levelMembers,index);
    }

    @Override
    public Member getMemberOffset(String dimensionNumber, String memberNumber, int offset, boolean sortByNumber, List<Member> levelMembers, int index) {
        return ModelCacheServiceHelper.getMemberOffset(model,dimensionNumber,memberNumber,offset,sortByNumber,levelMembers,index);
    }

    /**
     * Defaults sortByNumber to false and forwards viewId unchanged.
     */
    @Override
    public Member getMemberOffsetByLevel(String dimensionNumber, Long viewId, String memberNumber, int offset, int level) {
        return getMemberOffsetByLevel( dimensionNumber, viewId,  memberNumber,  offset,  false,level);
    }

    @Override
    public Member getMemberOffsetByLevel(String dimensionNumber, Long viewId, String memberNumber, int offset, boolean sortByNumber, int level) {
        return ModelCacheServiceHelper.getMemberOffsetByLevel(model,dimensionNumber,viewId,memberNumber,offset,sortByNumber,level);
    }


    /**
     * The bounds and the includeSelf flag are forwarded as given. Their order and inclusivity are
     * decided in ModelCacheServiceHelper.
     */
    @Override
    public List<Member> getMemberBetween(String dimensionNumber, String memberNumber1, String memberNumber2, boolean includeSelf) {
        return  ModelCacheServiceHelper.getMemberBetween(model,dimensionNumber,memberNumber1,memberNumber2,includeSelf);

    }

    @Override
    public List<Member> getAllChildrenSort(Member member,boolean hasIncludeSelf) {
        return ModelCacheServiceHelper.getAllChildrenSort(member, hasIncludeSelf);
    }

    @Override
    public List<Member> getDirect(Member member) {
        return ModelCacheServiceHelper.getDirect(member);
    }

    @Override
    public List<Member> getDirectSort(Member member) {
        return ModelCacheServiceHelper.getDirectSort(member);
    }

    @Override
    public List<Member> getNotDetailChildren(Member member) {
        return ModelCacheServiceHelper.getNotDetailChildren(member);
    }

    @Override
    public List<Member> getNotDetailChildrenSort(Member member) {
        return ModelCacheServiceHelper.getNotDetailChildrenSort(member);
    }

    @Override
    public List<Member> getDetailChildren(Member member) {
        return ModelCacheServiceHelper.getDetailChildren(member);
    }

    @Override
    public List<Member> getDetailChildrenSort(Member member) {
        return ModelCacheServiceHelper.getDetailChildrenSort(member);
    }

    @Override
    public List<Member> getLeaf(Member member) {
        return ModelCacheServiceHelper.getLeaf(member);
    }

    @Override
    public List<Member> getLeafSort(Member member) {
        return ModelCacheServiceHelper.getLeafSort(member);
    }

    @Override
    public List<String> getLeafOfNumbers(Member member) {
        return ModelCacheServiceHelper.getLeafOfNums(member);
    }

    @Override
    public List<String> getLeafOfNumsSort(Member member) {
        return ModelCacheServiceHelper.getLeafOfNumsSort(member);
    }

    @Override
    public List<Member> getNoLeaf(Member member) {
        return ModelCacheServiceHelper.getNoLeaf(member);
    }

    @Override
    public List<Member> getNoLeafSort(Member member) {
        return ModelCacheServiceHelper.getNoLeafSort(member);
    }

    /**
     * The view-less getParent, getParents, getBrother and getBrotherSort overloads pass 0L. Their
     * view-taking versions forward viewId unchanged, including null.
     */
    @Override
    public Member getParent(Member member) {
        return ModelCacheServiceHelper.getParent(0L,member);
    }

    @Override
    public Member getParent(Long viewId,Member member) {
        return ModelCacheServiceHelper.getParent(viewId,member);
    }

    @Override
    public List<Member> getParents(Member member,boolean hasSelf) {
        return ModelCacheServiceHelper.getParents(0L,member,hasSelf);
    }

    @Override
    public List<Member> getParents(Long viewId,Member member, boolean hasSelf) {
        return ModelCacheServiceHelper.getParents(viewId,member,hasSelf);
    }

    /**
     * No view-less overload exists here; viewId is forwarded as given.
     */
    @Override
    public List<Member> getParentsByOrder(Long viewId, Member member, boolean hasSelf) {
        return ModelCacheServiceHelper.getParentsByOrder(viewId,member,hasSelf);
    }

    @Override
    public List<Member> getBrother(Member member, boolean hasIncludeSelf) {
        return ModelCacheServiceHelper.getBrother(0L,member,hasIncludeSelf);
    }

    @Override
    public List<Member> getBrother(Long viewId,Member member, boolean hasIncludeSelf) {
        return ModelCacheServiceHelper.getBrother(viewId,member,hasIncludeSelf);
    }

    @Override
    public List<Member> getBrotherSort(Member member, boolean hasIncludeSelf) {
        return ModelCacheServiceHelper.getBrotherSort(0L,member,hasIncludeSelf);
    }

    @Override
    public List<Member> getBrotherSort(Long viewId, Member member, boolean hasIncludeSelf) {
        return ModelCacheServiceHelper.getBrotherSort(viewId,member,hasIncludeSelf);
    }

    @Override
    public Map<Long,Dimension> getDimensions(){
       return getModelobj().getDimensions();
    }

    @Override
    public Map<Long,Dimension> getDimensions(Long datasetId){
        return getModelobj().getDimensions(datasetId);
    }


    /**
     * Collectors.toMap throws IllegalStateException if two dimensions share a number. The returned
     * HashMap does not keep the list order.
     */
    @Override
    public Map<String, Dimension> getDimensionMap() {
        List<Dimension> dimensions = getModelobj().getDimension();
        return dimensions.stream().collect(Collectors.toMap(Dimension::getNumber,dimension ->dimension));
    }

    /**
     * The same as getDimensionMap, keyed by id, so a duplicate id throws IllegalStateException.
     */
    @Override
    public Map<Long, Dimension> getDimensionMapById() {
        List<Dimension> dimensions = getModelobj().getDimension();
        return dimensions.stream().collect(Collectors.toMap(Dimension::getId,dimension ->dimension));
    }


    /**
     * Restricted to the dataset's dimensions, with the same duplicate-number rule as
     * getDimensionMap().
     */
    @Override
    public Map<String, Dimension> getDimensionMap(Long datasetId) {
        List<Dimension> dimensions = getModelobj().getDimensionByDataset(datasetId);
        return dimensions.stream().collect(Collectors.toMap(Dimension::getNumber,dimension ->dimension));
    }

    /**
     * Unlike the other getDimensionMap overloads, this one is built by Model itself, so its
     * duplicate handling is Model's.
     */
    @Override
    public Map<String, Dimension> getDimensionMap(String[] dimNumbers) {
        return getModelobj().getDimensionMapByNum(dimNumbers);
    }

    @Override
    public List<Dimension> getDimensionList() {
        return getModelobj().getDimension();
    }

    @Override
    public Dataset getDataSet(Long datasetId) {
        return getModelobj().getDataset(datasetId);
    }

    @Override
    public List<Dimension> getDimensionList(@NotNull Long datasetId) {
        return getModelobj().getDimensionByDataset(datasetId);
    }

    @Override
    public List<Dimension> getDimensionListByBusModel(@NotNull Long busModelId) {
        return getModelobj().getDimensionByBusModel(busModelId);
    }

    @Override
    public Map<String, Long> getViewsByBusModel(@NotNull Long busModelId) {
        return getModelobj().getViewsByBusModel(busModelId);
    }

    @Override
    public Map<String, Long> getViewGroupsByBusModel(@NotNull Long busModelId) {
        return getModelobj().getViewGroupsByBusModel(busModelId);
    }

    @Override
    public Map<String, Long> getViewGroupsByDataSet(@NotNull Long dataSetId) {
        return getModelobj().getViewGroupsByDataSet(dataSetId);
    }

    @Override
    public Map<String, List<Long>> getViewGroupViewsByBusModel(@NotNull Long busModelId) {
        return getModelobj().getViewGroupViewsByBusModel(busModelId);
    }

    /**
     * The method name says ViewGroupViews, but it calls Model.getViewsByBusModelAndDimNumber.
     */
    @Override
    public List<Long> getViewGroupViewsByBusModelAndDimNumber(@NotNull Long busModelId, String dimNumber) {
        return getModelobj().getViewsByBusModelAndDimNumber(busModelId, dimNumber);
    }

    @Override
    public Map<String, Long> getViewsByBusModelIncludeBase(@NotNull Long busModelId) {
        return getModelobj().getViewsByBusModelIncludeBase(busModelId);
    }

    @Override
    public Map<String, Long> getViewsByDataSet(@NotNull Long dataSetId) {
        return getModelobj().getViewsByDataSet(dataSetId);
    }

    @Override
    public Map<String, List<Long>> getViewGroupViewsByDataSet(@NotNull Long dataSetId) {
        return getModelobj().getViewGroupViewsByDataSet(dataSetId);
    }

    /**
     * Like the bus-model variant, this forwards to Model.getViewsByDataSetAndDimNumber.
     */
    @Override
    public List<Long> getViewGroupViewsByDataSetAndDimNumber(@NotNull Long dataSetId, String dimNumber) {
        return getModelobj().getViewsByDataSetAndDimNumber(dataSetId, dimNumber);
    }

    @Override
    public Map<String, Long> getViewsByDataSetIncludeBase(@NotNull Long dataSetId) {
        return getModelobj().getViewsByDataSetIncludeBase(dataSetId);
    }

    @Override
    public Long getViewByDataSetAndDimNumber(@NotNull Long dataSetId, String dimNumber) {
        return getModelobj().getViewByDataSetAndDimNumber(dataSetId, dimNumber);
    }

    @Override
    public Long getViewByBusModelAndDimNumber(@NotNull Long busModelId, String dimNumber) {
        return getModelobj().getViewByBusModelAndDimNumber(busModelId, dimNumber);
    }

    @Override
    public Long getViewGroupByDataSetAndDimNumber(@NotNull Long datasetId, String dimNumber) {
        return getModelobj().getViewGroupByDataSetAndDimNumber(datasetId, dimNumber);
    }

    @Override
    public Long getViewGroupByBusModelAndDimNumber(@NotNull Long busModelId, String dimNumber) {
        return getModelobj().getViewGroupByBusModelAndDimNumber(busModelId, dimNumber);
    }

    @Override
    public Long getBusModelByDataSet(@NotNull Long datasetId) {
        return getModelobj().getBusModelByDataSet(datasetId);
    }

    @Override
    public List<Dimension> getDimensionList(String[] dimNumbers) {
        return getModelobj().getDimensionList(dimNumbers);
    }

    /**
     * Dimension numbers come out in the order of getDimensionList().
     */
    @Override
    public String[] getDimensionNums() {
        List<Dimension> dimensions = getDimensionList();
        return getDimensionNums(dimensions);
    }

    @Override
    public String[] getDimensionNums(@NotNull Long datasetId) {
        List<Dimension> dimensions = getDimensionList(datasetId);
        return getDimensionNums(dimensions);
    }

    @Override
    public String[] getDimensionNumsByBusModel(@NotNull Long busModelId) {
        List<Dimension> dimensions = getDimensionListByBusModel(busModelId);
        return getDimensionNums(dimensions);
    }

    /**
     * Position i of the array holds the number of list entry i. A list [A, B] gives {"A", "B"},
     * and an empty list gives a zero-length array.
     */
    private String[] getDimensionNums(List<Dimension> dimensions) {
        String[] numbers = new String[dimensions.size()];
        int size = dimensions.size();
        for(int i=0; i<size; i++) {
            numbers[i] = dimensions.get(i).getNumber();
        }
        return numbers;
    }

    /**
     * The index values match the positions in getDimensionNums() for the same scope.
     */
    @Override
    public Map<String,Integer> getDimIndexMap(boolean hasShortNumber) {
        List<Dimension> dimensions = getDimensionList();

        return getDimIndexMap(dimensions,hasShortNumber);
    }

    @Override
    public Map<String,Integer> getDimIndexMap(Long datasetId,boolean hasShortNumber) {
        List<Dimension> dimensions = getDimensionList(datasetId);

        return getDimIndexMap(dimensions,hasShortNumber);
    }

    @Override
    public Map<String, Integer> getDimIndexMapByBusModel(Long busModelId, boolean hasShortNumber) {
        List<Dimension> dimensions = getDimensionListByBusModel(busModelId);

        return getDimIndexMap(dimensions,hasShortNumber);
    }

    /**
     * Maps each dimension's short number, or its number, to its list index. For dimensions [A, B]
     * by number this gives {A=0, B=1}. HashMap.put lets a later duplicate key overwrite the
     * earlier index.
     */
    private Map<String,Integer> getDimIndexMap(List<Dimension> dimensions, boolean hasShortNumber) {
        Map<String,Integer> dimIndexMap = new HashMap<>();
        if(hasShortNumber) {
            int size = dimensions.size();
            for(int i=0; i<size; i++) {
                dimIndexMap.put(dimensions.get(i).getShortNumber(),i);
            }
        }else{
            int size = dimensions.size();
            for(int i=0; i<size; i++) {
                dimIndexMap.put(dimensions.get(i).getNumber(),i);
            }
        }
        return dimIndexMap;
    }

    /**
     * Tests whether targetMemberNum lies in the given scope of sourceMember by comparing member
     * numbers. An unknown scope code returns false, and a null scopeNum makes the switch throw
     * NullPointerException.
     */
    @Override
    public boolean checkContainByScope(Member sourceMember, String targetMemberNum, String scopeNum) {
        String sourceNum = sourceMember.getNumber();
        switch (scopeNum) {
            case "10": // 自身
                if (sourceMember.getNumber().equals(targetMemberNum))
                    return true;
                break;
            case "40": // 所有子孙
                // The empty branch skips any entry whose number equals the source's, so the source
                // never matches here even if getAllMembers returns it. With source and target both
                // "S", scope "40" gives false and scope "50" gives true.
                for(Member childMemb : sourceMember.getAllMembers()){
                    if(childMemb.getNumber().equals(sourceNum)){
                    } else if(childMemb.getNumber().equals(targetMemberNum)){
                        return true;
                    }
                }
                break;
            case "50": // 自身+所有子孙
                if (sourceMember.getNumber().equals(targetMemberNum))
                    return true;

                for(Member childMemb : sourceMember.getAllMembers()){
                    if(childMemb.getNumber().equals(targetMemberNum)){
                        return true;
                    }
                }
                break;
            case "90": // 明细子孙
                // Matches only against the detail children from ModelCacheServiceHelper; the
                // source itself is never compared.
                for (Member childMemb : ModelCacheServiceHelper.getDetailChildren(sourceMember)) {
                    if (childMemb.getNumber().equals(targetMemberNum)) {
                        return true;
                    }
                }
                break;
            case "110": // 非明细子孙
                // Matches only against the non-detail children; the source itself is never
                // compared.
                for(Member childMemb : ModelCacheServiceHelper.getNotDetailChildren(sourceMember)) {
                    if (childMemb.getNumber().equals(targetMemberNum)) {
                        return true;
                    }
                }
                break;
            default:
                break;
        }
        return false;
    }

    /**
     * The int scope is used as the range of getMemberSort, and the sorted result is searched
     * linearly by number. A null or empty result gives false.
     */
    @Override
    public boolean checkContainByScope(String dimNum,Long viewId, String sourceMembNum, String targetMembNum, int scopeNum) {
        List<Member> members = this.getMemberSort(dimNum,viewId,sourceMembNum,scopeNum);

        if( members != null && members.size() > 0){
            for(Member member : members){
                if(member.getNumber().equals(targetMembNum)){
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * The version is set only after reBuilder returns. If the rebuild throws, the dimension keeps
     * its old version. A null dimension is ignored.
     */
    @Override
    public void reBuildDimension(Dimension dimension,Long version) {
        if(dimension != null){
            dimension.reBuilder();
            dimension.setVersion(version);
        }
    }

    /**
     * Reads the Entity dimension through the business model's Entity view when the view map has
     * that key. Otherwise it returns every member of the dimension.
     */
    @Override
    public List<Member> getEntityViewMembersByBusModel(Long bizModelId) {
        Map<String, Long> busModelViews = this.getViewsByBusModel(bizModelId);
        List<Member> members;
        if (busModelViews.containsKey((SysDimensionEnum.Entity.getNumber()))) {
            Long viewId = busModelViews.get(SysDimensionEnum.Entity.getNumber());
            members = this.getDimension(SysDimensionEnum.Entity.getNumber()).getAllMembers(viewId);
        } else {
             members = this.getDimension(SysDimensionEnum.Entity.getNumber()).getAllMembers();
        }
        return members;
    }

    /**
     * Writes a single info line shaped like
     * "logModelVersion:model(number,version,time);dimension[D,version,time,view(V,version,time;);...]".
     * The model time has date and time, while dimension and view times show time of day only.
     */
    @Override
    public void logModelVersion() {
        StringBuilder stringBuilder = new StringBuilder();
        // These formatters are local to the call. SimpleDateFormat is not thread-safe, so they
        // must not be shared.
        DateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        DateFormat format2 = new SimpleDateFormat("HH:mm:ss");
        stringBuilder.append("logModelVersion:")
                .append("model(")
                .append(model.getNumber())
                .append(",")
                .append(model.getVersion())
                .append(",")
                .append(format.format(model.getCreateTime()))
                .append(");");

        stringBuilder.append("dimension[");

        for(Dimension dimension : model.getDimension()){
            stringBuilder.append(dimension.getNumber())
                    .append(",")
                    .append(dimension.getVersion())
                    .append(",")
                    .append(format2.format(dimension.getCreateTime()));
            Map<Long, View> views = dimension.getViews();
            // The view section is written only for dimensions with views. Each view entry ends
            // with ';' and each dimension entry with a further ';'.
            if(!views.isEmpty()){
                stringBuilder.append(",view(");
                for(Map.Entry<Long, View> entry : views.entrySet()){
                    View view = entry.getValue();
                    stringBuilder.append(view.getNumber()).append(",").append(view.getVersion()).append(",")
                            .append(format2.format(view.getCreateTime())).append(";");
                }
                stringBuilder.append(")");
            }
            stringBuilder.append(";");
        }
        stringBuilder.append("]");
        log.info(stringBuilder.toString());
    }

    @Override
    public String getDataSetNumberByDataSet(Long datasetId) {
        return getModelobj().getDataSetNumberByDataSet(datasetId);
    }

    /**
     * Scans the analyze views linked to baseViewId in list order. It returns the first view that
     * holds a member with this member's number, or null when there are none or none match.
     */
    @Override
    public Long getAnalyzeMemberViewId(Long baseViewId, Member member) {
        List<Long> analyzeViewId = this.model.getAnalyzeViewIdByBaseViewId(baseViewId);
        if (CollectionUtils.isNotEmpty(analyzeViewId)) {
            // The dimension is resolved again from this model by the member's dimension number, so
            // the views come from the held model and not from the member's own dimension object.
            Dimension dimension = this.getDimension(member.getDimension().getNumber());
            for (Long viewId : analyzeViewId) {
                View view = dimension.getView(viewId);
                Member viewMember = view.getMember(member.getNumber());
                if (viewMember != null) {
                    return viewId;
                }
            }
        }
        return null;
    }

    /**
     * Returns 0L when no dimension has this number. Otherwise it returns whatever getDefaultViewId
     * gives.
     */
    @Override
    public Long getDefaultViewIdOnDim(String dimNumber) {
        Long defaultViewId = 0L;
        Dimension dimension = getDimension(dimNumber);
        if (dimension != null) {
            defaultViewId = dimension.getDefaultViewId();
        }
        return defaultViewId;
    }

    @Override
    public List<Member> getLevelMembers(String dimensionNumber, String memberNumber, Long viewId, boolean sortByNumber) {
        return ModelCacheServiceHelper.getLevelMembers(model, dimensionNumber, memberNumber, viewId, sortByNumber);
    }

    @Override
    public List<Member> getLevelMembers(String dimensionNumber, Integer level, Long viewId, boolean sortByNumber) {
        return ModelCacheServiceHelper.getLevelMembers(model, dimensionNumber, level, viewId, sortByNumber);
    }

    /**
     * Forwards the given levelMembers list with the same sort flag. The index it returns fits the
     * index parameter of the six-argument getMemberOffset.
     */
    @Override
    public int getMemberIndex(List<Member> levelMembers, String dimensionNumber, String memberNumber, Long viewId, boolean sortByNumber) {
        return ModelCacheServiceHelper.getMemberIndex(model, levelMembers, dimensionNumber, memberNumber, viewId, sortByNumber);
    }

    @Override
    public Map<String, Set<String>> getBpMemberSetMap() {
        return ModelCacheServiceHelper.getBpMemberSetMap(model);
    }

    /**
     * viewId and definePeriod are forwarded unchanged; unlike the getMember overloads, a null view
     * is not turned into 0L here.
     */
    @Override
    public Member getMemberOffsetByYearOffset(String dimensionNumber, Long viewId, String memberNumber, int offset, String definePeriod) {
        return ModelCacheServiceHelper.getMemberOffsetByYearOffset(model, dimensionNumber, viewId, memberNumber, offset,definePeriod);
    }
    /**
     * Both Bp maps are built by ModelCacheServiceHelper from the model held at call time.
     */
    @Override
    public Map<String, String> getBpMemberYearMap() {
        return ModelCacheServiceHelper.getBpMemberYearMap(model);
    }
}
