/*
 * Keeps, per account, model and relation, a dimension relation and a relation graph built from its
 * member rows, in two tiers: a per-thread map in front of a shared Guava cache holding up to 30
 * entries, each dropped 30 hours after its last access. On a shared-cache read, the stored version
 * is compared with the current relation version, and for an enabled graph also with each
 * dimension's version and property version; any mismatch invalidates and reloads the entry.
 * Loading a graph expands each stored member row into member combinations and adds every pair in
 * each combination as an edge. A value that reaches a thread map is reused without any version
 * check until removeThreadLocal clears both maps.
 */
package kd.epm.eb.common.dimension.dimensionrelation;

import com.google.common.base.Stopwatch;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.cache.propertycache.MemberPropCacheService;
import kd.epm.eb.common.cache.propertycache.entity.MemberPropCache;
import kd.epm.eb.common.dimension.dimensionrelation.dao.DimMemRelDao;
import kd.epm.eb.common.dimension.dimensionrelation.dao.DimRelDao;
import kd.epm.eb.common.dimension.dimensionrelation.dao.DimRelUpdateDao;
import kd.epm.eb.common.enums.PropRangeEnum;
import kd.epm.eb.common.enums.RangeEnum;
import kd.epm.eb.common.utils.CommonUtils;
import kd.epm.eb.common.utils.CubeUtils;
import kd.epm.eb.common.utils.IDUtils;

import org.apache.commons.collections4.CollectionUtils;

/**
 * 维度间关系缓存,热点缓存，缓存时间（30小时）
 */
public class DimRelationCache {

	public static final Log log = LogFactory.getLog(DimRelationCache.class);
	
	/**
	 * Caps the entry count of each Guava cache, not a time.
	 */
	public static final long MAX_SIZE = 30L;
	
	/**
	 * Used in hours: an entry not read for 30 hours expires.
	 */
	public static final long OVER_TIME = 30L;
	
	/**
	 * 全局参数：维度约束关系引擎项目最大成员组合个数 
	 */
	public static final String REL_MAX_COUNT_PARAM = "dimrelcount";
	/**
	 * Used when the global parameter is unset; getRelMaxCount never returns more than
	 * MAX_REL_COUNT.
	 */
	public static final int DEFAULT_REL_COUNT = 3000000;
	public static final int MAX_REL_COUNT = 10000000;
	
	/**
	 * 维度约束关系缓存，Key: accountId_操作维度模型ID_关系表单ID
	 */
	private static final LoadingCache<String, DimRelation> relCache = CacheBuilder.newBuilder()
            .maximumSize(MAX_SIZE)
            .expireAfterAccess(OVER_TIME, TimeUnit.HOURS)
            .build(
            		new CacheLoader<String, DimRelation>() {
                                @Override
                                public DimRelation load(String key) {
                                    // Called by Guava on a miss for this key, so a slow load
                                    // blocks only readers of the same key.
                                    return initDimRel(key);
                                }
                            });

	/**
	 * 图形缓存, Key: accountId_操作维度模型ID_关系表单ID
	 */
	private static final LoadingCache<String, DimRelGraph> graphCache = CacheBuilder.newBuilder()
            .maximumSize(MAX_SIZE)
            .expireAfterAccess(OVER_TIME, TimeUnit.HOURS)
            .build(
            		new CacheLoader<String, DimRelGraph>() {
                        @Override
                        public DimRelGraph load(String key) {
                            // Loaded apart from relCache, so the graph and the relation for one
                            // key can be built at different times.
                            return initGraph(key);
                        }
                    });
	
	/**
	 * 维度约束关系缓存，Key: accountId_操作维度模型ID_关系表单ID
	 */
	private static final ThreadLocal<Map<String,DimRelation>> localRelation = new ThreadLocal<>();
	
	/**
	 * 图形缓存, Key: accountId_操作维度模型ID_关系表单ID
	 */
	private static final ThreadLocal<Map<String,DimRelGraph>> localGraph = new ThreadLocal<>();
	
	/**
	 * Should run when a thread's work ends, because the thread maps never expire and never recheck
	 * versions, so a pooled thread would otherwise keep serving old relations and graphs.
	 */
	public static void removeThreadLocal() {
		localRelation.remove();
		localGraph.remove();
	}


	/**
	 * 获取维度约束关系
	 *
	 * @param modelId
	 * @return
	 */
	public static DimRelation getDimRelation(long modelId, long relationId){
		// The key is built from the current request's account id, so a RequestContext must be
		// present.
		String cacheKey = buildCacheKey(modelId, relationId);
		return getDimRelationFromThreadLocal(cacheKey, modelId, relationId);
	}
	
