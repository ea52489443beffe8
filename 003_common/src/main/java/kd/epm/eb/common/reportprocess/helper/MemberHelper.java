/*
 * Resolves entity members from the model cache for one view. Each entity id becomes its member in
 * the "Entity" dimension, which is then expanded by member number and range through the cache, and
 * the results are merged with no repeated member number. The single-id and id-set variants both
 * delegate to the set version.
 */
package kd.epm.eb.common.reportprocess.helper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;

import org.apache.commons.collections4.CollectionUtils;

public class MemberHelper {

    /**
     * 通过viewid和主体id获取对应主体在viewid下的成员对象。
     *
     * @param range 获取范围
     */
    public static List<Member> getEntityMemberByView(IModelCacheHelper modelCacheHelper, final Long viewId, final Long entityId, final Integer range) {
        return getEntityMemberByView(modelCacheHelper, viewId, Collections.singleton(entityId), range);
    }

    /**
     * 通过viewid和主体ids获取对应主体的成员对象集合，按成员编码去重。
     *
     * @param entityIds        主体id
     * @param range            获取范围
     */
    public static List<Member> getEntityMemberByView(IModelCacheHelper modelCacheHelper, final Long viewId, final Set<Long> entityIds, final Integer range) {
        // A null or empty id set returns an immutable empty list before the cache is read.
        if (entityIds == null || entityIds.size() == 0) {
            return Collections.emptyList();
        }
        Dimension dimension = modelCacheHelper.getDimension("Entity");
        Set<String> memNumSet = new HashSet<>(1000);
        List<Member> memberList = new ArrayList<>(1000);
        for (Long entityId : entityIds) {
            Member member = dimension.getMember(viewId, entityId);
            // Ids with no member in this view are skipped, as are ids whose range lookup gives
            // null.
            if (member == null) {
                continue;
            }
            // range must not be null, because unboxing it with intValue throws.
            List<Member> _members = modelCacheHelper.getMember("Entity", viewId, member.getNumber(), range.intValue());
            if (_members == null) {
                continue;
            }
            _members.forEach(m -> {
                // add is false for a number already seen, so the first member with each number is
                // kept, in the order the ids are iterated.
                if (memNumSet.add(m.getNumber())) {
                    memberList.add(m);
                }
            });
        }
        return memberList;
    }

    /**
     * 通过viewid和主体id获取对应成员的id集合。
     */
    public static Set<Long> getEntityIdSetByView(IModelCacheHelper modelCacheHelper, Long entityViewId, Long entityId, Integer range) {
        List<Member> entityMemberByView = getEntityMemberByView(modelCacheHelper, entityViewId, entityId, range);
        if (CollectionUtils.isNotEmpty(entityMemberByView)) {
            // A non-empty result gives a new set of ids; otherwise an immutable empty set is
            // returned.
            return entityMemberByView.stream().map(x -> x.getId()).collect(Collectors.toSet());
        }
        return Collections.emptySet();
    }
}
