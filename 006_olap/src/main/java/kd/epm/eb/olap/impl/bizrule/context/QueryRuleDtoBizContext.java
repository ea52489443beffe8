/*
 * Holds the shared state for querying rule DTOs of one model: the model cache helper, the member
 * property cache, view mappings, the rule DTO list and several member maps that callers read and
 * replace through the accessors. The one piece of logic is getPubMemberCache. It expands a member
 * condition into a set of member numbers and stores the result in a concurrent map keyed by
 * dimension, view, condition type, number and range. Repeated identical requests on the same
 * context then reuse the first result. The model cache and property cache must be set, by
 * constructor or setters, before that method runs.
 */
package kd.epm.eb.olap.impl.bizrule.context;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.BaseCache;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.cache.propertycache.entity.MemberPropCache;
import kd.epm.eb.common.cache.utils.CollectionCache;
import kd.epm.eb.common.entity.property.CustomPropertyValue;
import kd.epm.eb.common.enums.AggOprtEnum;
import kd.epm.eb.common.f7.MemberCondition;
import kd.epm.eb.common.pojo.CustomAttributeRelationTypeEnum;
import kd.epm.eb.olap.impl.bizrule.entity.FormulaMemberDto;
import kd.epm.eb.olap.impl.bizrule.entity.RuleDto;
import kd.epm.eb.olap.impl.bizrule.entity.RuleRightItemDto;

public class QueryRuleDtoBizContext {
	private Long modelId;
	private Long businessModelId;

	private IModelCacheHelper modelCache;
	private MemberPropCache memberPropCache;
	private Map<String,Long> viewMap;
	private List<RuleDto> dtos;
	private CustomAttributeRelationTypeEnum customAttributeRelationTypeEnum;

	/**
	 * Created with the flag true; handed out by getCollectionCache and emptied by close.
	 */
	private final CollectionCache<String, Set<String>> collectionCache = new CollectionCache<>(true);
	/**
	 * Stores expanded member sets under keys from buildCacheKey; this class never removes entries,
	 * so a set computed once is returned for every later identical request.
	 */
	private Map<String, Set<String>> pubMemberCache = new ConcurrentHashMap<>(16);

	/**
	 * 维度成员对应的视图
	 */
	private Map<Long, Map<String,Long>> dimViewMap = new HashMap<>(16);

	/**
	 * These concurrent maps reject null keys and values; their setters may replace them with any
	 * map type.
	 */
	private Map<Long,List<FormulaMemberDto>> leftMemberObjs = new ConcurrentHashMap<>(16);
	private Map<Long,List<RuleRightItemDto>> rightMemberObjs = new ConcurrentHashMap<>(16);
	private Map<String,Set<String>> dimViewMemberMap = new ConcurrentHashMap<>(16);

	private Map<String,Set<String>> leftMemberCache = new ConcurrentHashMap<>(16);



	/**
	 * Leaves the model id and both caches null, so the setters must run before getPubMemberCache
	 * is called.
	 */
	public QueryRuleDtoBizContext() {
	}

	/**
	 * Does not set the business model id, view map or rule list; those come only from their
	 * setters.
	 */
	public QueryRuleDtoBizContext(Long modelId, IModelCacheHelper modelCache, MemberPropCache memberPropCache) {
		this.modelId = modelId;
		this.modelCache = modelCache;
		this.memberPropCache = memberPropCache;
	}

	public Long getModelId() {
		return modelId;
	}

	public void setModelId(Long modelId) {
		this.modelId = modelId;
	}

	public IModelCacheHelper getModelCache() {
		return modelCache;
	}

	public void setModelCache(IModelCacheHelper modelCache) {
		this.modelCache = modelCache;
	}

	public MemberPropCache getMemberPropCache() {
		return memberPropCache;
	}

	public void setMemberPropCache(MemberPropCache memberPropCache) {
		this.memberPropCache = memberPropCache;
	}

	public Map<String, Long> getViewMap() {
		return viewMap;
	}

	public void setViewMap(Map<String, Long> viewMap) {
		this.viewMap = viewMap;
	}

	public Map<Long, List<FormulaMemberDto>> getLeftMemberObjs() {
		return leftMemberObjs;
	}

	public void setLeftMemberObjs(Map<Long, List<FormulaMemberDto>> leftMemberObjs) {
		this.leftMemberObjs = leftMemberObjs;
	}

	public Map<Long, List<RuleRightItemDto>> getRightMemberObjs() {
		return rightMemberObjs;
	}

	public void setRightMemberObjs(Map<Long, List<RuleRightItemDto>> rightMemberObjs) {
		this.rightMemberObjs = rightMemberObjs;
	}

	public List<RuleDto> getDtos() {
		return dtos;
	}

	public void setDtos(List<RuleDto> dtos) {
		this.dtos = dtos;
	}

	public CustomAttributeRelationTypeEnum getCustomAttributeRelationTypeEnum() {
		return customAttributeRelationTypeEnum;
	}

