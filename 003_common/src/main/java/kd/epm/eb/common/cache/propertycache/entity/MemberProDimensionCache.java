/*
 * Holds one dimension's custom properties, property values and property relations for a model, and
 * answers lookups over them by id, by long number (property number!value number) and by referenced
 * member. The constructor narrows the supplied lists step by step: properties by dimension number,
 * then values by the kept properties' keys, then relations by the kept values' keys. It also picks
 * this dimension's entries from the grouped maps. The map from long number to member numbers is
 * built lazily on first use from the member-id map through the model cache.
 */
package kd.epm.eb.common.cache.propertycache.entity;

import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.BaseCache;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.entity.property.CustomPropRelation;
import kd.epm.eb.common.entity.property.CustomProperty;
import kd.epm.eb.common.entity.property.CustomPropertyValue;
import kd.epm.eb.common.entity.property.IPropertyFilter;
import kd.epm.eb.common.model.IBaseData;
import kd.epm.eb.common.utils.CollectionUtils;
import kd.epm.eb.common.utils.IDUtils;

import org.apache.commons.collections4.MapUtils;

public class MemberProDimensionCache {

    private static final Log log = LogFactory.getLog(MemberProDimensionCache.class);

    private Long modelId;
    private String dimensionNumber;
    /**
     * Not set by any constructor; it stays null until setVersionId is called.
     */
    private String versionId;
    //全部属性
    private Map<Long, CustomProperty> properties;
    //全部属性值
    private Map<Long, CustomPropertyValue> propertyValues;
    //关系
    private List<CustomPropRelation> propRelations;

    //存放指定维度的属性值，key为属性编码!属性值编码
    private Map<String, CustomPropertyValue> propertyValueMap = null;
    //属性值长编码 -> 关联成员编码，按需生成
    private Map<String, Set<String>> propertyValueRefMemberMap = null;
    //属性值长编码 -> 关联成员id
    private Map<String, Set<Long>> propertyValueRefMemberIdMap = null;

    public MemberProDimensionCache() {
    }

    /**
     * Both grouping maps must be non-null, since this dimension's entry is read from each
     * directly. A missing entry gives an empty long-number map but leaves the member-id map null.
     */
    public MemberProDimensionCache(Long modelId, String dimensionNumber, List<CustomProperty> properties,
                                   List<CustomPropertyValue> propertyValues, List<CustomPropRelation> propRelations,
                                   //按维度编码分组的属性值
                                   Map<String, Map<String, CustomPropertyValue>> propertyValueMap,
                                   //按维度编码分组的属性值关联成员id
                                   Map<String, Map<String, Set<Long>>> propertyValueRefMemberMap) {
        // Keeps only properties whose foreign key equals this dimension number; items that are not
        // IPropertyFilter pass unfiltered.
        this.properties = toMap(Sets.newHashSet(dimensionNumber), properties);

        Set<String> propIds = getKey(this.properties.values());
        // Values survive only when their foreign key is the key of a kept property, so values of
        // other dimensions' properties drop out here.
        this.propertyValues = toMap(propIds, propertyValues);
        //获取属性值ids合集
        Set<String> propValueIds = getKey(this.propertyValues.values());

        this.modelId = modelId;
        this.dimensionNumber = dimensionNumber;
        this.propRelations = new ArrayList<>(10);
        if (propRelations != null) {
            for (CustomPropRelation cpr : propRelations) {
                // getKey always returns a set, so the null test never passes. A relation is kept
                // only when the string form of its value id is among the kept values' keys, and an
                // empty value set drops every relation.
                if (propValueIds == null || propValueIds.contains(String.valueOf(cpr.getPropValueId()))) {
                    this.propRelations.add(cpr);
                }
            }
        }

        // A missing dimension entry becomes an immutable empty map, so long-number lookups return
        // null instead of failing.
        this.propertyValueMap = getMap(propertyValueMap.get(this.dimensionNumber));
        this.propertyValueRefMemberIdMap = propertyValueRefMemberMap.get(this.dimensionNumber);
    }

    private <V> Map<String, V> getMap(Map<String, V> dataMap) {
        return dataMap != null ? dataMap : Collections.emptyMap();
    }

