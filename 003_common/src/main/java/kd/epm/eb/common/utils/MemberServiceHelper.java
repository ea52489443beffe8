/*
 * Looks up dimension members of a model in several ways. It builds MDX paths from long numbers and
 * loads descendants by long-number prefix, either from a member entity or from eb_viewmember. It
 * also resolves view groups, fetches member rows by id from the database, and finds members by
 * number or preset source in the model cache. Both descendant queries use childrenFilter, which
 * turns each long number into a LIKE prefix ending in the separator. No method keeps state, and
 * memberNotExist always throws.
 */
package kd.epm.eb.common.utils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.enums.MemberSourceEnum;
import kd.epm.eb.common.model.BizModel;
import kd.epm.eb.common.model.Dimension;
import kd.epm.eb.common.model.Member;

/**
 * 维度成员查询：成员行在维度的成员实体（视图成员在 eb_viewmember）中，长编码以 "!" 连接
 */
public class MemberServiceHelper {

    /**
     * getMdx passes this to String.split as a regular expression, where "!" matches only itself.
     */
    public static final String LONG_NUMBER_SEPARATOR = "!";

    private static final String VIEW_MEMBER_ENTITY = "eb_viewmember";

    private MemberServiceHelper() {
    }

    /**
     * 成员长编码转为 mdx 写法：每段编码用反引号括起，段间以 "." 连接，如 A!B 得到 `A`.`B`
     */
    public static String getMdx(String longNumber) {
        // For example, "Entity!E01!E0101" splits into three codes and gives
        // `Entity`.`E01`.`E0101`, with a dot before every code but the first. A null longNumber
        // throws NullPointerException at split.
        StringBuilder sb = new StringBuilder();
        for (String number : longNumber.split(LONG_NUMBER_SEPARATOR)) {
            if (sb.length() > 0) {
                sb.append('.');
            }
            sb.append('`').append(number).append('`');
        }
        return sb.toString();
    }

    /**
     * 查询成员实体中长编码在给定长编码之下的全部下级成员（不含成员本身）
     */
    public static DynamicObject[] queryAllChildrenByLongNumber(Long modelId, Long dimensionId, List<String> longNumbers, String fields, String memberEntity) {
        // Returning early on a null or empty list also keeps childrenFilter from handing a null
        // filter to filter.and.
        if (longNumbers == null || longNumbers.isEmpty()) {
            return new DynamicObject[0];
        }
        // The model and dimension conditions are joined with the prefix conditions from
        // childrenFilter. fields is the comma-separated property list passed to the loader.
        QFilter filter = new QFilter("model", "=", modelId);
        filter.and("dimension", "=", dimensionId);
        filter.and(childrenFilter(longNumbers));
        return BusinessDataServiceHelper.load(memberEntity, fields, filter.toArray());
    }

    /**
     * 查询视图中长编码在给定长编码之下的全部下级视图成员（不含成员本身）
     */
    public static DynamicObject[] queryViewAllChildrenByLongNumber(Long modelId, Long dimensionId, Long viewId, List<String> longNumbers, String fields) {
        // Works like queryAllChildrenByLongNumber, except that it always reads eb_viewmember and
        // also filters on the view id.
        if (longNumbers == null || longNumbers.isEmpty()) {
            return new DynamicObject[0];
        }
        QFilter filter = new QFilter("model", "=", modelId);
        filter.and("dimension", "=", dimensionId);
        filter.and("view", "=", viewId);
        filter.and(childrenFilter(longNumbers));
        return BusinessDataServiceHelper.load(VIEW_MEMBER_ENTITY, fields, filter.toArray());
    }

    /**
     * Builds longnumber LIKE 'X!%' for each input and ORs the conditions together. Because of the
     * trailing separator, A!B matches A!B!C but not A!B itself or a sibling such as A!BC. It
     * returns null for an empty list, which is why both callers check for emptiness first.
     */
    private static QFilter childrenFilter(List<String> longNumbers) {
        QFilter filter = null;
        for (String longNumber : longNumbers) {
            QFilter like = new QFilter("longnumber", "like", longNumber + LONG_NUMBER_SEPARATOR + "%");
            if (filter == null) {
                filter = like;
            } else {
                filter.or(like);
            }
        }
        return filter;
    }

    /**
     * 模板引用的成员在维度（视图）中不存在：抛出提示
     */
    public static void memberNotExist(String dimNumber, String memberNumber, Long viewId, String templateNum) {
        // Always throws. The localized message puts the template number in %1, the dimension in
        // %2, the member in %3 and the view id in %4, so the placeholders do not follow the order
        // of the parameters.
        throw new KDBizException(ResManager.loadResFormat("模板“%1”引用的维度“%2”成员“%3”不存在，请检查模板或维度视图（视图ID：%4）。",
                "MemberServiceHelper_0", "epm-eb-common", templateNum, dimNumber, memberNumber, viewId));
    }