	/**
	 * 从线程缓存中获取关系缓存
	 * @param cacheKey key
	 * @return
	 */
	private static DimRelation getDimRelationFromThreadLocal(String cacheKey, long modelId, long relationId){
		Map<String,DimRelation> map = localRelation.get();
		if(map==null) {
			map = new HashMap<>(16);
			localRelation.set(map);
		}
		// The version check in getDimRelationFromCache runs only on this thread's first read of
		// the key; later reads return the same object even if the relation changes.
		return map.computeIfAbsent(cacheKey, k->getDimRelationFromCache(cacheKey, modelId, relationId));
	}
	

	/**
	 * Reads the shared cache, then asks DimRelDao for the stored version and, when it differs from
	 * the cached object's version, invalidates and loads once more; a load failure is logged and
	 * rethrown as KDBizException.
	 */
	private static DimRelation getDimRelationFromCache(String cacheKey, long modelId, long relationId){
		DimRelation dimRel = null;
		try {
			dimRel = relCache.get(cacheKey);
		} catch (ExecutionException e) {
			log.error(e.getMessage(), e);
			throw new KDBizException(e.getMessage());
		}
		
		// compareTo is called on the database value, so it must not be null; a cached version of 7
		// against a stored 8 forces one reload.
		Long versionNo = DimRelDao.getInstance().getVersion(modelId,relationId);
		if( versionNo.compareTo(dimRel.getVersion()) != 0) {
			log.info("Relation cache reload because version change. oldRelVer:{} newRelVer:{} ", dimRel.getVersion(), versionNo );
			relCache.invalidate(cacheKey);
			try {
				dimRel = relCache.get(cacheKey);
			} catch (ExecutionException e) {
				log.error(e.getMessage(), e);
				throw new KDBizException(e.getMessage());
			}
		}
		
		return dimRel;
	}


	/**
	 * 获取图形
	 *
	 * @param modelId 模型ID
	 * @return 图形
	 */
	public static DimRelGraph getDimRelationGraph(long modelId, long relationId){
		String cacheKey = buildCacheKey(modelId, relationId);
		return getDimRelationGraphFromThreadLocal(cacheKey, modelId, relationId);
	}
	
	/**
	 * 从线程缓存中获取图形缓存
	 * @param cacheKey key
	 * @return
	 */
	public static DimRelGraph getDimRelationGraphFromThreadLocal(String cacheKey, long modelId, long relationId){
		Map<String,DimRelGraph> map = localGraph.get();
		if(map==null) {
			map = new HashMap<>(16);
			localGraph.set(map);
		}
		return map.computeIfAbsent(cacheKey, k->getDimRelationGraphFromCache(cacheKey, modelId, relationId));
	}

	
	/**
	 * Uses the same pattern as getDimRelationFromCache but checks up to three kinds of version
	 * before deciding to rebuild, and the first mismatch found stops the checks.
	 */
	public static DimRelGraph getDimRelationGraphFromCache(String cacheKey, long modelId, long relationId){
		DimRelGraph dimRelGraph = null;
		try {
			dimRelGraph = graphCache.get(cacheKey);
		} catch (ExecutionException e) {
			log.error(e.getMessage(), e);
			throw new KDBizException(e.getMessage());
		}
		
		Long versionNo = DimRelDao.getInstance().getVersion(modelId,relationId);
		boolean needRebuild = false;
		if( versionNo.compareTo(dimRelGraph.getVersion()) != 0) {
			log.info("DimGraph rebuild because relation version change. oldRelVer:{} newRelVer:{} ", dimRelGraph.getVersion(), versionNo);
			needRebuild = true;
		}else {
			// A disabled graph has no dimension or property version maps worth checking, so only
			// the relation version can trigger its rebuild.
			if(dimRelGraph.getEnable()) {
				//判断DimGraph的维度版本号比现在维度缓存版本号是否一致，如果不一致，重建DimGraph
				for(Map.Entry<Long,Long> entry : dimRelGraph.getDimVerMap().entrySet()) {
					Long dimensionId = entry.getKey();
					Long oldDimVer = entry.getValue();
					Long newDimVer = CubeUtils.getDimensionVersionNo(dimensionId);
					if(newDimVer.compareTo(oldDimVer)!=0) {
						log.info("DimGraph rebuild because dimension version change. oldDimVer:{} newDimVer:{}", oldDimVer, newDimVer);
						needRebuild = true;
						break;
					}
				}
				//判断DimGraph的属性版本号比现在属性缓存版本号是否一致，如果不一致，重建DimGraph
				if(!needRebuild) {
					for(Map.Entry<Long,String> entry : dimRelGraph.getDimPropVerMap().entrySet()) {
						Long dimensionId = entry.getKey();
						String oldPropVer = entry.getValue();
						// Property versions are Strings and are compared with equals, so a graph
						// stores only dimensions whose relation entry has a property.
						String newPropVer = MemberPropCacheService.getVersion(modelId, dimensionId);
						if(!newPropVer.equals(oldPropVer)) {
							log.info("DimGraph rebuild because dimensionProp version change. oldPropVer:{} newPropVer:{}", oldPropVer, newPropVer);
							needRebuild = true;
							break;
						}
					}
				}
			}
		}
		if(needRebuild) {
			graphCache.invalidate(cacheKey);
			try {
				dimRelGraph = graphCache.get(cacheKey);
			} catch (ExecutionException e) {
				log.error(e.getMessage(), e);
				throw new KDBizException(e.getMessage());
			}
		}
		
		return dimRelGraph;
	}