    /**
     * A null collection gives an empty set, never null.
     */
    private Set<String> getKey(Collection<? extends IPropertyFilter> properties) {
        Set<String> keys = new HashSet<>(16);
        if (properties != null) {
            for (IPropertyFilter f : properties) {
                keys.add(f.getKey());
            }
        }
        return keys;
    }

    /**
     * 生成以id为key的Map，filter不为空时按外键过滤
     */
    private <K, V> Map toMap(Set<String> filter, List<V> collection) {
        if (collection == null || collection.isEmpty()) {
            return Collections.emptyMap();
        }
        Map<Long, V> map = Maps.newLinkedHashMap();
        for (V v : collection) {
            if (v instanceof IBaseData) {
                // A null filter keeps everything; items that cannot report a foreign key are kept
                // as well.
                if (filter == null || !(v instanceof IPropertyFilter) ||
                        filter.contains(((IPropertyFilter) v).getForeignKey())) {
                    map.put(((IBaseData) v).getId(), v);
                }
            }
        }
        return map;
    }


    public String getVersionId() {
        return versionId;
    }

    public void setVersionId(String versionId) {
        this.versionId = versionId;
        log.info("versionid = " + versionId + ";modelid=" + getModelId() + ";dimensionNumber=" + getDimensionNumber());
    }

    public Long getModelId() {
        return modelId;
    }

    public String getDimensionNumber() {
        return dimensionNumber;
    }

    public Map<String, CustomPropertyValue> getPropertyValueMap() {
        // Covers the no-arg constructor, where the field is never assigned.
        if (this.propertyValueMap == null) {
            this.propertyValueMap = Collections.emptyMap();
        }
        return propertyValueMap;
    }

    /**
     * Synchronized so the build runs under one lock. The result, even an empty map, is stored, so
     * later calls return the same instance without rebuilding.
     */
    public synchronized Map<String, Set<String>> getPropertyValueRefMemberMap() {
        if (this.propertyValueRefMemberMap == null) {
            if (CollectionUtils.isNotEmpty(this.propertyValueRefMemberIdMap)) {
                Map<String, Set<String>> _propertyValueRefMemberMap = Maps.newHashMapWithExpectedSize(this.propertyValueRefMemberIdMap.size());
                // Resolves each entry's member ids through the dimension's getStructOfMember and
                // keeps only the member numbers. Example: key P1!V2 with ids {7, 9} becomes P1!V2
                // mapped to the numbers of those two members.
                IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(getModelId());
                Dimension dimension = modelCacheHelper.getDimension(getDimensionNumber());
                for (Map.Entry<String, Set<Long>> propValue : propertyValueRefMemberIdMap.entrySet()) {
                    List<Member> members = dimension.getStructOfMember(propValue.getValue());
                    _propertyValueRefMemberMap.put(propValue.getKey(),
                            members.stream().map(BaseCache::getNumber).collect(Collectors.toSet()));
                }
                this.propertyValueRefMemberMap = _propertyValueRefMemberMap;
            } else {
                this.propertyValueRefMemberMap = Collections.emptyMap();
            }
        }
        return this.propertyValueRefMemberMap;
    }

    public CustomProperty getProperty(Long props) {
        return properties.get(props);
    }

    /**
     * Returns the first property, in stored order, whose dimension id matches the looked-up
     * dimension and whose number equals propNum. Null arguments or no match give null.
     */
    public CustomProperty getProperty(IModelCacheHelper modelCache, String dimNumber, String propNum) {
        if (modelCache == null || dimNumber == null || propNum == null) return null;

        Dimension dimension = modelCache.getDimension(dimNumber);
        for (CustomProperty property : properties.values()) {
            if (dimension.getId().equals(property.getDimId()) && propNum.equals(property.getNumber())) {
                return property;
            }
        }
        return null;
    }

    public CustomPropertyValue getPropertyValue(Long propValueId) {
        return propertyValues.get(propValueId);
    }

    /**
     * Ids absent from the map are skipped rather than returned as null, so the result can be
     * shorter than the input.
     */
    public List<CustomPropertyValue> getPropertyValue(Collection<Long> propValueIds) {
        if (propValueIds == null || propValueIds.isEmpty()) {
            return Collections.emptyList();
        }
        List<CustomPropertyValue> props = new ArrayList<>(propValueIds.size());
        propValueIds.stream().filter(propValueId -> propertyValues.containsKey(propValueId))
                .forEach(propValueId -> props.add(propertyValues.get(propValueId)));
        return props;
    }

