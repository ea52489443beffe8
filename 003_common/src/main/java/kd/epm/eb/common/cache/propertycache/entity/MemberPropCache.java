/*
 * Caches one model's custom properties, property values and property-to-member relations as one
 * MemberProDimensionCache per dimension, held in a Guava LoadingCache. Each dimension cache is
 * stored under its dimension number and, when the model knows the dimension, under its id string.
 * Every query goes through getCache, which picks one dimension or all dimensions with custom
 * properties and hands the work to EpmThreadLocalUtils.getDimMemPropCache. When the model is
 * flagged for a version check, getCache reloads any entry whose stored version differs from
 * MemberPropCacheService's current one. makeSureNew sets that flag and then visits every cached
 * key, and the static helpers turn property values back into members.
 */
package kd.epm.eb.common.cache.propertycache.entity;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.cache.impl.View;
import kd.epm.eb.common.cache.propertycache.MemberPropCacheService;
import kd.epm.eb.common.cache.threadlocal.EpmThreadLocalUtils;
import kd.epm.eb.common.entity.property.CustomPropRelation;
import kd.epm.eb.common.entity.property.CustomProperty;
import kd.epm.eb.common.entity.property.CustomPropertyUtils;
import kd.epm.eb.common.entity.property.CustomPropertyValue;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.StringUtils;

import org.apache.commons.collections4.MapUtils;
import org.jetbrains.annotations.NotNull;

public class MemberPropCache {

  private static final Log log = LogFactory.getLog(MemberPropCache.class);
  
  private Long modelId;
  
  private String versionId;

  /**
   * Per-dimension caches, at most 1000 entries, each dropped after two hours without access. A
   * miss runs the loader with the key as a dimension number. The constructor adds the same
   * instance a second time under the dimension id string.
   */
  private LoadingCache<String, MemberProDimensionCache> dimensionCaches =
      CacheBuilder.newBuilder()
          .maximumSize(1000)
          .expireAfterAccess(2, TimeUnit.HOURS)
          .build(new CacheLoader<String, MemberProDimensionCache>() {
            @Override
            public @NotNull MemberProDimensionCache load(
                String dimNumber) {
              return initPropDimensionCache(dimNumber);
            }
          });
  
  /**
   * Protected so subclasses reach the same LoadingCache that getCache reads and refreshes.
   */
  protected LoadingCache<String, MemberProDimensionCache> getDimensionCaches() {
    return dimensionCaches;
  }

  public MemberPropCache() {
  }
  
  /**
   * Builds a full MemberPropCache for this one dimension through
   * MemberPropCacheService.initMemberProp and takes its entry from there. The constructor always
   * stores each dimension under its number, so getIfPresent on dimNumber finds it.
   */
  protected MemberProDimensionCache initPropDimensionCache(String dimNumber) {
    Set<String> dimNumbers = Sets.newHashSet(dimNumber);
    MemberPropCache cache = MemberPropCacheService.initMemberProp(getModelId(), dimNumbers);
    return cache.dimensionCaches.getIfPresent(dimNumber);
  }


