/*
 * Static helpers shared by the ERP distribution and receive steps. They keep a table of preset
 * member numbers for each system dimension, look up entries in selected-member maps, read dotted
 * paths from JSON-like maps, build unique numbers, and load or clear the old id and number
 * mappings held in a ReceiveSchemeContext. initOldMapping fills the mapping maps that later
 * receive steps read, and clearOldMapping resets them to empty maps. The static block builds the
 * preset table once, and both getPersetNumbers overloads read it.
 */
package kd.epm.eb.business.erp.helper;

import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.servicehelper.DBServiceHelper;
import kd.epm.eb.business.erp.dto.ReceiveSchemeContext;
import kd.epm.eb.business.erp.enums.BizEntityLoadProperty;
import kd.epm.eb.business.erp.enums.EbStrategyEnum;
import kd.epm.eb.business.erp.receive.ErpMappingRelationService;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.cache.impl.View;
import kd.epm.eb.common.constant.DimensionViewConstant;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.orm.map.EntityJsonMap;
import kd.epm.eb.common.utils.BgDimensionServiceHelper;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.epbs.business.erp.bean.McStrategyBean;
import kd.epm.epbs.business.erp.service.ErpMcStrategyHelper;

import org.apache.commons.collections4.MapUtils;

/**
 * description: erp通用帮助类
 */
public class ErpCommonHelper {
    /**
     * Keys are system dimension numbers and values are the preset member numbers for that
     * dimension. Only the ChangeType entry is a list of its own. The other entries are the
     * constant lists themselves, so they must not be modified through this map.
     */
    public static Map<String, List<String>> persetNumbers = null;
    static {
        persetNumbers = new HashMap<>();
        // The constant is copied into a new list before the next line adds "ChangeType", so the
        // shared constant list keeps its contents.
        persetNumbers.put(SysDimensionEnum.ChangeType.getNumber(), new ArrayList<>(DimensionViewConstant.CHANGETYPE_VIEW_ALL_PRESET));
        persetNumbers.get(SysDimensionEnum.ChangeType.getNumber()).add("ChangeType");
        persetNumbers.put(SysDimensionEnum.InternalCompany.getNumber(), DimensionViewConstant.INTERNALCOMPANY_VIEW_ALL_PRESET);
        persetNumbers.put(SysDimensionEnum.Currency.getNumber(), DimensionViewConstant.CURRENCY_VIEW_ALL_PRESET);
        persetNumbers.put(SysDimensionEnum.AuditTrail.getNumber(), DimensionViewConstant.AUDITTRAIL_VIEW_ALL_PRESET);
        persetNumbers.put(SysDimensionEnum.Metric.getNumber(), DimensionViewConstant.METRIC_VIEW_ALL_PRESET);
        persetNumbers.put(SysDimensionEnum.DataType.getNumber(), DimensionViewConstant.DATATYPE_VIEW_ALL_PRESET);
        persetNumbers.put(SysDimensionEnum.Version.getNumber(), DimensionViewConstant.VERSION_VIEW_ALL_PRESET);
    }

    /**
     * Looks up the members selected for a dimension and view. It returns an empty set when the
     * outer map or the dimension's entry is empty, but can return null when the view key is
     * absent. Dimensions listed in View.NoViewDimNums always read key 0 and ignore viewIdLong.
     */
    public static Set<Member> getSelectedViewMemberSet(
            Map<String, Map<Long, Set<Member>>> selectedViewMemberIdMap,
            String dimensionNumberString,
            Long viewIdLong) {
        if(MapUtils.isEmpty(selectedViewMemberIdMap))
            return Collections.emptySet();
        Map<Long, Set<Member>> viewOrDatasetIdMemberIdSetMap
                = selectedViewMemberIdMap.get(dimensionNumberString);
        if(MapUtils.isEmpty(viewOrDatasetIdMemberIdSetMap))
            return Collections.emptySet();
        if(View.NoViewDimNums.contains(dimensionNumberString))
            return viewOrDatasetIdMemberIdSetMap.get(0L);

        return viewOrDatasetIdMemberIdSetMap.get(viewIdLong);
    }

