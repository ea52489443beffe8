/*
 * Works out which templates of one type a user may use in a model, and for which entities. If the
 * model is among the user's limited model list, the result is only flagged as having all
 * permission. Otherwise the result maps each template id to entity ids, where the one-element set
 * {0} means every entity. Templates with no permission row at all get {0}. Rows for the user or
 * their groups then either grant {0}, or grant or exclude an entity's member range in the current
 * view's view group. Exclusions are applied last, and never to a {0} set.
 */
package kd.epm.eb.business.templateperm;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.threadlocal.EpmThreadLocalUtils;
import kd.epm.eb.common.reportprocess.helper.MemberHelper;
import kd.epm.eb.common.templateperm.TemplateTypeEnum;
import kd.epm.eb.common.templateperm.TemplateUserQueryResult;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.UserUtils;

/**
 * Template permissions (eb_templateuser_entity): a template is given to a user or a user group,
 * for every entity (entity id 0) or for an entity with a range of its members, in a view group.
 * A template that is given to nobody is open to everybody.
 */
public class TemplatePermServiceHelper {

    private static final String TEMPLATE_USER = "eb_templateuser_entity";

    private TemplatePermServiceHelper() {
    }

    /**
     * The templates of the type that the user (null: the current user) may use, each with the
     * entities it may be used for among entityIds (null: all) in the entity view; model managers
     * may use every template.
     */
    public static TemplateUserQueryResult getUserTemplatePermDetails(Long modelId, TemplateTypeEnum templateType, Long userId,
                                                                     Set<Long> entityIds, Long entityViewId) {
        TemplateUserQueryResult result = new TemplateUserQueryResult();
        // A null userId falls back to the current user.
        Long user = userId == null ? UserUtils.getUserId() : userId;
        // On this early return the template-entity map is never set.
        if (EpmThreadLocalUtils.getLimitedModelListByUser(null, user).contains(modelId)) {
            result.setHasAllPerm(true);
            return result;
        }
        // Apply templates are stored in the applytemplate column, other types in templateid; the
        // alias lets later reads always use templateid.
        String templateField = TemplateTypeEnum.APPLY == templateType ? "applytemplate" : "templateid";
        QFilter modelFilter = new QFilter("modelid", "=", modelId);
        modelFilter.and("templatetype", "=", templateType.getCode());
        DynamicObjectCollection allRows = QueryServiceHelper.query(TEMPLATE_USER, templateField + " as templateid",
                modelFilter.toArray());
        Set<Long> assignedTemplateIds = new HashSet<>(allRows.size());
        allRows.forEach(row -> assignedTemplateIds.add(row.getLong("templateid")));

        Map<Long, Set<Long>> templateEntityMap = new HashMap<>(16);
        // templates given to nobody are open to everybody
        DynamicObjectCollection templates = QueryServiceHelper.query(templateType.getCode(), "id",
                new QFilter("model", "=", modelId).toArray());
        for (DynamicObject template : templates) {
            Long templateId = template.getLong("id");
            // For example, with templates 1, 2 and 3 and permission rows only for 1, templates 2
            // and 3 get {0} for every user.
            if (!assignedTemplateIds.contains(templateId)) {
                addAllEntities(templateEntityMap, templateId);
            }
        }

        // The user's own id is added so that rows given directly to the user match, not only rows
        // given to their groups.
        Set<Long> userOrGroupIds = new HashSet<>(UserUtils.getAllRefUserGroupIds(user));
        userOrGroupIds.add(user);
        // This is null when the view has no entry in the map; the check below then compares
        // against 0.
        Long viewGroupId = TemplatePermQueryUtil.getViewToViewGroupMap(modelId).get(entityViewId);
        QFilter userFilter = new QFilter("modelid", "=", modelId);
        userFilter.and("templatetype", "=", templateType.getCode());
        userFilter.and("userid", "in", userOrGroupIds);
        DynamicObjectCollection userRows = QueryServiceHelper.query(TEMPLATE_USER,
                templateField + " as templateid,entityid,entity_range,entity_exclude,viewgroup", userFilter.toArray());
        IModelCacheHelper modelCacheHelper = null;
        Map<Long, Set<Long>> excludeMap = new HashMap<>(16);
        for (DynamicObject row : userRows) {
            Long templateId = row.getLong("templateid");
            long entityId = row.getLong("entityid");
            if (entityId == 0L) {
                addAllEntities(templateEntityMap, templateId);
                continue;
            }
            long rowViewGroup = row.getLong("viewgroup");
            // Rows with view group 0 apply in every view. Other rows must match the view's group.
            // With no known group, only rows with group 0 pass.
            if (rowViewGroup != 0L && !IDUtils.equals(rowViewGroup, viewGroupId == null ? 0L : viewGroupId.longValue())) {
                continue;
            }
            // The model cache is fetched only when a ranged row needs it, and only once.
            if (modelCacheHelper == null) {
                modelCacheHelper = ModelCacheContext.getOrCreate(modelId);
            }
            String range = row.getString("entity_range");
            // A blank range defaults to index 10; a non-numeric value throws
            // NumberFormatException.
            Integer rangeIndex = range == null || range.trim().isEmpty() ? Integer.valueOf(10) : Integer.valueOf(range.trim());
            Set<Long> rangeIds = MemberHelper.getEntityIdSetByView(modelCacheHelper, entityViewId, entityId, rangeIndex);
            Set<Long> permitted = new HashSet<>(rangeIds);
            // With entityIds null the whole range is kept.
            if (entityIds != null) {
                permitted.retainAll(entityIds);
            }
            if (row.getBoolean("entity_exclude")) {
                // Exclusions are gathered apart and subtracted after the loop, so the result does
                // not depend on row order.
                excludeMap.computeIfAbsent(templateId, k -> new HashSet<>(16)).addAll(permitted);
            } else {
                Set<Long> ids = templateEntityMap.computeIfAbsent(templateId, k -> new HashSet<>(16));
                // A {0} set must not grow: adding 5 would give {0, 5}, which isAllEntities no
                // longer reads as every entity.
                if (!isAllEntities(ids)) {
                    ids.addAll(permitted);
                }
            }
        }
        for (Map.Entry<Long, Set<Long>> entry : excludeMap.entrySet()) {
            Set<Long> ids = templateEntityMap.get(entry.getKey());
            // Example: a granted range {1, 2, 3} minus an excluded {2} leaves {1, 3}. A template
            // that is only excluded has no set, so it stays absent from the result.
            if (ids != null && !isAllEntities(ids)) {
                ids.removeAll(entry.getValue());
            }
        }
        result.setTemplateEntityMap(templateEntityMap);
        return result;
    }

    /**
     * put replaces any set gathered so far, so an all-entities grant wins over ranged rows,
     * whichever order they come in.
     */
    private static void addAllEntities(Map<Long, Set<Long>> templateEntityMap, Long templateId) {
        Set<Long> all = new HashSet<>(1);
        all.add(0L);
        templateEntityMap.put(templateId, all);
    }

    private static boolean isAllEntities(Set<Long> ids) {
        return ids.size() == 1 && ids.contains(0L);
    }
}