  /**
   * All dimensions share the same property, value, relation and lookup collections, and each
   * MemberProDimensionCache is given the dimension number to work on. For example, dimension
   * "Entity" with id 123 ends up under both "Entity" and "123", pointing at one object.
   */
  public MemberPropCache(Long modelId,
      @NotNull Set<String> dimensionNumbers, List<CustomProperty> properties,
      List<CustomPropertyValue> propertyValues, List<CustomPropRelation> propRelations,
      Map<String, Map<String, CustomPropertyValue>> propertyValueMap,
      Map<String, Map<String, Set<Long>>> propertyValueRefMemberMap) {
    this.modelId = modelId;
    IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);
    for (String dimNumber : dimensionNumbers) {
      MemberProDimensionCache dimCache = new MemberProDimensionCache(modelId, dimNumber, properties,
          propertyValues, propRelations, propertyValueMap, propertyValueRefMemberMap);
      Dimension dimension = modelCache.getDimension(dimNumber);
      if (dimension != null) {
        // The version is stamped only when the dimension exists in the model. getCache compares it
        // with MemberPropCacheService.getVersion to decide whether to refresh.
        dimCache.setVersionId(MemberPropCacheService.getVersionByCache(modelId, dimension.getId()));
        dimensionCaches.put(dimension.getId().toString(), dimCache);
      }
      // This put runs even when the model does not know the dimension, so such a dimension is
      // cached by number only and has no version.
      dimensionCaches.put(dimNumber, dimCache);
    }
  }

  public String getVersionId() {
    return versionId;
  }

  public void setVersionId(String versionId) {
    this.versionId = versionId;
  }

  public Long getModelId() {
    return modelId;
  }
  
  /**
   * The version-check flag must be set before getCache runs, because getCache only compares
   * versions while needDimCheckVersion is true for this model.
   */
  public void makeSureNew() {
    EpmThreadLocalUtils.setDimNeedCheckVersion(modelId);
    ConcurrentMap<String, MemberProDimensionCache> map = this.dimensionCaches.asMap();
    // Nothing has been loaded yet, so there is nothing to check; the flag stays set for later
    // getCache calls.
    if (MapUtils.isEmpty(map)) {
      return;
    }
    // The returned lists are discarded; the calls are made only so that stale entries get
    // refreshed. The key set includes both dimension numbers and id strings.
    map.keySet().forEach(dimNum -> getCache(dimNum));
  }

  /**
   * A null dimNumber means every dimension in the model. The result is wrapped in a new ArrayList,
   * so callers work on their own list rather than the one EpmThreadLocalUtils hands back.
   */
  private List<MemberProDimensionCache> getCache(String dimNumber) {
    return new ArrayList<>(
        EpmThreadLocalUtils.getDimMemPropCache(modelId, dimNumber, () -> {
          IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);
          Set<String> dimnumbers = new HashSet<>(32);
          if (dimNumber == null) {
            dimnumbers.addAll(modelCache.getDimensionMap().keySet());
          } else {
            dimnumbers.add(dimNumber);
          }
          // Dimensions without custom properties are dropped here, so they never trigger a load
          // and contribute nothing to any query.
          Iterator<String> it = dimnumbers.iterator();
          while (it.hasNext()) {
            if (!CustomPropertyUtils.hasCustomProperty(it.next())) {
              it.remove();
            }
          }
          List<MemberProDimensionCache> caches = new ArrayList<>(dimnumbers.size());
          for (String dNumber : dimnumbers) {
            // Unknown dimensions are skipped because the version check below needs the dimension
            // id.
            if (modelCache.getDimension(dNumber) == null) {
              continue;
            }
            try {
              // On a miss, get runs initPropDimensionCache; a loader failure comes out as
              // ExecutionException.
              MemberProDimensionCache cache = getDimensionCaches().get(dNumber);
              // 判断版本是否需要更新
              if (EpmThreadLocalUtils.needDimCheckVersion(modelId)
                  && !StringUtils.equals(cache.getVersionId(),
                  MemberPropCacheService.getVersion(modelId,
                      modelCache.getDimension(dNumber).getId()))) {
                // With the loader's default reload, refresh loads in this thread, so the get below
                // returns the reloaded entry. If the reload fails, Guava keeps the old entry.
                getDimensionCaches().refresh(dNumber);
                cache = getDimensionCaches().get(dNumber);
              }
              caches.add(cache);
            } catch (ExecutionException ex) {
              // The checked exception is logged and rethrown unchecked, so every public lookup can
              // fail with a RuntimeException.
              log.error(ex.getMessage(), ex);
              throw new RuntimeException(ex);
            }
          }
          return caches;
        })
    );
  }

  /**
   * Merges the per-dimension "value key to member numbers" maps. On a duplicate key, the cache
   * visited later wins.
   */
  private Map<String, Set<String>> getPropertyValueRefMemberMap(String dimNumber) {
    Map<String, Set<String>> values = new HashMap<>(16);
    List<MemberProDimensionCache> caches = getCache(dimNumber);
    for (MemberProDimensionCache cache : caches) {
      Map<String, Set<String>> v = cache.getPropertyValueRefMemberMap();
      if (v != null) {
        values.putAll(v);
      }
    }
    return values;
  }

  /**
   * Passes a null dimension, so the search covers all dimensions with custom properties and the
   * first match wins.
   */
  public CustomProperty getProperty(Long props) {
    return getProperty(null, props);
  }

  public CustomProperty getProperty(String dimNumber, Long props) {
    List<MemberProDimensionCache> caches = getCache(dimNumber);
    for (MemberProDimensionCache cache : caches) {
      CustomProperty p = cache.getProperty(props);
      if (p != null) {
        return p;
      }
    }
    return null;
  }

  /**
   * Both arguments are required. The model cache is passed through so the per-dimension lookup can
   * resolve the property by number.
   */
  public CustomProperty getProperty(String dimNumber, String propNum) {
    if (dimNumber == null || propNum == null) {
      return null;
    }
    IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(this.getModelId());
    List<MemberProDimensionCache> caches = getCache(dimNumber);
    for (MemberProDimensionCache cache : caches) {
      CustomProperty p = cache.getProperty(modelCache, dimNumber, propNum);
      if (p != null) {
        return p;
      }
    }
    return null;
  }

  /**
   * Searches every dimension with custom properties and returns the first value found with this
   * id.
   */
  @Deprecated
  public CustomPropertyValue getPropertyValue(Long propValueId) {
    return getPropertyValue(null, propValueId);
  }

  public CustomPropertyValue getPropertyValue(String dimNumber, Long propValueId) {
    List<MemberProDimensionCache> caches = getCache(dimNumber);
    for (MemberProDimensionCache cache : caches) {
      CustomPropertyValue v = cache.getPropertyValue(propValueId);
      if (v != null) {
        return v;
      }
    }
    return null;
  }

  /**
   * Each dimension cache adds whichever of the requested ids it holds. The results are
   * concatenated in the order the dimensions are iterated, which is not fixed.
   */
  @Deprecated
  public List<CustomPropertyValue> getPropertyValue(Collection<Long> propValueIds) {
    if (propValueIds == null || propValueIds.isEmpty()) {
      return Collections.emptyList();
    }
    List<CustomPropertyValue> props = new ArrayList<>(propValueIds.size());
    List<MemberProDimensionCache> caches = getCache(null);
    for (MemberProDimensionCache cache : caches) {
      props.addAll(cache.getPropertyValue(propValueIds));
    }
    return props;
  }

  /**
   * Only dimNumber is declared non-null; propNum and propValueNum go to the dimension cache
   * unchecked.
   */
  public CustomPropertyValue getPropertyValue(@NotNull String dimNumber, String propNum,
      String propValueNum) {
    List<MemberProDimensionCache> caches = getCache(dimNumber);
    for (MemberProDimensionCache cache : caches) {
      CustomPropertyValue value = cache.getPropertyValue(dimNumber, propNum, propValueNum);
      if (value != null) {
        return value;
      }
    }
    return null;
  }

  /**
   * Looks a value up by its long-number string; a null or empty dimension or string returns null
   * without touching the cache.
   */
  public CustomPropertyValue getPropertyValue(String dimNumber,
      String customPropertyValueLongNumberString) {
    if (StringUtils.isEmpty(dimNumber) || StringUtils.isEmpty(
        customPropertyValueLongNumberString)) {
      return null;
    }
    List<MemberProDimensionCache> caches = getCache(dimNumber);
    for (MemberProDimensionCache cache : caches) {
      CustomPropertyValue value = cache.getPropertyValue(customPropertyValueLongNumberString);
      if (value != null) {
        return value;
      }
    }
    return null;
  }

  /**
   * Returns the value a given member has for the property, or null if any argument is null or no
   * dimension cache matches.
   */
  public CustomPropertyValue getPropertyValueByMemNumber(String dimNumber, String propNum,
      String memNumber) {
    if (dimNumber == null || propNum == null || memNumber == null) {
      return null;
    }
    List<MemberProDimensionCache> caches = getCache(dimNumber);
    for (MemberProDimensionCache cache : caches) {
      CustomPropertyValue value = cache.getPropertyValueByMemNumber(dimNumber, propNum, memNumber);
      if (value != null) {
        return value;
      }
    }
    return null;
  }

  /**
   * Turns the id into a number through the model cache, then delegates to the number-based
   * overload.
   */
  public List<CustomProperty> getPropertiesByDim(Long dimensionId) {
    IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(this.getModelId());
    String dimNumber = modelCacheHelper.getDimension(dimensionId).getNumber();
    return getPropertiesByDim(dimNumber);
  }

  /**
   * Concatenates the properties each dimension cache reports for the dimension; a null list from a
   * cache is skipped.
   */
  public List<CustomProperty> getPropertiesByDim(String dimensionNumber) {
    IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(this.getModelId());
    List<MemberProDimensionCache> caches = getCache(dimensionNumber);
    List<CustomProperty> result = new ArrayList<>(16);
    for (MemberProDimensionCache cache : caches) {
      List<CustomProperty> values = cache.getPropertiesByDim(modelCacheHelper, dimensionNumber);
      if (values != null) {
        result.addAll(values);
      }
    }
    return result;
  }

  /**
   * Merges per-dimension maps keyed by value id, so an id held by two caches keeps the later one.
   */
  public Map<Long, CustomPropertyValue> getPropertyValues(@NotNull String dimNumber) {
    List<MemberProDimensionCache> caches = getCache(dimNumber);
    Map<Long, CustomPropertyValue> result = new HashMap<>(16);
    for (MemberProDimensionCache cache : caches) {
      Map<Long, CustomPropertyValue> values = cache.getPropertyValues();
      if (values != null) {
        result.putAll(values);
      }
    }
    return result;
  }

  public List<CustomPropertyValue> getPropertyValuesByProp(String dimNumber, Long propId) {
    List<MemberProDimensionCache> caches = getCache(dimNumber);
    List<CustomPropertyValue> result = new ArrayList<>(16);
    for (MemberProDimensionCache cache : caches) {
      List<CustomPropertyValue> values = cache.getPropertyValuesByProp(propId);
      if (values != null) {
        result.addAll(values);
      }
    }
    return result;
  }

  /**
   * A null id returns an empty mutable list. Otherwise the dimension number is needed so getCache
   * loads the right entry.
   */
  public List<CustomPropertyValue> getPropertyValuesByDim(Long dimId) {
    List<CustomPropertyValue> result = new ArrayList<>(10);
    if (IDUtils.isNull(dimId)) {
      return result;
    }
    IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(this.modelId);
    Dimension dimension = modelCacheHelper.getDimension(dimId);
    List<MemberProDimensionCache> caches = getCache(dimension.getNumber());
    for (MemberProDimensionCache cache : caches) {
      List<CustomPropertyValue> list = cache.getPropertyValuesByDim(dimId);
      if (list != null) {
        result.addAll(list);
      }
    }
    return result;
  }

  /**
   * Collects the value ids of every relation for this member, across all dimensions, and fetches
   * them with the bulk id lookup.
   */
  @Deprecated
  public List<CustomPropertyValue> getPropValuesByMember(Long memberId) {
    if (IDUtils.isNull(memberId)) {
      return Collections.emptyList();
    }

    Set<Long> propValueIds = this.getPropRelations(null)
        .stream()
        .filter(p -> memberId.equals(p.getMemberId()))
        .map(CustomPropRelation::getPropValueId)
        .collect(Collectors.toSet());

    return this.getPropertyValue(propValueIds);
  }

  /**
   * Concatenates the results for each id. A member linked to two of the given values appears
   * twice.
   */
  public List<Member> getMembersByPropValues(Long dimensionId, Long viewId,
      List<Long> propValueIds) {
    if (propValueIds == null || propValueIds.isEmpty()) {
      return Collections.emptyList();
    }
    List<Member> members = new ArrayList<>(propValueIds.size());
    for (Long propValueId : propValueIds) {
      members.addAll(getMembersByPropValues(dimensionId, viewId, propValueId));
    }
    return members;
  }

  /**
   * Finds member ids related to the value in this dimension and resolves each one in any view of
   * busModelId. Ids that resolve to no member are dropped.
   */
  public List<Member> getMembersByPropValuesAnyView(Long dimensionId, Long busModelId,
      Long propValueId) {
    if (dimensionId == null || propValueId == null) {
      return Collections.emptyList();
    }
    IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(this.modelId);
    Dimension dimension = modelCache.getDimension(dimensionId);
    String dimNumber = dimension.getNumber();

    Set<Long> memberIds = this.getPropRelations(dimNumber)
        .stream()
        .filter(p -> propValueId.equals(p.getPropValueId()))
        .map(CustomPropRelation::getMemberId)
        .collect(Collectors.toSet());
    if (memberIds == null || memberIds.isEmpty()) {
      return Collections.emptyList();
    }

      List<Member> members = new ArrayList<>(memberIds.size());
      for(Long id: memberIds){
        Member m = modelCache.getMemberByAnyView(busModelId, dimNumber, id);
        if(m!=null){
          members.add(m);
        }
      }

      // Members whose number ends with "._inv" are removed from the result.
      return members.stream().filter(e->!e.getNumber().endsWith("._inv")).collect(Collectors.toList());
  }

  /**
   * Same id collection as the any-view variant, but members are resolved in the given view.
   */
  public List<Member> getMembersByPropValues(Long dimensionId, Long viewId, Long propValueId) {
    if (dimensionId == null || propValueId == null) {
      return Collections.emptyList();
    }
    IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(this.modelId);
    Dimension dimension = modelCache.getDimension(dimensionId);
    String dimNumber = dimension.getNumber();

    Set<Long> memberIds = this.getPropRelations(dimNumber)
        .stream()
        .filter(p -> propValueId.equals(p.getPropValueId()))
        .map(CustomPropRelation::getMemberId)
        .collect(Collectors.toSet());

    // When viewId matches no view, members are taken from the whole dimension instead.
    View view = dimension.getView(viewId);
    //获取view下除._inv的成员
    List<Member> members = view != null ? view.getMemberByIds(memberIds)
            : dimension.getMemberByIds(memberIds);
    if(members == null){
      return Collections.emptyList();
    }
    return members.stream().filter(e->!e.getNumber().endsWith("._inv")).collect(Collectors.toList());
  }

  /**
   * Concatenates the relation lists of the selected dimension caches; a null dimNumber covers all
   * dimensions with custom properties.
   */
  public List<CustomPropRelation> getPropRelations(String dimNumber) {
    List<CustomPropRelation> result = new ArrayList<>(16);
    List<MemberProDimensionCache> caches = getCache(dimNumber);
    for (MemberProDimensionCache cache : caches) {
      List<CustomPropRelation> values = cache.getPropRelations();
      if (values != null) {
        result.addAll(values);
      }
    }
    return result;
  }

  /**
   * Returns null, not an empty set, when the value or its property cannot be found. Otherwise it
   * looks members up by property number and value number.
   */
  public Set<String> getRefMemberNums(String dimNum, Long propValId) {
    CustomPropertyValue propertyValue = getPropertyValue(dimNum, propValId);
    if (propertyValue == null || propertyValue.getProp() == null) {
      return null;
    }
    return getRefMembers(dimNum, propertyValue.getProp().getNumber(), propertyValue.getNumber());
  }

  /**
   * Union of the member numbers each selected dimension cache links to this property value.
   */
  public Set<String> getRefMembers(String dimNumber, String propNumber,
      String propValueNumber) {
    List<MemberProDimensionCache> caches = getCache(dimNumber);
    Set<String> result = new HashSet<>(16);
    for (MemberProDimensionCache cache : caches) {
      Set<String> values = cache.getRefMembers(dimNumber, propNumber, propValueNumber);
      if (values != null) {
        result.addAll(values);
      }
    }
    return result;
  }

  /**
   * Same union as getRefMembers, but keyed by the value's long number.
   */
  public Set<String> getRefMembersByLongNumber(String dimNumber, String longNumber) {
    List<MemberProDimensionCache> caches = getCache(dimNumber);
    Set<String> result = new HashSet<>(16);
    for (MemberProDimensionCache cache : caches) {
      Set<String> values = cache.getRefMembersByLongNumber(dimNumber, longNumber);
      if (values != null) {
        result.addAll(values);
      }
    }
    return result;
  }

  /**
   * 根据属性值获取成员
   */
  public static List<Member> getMembersByPropValues(IModelCacheHelper modelCacheHelper,
      MemberPropCache memberPropCache, Long viewIdLong,
      String dimensionNumberString, String customPropertyNumberString,
      String customPropertyValueNumberString) {
    // Either helper being null gives an empty list instead of an exception.
    if (modelCacheHelper == null || memberPropCache == null) {
      return Collections.emptyList();
    }

    Map<String, Set<String>> propertyValueRefMemberMap = memberPropCache.getPropertyValueRefMemberMap(
        dimensionNumberString);
    // The lookup key joins the property number and the value number with "!", for example "P1" and
    // "V1" give "P1!V1".
    String key = String.join("!", customPropertyNumberString, customPropertyValueNumberString);
    Set<String> memberNumberStringSet = propertyValueRefMemberMap.get(key);
    if (memberNumberStringSet == null) {
      return Collections.emptyList();
    }
    // Each member number is resolved in the given view; numbers with no member there are dropped
    // by the nonNull filter.
    Dimension dimension = modelCacheHelper.getDimension(dimensionNumberString);
    return memberNumberStringSet.stream()
        .map(item -> dimension.getMember(viewIdLong, item))
        .filter(Objects::nonNull)
        .collect(Collectors.toList());
  }

  /**
   * Takes the dimension, property number and value number from the value itself and delegates to
   * the number-based overload.
   */
  public static List<Member> getMembersByPropValues(IModelCacheHelper modelCacheHelper,
      MemberPropCache memberPropCache, Long viewIdLong, CustomPropertyValue customPropertyValue) {
    // A value without a property gives an empty list, because the dimension comes from the
    // property's dimId.
    if (customPropertyValue == null || customPropertyValue.getProp() == null) {
      return Collections.emptyList();
    }
    Dimension dimension = modelCacheHelper.getDimension(customPropertyValue.getProp().getDimId());
    return getMembersByPropValues(modelCacheHelper, memberPropCache, viewIdLong, dimension.getNumber(), customPropertyValue.getProp().getNumber(), customPropertyValue.getNumber());
  }

  /**
   * 根据属性值获取成员
   */
  public static Set<String> getMembersByPropValues(MemberPropCache memberPropCache,
      String dimNumber, String customPropertyValueLongNumberString) {
    // Null helpers or empty arguments give an empty set.
    if (memberPropCache == null || StringUtils.isEmpty(dimNumber) || StringUtils.isEmpty(
        customPropertyValueLongNumberString)) {
      return Collections.emptySet();
    }

    Map<String, Set<String>> propertyValueRefMemberMap = memberPropCache.getPropertyValueRefMemberMap(
        dimNumber);
    if (MapUtils.isEmpty(propertyValueRefMemberMap)) {
      return Collections.emptySet();
    }

    // The long-number string is used directly as the map key. An absent key returns null rather
    // than an empty set.
    return propertyValueRefMemberMap.get(customPropertyValueLongNumberString);
  }

  /**
   * Thin static wrapper around the instance lookup by long-number string.
   */
  public static CustomPropertyValue getCustomPropertyValue(MemberPropCache memberPropCache,
      String dimNumber,
      String customPropertyValueLongNumberString) {
    return memberPropCache.getPropertyValue(dimNumber, customPropertyValueLongNumberString);
  }
}
