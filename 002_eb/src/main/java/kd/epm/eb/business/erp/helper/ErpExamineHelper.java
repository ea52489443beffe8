/*
 * Finds the enabled examine records tied to budget templates, keeps only those whose dimension
 * member range meets the members a scheme has selected, builds their category tree, collects the
 * members their formulas reference, and rewrites the ids and numbers in ranges, scopes, formulas
 * and formula extends through a ReceiveSchemeContext mapping. Every method is static and no state
 * is kept between calls; data comes from QueryServiceHelper queries on eb_examine,
 * eb_examinecategory and eb_dimensionview, and from the model cache given by ModelCacheContext.
 * Range filtering runs getExamineIds, then filterExamines, which calls convert2ExamineMap,
 * getGroupDimMemMap, getRemoveMemberMap and hasIntersection in that order. Formula handling rests
 * on extractDimMemberInfoListFromFormula returning quoted segments in order, which both
 * parseExamineFormula and replaceExamineFormula consume and generateNewFormulaStr puts back in the
 * same order.
 */
package kd.epm.eb.business.erp.helper;

import com.alibaba.fastjson.TypeReference;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.tree.TreeNode;
import kd.bos.id.ID;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.epm.eb.business.erp.dto.DisSchemeContext;
import kd.epm.eb.business.erp.dto.ErpExamineDto;
import kd.epm.eb.business.erp.dto.ExamineCategoryDimDto;
import kd.epm.eb.business.erp.dto.ExamineCategorySnapshotDto;
import kd.epm.eb.business.erp.dto.ReceiveSchemeContext;
import kd.epm.eb.business.erp.enums.BizEntityLoadProperty;
import kd.epm.eb.business.examine.ExamineServiceHelper;
import kd.epm.eb.business.examinev2.service.ExamineServiceImpl;
import kd.epm.eb.business.utils.BusinessTipUtils;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.BaseCache;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.dao.formula.MemberCondition;
import kd.epm.eb.common.ebcommon.common.util.ObjectSerialUtil;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.examine.bo.ExamineViewMember;
import kd.epm.eb.common.model.DynamicInfoCollection;
import kd.epm.eb.common.pojo.examine.ExamineFormulaExtend;
import kd.epm.eb.common.utils.CollectionUtils;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.base.JsonUtils;
import kd.epm.eb.common.utils.tree.TreeNodeUtils;
import kd.epm.eb.common.var.TemplateVarCommonUtil;

/**
 * Holds only static members, so it is called without an instance.
 */
public class ErpExamineHelper {

    /**
     * Category code that buildGroupNode puts first under the root when that category has no parent
     * among the business model's categories.
     */
    private static final String SYS_DEFAULT = "SYS_default";
    /**
     * Category code looked up by getControlledCategory and also written as the number of the
     * snapshot it returns.
     */
    private static final String SYS_GROUP = "SYS_group";

    /**
     * 根据模板获取分组
     */
    public static Set<Long> getGroupIdsByTemplateIds(Long modelId, Long bizModelId, Set<Long> templateIds) {
        // An empty or null template set returns an empty set at once and runs no query.
        Set<Long> groupIds = new HashSet<>(16);
        if (CollectionUtils.isEmpty(templateIds)) {
            return groupIds;
        }
        // Matches examines of this model that list any of the templates and whose status is "1";
        // the business model only scopes the parent map used later.
        QFilter qFilter = new QFilter("model", QCP.equals, modelId);
        qFilter.and("ebtemplates.fbasedataid_id", QCP.in, templateIds);
        qFilter.and("status", QCP.equals, "1");
        return getGroupIds(modelId, bizModelId, qFilter);
    }

    /**
     * 根据勾稽关系筛选出来的ID列表，查找所有相关的EB分组及其父分组
     */
    public static Set<Long> getGroupIdsByExamineIds(Long modelId, Long bizModelId, Set<Long> examineIds) {
        Set<Long> groupIds = new HashSet<>(16);
        if (CollectionUtils.isEmpty(examineIds)) {
            return groupIds;
        }
        // The filter is by examine id alone; modelId and bizModelId only choose which category
        // parent map is used to find each group's parents.
        QFilter qFilter = new QFilter("id", QCP.in, examineIds);
        return getGroupIds(modelId, bizModelId, qFilter);
    }

    /**
     * Loads the category parent map, queries the group id of each matching examine, and adds each
     * group together with the ids TreeNodeUtils.getParentIds returns for it, so buildGroupNode
     * receives parent categories along with the groups that hold examines.
     */
    private static Set<Long> getGroupIds(Long modelId, Long bizModelId, QFilter qFilter) {
        Map<String, String> idParentMap = getParentMap(modelId, bizModelId);
        Set<Long> groupIds = new HashSet<>(16);
        DynamicObjectCollection examines = QueryServiceHelper.query("eb_examine", "mutigroup.fbasedataid_id",
                qFilter.toArray());
        for (DynamicObject examine : examines) {
            Long groupId = examine.getLong("mutigroup.fbasedataid_id");
            List<String> parentIdList = TreeNodeUtils.getParentIds(groupId.toString(), idParentMap);
            // Parent ids are kept as strings in the map and turned back into Long here; a
            // non-numeric id would make Long.parseLong throw NumberFormatException.
            Set<Long> parentIdSet = parentIdList.stream().map(Long::parseLong).collect(Collectors.toSet());
            groupIds.add(groupId);
            groupIds.addAll(parentIdSet);
        }
        return groupIds;
    }

    /**
     * Maps each category id to its parent id, both as strings, for every category of the model and
     * business model; TreeNodeUtils walks this map by string key.
     */
    private static Map<String, String> getParentMap(Long modelId, Long bizModelId) {
        QFilter groupFilter = new QFilter("model", QCP.equals, modelId);
        groupFilter.and("businessmodel", QCP.equals, bizModelId);
        DynamicObjectCollection examineGroups = QueryServiceHelper.query("eb_examinecategory", "id,parent",
                groupFilter.toArray());
        Map<String, String> idParentMap = new HashMap<>(examineGroups.size());
        for (DynamicObject examineGroup : examineGroups) {
            idParentMap.put(examineGroup.getString("id"), examineGroup.getString("parent"));
        }
        return idParentMap;
    }