    /**
     * dimNumber is not used; the key is propNum!propValueNum, e.g. P1 and V2 give P1!V2.
     */
    public CustomPropertyValue getPropertyValue(String dimNumber,
                                                String propNum,
                                                String propValueNum) {
        return getPropertyValue(String.join("!", propNum, propValueNum));
    }

    /**
     * 按属性值长编码（属性编码!属性值编码）获取属性值
     */
    public CustomPropertyValue getPropertyValue(String longNumberString) {
        return getPropertyValueMap().get(longNumberString);
    }

    /**
     * Returns the value for the first key that starts with propNum! and whose member set holds
     * memNumber. The trailing ! stops P1 matching P10!V. With several matches, hash-map iteration
     * order decides the winner. dimNumber is only null-checked.
     */
    public CustomPropertyValue getPropertyValueByMemNumber(String dimNumber,
                                                           String propNum,
                                                           String memNumber) {
        if (dimNumber == null || propNum == null || memNumber == null) {
            return null;
        }

        Map<String, Set<String>> propertyValueRefMemberMap = getPropertyValueRefMemberMap();
        for (Map.Entry<String, Set<String>> entry : propertyValueRefMemberMap.entrySet()) {
            String key = entry.getKey();
            Set<String> value = entry.getValue();
            if (value.contains(memNumber) && key.startsWith(propNum + "!")) {
                return getPropertyValueMap().get(key);
            }
        }
        return null;
    }

    public List<CustomProperty> getPropertiesByDim(Long dimensionId) {
        return properties.values().stream().filter(e -> e.getDimId().equals(dimensionId)).collect(Collectors.toList());
    }

    /**
     * Resolves the number to a dimension id through the model cache, then filters by that id.
     */
    public List<CustomProperty> getPropertiesByDim(IModelCacheHelper modelCache, String dimensionNumber) {
        Dimension dimension = modelCache.getDimension(dimensionNumber);
        return getPropertiesByDim(dimension.getId());
    }

    public Map<Long, CustomPropertyValue> getPropertyValues() {
        return propertyValues;
    }

    /**
     * Values without a property are skipped. An id that IDUtils.isNull accepts gives an empty
     * list.
     */
    public List<CustomPropertyValue> getPropertyValuesByProp(Long propId) {
        if (IDUtils.isNull(propId)) {
            return Collections.emptyList();
        }
        return getPropertyValues().values().stream().filter
                (e -> e.getProp() != null && propId.equals(e.getProp().getId())).collect(Collectors.toList());
    }

    /**
     * 根据维度ID获取所有属性值
     */
    public List<CustomPropertyValue> getPropertyValuesByDim(Long dimId) {
        if (IDUtils.isNull(dimId)) {
            return Collections.emptyList();
        }
        // Selects this dimension's properties first, then keeps values whose property object is in
        // that set, so matching relies on CustomProperty equality.
        Set<CustomProperty> collect = properties.values().stream().filter(e -> dimId.equals(e.getDimId())).collect(Collectors.toSet());
        return propertyValues.values().stream().filter(e -> collect.contains(e.getProp())).collect(Collectors.toList());
    }


    public List<CustomPropRelation> getPropRelations() {
        return propRelations;
    }

    public Set<String> getRefMembers(String dimNumber,
                                     String propNumber,
                                     String propValueNumber) {

        // Returns an empty set when nothing is referenced. It returns null when the map has
        // entries but none for propNumber!propValueNumber. dimNumber is not used.
        if (MapUtils.isEmpty(getPropertyValueRefMemberMap())) {
            return Collections.emptySet();
        }
        return getPropertyValueRefMemberMap().get(propNumber + "!" + propValueNumber);
    }

    public Set<String> getRefMembersByLongNumber(String dimNumber,
                                                 String longNumber) {

        // Unlike getRefMembers there is no empty check; an unknown long number gives null.
        return getPropertyValueRefMemberMap().get(longNumber);
    }


}