    /**
     * Serializes each object to JSON, keyed by the long read from idKey, which defaults to "id"
     * when empty. A later object with the same id replaces the earlier one. Null objs or empty
     * properties give an empty map.
     */
    public static Map<Long, String> toJson(DynamicObject[] objs, String properties, String idKey) {
        Map<Long,String> map = new HashMap<>(16);
        if (objs == null || StringUtils.isEmpty(properties)) {
            return map;
        }
        if (StringUtils.isEmpty(idKey)) {
            idKey="id";
        }

        String[] split = properties.split(",");
        for (DynamicObject obj:objs) {
            Long id = obj.getLong(idKey);
            map.put(id, SerializationUtils.toJsonString(obj));
        }
        return map;
    }
    /**
     * Parses the JSON into a HashMap and reads the dotted path from it. A null or empty argument
     * gives null.
     */
    public static Object getProp(String json, String prop) {
        if (StringUtils.isEmpty(json)||StringUtils.isEmpty(prop)) {
            return null;
        }
        Map map = SerializationUtils.fromJsonString(json, HashMap.class);
        return getObject(map, prop);
    }

    /**
     * Walks a dotted path one key at a time: for "a.b.c" it reads "a", then "b" from that value,
     * then "c". Each value along the way may be a Map or an EntityJsonMap. Any other value,
     * including null, ends the walk with null.
     */
    public static Object getObject(EntityJsonMap jsonMap, String prop){
        if (jsonMap==null||StringUtils.isEmpty(prop)) {
            return null;
        }
        Object value=jsonMap;
        String[] props = prop.split("\\.");
        for (String p : props) {
            if (value instanceof Map) {
                value = ((Map) value).get(p);
            } else if (value instanceof EntityJsonMap) {
                value = ((EntityJsonMap) value).get(p);
            } else {
                return null;
            }
        }
        return value;
    }

    /**
     * Same walk as the EntityJsonMap overload, but only Map values are followed.
     */
    public static Object getObject(Map<String, Object> jsonMap, String prop){
        if (jsonMap==null||StringUtils.isEmpty(prop)) {
            return null;
        }
        Object value=jsonMap;
        String[] props = prop.split("\\.");
        for (String p : props) {
            if (value instanceof Map) {
                value = ((Map) value).get(p);
            } else {
                return null;
            }
        }
        return value;
    }

    /**
     * Returns the number unchanged unless numberSet already contains it. Otherwise it appends
     * "copy" and tries again, so "A" with "A" and "Acopy" taken becomes "Acopycopy". When a
     * candidate would reach maxLength, it switches to a generated id with disallowed characters
     * replaced. It keeps recursing until a candidate is not in numberSet, and it never adds the
     * result to numberSet.
     */
    public static String buildNumber(String number, Set<String> numberSet, int maxLength) {
        if (StringUtils.isEmpty(number) || numberSet == null || numberSet.isEmpty() || !numberSet.contains(number)) {
            return number;
        }
        String copyNumber=number+"copy";
        if (copyNumber.length()>=maxLength) {
            copyNumber = removeNonLetters(DBServiceHelper.genStringId());
        }
        return buildNumber(copyNumber, numberSet, maxLength);
    }
    /**
     * Replaces every character other than an ASCII letter, digit or underscore with an underscore,
     * so the length is kept.
     */
    public static  String removeNonLetters(String text) {
        return text.replaceAll("[^a-zA-Z0-9_]","_");
    }