    /**
     * 与给定视图同属一个视图组的全部视图（含自身）；不在视图组中时只有自身
     */
    public static List<Long> getViewGroupViewsByViewId(Long viewId) {
        List<Long> viewIds = new ArrayList<>(16);
        // If the view row is missing, or its group id is 0, the result is a list holding only the
        // given id.
        DynamicObject view = QueryServiceHelper.queryOne("eb_dimensionview", "id,viewgroup.id", new QFilter("id", "=", viewId).toArray());
        long viewGroupId = view == null ? 0L : view.getLong("viewgroup.id");
        if (viewGroupId == 0L) {
            viewIds.add(viewId);
            return viewIds;
        }
        // Every view of the group comes back in id order, and the given view is among them because
        // it carries that group id.
        DynamicObjectCollection views = QueryServiceHelper.query("eb_dimensionview", "id", new QFilter("viewgroup", "=", viewGroupId).toArray(), "id");
        for (DynamicObject row : views) {
            viewIds.add(row.getLong("id"));
        }
        return viewIds;
    }

    /**
     * 各自定义维度的系统预置成员（按成员编码）
     */
    public static Map<String, Map<String, Member>> queryUserDefinedSysMember(BizModel bizModel) {
        // Every user-defined dimension gets an entry. The entry is empty when the cache has no
        // such dimension or the dimension has no preset members.
        Map<String, Map<String, Member>> result = new HashMap<>(16);
        IModelCacheHelper modelCache = bizModel.getModelCache();
        for (Dimension dimension : bizModel.getUserDefinedDimensions()) {
            kd.epm.eb.common.cache.impl.Dimension cacheDimension = modelCache.getDimension(dimension.getNumber());
            Map<String, Member> members = new LinkedHashMap<>(4);
            if (cacheDimension != null) {
                for (kd.epm.eb.common.cache.impl.Member cacheMember : cacheDimension.getAllMembers()) {
                    // Only members whose source equals the PRESET index are kept, in cache order.
                    // A later member with the same number replaces an earlier one.
                    if (MemberSourceEnum.PRESET.getIndex().equals(cacheMember.getSource())) {
                        members.put(cacheMember.getNumber(), Member.loadFromCacheMember(cacheMember));
                    }
                }
            }
            result.put(dimension.getNumber(), members);
        }
        return result;
    }

    /**
     * 按维度查询给定ID的成员行（按成员ID）
     */
    public static Map<String, Map<Object, DynamicObject>> queryByIds(Map<String, Dimension> dimensionMap, Map<String, Set<Long>> memberIdMap) {
        // Dimensions missing from dimensionMap, and null or empty id sets, are skipped and get no
        // entry in the result.
        Map<String, Map<Object, DynamicObject>> result = new HashMap<>(16);
        for (Map.Entry<String, Set<Long>> entry : memberIdMap.entrySet()) {
            Dimension dimension = dimensionMap.get(entry.getKey());
            if (dimension == null || entry.getValue() == null || entry.getValue().isEmpty()) {
                continue;
            }
            String memberModel = dimension.getMemberModel();
            // simplename is added only for member entities that hasSimpleName reports as having
            // that field.
            String fields = "id,name,number,longnumber,shownumber,isleaf,level,aggoprt";
            if (kd.epm.eb.common.cache.impl.Dimension.hasSimpleName(memberModel)) {
                fields += ",simplename";
            }
            DynamicObjectCollection rows = QueryServiceHelper.query(memberModel, fields, new QFilter("id", "in", entry.getValue()).toArray());
            // Rows are keyed by their Long id. An id with no matching row simply has no key.
            Map<Object, DynamicObject> members = new HashMap<>(rows.size());
            for (DynamicObject row : rows) {
                members.put(row.getLong("id"), row);
            }
            result.put(entry.getKey(), members);
        }
        return result;
    }

    /**
     * 按维度在模型缓存中（取业务模型为该维度设置的视图）查找给定编码的成员；找不到的编码不在结果中
     */
    public static Map<String, Map<String, kd.epm.eb.common.cache.impl.Member>> queryByNumber(BizModel bizModel, Map<String, Dimension> dimensionMap, Map<String, Set<String>> memberNumMap) {
        // Each dimension present in both maps gets an entry, which may be empty. Numbers that the
        // cache cannot resolve are left out.
        Map<String, Map<String, kd.epm.eb.common.cache.impl.Member>> result = new HashMap<>(16);
        IModelCacheHelper modelCache = bizModel.getModelCache();
        Map<String, Long> views = bizModel.getView();
        for (Map.Entry<String, Set<String>> entry : memberNumMap.entrySet()) {
            String dimNumber = entry.getKey();
            if (!dimensionMap.containsKey(dimNumber)) {
                continue;
            }
            // If there is no view map, or no view is set for the dimension, viewId stays null and
            // is passed to the cache lookup as is.
            Long viewId = views == null ? null : views.get(dimNumber);
            Map<String, kd.epm.eb.common.cache.impl.Member> members = new HashMap<>(16);
            Collection<String> numbers = entry.getValue();
            for (String number : numbers) {
                kd.epm.eb.common.cache.impl.Member member = modelCache.getMember(dimNumber, viewId, number);
                if (member != null) {
                    members.put(number, member);
                }
            }
            result.put(dimNumber, members);
        }
        return result;
    }
}