	/**
	 * 构造缓存的key
	 *
	 * @param modelId
	 * @return
	 */
	private static String buildCacheKey(long modelId, long relationId) {
		// Produces for example account "A", model 10, relation 20 as "A_10_20"; the init methods
		// read parts one and two of this string back as the model and relation ids.
		return RequestContext.get().getAccountId() + '_' + modelId + '_' + relationId;
	}

	/**
	 * 初始缓存关系
	 *
	 * @param key
	 * @return
	 */
	private static DimRelation initDimRel(String key) {
		Stopwatch stopwatch = Stopwatch.createStarted();
		log.info("init dimension relation cache, key:{}", key);
		// Splitting "A_10_20" gives ["A","10","20"]; the ids sit at positions 1 and 2 only while
		// the account id holds no underscore.
		String[] keyArr = key.split(String.valueOf('_'));
		long modelId = Long.parseLong(keyArr[1]);
		long relationId = Long.parseLong(keyArr[2]);

		//更新关联表单的数据
		DimRelUpdateDao.getInstance().updateRel(modelId, Collections.singletonList(relationId));

		// A missing relation makes the loader return null instead of an object.
		DynamicObject relation = DimRelDao.getInstance().getRelationById(modelId,relationId);
		if (relation == null) {
			log.info("init dimension relation cache, relation null, key:{}", key);
			return null;
		}
		DimRelation dimRel = new DimRelation(modelId, relation);
		log.info("init dimension relation cache complete cost:{}ms key:{}", stopwatch.elapsed(TimeUnit.MILLISECONDS), key);
		return dimRel;
	}

	/**
	 * 初始关系图形
	 *
	 * @param key
	 */
	private static DimRelGraph initGraph(String key) {
		Stopwatch stopwatch = Stopwatch.createStarted();
		log.info("init dimension relation graph cache, key:{}", key);
		String[] keyArr = key.split(String.valueOf('_'));
		long modelId = Long.parseLong(keyArr[1]);
		long relationId = Long.parseLong(keyArr[2]);

		DynamicObject relation = DimRelDao.getInstance().getRelationById(modelId,relationId);
		if (relation == null) {
			log.info("init dimension relation graph cache, relation null, key:{}", key);
			return null;
		}

		// Read once per graph build and applied to the running combination count across all rows.
		int maxCount = getRelMaxCount();
		
		long relVersion = relation.getLong("version");
		boolean enable = relation.getBoolean("enable");
		DimRelGraph dimRelGraph = new DimRelGraph(relationId);
		dimRelGraph.setEnable(enable);
		dimRelGraph.setVersion(relVersion);
		
		//未启用，直接返回
		if(!enable) {
			// A disabled relation still yields a built, empty graph carrying its version, so later
			// version checks work on it.
			dimRelGraph.build();
			return dimRelGraph;
		}
		
		// The property and model caches are resolved once here and reused for every row and
		// dimension below.
		MemberPropCache memberPropCache = MemberPropCacheService.getOrCreate(modelId);
		IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);
		DimRelation dimRel = new DimRelation(modelId, relation);
		dimRelGraph.setDimSet(dimRel.getDimRelMap().keySet());
		//关系节点的维度、视图记录到dimRelationGraph中，用关系中的维度编码做Key
		Map<String, List<Long>> dimViewMap = dimRel.getDimMap().values().stream().collect(Collectors.toMap(DimRelationEntry::getDimNumber,DimRelationEntry::getViewIds,(o1, o2) -> o2));
		dimRelGraph.setDimViewMap(dimViewMap);
		//关系节点的维度对应维度版本号
		Map<Long, Long> dimVerMap = dimRel.getDimMap().values().stream().collect(Collectors.toMap(DimRelationEntry::getDimensionId, v->CubeUtils.getDimensionVersionNo(v.getDimensionId()),(o1, o2) -> o2));
		dimRelGraph.setDimVerMap(dimVerMap);
		//关系节点的属性对应版本号
		Map<Long, String> dimPropVerMap = dimRel.getDimMap().values().stream()
				.filter(entry->IDUtils.isNotEmptyLong(entry.getPropertyId()))
				.collect(Collectors.toMap(DimRelationEntry::getDimensionId, v->MemberPropCacheService.getVersion(modelId, v.getDimensionId()),(o1, o2) -> o2));
		dimRelGraph.setDimPropVerMap(dimPropVerMap);
		