    /**
     * 构建勾稽关系分组树，设置系统默认分组，系统分组，自定义分组
     */
    public static TreeNode buildGroupNode(Long bizModelId, Set<Long> groupIds) {
        // The virtual root is returned even when groupIds is empty, so callers always get a tree
        // with the business model as root.
        TreeNode rootNode = createRootNode(bizModelId);
        if (CollectionUtils.isEmpty(groupIds)) {
            return rootNode;
        }

        // Nodes are built for every category of the business model, not only for groupIds, so a
        // parent can be looked up even when it was not selected.
        Map<String, TreeNode> catalogMap = getCatalogNodeMap(bizModelId);

        // Only categories in groupIds are attached; a selected category whose parent is one of the
        // business model's categories is hung under that parent node, which the root only reaches
        // when the parent is in groupIds too, as getGroupIds provides.
        QFilter catalogFilter = new QFilter("id", QCP.in, groupIds);
        DynamicObjectCollection examineCatalogs = QueryServiceHelper.query("eb_examinecategory", "id,code,parent",
                catalogFilter.toArray());

        for (DynamicObject examineCatalog : examineCatalogs) {
            String id = examineCatalog.getString("id");
            String code = examineCatalog.getString("code");
            String parentId = examineCatalog.getString("parent");

            TreeNode node = catalogMap.get(id);
            TreeNode parentNode = catalogMap.get(parentId);
            // A parent that is not among the business model's categories means a top-level
            // category, so it hangs directly under the root; the SYS_default category goes to
            // index 0 and the others are appended in query order.
            if (parentNode == null) {
                if (SYS_DEFAULT.equals(code)) {
                    rootNode.addChild(0, node);
                } else {
                    rootNode.addChild(node);
                }
            } else {
                parentNode.addChild(node);
            }
        }
        return rootNode;
    }

    private static Map<String, TreeNode> getCatalogNodeMap(Long bizModelId) {
        // Unlike getParentMap, this query is scoped by business model only, without the model.
        QFilter qf = new QFilter("businessmodel", "=", bizModelId);
        DynamicObjectCollection allCatalogs = QueryServiceHelper.query("eb_examinecategory", "id,name,code,parent",
                qf.toArray());

        Map<String, TreeNode> catalogMap = new HashMap<>(allCatalogs.size());
        for (DynamicObject catalog : allCatalogs) {
            String id = catalog.getString("id");
            String name = catalog.getString("name");
            String parentId = catalog.getString("parent");

            TreeNode node = new TreeNode();
            node.setId(id);
            node.setText(name);
            node.setParentid(parentId);
            catalogMap.put(id, node);
        }
        return catalogMap;
    }

    private static TreeNode createRootNode(Long bizModelId) {
        // 设置虚拟根节点
        TreeNode rootNode = new TreeNode();
        // The root id is the business model id and its parent id is empty, which marks it as the
        // top of the tree.
        rootNode.setId(bizModelId.toString());
        rootNode.setText(ResManager.loadKDString("勾稽关系分组", "ExamineListPlugin_43",
                "epm-eb-formplugin"));
        rootNode.setParentid("");
        return rootNode;
    }

    /**
     * Returns the enabled examines that sit in any given group and reference any given template,
     * then narrows them by member range; an empty group set, template set or selection returns an
     * empty set.
     */
    public static Set<Long> getExamineIds(Long modelId, Set<Long> groupIds, Set<Long> templateIds,
                                          Map<String, Map<Long, Set<Member>>> selectedDimMemMap) {
        Set<Long> examineIds = new HashSet<>(16);
        if (CollectionUtils.isEmpty(groupIds) || CollectionUtils.isEmpty(templateIds)
                || CollectionUtils.isEmpty(selectedDimMemMap)) {
            return examineIds;
        }
        QFilter qFilter = new QFilter("mutigroup.fbasedataid_id", QCP.in, groupIds);
        qFilter.and("ebtemplates.fbasedataid_id", QCP.in, templateIds);
        qFilter.and("status", QCP.equals, "1");

        DynamicObjectCollection examines = QueryServiceHelper.query("eb_examine", "id", qFilter.toArray());
        for (DynamicObject examine : examines) {
            examineIds.add(examine.getLong("id"));
        }
        // With no candidates the range filter is skipped, which saves its category query and cache
        // lookups.
        if (examineIds.isEmpty()) {
            return examineIds;
        }
        // filterExamines removes ids from examineIds in place, so the returned set is the narrowed
        // one.
        filterExamines(modelId, examineIds, selectedDimMemMap);
        return examineIds;
    }

    /**
     * Same as getExamineIds without the group condition: enabled examines of the given templates,
     * narrowed by member range.
     */
    public static Set<Long> getExamineIdsByTemplate(Long modelId, Set<Long> templateIds,
                                                    Map<String, Map<Long, Set<Member>>> selectedDimMemMap) {
        Set<Long> examineIds = new HashSet<>(16);
        if (CollectionUtils.isEmpty(templateIds) || CollectionUtils.isEmpty(selectedDimMemMap)) {
            return examineIds;
        }
        QFilter qFilter = new QFilter("ebtemplates.fbasedataid_id", QCP.in, templateIds);
        qFilter.and("status", QCP.equals, "1");

        DynamicObjectCollection examines = QueryServiceHelper.query("eb_examine", "id", qFilter.toArray());
        for (DynamicObject examine : examines) {
            examineIds.add(examine.getLong("id"));
        }
        if (examineIds.isEmpty()) {
            return examineIds;
        }
        filterExamines(modelId, examineIds, selectedDimMemMap);
        return examineIds;
    }

    /**
     * 根据勾稽关系引入的维度和成员以及方案已选的维度和成员进行过滤
     */
    private static void filterExamines(Long modelId, Set<Long> examineIds,
                                       Map<String, Map<Long, Set<Member>>> selectedDimMemMap) {
        // 1.勾稽关系对象列表
        Set<Long> examineGroupIds = new HashSet<>(16);
        // Filled by convert2ExamineMap with one DTO per examine; examineGroupIds gathers every
        // group of every examine so all group scopes are read in one query.
        Map<Long, ErpExamineDto> examineMap = new HashMap<>(16);
        convert2ExamineMap(examineIds, examineMap, examineGroupIds);

        // 2.勾稽关系分组维度成员值
        Map<Long, Map<String, List<MemberCondition>>> groupDimMemMap = getGroupDimMemMap(examineGroupIds);

        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelId);