	public void setCustomAttributeRelationTypeEnum(CustomAttributeRelationTypeEnum customAttributeRelationTypeEnum) {
		this.customAttributeRelationTypeEnum = customAttributeRelationTypeEnum;
	}

	public Long getBusinessModelId() {
		return businessModelId;
	}

	public void setBusinessModelId(Long businessModelId) {
		this.businessModelId = businessModelId;
	}

	public CollectionCache<String, Set<String>> getCollectionCache() {
		return collectionCache;
	}

	public Map<String, Set<String>> getDimViewMemberMap() {
		return dimViewMemberMap;
	}

	public void setDimViewMemberMap(Map<String, Set<String>> dimViewMemberMap) {
		this.dimViewMemberMap = dimViewMemberMap;
	}

	public Map<String, Set<String>> getLeftMemberCache() {
		return leftMemberCache;
	}

	public void setLeftMemberCache(Map<String, Set<String>> leftMemberCache) {
		this.leftMemberCache = leftMemberCache;
	}

	/**
	 * Wraps the raw arguments in a MemberCondition with the range index as decimal text, e.g.
	 * rangeIndex 2 becomes "2". The member branch of the other overload parses that text back to
	 * an int.
	 */
	public Set<String> getPubMemberCache(String dimNumber, String memberNumber, int rangeIndex, Long viewId) {
		MemberCondition memberCondition = new MemberCondition(memberNumber, String.valueOf(rangeIndex));
		memberCondition.setViewIdLong(viewId);
		return getPubMemberCache(dimNumber,memberCondition);
	}

	public Set<String> getPubMemberCache(String dimNumber,MemberCondition memberCondition) {
		//这里传递的 memberNumber 有可能是longnumber 和 number 故注意
		String memberNumber = memberCondition.getNumber();
		String range = memberCondition.getRange();

		//最后计算还是采用的number进行计算，故可以使用number作为key进行缓存
		Long viewId = memberCondition.getViewIdLong();
		// A missing view is keyed as 0 and also passed as view 0 to the cache lookups, so null and
		// 0 share one entry.
		if(viewId == null) viewId = 0L;
		// Example: dimension Entity, number E01, range "2", no view gives
		// cache`Entity#0#memb#E01#2; a null range becomes the text null in the key.
		String cacheKey = buildCacheKey(dimNumber,"memb",memberNumber,String.valueOf(memberCondition.getRange()),viewId);
		// Property conditions use the type prop, so they never share an entry with a member
		// expansion of the same number, range and view.
		if (memberCondition.isProp()){
			cacheKey = buildCacheKey(dimNumber,"prop",memberNumber,String.valueOf(memberCondition.getRange()),viewId);
		}

		// The lambda needs an effectively final copy of the defaulted view id.
		Long finalViewId = viewId;
		// computeIfAbsent runs the loader once per absent key on this map; if the loader throws,
		// nothing is stored and the exception reaches the caller.
		return pubMemberCache.computeIfAbsent(cacheKey,v -> {
			if (memberCondition.isProp()){
				// The property value is looked up by the condition's long number, while the cache
				// key uses its number; the members holding that value in the view are then reduced
				// to their numbers.
				CustomPropertyValue customPropertyValue = memberPropCache.getPropertyValue(dimNumber, memberCondition.getLongnumber());
				List<Member> propMemberList = MemberPropCache.getMembersByPropValues(modelCache, memberPropCache, finalViewId, customPropertyValue);
				return propMemberList.stream().map(BaseCache::getNumber).collect(Collectors.toSet());
			} else {
				// The range text must parse as an int here; otherwise NumberFormatException is
				// thrown and nothing is cached.
				List<Member> member = modelCache.getMemberIncludeCosmic(dimNumber, finalViewId, memberNumber, Integer.parseInt(range));
				return member.stream()
						.filter(e -> {
									// A member whose number equals the requested number is always
									// kept, and any other member with the SKIP sign as its
									// aggregation type is dropped. If the lookup returns E01, E011
									// marked SKIP and E012, the set is {E01, E012}.
									if (e.getNumber().equals(memberNumber)) return true;
									if (AggOprtEnum.SKIP.getSign().equals(e.getAggType())) return false;
									return true;
								}
						)
						.map(BaseCache::getNumber)
						.collect(Collectors.toSet());
			}
		});
	}

	/**
	 * The view comes before the type, so all entries for one dimension and view share the same key
	 * prefix.
	 */
	private String buildCacheKey(String dimNumber, String type, String memberNumber, String rangeEnum, Long viewId) {
		return "cache`"+dimNumber + "#" + viewId + "#" + type + "#" + memberNumber + '#' + rangeEnum;
	}

	public Map<Long, Map<String, Long>> getDimViewMap() {
		return dimViewMap;
	}

	public void setDimViewMap(Map<Long, Map<String, Long>> dimViewMap) {
		this.dimViewMap = dimViewMap;
	}

	/**
	 * Clears only the collection cache; the stored member sets and the other maps keep their
	 * contents.
	 */
	public void close(){
		collectionCache.clear();
	}
}