		// The DataSet is closed in the finally block even when member lookup or graph insertion
		// throws.
		DataSet rows = DimMemRelDao.getInstance().queryDimMemRel(relationId);
		AtomicInteger count = new AtomicInteger(0);
		try {
		while (rows.hasNext()) {
			Row row = rows.next();
			long startPeriod = row.getLong("startperiod");
			long endPeriod = row.getLong("endperiod");
			Map<String, DimRelationEntry> dimMap = dimRel.getDimMap();
			// Holds one node list per relation dimension, in the iteration order of getDimMap,
			// which fixes the order of nodes in each combination.
			List<List<DimRelGraphNode>> nodeListList = new ArrayList<>(dimMap.size());
			for (Map.Entry<String, DimRelationEntry> entry : dimMap.entrySet()) {
				String dimKey = entry.getKey();
				DimRelationEntry relationEntry = entry.getValue();
				String dimNumber = relationEntry.getDimNumber();
				long memberId = row.getLong(dimKey);
				// Each relation dimension has three columns on the row: the member id under its
				// key, plus its key with "range" and with "view" appended.
				int range = row.getInteger(dimKey + "range");
				Long viewId = row.getLong(dimKey + "view");
				
				List<Member> members = getRelationMembers(memberPropCache, modelCache, relationEntry, viewId, memberId, range);

				List<DimRelGraphNode> nodeList = members.stream().map(member -> new DimRelGraphNode(dimNumber, member.getId(), member.getNumber()))
						.collect(Collectors.toList());
				nodeListList.add(nodeList);
			}
			// If any dimension resolves to no members the product is empty and the row adds
			// nothing; member counts 2, 3 and 1 give 6 combinations.
			List<List<DimRelGraphNode>> lists = Lists.cartesianProduct(nodeListList);
			for (List<DimRelGraphNode> list : lists) {
				int relCount = count.incrementAndGet();
				// The counter runs across all rows, so once it passes the limit the break ends
				// this row's combinations and each later row stops at its first one; the logged
				// number is this row's combination count, not the total.
				if(relCount>maxCount) {
					log.warn("init dimension relation graph cache, exceed 300w relCount:{} key:{}", lists.size(), key);
					break;
				}
				// Each unordered pair (i<j) becomes one edge, so a combination of n nodes adds
				// n*(n-1)/2 edges: 3 for three dimensions.
				for (int i = 0; i < list.size(); i++) {
					DimRelGraphNode fromNode = list.get(i);
					for (int j = i+1; j < list.size(); j++) {
						DimRelGraphNode toNode = list.get(j);
						// With two dimensions the pre-order array stays empty; with three, each
						// pair gets the one remaining node, for example pair (a,b) of (a,b,c) gets
						// [c].
						DimRelGraphNode[] preOrderNodes = new DimRelGraphNode[0];
						if(list.size()>2) {
							Set<DimRelGraphNode> set = new HashSet<>(list);
							set.remove(fromNode);
							set.remove(toNode);
							preOrderNodes = set.toArray(new DimRelGraphNode[0]);
						}
						DimRelGraphHelper.addNode2Graph(dimRelGraph, fromNode, toNode, startPeriod, endPeriod, preOrderNodes);
					}
				}
			}
		}
		} finally {
			rows.close();
		}
		//构建图形
		dimRelGraph.build();
		log.info("init dimension relation graph cache complete cost:{}ms key:{}", stopwatch.elapsed(TimeUnit.MILLISECONDS), key);
		return dimRelGraph;
	}
	
	/**
	 * 获取帐套设置的规则最大影响成员组合数
	 * 
	 * @return
	 */
	private static int getRelMaxCount() {
		// The supplier gives 3,000,000 when the field has no value; the result is cast to int.
		int configValue = (int)CommonUtils.getMetaDataFieldDefaultValue("eb_global_param", REL_MAX_COUNT_PARAM, ()-> DEFAULT_REL_COUNT);
		// A configured 12,000,000 becomes 10,000,000, while 500,000 is kept as is.
		int count = Math.min(configValue, MAX_REL_COUNT);
		log.info("init dimension relation graph cache, getRelMaxCount:{}", count);
		return count;
	}
	
	/**
	 * 获取关系的成员集合
	 *
	 * @param memberPropCache
	 * @param modelCache
	 * @param relationEntry
	 * @param viewId
	 * @param memberId
	 * @param rangeVal
	 * @return
	 */
	public static List<Member> getRelationMembers(MemberPropCache memberPropCache,
                                                  IModelCacheHelper modelCache,
                                                  DimRelationEntry relationEntry,
                                                  Long viewId,
                                                  Long memberId,
                                                  Integer rangeVal) {
		List<Member> members = null;
		String dimNumber = relationEntry.getDimNumber();

		// A non-zero property id switches to property selection: memberId is passed as the
		// property value, and the results are merged over every view in getViewIds.
		if (relationEntry.getPropertyId() != null && relationEntry.getPropertyId() != 0) {
			// 有属性值的成员选择
			Set<Member> propMembers = new HashSet<>(100);
			if (CollectionUtils.isNotEmpty(relationEntry.getViewIds())) {
				relationEntry.getViewIds().forEach(vId -> {
					List<Member> tmpMems = memberPropCache.getMembersByPropValues(relationEntry.getDimensionId(), vId, memberId);
					if (CollectionUtils.isNotEmpty(tmpMems)) {
						propMembers.addAll(tmpMems);
					}

				});
			}

			// Set to list conversion removes members found under more than one view, but the order
			// of the result is not fixed.
			members = new ArrayList<>(propMembers);
			// 处理表单视图
			if (viewId != null && viewId != 0) {
				List<Member> viewMembers = modelCache.getMembers(viewId, relationEntry.getDimNumber());
				long startTime = System.currentTimeMillis();
				int propMemSize = members.size();
				int viewMemSize = viewMembers.size();
				Set<Member> memberSet = new HashSet<>(members);
				Set<Member> viewMemberSet = new HashSet<>(viewMembers);
				memberSet.retainAll(viewMemberSet);
				members = new ArrayList<>(memberSet);

				log.info("propMember:{} retainAll viewMember:{} result:{} cost:{}ms", propMemSize, viewMemSize,
						members.size(), System.currentTimeMillis() - startTime);
			}
			// 处理范围
			PropRangeEnum propRange = PropRangeEnum.PROP_ALL;
			// A null or non-positive range keeps PROP_ALL, which applies no leaf filter.
			if (rangeVal != null && rangeVal > 0) {
				propRange = PropRangeEnum.getRangeByVal(rangeVal);
			}
			if (PropRangeEnum.PROP_DETAIL == propRange) {
				members = members.stream().filter(Member::isLeaf).collect(Collectors.toList());
			} else if (PropRangeEnum.PROP_NOT_DETAIL == propRange) {
				members = members.stream().filter(mem -> !mem.isLeaf()).collect(Collectors.toList());
			}
		} else {
			// 无属性值，则直接按表单视图进行关系成员选择
			RangeEnum rangeEnum = RangeEnum.ONLY;
			if (rangeVal != null && rangeVal > 0) {
				rangeEnum = RangeEnum.getRangeByVal(rangeVal);
			}
			if (viewId != null && viewId != 0) {
				// The member id is first resolved to a member in the view and then expanded by its
				// number with the range index; an unknown id leaves members null.
				Member member = modelCache.getMember(dimNumber, viewId, memberId);
				if (member != null) {
					members = modelCache.getMember(dimNumber, viewId, member.getNumber(), rangeEnum.getIndex());
				}
			} else {
				// With no form view, view id 0 is passed to the model cache.
				Member member = modelCache.getMember(dimNumber, 0L, memberId);
				if (member != null) {
					members = modelCache.getMember(dimNumber, 0L, member.getNumber(), rangeEnum.getIndex());
				}
			}
		}
		// Null becomes an empty list so callers can stream and build cartesian products without
		// null checks.
		if(members==null) {
			return new ArrayList<>(10);
		}
		return members;
	}

}