        // Iterates the DTO map, not examineIds, so removing ids from examineIds inside the loop
        // does not disturb the iteration.
        for (ErpExamineDto examine : examineMap.values()) {
            Long examineId = examine.getId();

            // 勾稽关系-维度成员值
            Map<String, List<MemberCondition>> rangeConditions = parseRangeDimInfo(examine.getRangeDimInfo());
            // Gathers member ids from every dimension of the examine's own range; group conditions
            // are checked against this set before they are merged in.
            Set<String> memIds = new HashSet<>(16);
            for (List<MemberCondition> conditions : rangeConditions.values()) {
                for (MemberCondition memberCondition : conditions) {
                    memIds.add(memberCondition.getId());
                }
            }

            // 补充分组的范围成员
            for (Long groupId : examine.getGroupIds()) {
                Map<String, List<MemberCondition>> groupConditions = groupDimMemMap.get(groupId);
                if (CollectionUtils.isNotEmpty(groupConditions)) {
                    for (Map.Entry<String, List<MemberCondition>> entry : groupConditions.entrySet()) {
                        List<MemberCondition> memberConditions = entry.getValue();
                        for (MemberCondition memberCondition : memberConditions) {
                            // A group condition is appended only when its id is absent from the
                            // examine's own range, so the examine's own setting for a member is
                            // kept over the group's; dimensions the examine does not cover get a
                            // new list.
                            if (!memIds.contains(memberCondition.getId())) {
                                rangeConditions.computeIfAbsent(entry.getKey(), v -> new ArrayList<>(entry.getValue().size()))
                                        .add(memberCondition);
                            }
                        }
                    }
                }
            }
            // 指定范围内的维度成员剔除的成员（注意这里应该是只作用于指定范围，而不是整个维度）
            Map<String, Map<Long, Set<Long>>> removeMemberMap = getRemoveMemberMap(modelCacheHelper, rangeConditions);

            // 判断范围内的维度成员，和指定的维度成员是否有交集（指定范围内）
            boolean hasIntersection =
                    hasIntersection(modelCacheHelper, rangeConditions, removeMemberMap, selectedDimMemMap);
            // An examine that fails the range test is taken out of the caller's set.
            if (!hasIntersection) {
                examineIds.remove(examineId);
            }
        }
    }

    /**
     * 根据勾稽关系ID列表获取所有的勾稽关系信息，封装成勾稽关系dto
     */
    private static void convert2ExamineMap(Set<Long> examineIds, Map<Long, ErpExamineDto> examineMap,
                                           Set<Long> examineGroupIds) {
        // The group field is multi-valued, so one examine can come back in several rows, one per
        // group; the first row creates the DTO with its range text and each row adds its group id.
        QFilter qFilter = new QFilter("id", QCP.in, examineIds);
        DynamicObjectCollection allExamines =
                QueryServiceHelper.query("eb_examine",
                        "id,rangediminfo,mutigroup.fbasedataid_id", qFilter.toArray());
        for (DynamicObject examine : allExamines) {
            Long examineId = examine.getLong("id");
            Long groupId = examine.getLong("mutigroup.fbasedataid_id");
            ErpExamineDto examineDto;
            if (examineMap.containsKey(examineId)) {
                examineDto = examineMap.get(examineId);
            } else {
                examineDto = new ErpExamineDto();
                examineDto.setId(examineId);
                examineDto.setRangeDimInfo(examine.getString("rangediminfo"));
                examineDto.setGroupIds(new HashSet<>(16));
                examineMap.put(examineId, examineDto);
            }
            examineGroupIds.add(groupId);
            examineDto.getGroupIds().add(groupId);
        }
    }

    /**
     * 获取所有勾稽关系分组对应的维度成员信息
     * 返回分组->维度->List<维度成员范围(维度，维度成员，范围)>
     */
    private static Map<Long, Map<String, List<MemberCondition>>> getGroupDimMemMap(Set<Long> groupIds) {
        // Each row is one entry of a category, giving a dimension number and a JSON list of member
        // conditions; entries with an empty scope are skipped, so a category with only empty
        // scopes gets no key, which filterExamines allows for with its isNotEmpty check.
        Map<Long, Map<String, List<MemberCondition>>> groupDimMemMap = new HashMap<>(16);
        QFilter qFilter = new QFilter("id", QCP.in, groupIds);
        DynamicObjectCollection examineGroups = QueryServiceHelper.query("eb_examinecategory",
                "id,entryentity.dimnumber,entryentity.memberscopejson",
                qFilter.toArray());

        for (DynamicObject examineGroup : examineGroups) {
            String dimNumber = examineGroup.getString("entryentity.dimnumber");
            String memberScopes = examineGroup.getString("entryentity.memberscopejson");
            if (StringUtils.isEmpty(memberScopes)) {
                continue;
            }

            Map<String, List<MemberCondition>> dimMemMap =
                    groupDimMemMap.computeIfAbsent(examineGroup.getLong("id"), v -> new HashMap<>(16));
            List<MemberCondition> memberConditions =
                    ObjectSerialUtil.parseObject(memberScopes, new TypeReference<List<MemberCondition>>() {
                    });

            // If a category has two entries for one dimension, the later row replaces the earlier
            // list.
            dimMemMap.put(dimNumber, memberConditions);
        }
        return groupDimMemMap;
    }

    /**
     * Returns false as soon as one selected dimension that the range covers has no remaining
     * condition meeting the selection; selected dimensions absent from the range never restrict,
     * so an empty selection returns true. Example: selected Entity view 5 holds {A, B}; a range
     * condition in view 5 expands to {A, C}, no removals apply, and A is shared, so Entity passes.
     */
    private static boolean hasIntersection(IModelCacheHelper modelCacheHelper,
                                           Map<String, List<MemberCondition>> rangeConditionMap,
                                           Map<String, Map<Long, Set<Long>>> removeMemberMap,
                                           Map<String, Map<Long, Set<Member>>> selectedDimMemMap) {
        // 循环选中的维度成员
        for (Map.Entry<String, Map<Long, Set<Member>>> selectedEntry : selectedDimMemMap.entrySet()) {
            String dimNumber = selectedEntry.getKey();
            Map<Long, Set<Member>> selectedMemberMap = selectedEntry.getValue(); // 已选维度-视图-成员
            // 勾稽关系范围中不包含已选的维度，则跳过
            if (!rangeConditionMap.containsKey(dimNumber)) {
                continue;
            }

            // 勾稽关系指定的范围内，对于该维度要剔除的成员
            Map<Long, Set<Long>> removeViewMemMap = removeMemberMap.get(dimNumber);
            // 勾稽关系指定的范围内，对于该维度最终要勾稽的成员
            List<MemberCondition> conditions = rangeConditionMap.get(dimNumber);
            Dimension dimension = modelCacheHelper.getDimension(dimNumber);
            boolean hasIntersection = false;
            for (MemberCondition condition : conditions) {
                // Remove conditions do not widen the range; getRemoveMemberMap has already turned
                // them into member ids that are subtracted below.
                if (condition.getRemoveBoolean() != null && condition.getRemoveBoolean().equals(Boolean.TRUE)) {
                    // 剔除成员，不考虑
                    continue;
                }
                // Property and variable conditions are not expanded to members here and count as a
                // match for the whole dimension.
                if (condition.isProp() || condition.isVariable()) {
                    // 属性或变量直接视为有交集
                    hasIntersection = true;
                    break;
                }
                // A condition without a view uses the dimension's default view, the same key
                // getRemoveMemberMap uses, so removals and selections line up by view.
                Long viewId = IDUtils.toLong(condition.getViewId());
                if (IDUtils.isNull(viewId)) {
                    viewId = dimension.getDefaultViewId();
                }

                // 已选的维度信息中如果没有当前游历到的维度视图，则跳过
                if (!selectedMemberMap.containsKey(viewId)) {
                    continue;
                }

                // 指定的是视图根成员，直接视为有交集
                if (IDUtils.isNotNull(viewId)) {
                    List<Member> rootMembers = dimension.getView(viewId).getRootMember();
                    Set<Long> rootMemIds = rootMembers.stream().map(BaseCache::getId).collect(Collectors.toSet());
                    // A condition on a view root covers the whole view, so any selection in that
                    // view matches without expanding members.
                    if (rootMemIds.contains(IDUtils.toLong(condition.getId()))) {
                        hasIntersection = true;
                        break;
                    }
                }

                // Expands the condition's member by its range through the cache; the range text
                // must parse as an int or Integer.parseInt throws NumberFormatException.
                List<Member> members = modelCacheHelper.getMember(dimNumber, viewId,
                        condition.getNumber(), Integer.parseInt(condition.getRange()));
                Set<Long> memberIds = members.stream().map(BaseCache::getId).collect(Collectors.toSet());
                if (CollectionUtils.isNotEmpty(removeViewMemMap) && removeViewMemMap.containsKey(viewId)) {
                    // Removals are only subtracted within the same view id. A remove condition
                    // without a view is keyed under the same default-view key used above.
                    memberIds.removeAll(removeViewMemMap.get(viewId));
                }
                Set<Member> selectedMembers = selectedMemberMap.get(viewId);
                Set<Long> selectedMemberIds = selectedMembers.stream().map(BaseCache::getId).collect(Collectors.toSet());
                // 判断指定成员和已选维度有没有交集
                if (CollectionUtils.checkIntersection(memberIds, selectedMemberIds)) {
                    hasIntersection = true;
                    break;
                }
            }
            // 勾稽关系指定的范围内，该维度的成员与已选成员都没有交集，则无效
            if (!hasIntersection) {
                return false;
            }
        }
        // 每个已选且在范围内的维度都有交集，则有效
        return true;
    }

    /**
     * 获取勾稽关系要剔除的维度成员id
     * 返回维度-视图-成员
     */
    private static Map<String, Map<Long, Set<Long>>> getRemoveMemberMap(IModelCacheHelper modelCacheHelper,
                                                                        Map<String, List<MemberCondition>> rangeConditions) {
        // Produces dimension to view to member ids for the range's remove conditions, each
        // expanded by its range; dimensions with no remove condition are left out of the result.
        Map<String, Map<Long, Set<Long>>> removeMemberMap = new HashMap<>(16); // 维度-视图-成员
        if (CollectionUtils.isNotEmpty(rangeConditions)) {
            // 循环勾稽关系配置的维度范围
            for (Map.Entry<String, List<MemberCondition>> entry : rangeConditions.entrySet()) {
                String dimNumber = entry.getKey();
                Map<Long, Set<Long>> viewMemIdMap = new HashMap<>(16);
                // 循环取出该维度要剔除成员的信息，包括（成员、视图、范围）三个属性
                for (MemberCondition condition : entry.getValue()) {
                    // Variables, properties and any condition whose remove flag is not TRUE are
                    // skipped; a null flag counts as not a removal.
                    if (condition.isVariable() || condition.isProp() || (condition.getRemoveBoolean() == null ||
                            !condition.getRemoveBoolean().equals(Boolean.TRUE))) {
                        continue;
                    }
                    // 勾稽关系指定的成员View
                    Long viewId = IDUtils.toLong(condition.getViewId());
                    // As in hasIntersection, a missing view is swapped for the dimension's default
                    // view, so both use the same key.
                    if (IDUtils.isNull(viewId)) {
                        viewId = modelCacheHelper.getDimension(dimNumber).getDefaultViewId();
                    }
                    // The view key is created before the member lookup, so a remove condition that
                    // expands to no members still leaves an empty set for its view.
                    Set<Long> removeMemIds = viewMemIdMap.computeIfAbsent(viewId, v -> new HashSet<>(16));
                    List<Member> members = modelCacheHelper.getMember(dimNumber, viewId,
                            condition.getNumber(), Integer.parseInt(condition.getRange()));
                    Set<Long> memberIds = members.stream().map(BaseCache::getId).collect(Collectors.toSet());
                    removeMemIds.addAll(memberIds);
                }
                if (!viewMemIdMap.isEmpty()) {
                    removeMemberMap.put(dimNumber, viewMemIdMap);
                }
            }
        }
        return removeMemberMap;
    }


    /**
     * 获取勾稽关系中选择的维度成员
     */
    public static Map<String, Map<Long, Set<Long>>> getFormulaDimMemMap(DisSchemeContext context) {
        // Collects the members referenced by the formulas of all enabled examines on the scheme's
        // selected templates, merging the per-formula results by dimension and then by view; no
        // templates returns an empty map.
        Long modelId = context.getSchemeBean().getModelId();
        Set<Long> templateIds = context.getSelectedTemplateIds();
        if (CollectionUtils.isEmpty(templateIds)) {
            return Maps.newHashMap();
        }
        Map<String, Map<Long, Set<Long>>> dimViewMemMap = new HashMap<>(16);
        QFilter qFilter = new QFilter("ebtemplates.fbasedataid_id", QCP.in, templateIds);
        qFilter.and("status", QCP.equals, "1");
        DynamicObjectCollection examines = QueryServiceHelper.query("eb_examine", "id,formula",
                qFilter.toArray());
        for (DynamicObject examine : examines) {
            String formula = examine.getString("formula");
            // Examines without a formula contribute nothing.
            if (StringUtils.isEmpty(formula)) {
                continue;
            }
            Map<String, Map<Long, Set<Long>>> dimMembers = getDimMembersFromFormula(modelId, formula);
            for (Map.Entry<String, Map<Long, Set<Long>>> entry : dimMembers.entrySet()) {
                String dimNumber = entry.getKey();
                Map<Long, Set<Long>> viewMembers = entry.getValue();

                Map<Long, Set<Long>> viewMemIds =
                        dimViewMemMap.computeIfAbsent(dimNumber, v -> new HashMap<>(16));
                for (Map.Entry<Long, Set<Long>> entry2 : viewMembers.entrySet()) {
                    Long viewId = entry2.getKey();
                    // Sets for the same dimension and view from different formulas are merged, so
                    // a member is kept once.
                    Set<Long> memIds = viewMemIds.computeIfAbsent(viewId, v -> new HashSet<>(16));
                    memIds.addAll(entry2.getValue());
                }
            }
        }
        return dimViewMemMap;
    }

    /**
     * 获取公式中的维度成员值，返回维度-视图-成员列表
     */
    public static Map<String, Map<Long, Set<Long>>> getDimMembersFromFormula(Long modelId, String formulaStr) {
        // Parses the formula into dimension to view number to member numbers, resolves every view
        // number in one query, then turns member numbers into ids through the model cache.
        Map<String, Map<String, Set<String>>> formulaDimMemMap = new HashMap<>(16);
        Set<String> dimViewNumbers = new HashSet<>(16);
        parseExamineFormula(formulaStr, formulaDimMemMap, dimViewNumbers);

        Map<String, Long> viewIdMap = getViewIdMap(modelId, dimViewNumbers);

        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelId);
        Map<String, Map<Long, Set<Long>>> dimViewMemMap = new HashMap<>(16);
        // 遍历维度
        for (Map.Entry<String, Map<String, Set<String>>> entry : formulaDimMemMap.entrySet()) {
            String dimNumber = entry.getKey();
            Dimension dimension = modelCacheHelper.getDimension(dimNumber);
            Map<String, Set<String>> viewMemMap = entry.getValue();
            Map<Long, Set<Long>> viewMemIds = new HashMap<>(16);
            // 循环维度下的视图成员映射
            for (Map.Entry<String, Set<String>> viewMemEntry : viewMemMap.entrySet()) {
                String viewNumber = viewMemEntry.getKey();
                Set<String> memNumbers = viewMemEntry.getValue();
                // For the Account dimension members are looked up with view 0 and grouped by their
                // dataset id, so under Account the inner key is a dataset id rather than a view
                // id.
                if (SysDimensionEnum.Account.getNumber().equals(dimNumber)) {
                    // 如果是科目，直接获取，按体系归类
                    for (String memNumber : memNumbers) {
                        Member accountMember = modelCacheHelper.getMember(dimNumber, 0L, memNumber);
                        if (accountMember != null) {
                            Set<Long> memIds = viewMemIds.computeIfAbsent(accountMember.getDatasetId(),
                                    v -> new HashSet<>(16));
                            memIds.add(accountMember.getId());
                        }
                    }
                } else {
                    // A segment without a view stays under key 0, and its root members come from
                    // the dimension itself rather than a view.
                    Long viewId = 0L;
                    if (StringUtils.isNotEmpty(viewNumber)) {
                        viewId = viewIdMap.get(viewNumber);
                    }
                    List<Member> rootMembers = IDUtils.isNull(viewId)
                            ? dimension.getRootMember()
                            : dimension.getView(viewId).getRootMember();
                    Set<String> rootMemberNumbers = rootMembers.stream()
                            .map(BaseCache::getNumber)
                            .collect(Collectors.toSet());

                    Set<Long> memIds = viewMemIds.computeIfAbsent(viewId, v -> new HashSet<>(16));
                    for (String memNumber : memNumbers) {
                        // 跳过根成员
                        if (rootMemberNumbers.contains(memNumber)) {
                            continue;
                        }
                        Member member = modelCacheHelper.getMember(dimNumber, viewId, memNumber);
                        // Numbers the cache cannot resolve are dropped; a view whose members were
                        // all roots or unknown still leaves an empty set under its key.
                        if (member != null) {
                            memIds.add(member.getId());
                        }
                    }
                }
            }
            dimViewMemMap.put(dimNumber, viewMemIds);
        }
        return dimViewMemMap;
    }

    /**
     * Each quoted segment is an optional template prefix ending in '#', then comma-separated
     * pieces of the form dimension|member or dimension|member|view. Example:
     * "Template|12#Entity|E01|V1,Account|A01" keeps "Entity|E01|V1,Account|A01", giving Entity to
     * {V1: {E01}}, Account to {"": {A01}}, and V1 added to dimViewNumbers.
     */
    private static void parseExamineFormula(String formulaStr,
                                            Map<String, Map<String, Set<String>>> formulaDimMemMap,
                                            Set<String> dimViewNumbers) {
        List<String> membInfoStrList = extractDimMemberInfoListFromFormula(formulaStr);
        for (String membInfoStr : membInfoStrList) {
            String[] split = membInfoStr.split("#");
            String[] dimGroups;
            if (split.length > 1) {
                // 去掉模板信息
                dimGroups = split[1].split(",");
            } else {
                dimGroups = split[0].split(",");
            }
            for (String dimInfo : dimGroups) {
                // 跳过数据集信息
                if (dimInfo.indexOf("dataset") > -1) {
                    continue;
                }
                String[] dimInfoArr = dimInfo.split("\\|");
                String dimNum = dimInfoArr[0];
                // Every other piece must hold at least a dimension and a member separated by '|',
                // or indexing the split array throws ArrayIndexOutOfBoundsException.
                String membNum = dimInfoArr[1];
                if (TemplateVarCommonUtil.checkIsVar(membNum, dimNum)) {
                    // 跳过公式中的变量
                    continue;
                }
                // Pieces without a view are stored under the empty string, which
                // getDimMembersFromFormula treats as no view.
                String dimView = "";
                if (dimInfoArr.length > 2) {
                    dimView = dimInfoArr[2];
                    dimViewNumbers.add(dimView);
                }

                Map<String, Set<String>> viewMemMap =
                        formulaDimMemMap.computeIfAbsent(dimNum, v -> new HashMap<>(16));
                Set<String> memNumbers = viewMemMap.computeIfAbsent(dimView, v -> new HashSet<>(16));
                memNumbers.add(membNum);
            }
        }
    }

    /**
     * Keys are view numbers only, so views in different dimensions that share a number collapse to
     * whichever row the query returns last; an empty set skips the query.
     */
    private static Map<String, Long> getViewIdMap(Long modelId, Set<String> viewNumbers) {
        Map<String, Long> viewMap = new HashMap<>(16);
        if (CollectionUtils.isEmpty(viewNumbers)) {
            return viewMap;
        }
        QFilter qFilter = new QFilter("model", QCP.in, modelId);
        qFilter.and("number", QCP.in, viewNumbers);
        DynamicObjectCollection dimensionViews = QueryServiceHelper.
                query("eb_dimensionview", "id,number", qFilter.toArray());
        for (DynamicObject dimensionView : dimensionViews) {
            viewMap.put(dimensionView.getString("number"), dimensionView.getLong("id"));
        }
        return viewMap;
    }

    /**
     * 取出勾稽关系简单成员范围中的信息
     * 返回 维度->视图-范围信息(名称、编码、层级、范围)
     */
    public static Map<String, Map<Long, List<MemberCondition>>> parseDimInfo(IModelCacheHelper modelCacheHelper,
                                                                             String rangeDimInfo) {
        // Groups each dimension's conditions by view id, putting view-less conditions under the
        // dimension's default view; remove, property and variable conditions are all kept as they
        // are.
        Map<String, Map<Long, List<MemberCondition>>> dimMemberMap = new HashMap<>(16);
        Map<String, List<MemberCondition>> parseDimRangeMap = parseRangeDimInfo(rangeDimInfo);
        for (Map.Entry<String, List<MemberCondition>> entry : parseDimRangeMap.entrySet()) {
            String dimNumber = entry.getKey();
            List<MemberCondition> memberConditions = entry.getValue();

            Map<Long, List<MemberCondition>> viewMemMap = new HashMap<>(16);
            for (MemberCondition condition : memberConditions) {
                Long viewId = IDUtils.toLong(condition.getViewId());
                if (IDUtils.isNull(viewId)) {
                    viewId = modelCacheHelper.getDimension(dimNumber).getDefaultViewId();
                }
                List<MemberCondition> conditionList =
                        viewMemMap.computeIfAbsent(viewId, v -> new ArrayList<>(16));
                conditionList.add(condition);
            }
            dimMemberMap.put(dimNumber, viewMemMap);
        }
        return dimMemberMap;
    }

    /**
     * 解析规则信息
     * <p>
     * 返回 维度-范围信息列表(名称、编码、层级、范围)
     */
    private static Map<String, List<MemberCondition>> parseRangeDimInfo(String rangeDimInfo) {
        // Parses a JSON object of dimension number to condition list into a HashMap, which
        // filterExamines relies on when it adds group conditions.
        return ObjectSerialUtil.parseObject(rangeDimInfo, new TypeReference<HashMap<String, List<MemberCondition>>>() {
        });
    }

    /**
     * Returns the codes of all categories of the model and business model.
     */
    public static Set<String> getLocalExamineCatalogs(Long modelId, Long bizModelId) {
        QFilter qFilter = new QFilter("model", QCP.equals, modelId);
        qFilter.and("businessmodel", QCP.equals, bizModelId);
        DynamicObjectCollection templateCatalogs =
                QueryServiceHelper.query("eb_examinecategory", "id,code", qFilter.toArray());
        Set<String> catalogNumbers = new HashSet<>(templateCatalogs.size());
        for (DynamicObject catalog : templateCatalogs) {
            catalogNumbers.add(catalog.getString("code"));
        }
        return catalogNumbers;
    }

    /**
     * Returns the numbers of every examine of the model, with no status or business model
     * condition.
     */
    public static Set<String> getLocalExamineNumbers(Long modelId) {
        QFilter qFilter = new QFilter("model", QCP.equals, modelId);
        DynamicObjectCollection examineList =
                QueryServiceHelper.query("eb_examine", "number", qFilter.toArray());
        return examineList.stream().map(examine -> examine.getString("number")).collect(Collectors.toSet());
    }

    /**
     * Remaps each dimension's member scope and joins them as text with no separator between
     * dimensions. Example: dimension Entity mapped to Entity2 with one condition on E01 gives
     * "(Entity2|E01!" followed by its range and ")". An empty list gives "(Entity2| )". A null or
     * empty input returns "".
     */
    public static String generateNewDimRangeInfo(ReceiveSchemeContext context,
                                                 List<ExamineCategoryDimDto> dimInfoList) {
        if (CollectionUtils.isEmpty(dimInfoList)) {
            return "";
        }
        Map<String, List<MemberCondition>> dimRangeMap = new HashMap<>(16);

        for (ExamineCategoryDimDto dimDto : dimInfoList) {
            String dimNumber = dimDto.getDimNumber();
            String memberScope = dimDto.getMemberScope();

            if (StringUtils.isNotEmpty(memberScope)) {
                // The parsed conditions are changed in place by replaceMemberConditions and then
                // stored under the mapped dimension number.
                List<MemberCondition> memberScopeConditions = ObjectSerialUtil.parseObject(memberScope,
                        new TypeReference<List<MemberCondition>>() {
                        });
                List<MemberCondition> memberConditions = replaceMemberConditions(context, dimNumber,
                        memberScopeConditions);
                // If two source dimensions map to the same new number, the later one replaces the
                // earlier in dimRangeMap.
                String newDimNumber = context.getNumberMapping(BizEntityLoadProperty.EB_DIMENSION.getEntityNumber(),
                        dimNumber);
                dimRangeMap.put(newDimNumber, memberConditions);
            }
        }
        StringBuilder dimInfoStr = new StringBuilder();
        for (Map.Entry<String, List<MemberCondition>> entry : dimRangeMap.entrySet()) {
            String dimNum = entry.getKey();
            List<MemberCondition> conditions = entry.getValue();
            dimInfoStr.append('(').append(dimNum).append('|');
            if (CollectionUtils.isNotEmpty(conditions)) {
                for (MemberCondition condition : conditions) {
                    String memberNum = condition.getNumber();
                    String range = condition.getRange();
                    dimInfoStr.append(memberNum).append('!').append(range).append(',');
                }
            } else {
                dimInfoStr.append(" ,");
            }
            // Overwrites the last character, the trailing comma or the comma after the blank, with
            // the closing parenthesis.
            dimInfoStr.setCharAt(dimInfoStr.length() - 1, ')');
        }
        return dimInfoStr.toString();
    }

    /**
     * Remaps both the dimension keys and every condition of a range JSON and serialises the result
     * back to JSON.
     */
    public static String replaceRangeDimInfo(ReceiveSchemeContext context, String rangeDimInfo) {
        Map<String, List<MemberCondition>> dimMemConditionMap = parseRangeDimInfo(rangeDimInfo);
        Map<String, List<MemberCondition>> newDimMemConditionMap = new HashMap<>(dimMemConditionMap.size());
        for (Map.Entry<String, List<MemberCondition>> entry : dimMemConditionMap.entrySet()) {
            String dimNumber = entry.getKey();
            List<MemberCondition> newMemberConditions = replaceMemberConditions(context, dimNumber, entry.getValue());
            String newDimNumber = context.getNumberMapping(BizEntityLoadProperty.EB_DIMENSION.getEntityNumber(),
                    dimNumber);
            newDimMemConditionMap.put(newDimNumber, newMemberConditions);
        }
        return SerializationUtils.toJsonString(newDimMemConditionMap);
    }

    /**
     * 维度成员范围更新id
     *
     * @param context     上下文
     * @param dimNumber   维度编码
     * @param memberScope 成员范围
     * @return 新的成员范围
     */
    public static String replaceMemberScope(ReceiveSchemeContext context, String dimNumber, String memberScope) {
        // An empty scope returns "" without parsing.
        if (StringUtils.isEmpty(memberScope)) {
            return "";
        }
        List<MemberCondition> memberScopeConditions = ObjectSerialUtil.parseObject(memberScope,
                new TypeReference<List<MemberCondition>>() {
                });
        List<MemberCondition> newMemberConditions = replaceMemberConditions(context, dimNumber, memberScopeConditions);
        return SerializationUtils.toJsonString(newMemberConditions);
    }


    /**
     * Changes each condition in place and returns the same list. Properties use the custom
     * property value mappings, variables the variable value mappings, and plain members the member
     * tree entity of the dimension, with the old dimension number passed as an extra key for the
     * number mapping; the view id is remapped for every kind.
     */
    public static List<MemberCondition> replaceMemberConditions(ReceiveSchemeContext context, String dimNumber,
                                                                List<MemberCondition> memberConditions) {
        for (MemberCondition condition : memberConditions) {
            if (condition.isProp()) {
                Long propId = IDUtils.toLong(condition.getId());
                Long newPropId = context.getMapping(BizEntityLoadProperty.CUSTOM_PROPERTY_VALUE.getEntityNumber(), propId);
                condition.setId(newPropId.toString());
                String propNumber = condition.getNumber();
                String newPropNumber = context.getNumberMapping(BizEntityLoadProperty.CUSTOM_PROPERTY_VALUE.getEntityNumber(),
                        propNumber);
                condition.setNumber(newPropNumber);
            } else if (condition.isVariable()) {
                Long varId = IDUtils.toLong(condition.getId());
                Long newVarId = context.getMapping(BizEntityLoadProperty.VARIABLE_VALUE.getEntityNumber(), varId);
                condition.setId(newVarId.toString());
                String varNumber = condition.getNumber();
                String newVarNumber = context.getNumberMapping(BizEntityLoadProperty.VARIABLE_VALUE.getEntityNumber(),
                        varNumber);
                condition.setNumber(newVarNumber);
            } else {
                Long memId = IDUtils.toLong(condition.getId());
                Long newMemId = context.getMapping(SysDimensionEnum.getMemberTreemodelByNumber(dimNumber), memId);
                condition.setId(newMemId.toString());
                String memNumber = condition.getNumber();
                String newMemNumber = context.getNumberMapping(SysDimensionEnum.getMemberTreemodelByNumber(dimNumber),
                        dimNumber, memNumber);
                condition.setNumber(newMemNumber);
            }
            // The view remapping runs for every condition, including those without a view.
            Long viewId = IDUtils.toLong(condition.getViewId());
            Long newViewId = context.getMapping(BizEntityLoadProperty.EB_DIMENSION_VIEW.getEntityNumber(), viewId);
            condition.setViewId(newViewId.toString());
        }
        return memberConditions;
    }

    /**
     * 勾稽关系公式更新模板ID和维度成员编码，每段成员信息可带模板信息（Template|模板ID#...）
     */
    public static String replaceExamineFormula(ReceiveSchemeContext context, String formulaStr) {
        // Rebuilds each quoted segment with mapped template id, dimension, member and view
        // numbers, keeping the segment order so generateNewFormulaStr can put them back in place.
        // Unlike parseExamineFormula, dataset and variable pieces are not skipped here and go
        // through the same mapping.
        List<String> dimMemberInfoList = extractDimMemberInfoListFromFormula(formulaStr);
        List<String> newMemberInfoList = new ArrayList<>(16);
        StringBuilder info = new StringBuilder();
        for (String dimMemberInfo : dimMemberInfoList) {
            String[] dimMemberInfoArr = dimMemberInfo.split("#");
            String memberInfo;
            if (dimMemberInfoArr.length > 1) {
                String templateInfo = dimMemberInfoArr[0];
                memberInfo = dimMemberInfoArr[1];
                // The template id is the text after '|' in the prefix before '#'.
                Long templateId = IDUtils.toLong(templateInfo.split("\\|")[1]);
                Long newTemplateId = context.getMapping(BizEntityLoadProperty.TEMPLATE.getEntityNumber(), templateId);
                info.append("Template|").append(newTemplateId).append("#");
            } else {
                memberInfo = dimMemberInfoArr[0];
            }
            String[] dimGroups = memberInfo.split(",");
            for (String dimInfo : dimGroups) {
                String[] dimInfoArr = dimInfo.split("\\|");
                String dimNumber = dimInfoArr[0];
                String memNumber = dimInfoArr[1];
                String newDimNumber = context.getNumberMapping(BizEntityLoadProperty.EB_DIMENSION.getEntityNumber(),
                        dimNumber);
                // The member number is mapped under the old dimension number, since that is the
                // key the source mapping uses.
                String newMemNumber = context.getNumberMapping(SysDimensionEnum.getMemberTreemodelByNumber(dimNumber),
                        dimNumber, memNumber);
                info.append(newDimNumber).append("|").append(newMemNumber);

                String newViewNumber = "";
                // A view is written only when the source piece had one, so pieces without a view
                // keep two parts.
                if (dimInfoArr.length > 2) {
                    newViewNumber = context.getNumberMapping(BizEntityLoadProperty.EB_DIMENSION_VIEW.getEntityNumber(),
                            dimInfoArr[2]);
                    info.append("|").append(newViewNumber);
                }
                info.append(',');
            }
            // Drops the trailing comma left by the last piece before storing the segment.
            newMemberInfoList.add(info.substring(0, info.length() - 1));
            // 复用stringbuilder
            info.setLength(0);
        }
        return generateNewFormulaStr(formulaStr, newMemberInfoList);
    }

    /**
     * 拼接公式，结构还是一样，先替换双引号及双引号里的内容，然后再把更新后的内容填进去
     *
     * @param formulaStr        公式
     * @param newMemberInfoList 替换后的模板与维度成员信息
     * @return 新的公式
     */
    private static String generateNewFormulaStr(String formulaStr, List<String> newMemberInfoList) {
        // 获取双引号里面的内容
        Pattern pattern = Pattern.compile("\"[^\"]*\"");

        // Replaces each quoted span with '?', then walks the result and swaps each '?' for the
        // next new segment wrapped in quotes. Example: "A|a"+"B|b" becomes ?+? and then
        // "X|x"+"Y|y". Any '?' already outside quotes would also consume a segment, shifting the
        // rest and throwing IndexOutOfBoundsException when the list runs out.
        Matcher matcher = pattern.matcher(formulaStr);
        String newFormulaStr = matcher.replaceAll("?");
        int count = 0;
        StringBuilder formulaBuilder = new StringBuilder();
        char[] chars = newFormulaStr.toCharArray();
        for (int i = 0; i < newFormulaStr.length(); i++) {
            if (chars[i] == '?') {
                String memberInfo = newMemberInfoList.get(count++);
                formulaBuilder.append('"').append(memberInfo).append('"');
            } else {
                formulaBuilder.append(chars[i]);
            }
        }
        return formulaBuilder.toString();
    }


    /**
     * 从公式中取出双引号内的维度-成员-视图信息
     */
    private static List<String> extractDimMemberInfoListFromFormula(String formulaStr) {
        // Scans for a double quote and collects characters up to the next quote or the end of the
        // text; an unclosed quote yields the rest of the formula, and an empty pair yields "".
        List<String> dimMemberInfoList = new ArrayList<>(16);
        StringBuilder stringBuilder = new StringBuilder();

        char[] chars = formulaStr.toCharArray();
        for (int i = 0; i < formulaStr.length(); i++) {
            // 匹配双引号
            if (chars[i] == '"') {
                // Steps past the opening quote; after the inner loop i points at the closing quote
                // and the for loop's increment moves past it.
                ++i;
                while (i < formulaStr.length() && chars[i] != '"') {
                    stringBuilder.append(chars[i]);
                    i++;
                }
                dimMemberInfoList.add(stringBuilder.toString());
                // 复用stringbuilder
                stringBuilder.setLength(0);
            }
        }
        return dimMemberInfoList;
    }

    /**
     * Rewrites each row's formula and main dimension into display text in place. Member info from
     * all formulas is gathered first, so member details are queried once for every row.
     */
    public static void setRowValue(Long modelId, DynamicObjectCollection allRows) {
        List<String> membInfoStrList = new ArrayList<>(16);
        //先解析出所有公式中的成员维信息
        for (DynamicObject row : allRows) {
            if (row.containsProperty("formula")) {
                String formulaStr = row.getString("formula");
                ExamineServiceHelper.findMembInfoStr(membInfoStrList, formulaStr);
            }
        }
        //根据成员维度信息，查询出成员信息
        Map<String, Set<ExamineViewMember>> dimMapMembNums = ExamineServiceHelper.mapDimMembNums(null, membInfoStrList, null, null);
        Map<String, DynamicInfoCollection> dimMembFullInfo = ExamineServiceHelper.qureyDimMembInfo(dimMapMembNums, modelId);
        Map<Long, String> templateInfoMap = ExamineServiceImpl.getInstance().getTemplateInfoMap(modelId);
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelId);
        for (DynamicObject row : allRows) {
            String formulaStr = row.getString("formula");
            String mainDimension = row.getString("maindimension");
            String dimNum;
            // A blank main dimension means Account; otherwise the dimension number is the second
            // '-' separated part, so "x-Entity" gives Entity, and a value without '-' throws
            // ArrayIndexOutOfBoundsException.
            if (StringUtils.isBlank(mainDimension)) {
                dimNum = SysDimensionEnum.Account.getNumber();
            } else {
                dimNum = mainDimension.split("-")[1];
            }
            Dimension dimension = modelCacheHelper.getDimension(dimNum);
            // The dimension number is replaced by the dimension name, and the formula is converted
            // for display against the same dimension.
            row.set("maindimension", dimension.getName());
            row.set("formula", ExamineServiceHelper.changeFormulaShow(formulaStr, dimMembFullInfo, templateInfoMap,
                    modelCacheHelper.getDimension(dimNum)));
        }
    }

    /**
     * Builds a snapshot of the SYS_group category of the model and business model, reusing its id
     * when the category exists and otherwise using the value from ID.genLongId(); it sits directly
     * under the business model at level 1 and is not a leaf.
     */
    public static ExamineCategorySnapshotDto getControlledCategory(Long modelId, Long bizModelId) {
        QFilter qFilter = new QFilter("model", QCP.equals, modelId);
        qFilter.and("businessmodel", QCP.equals, bizModelId);
        qFilter.and("code", QCP.equals, SYS_GROUP);
        DynamicObject controlledCategory = QueryServiceHelper.queryOne("eb_examinecategory", "id", qFilter.toArray());
        Long id = controlledCategory == null ? ID.genLongId() : controlledCategory.getLong("id");

        // 系统分组，也就是受控分组
        ExamineCategorySnapshotDto controlCategory = new ExamineCategorySnapshotDto();
        controlCategory.setId(id);
        controlCategory.setParentId(bizModelId);
        controlCategory.setNumber(SYS_GROUP);
        controlCategory.setName(BusinessTipUtils.defaultExamineGroupName());
        controlCategory.setLevel(1L);
        controlCategory.setLeaf(false);
        return controlCategory;
    }

    public static String replaceFormulaExtend(ReceiveSchemeContext context, String formulaExtendStr) {
        // Parses the extends with Jackson, remaps each non-empty linked template id through the
        // template mapping, and serialises the list again; entries without a linked template are
        // left unchanged.
        List<ExamineFormulaExtend> examineFormulaExtends = JsonUtils.readValue(formulaExtendStr,
                new com.fasterxml.jackson.core.type.TypeReference<List<ExamineFormulaExtend>>() {
                });
        for (ExamineFormulaExtend formulaExtend : examineFormulaExtends) {
            String templateIdStr = formulaExtend.getLinkTemplateId();
            if (StringUtils.isEmpty(templateIdStr)) {
                continue;
            }
            Long templateId = IDUtils.toLong(templateIdStr);
            Long newTemplateId = context.getMapping(BizEntityLoadProperty.TEMPLATE.getEntityNumber(), templateId);
            formulaExtend.setLinkTemplateId(String.valueOf(newTemplateId));
        }
        return JsonUtils.getJsonString(examineFormulaExtends);
    }
}
