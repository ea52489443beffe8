/*
 * Turns approval-type records into ApproveTypeScope summaries and checks a candidate scope against
 * previously saved ones for overlap. A scope is built either from one record passed in or, for
 * each record matching a filter, after loading it by id; both paths read the same header fields
 * and entry rows into template ids, a member-to-range map and, for TEMP_ORG scopes, combined
 * template-member-range keys. The conflict check groups the saved scopes by audit type, compares
 * the candidate by rules that depend on its own audit type, and returns the number of the first
 * clashing saved scope, or an empty string when none clash. Member ranges are expanded through the
 * model cache before they are compared, so two different range roots that reach a shared member
 * still clash.
 */
package kd.epm.eb.business.approvetype;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.approvetype.ApproveTypeScope;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.BaseCache;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.enums.ApprovalTypeScopeEnum;
import kd.epm.eb.common.utils.CollectionUtils;
import kd.epm.eb.common.utils.IDUtils;

public class ApproveTypeServiceHelper {

    /**
     * Copies number, audit type, dimension view id and main dimension number, then walks the entry
     * rows to collect template ids, member ranges and, for TEMP_ORG, the combined keys used later
     * by getTempMembers.
     */
    public static ApproveTypeScope buildApproveTypeScope(DynamicObject approveType) {
        ApproveTypeScope approveTypeScope = new ApproveTypeScope();
        approveTypeScope.setNumber(approveType.getString("number"));
        approveTypeScope.setAuditType(approveType.getString("audit_type"));
        approveTypeScope.setDimViewId(approveType.getLong("dimview.id"));
        approveTypeScope.setMainDim(approveType.getString("maindim.number"));
        DynamicObjectCollection recordList = approveType.getDynamicObjectCollection("entryentity");
        Set<Long> tempIds = new HashSet<>(16);
        Map<Long, Integer> dimMemMap = new HashMap<>(16);
        Set<String> tempMembers = new HashSet<>(16);
        for (DynamicObject record : recordList) {
            Long tempId =  record.getLong("template.id");
            // Rows without a valid template id add nothing to tempIds, so a scope whose rows have
            // no template yields an empty set.
            if(IDUtils.isNotNull(tempId)){
                tempIds.add(tempId);
            }
            Long entityId = record.getLong("entity");
            String range = record.getString("entity_range");
            if(IDUtils.isNotNull(entityId)){
                // Integer.parseInt throws NumberFormatException if the range text is null or not
                // numeric. A member id that appears in two rows keeps only the range of the later
                // row.
                dimMemMap.put(entityId, Integer.parseInt(range));
            }
            // 模板!成员!范围
            if (ApprovalTypeScopeEnum.TEMP_ORG.getCode().equals(approveTypeScope.getAuditType())) {
                // The key is built for every row once the audit type is TEMP_ORG, whatever the id
                // checks above found: template 5, member 7 and range "1" give "5!7!1". Rows that
                // differ only in template stay separate keys.
                tempMembers.add(tempId + "!" + entityId + "!" + range);
                // The same set object is stored again on each row, so the scope ends with all
                // keys. For other audit types this method never sets tempMembers.
                approveTypeScope.setTempMembers(tempMembers);
            }
        }
        approveTypeScope.setTempIds(tempIds);
        approveTypeScope.setDimMemMap(dimMemMap);
        return approveTypeScope;
    }

    /**
     * Queries only the ids of matching records, then loads the full records with their entry rows
     * through loadFromCache. Returns null, not an empty list, when nothing matches, which
     * checkApproveTypeConflict treats the same as no history.
     */
    public static  List<ApproveTypeScope> getHistoryApproveTypeScope(QFilter qFilter) {
        // 获取所有审次
        DynamicObjectCollection hisApproveTypeList = QueryServiceHelper.query("eb_approvaltypeentity",
                "id",
                qFilter.toArray());
        if(CollectionUtils.isEmpty(hisApproveTypeList)) {
            return null;
        }
        List<Long> pkIds = new ArrayList<>(16);
        for (DynamicObject hisApproveType : hisApproveTypeList) {
            pkIds.add(hisApproveType.getLong("id"));
        }
        // 获取已有的审次
        Map<Object, DynamicObject> hisApproveTypeMap = BusinessDataServiceHelper.loadFromCache(pkIds.toArray(), "eb_approvaltypeentity");
        List<ApproveTypeScope> hisApproveTypeScopeList = new ArrayList<>(16);
        // The list follows the iteration order of the loaded map, not the order of the query. Each
        // record is summarised with the same rules as buildApproveTypeScope.
        for (DynamicObject hisApproveType : hisApproveTypeMap.values()) {
            ApproveTypeScope approveTypeScope = new ApproveTypeScope();
            approveTypeScope.setNumber(hisApproveType.getString("number"));
            approveTypeScope.setAuditType(hisApproveType.getString("audit_type"));
            approveTypeScope.setDimViewId(hisApproveType.getLong("dimview.id"));
            approveTypeScope.setMainDim(hisApproveType.getString("maindim.number"));
            //处理模板
            DynamicObjectCollection recordList = hisApproveType.getDynamicObjectCollection("entryentity");
            Set<Long> tempIds = new HashSet<>(16);
            Set<String> tempMembers = new HashSet<>(16);
            Map<Long, Integer> dimMemMap = new HashMap<>(16);
            for (DynamicObject record : recordList) {
                Long tempId =  record.getLong("template.id");
                if(IDUtils.isNotNull(tempId)){
                    tempIds.add(tempId);
                }
                Long entityId = record.getLong("entity");
                String range = record.getString("entity_range");
                if(IDUtils.isNotNull(entityId)){
                    dimMemMap.put(entityId, Integer.parseInt(range));
                }
                if (ApprovalTypeScopeEnum.TEMP_ORG.getCode().equals(approveTypeScope.getAuditType())) {
                    tempMembers.add(tempId + "!" + entityId + "!" + range);
                    approveTypeScope.setTempMembers(tempMembers);
                }
            }
            approveTypeScope.setTempIds(tempIds);
            approveTypeScope.setDimMemMap(dimMemMap);

            hisApproveTypeScopeList.add(approveTypeScope);
        }
        return hisApproveTypeScopeList;

    }