    //在当前上下文中初始化旧映射
    public static void initOldMapping(ReceiveSchemeContext schemeContext){
        if (schemeContext==null){
            return;
        }
        // A null result returns before the maps are reset, so any mappings already in the context
        // stay as they were.
        List<Map<String,Object>> oldMappingList= ErpMappingRelationService.getInstance().queryInitMappings(schemeContext.getMcSchemeNoticeBean().getTarModelId(),schemeContext.getMcSchemeNoticeBean().getTarBizModelId());
        if (oldMappingList==null){
            return;
        }
        // Both maps are replaced rather than merged, so each call rebuilds them from the query
        // result alone.
        schemeContext.setOldNumberMappings(new HashMap<>(16));
        schemeContext.setOldMappings(new HashMap<>(16));

        IModelCacheHelper modelCacheHelper=null;
        List<Dimension> userDefinedDimensions=null;
        Long mid=schemeContext.getMcSchemeNoticeBean().getTarBizModelId();

        for (Map<String,Object> oldMapping :oldMappingList){
            if (oldMapping==null){
                continue;
            }
            String entityNumber = (String) oldMapping.get("entitynumber");

            Long originbizid = IDUtils.toLong(oldMapping.get("originbizid"));
            String originbiznumber = (String) oldMapping.get("originbiznumber");

            Long targetbizid = IDUtils.toLong(oldMapping.get("targetbizid"));
            String targetbiznumber = (String) oldMapping.get("targetbiznumber");
            // Id mappings are grouped under a normalized key. Entity numbers that begin with the
            // user-defined member entity number all share that number. Others take the first
            // system dimension member tree model they start with, and keep the raw entity number
            // if none matches.
            String idMapKey=entityNumber;
            if (!idMapKey.startsWith(BizEntityLoadProperty.MEMBER_USERDEFINED.getEntityNumber())){
                for (SysDimensionEnum dimensionEnum:SysDimensionEnum.values()){
                    if(StringUtils.isNotEmpty(dimensionEnum.getMemberTreemodel())&&idMapKey.startsWith(dimensionEnum.getMemberTreemodel())){
                        idMapKey=dimensionEnum.getMemberTreemodel();
                        break;
                    }
                }

            } else {
                idMapKey=BizEntityLoadProperty.MEMBER_USERDEFINED.getEntityNumber();
            }

            // When one key has duplicate origin ids or numbers, the last row's target wins. Number
            // mappings stay keyed by the raw entity number.
            schemeContext.getOldMappings().computeIfAbsent(idMapKey, k->new HashMap<>(16)).put(originbizid,targetbizid);
            schemeContext.getOldNumberMappings().computeIfAbsent(entityNumber, k->new HashMap<>(16)).put(originbiznumber,targetbiznumber);
        }

    }


    public static void clearOldMapping(ReceiveSchemeContext schemeContext){
        if (schemeContext==null){
            return;
        }
        schemeContext.setOldMappings(new HashMap<>(16));
        schemeContext.setOldNumberMappings(new HashMap<>(16));
    }

    /**
     * 当前目标模型是否为加减模式
     */
    public static boolean isAddSub(Long modelId) {
        // A null model id counts as add/sub mode, and so does a model that has no member strategy
        // bean.
        if (IDUtils.isNull(modelId)) {
            return true;
        }
        Map<String, McStrategyBean> beans = ErpMcStrategyHelper.getTargetBeans(modelId);
        if (beans != null && beans.get(EbStrategyEnum.MEMBER.getNumber()) != null) {
            return beans.get(EbStrategyEnum.MEMBER.getNumber()).isAddSub();
        } else {
            return true;
        }
    }

    /**
     * Returns a new set that callers may change, or null for a dimension with no preset entry.
     */
    public static Set<String> getPersetNumbers(String dimensionNumber){
        List<String> list = persetNumbers.get(dimensionNumber);
        return list == null ? null : new HashSet<>(list);
    }

    /**
     * 获取预设成员编码
     */
    public static Set<String> getPersetNumbers(String dimensionNumber, Long viewId, IModelCacheHelper cacheHelper) {
        List<String> list = persetNumbers.get(dimensionNumber);
        // The result always starts with the dimension number itself, followed by that dimension's
        // preset numbers if it has any.
        Set<String> result = Sets.newHashSet(dimensionNumber);
        if (list != null) {
            result.addAll(list);
        }
        //如果是UserDefined预设为None成员
        Dimension dimension = cacheHelper.getDimension(dimensionNumber);
        if (BgDimensionServiceHelper.hasUserDefinedDimension(dimension)) {
            result.add(dimension.getNoneNumber());
        }
            //添加视图根成员编码
        if(IDUtils.isNotNull(viewId) &&
                !SysDimensionEnum.Account.getNumber().equals(dimensionNumber))
        {
            // Adds the root members of the given view, but only when a view id is set and the
            // dimension is not Account.
            List<Member> rootMembers
                    =dimension.getView(viewId).getRootMember();
            if(rootMembers != null) {
                for (Member member : rootMembers) {
                    if (member != null) {
                        result.add(member.getNumber());
                    }
                }
            }
        }
            return result.isEmpty() ? null : result;
    }
}