    /**
     * Returns the number of the first saved scope that clashes with the current one, or "" when
     * the history is empty or nothing clashes.
     */
    public static  String checkApproveTypeConflict(ApproveTypeScope curApproveTypeScope,
                                                   List<ApproveTypeScope> hisApproveTypeScopeList , Long modelId){

        if(CollectionUtils.isEmpty(hisApproveTypeScopeList)) {
            return "";
        }
        // Groups the saved scopes by audit type so that each rule below can test whether any scope
        // of a given type exists.
        Map<String, List<ApproveTypeScope>> hisApproveTypeScopeMap = new HashMap<>(16);
        for(ApproveTypeScope approveTypeScope : hisApproveTypeScopeList) {
            String scope = approveTypeScope.getAuditType();
            List<ApproveTypeScope> approveTypeScopeList = hisApproveTypeScopeMap.computeIfAbsent(scope, v-> new ArrayList<>());
            approveTypeScopeList.add(approveTypeScope);
        }
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelId);

        String auditType = curApproveTypeScope.getAuditType();
        // A TEMP candidate clashes with the first ORG scope whenever one exists. Otherwise its
        // template ids are compared with those of every saved scope of any type.
        if(ApprovalTypeScopeEnum.TEMP.getCode().equals(auditType)) {
            List<ApproveTypeScope> orgScopeList = hisApproveTypeScopeMap.get(ApprovalTypeScopeEnum.ORG.getCode());
            if(CollectionUtils.isNotEmpty(orgScopeList)) {
                return orgScopeList.get(0).getNumber();
            }
            Set<Long> curTempIds = curApproveTypeScope.getTempIds();
            for(ApproveTypeScope approveTypeScope : hisApproveTypeScopeList) {
                Set<Long> otherTempIds = approveTypeScope.getTempIds();
                if(CollectionUtils.checkIntersection(curTempIds, otherTempIds)) {
                    return approveTypeScope.getNumber();
                }
            }
        } else if(ApprovalTypeScopeEnum.ORG.getCode().equals(auditType)) {
            List<ApproveTypeScope> tempScopeList = hisApproveTypeScopeMap.get(ApprovalTypeScopeEnum.TEMP.getCode());
            if(CollectionUtils.isNotEmpty(tempScopeList)) {
                return tempScopeList.get(0).getNumber();
            }
            Long curViewId = curApproveTypeScope.getDimViewId();
            // 维度成员范围也需要处理
            Set<Long> curDimMemIds = getDimMemIds(curApproveTypeScope, modelCacheHelper);
            for(ApproveTypeScope approveTypeScope : hisApproveTypeScopeList) {
                Long otherViewId = approveTypeScope.getDimViewId();
                // curViewId is dereferenced here, so a scope with no view id would throw before
                // any comparison.
                if(!curViewId.equals(otherViewId)) {
                    continue;
                }
                Set<Long> otherDimMemIds = getDimMemIds(approveTypeScope, modelCacheHelper);
                if(CollectionUtils.checkIntersection(curDimMemIds, otherDimMemIds)) {
                    return approveTypeScope.getNumber();
                }
            }
        } else if(ApprovalTypeScopeEnum.TEMP_ORG.getCode().equals(auditType)) {
            List<ApproveTypeScope> tempScopeList = hisApproveTypeScopeMap.get(ApprovalTypeScopeEnum.TEMP.getCode());
            if(CollectionUtils.isNotEmpty(tempScopeList)) {
                Set<Long> curTempIds = curApproveTypeScope.getTempIds();
                for(ApproveTypeScope approveTypeScope : tempScopeList) {
                    Set<Long> otherTempIds = approveTypeScope.getTempIds();
                    if(CollectionUtils.checkIntersection(curTempIds, otherTempIds)) {
                        return approveTypeScope.getNumber();
                    }
                }
            }
            List<ApproveTypeScope> orgScopeList = hisApproveTypeScopeMap.get(ApprovalTypeScopeEnum.ORG.getCode());
            if(CollectionUtils.isNotEmpty(orgScopeList)) {
                Long curViewId = curApproveTypeScope.getDimViewId();
                Set<Long> curDimMemIds = getDimMemIds(curApproveTypeScope, modelCacheHelper);
                for(ApproveTypeScope approveTypeScope : orgScopeList) {
                    Long otherViewId = approveTypeScope.getDimViewId();
                    if(!curViewId.equals(otherViewId)) {
                        continue;
                    }
                    Set<Long> otherDimMemIds = getDimMemIds(approveTypeScope, modelCacheHelper);
                    if(CollectionUtils.checkIntersection(curDimMemIds, otherDimMemIds)) {
                        return approveTypeScope.getNumber();
                    }
                }
            }
            List<ApproveTypeScope> tempOrgScopeList = hisApproveTypeScopeMap.get(ApprovalTypeScopeEnum.TEMP_ORG.getCode());
            if(CollectionUtils.isNotEmpty(tempOrgScopeList)) {
                Long curViewId = curApproveTypeScope.getDimViewId();
                // Pairs keep template and member together, so two TEMP_ORG scopes clash only when
                // one template reaches one member in both: "5!7!1" expanding to members 7 and 8
                // meets "5!8!0" through the shared "5!8".
                Set<String> curTempMembers = getTempMembers(curApproveTypeScope, modelCacheHelper);
                for(ApproveTypeScope approveTypeScope : tempOrgScopeList) {
                    Long otherViewId = approveTypeScope.getDimViewId();
                    if(!curViewId.equals(otherViewId)) {
                        continue;
                    }
                    Set<String> tempMembers = getTempMembers(approveTypeScope, modelCacheHelper);
                    if(CollectionUtils.checkIntersection(curTempMembers, tempMembers)) {
                        return approveTypeScope.getNumber();
                    }
                }
            }
        }

        // Also reached when the audit type matches none of the three codes, so such a candidate is
        // never reported as clashing.
        return "";
    }

    /**
     * Expands each member in dimMemMap by its stored range through the model cache, using this
     * scope's own main dimension and view, and returns the union of the resulting member ids.
     */
    private static Set<Long> getDimMemIds(ApproveTypeScope approveTypeScope, IModelCacheHelper modelCacheHelper) {
        Set<Long> dimMemIds = new HashSet<>(16);
        Long dimViewId = approveTypeScope.getDimViewId();
        String dimNumber = approveTypeScope.getMainDim();
        Map<Long, Integer> dimMemMap = approveTypeScope.getDimMemMap();
        //获取维度成员id
        for(Map.Entry<Long, Integer> entry : dimMemMap.entrySet()) {
            Long dimMemId = entry.getKey();
            Integer range = entry.getValue();
            List<Member> memberList = modelCacheHelper.getMember(dimNumber, dimViewId, dimMemId, range);
            // Only ids are kept, so overlapping ranges from different roots collapse into one set
            // without duplicates.
            dimMemIds.addAll(memberList.stream().map(BaseCache::getId).collect(Collectors.toSet()));
        }
        return dimMemIds;
    }



    /**
     * Parses each "template!member!range" key, expands the member by its range through the model
     * cache and emits one "template!member" string per reached member; the range is dropped
     * because it has already been applied. Called only for TEMP_ORG scopes, the only type for
     * which the builders set these keys.
     */
    private static Set<String> getTempMembers(ApproveTypeScope approveTypeScope, IModelCacheHelper modelCacheHelper) {
        Set<String> tempMemberSet = new HashSet<>(16);
        Long dimViewId = approveTypeScope.getDimViewId();
        String dimNumber = approveTypeScope.getMainDim();
        Set<String> tempMembers = approveTypeScope.getTempMembers();
        //获取维度成员id
        for(String tempMember : tempMembers) {
            String[] tempMemberArr = tempMember.split("!");
            Long tempId = IDUtils.toLong(tempMemberArr[0]);
            Long dimMemId = IDUtils.toLong(tempMemberArr[1]);
            // Integer.parseInt throws NumberFormatException if the range segment is not numeric.
            int range = Integer.parseInt(tempMemberArr[2]);
            List<Member> memberList = modelCacheHelper.getMember(dimNumber, dimViewId, dimMemId, range);
            for(Member member : memberList) {
                Long memId = member.getId();
                tempMemberSet.add(tempId + "!" + memId);
            }
        }
        return tempMemberSet;
    }

}
