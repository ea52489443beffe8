/*
 * Checks used before editing budget members. One rule decides whether an audit-trail member may be
 * cut or deleted, based on the use of the siblings it would leave behind. The other asks the data
 * lock cache of a model and business model whether a combination of dimension members is locked.
 */
package kd.epm.eb.common.utils;

import java.util.Map;

import kd.epm.eb.common.bgmddatalock.BgmdDataLockService;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.enums.AuditTrailUseEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;

/**
 * 公共校验
 */
public class CommonCheckUtil {

    private CommonCheckUtil() {
    }

    /**
     * 线索成员能否剪切或删除：移走该成员后，同层级（同一上级下）若还有调整分解用途的成员，
     * 须至少留下一个报表填报用途（非调整分解）的成员
     */
    public static boolean checkCanCutOrDelete(IModelCacheHelper modelCache, String memberNumber) {
        Member member = modelCache.getMember(SysDimensionEnum.AuditTrail.getNumber(), memberNumber);
        // A member that is not found, or has no parent, has no siblings to keep in balance, so it
        // may be moved.
        if (member == null || member.getParent() == null) {
            return true;
        }
        String decompose = AuditTrailUseEnum.DECOMPOSE.getCode();
        boolean hasDecompose = false;
        boolean hasReport = false;
        for (Member sibling : member.getParent().getChildren()) {
            if (sibling.getNumber().equals(memberNumber)) {
                continue;
            }
            if (decompose.equals(sibling.getAuditTrailUse())) {
                hasDecompose = true;
            } else {
                hasReport = true;
            }
        }
        // For example, if one decompose sibling and one report sibling remain, the result is true.
        // If only decompose siblings remain it is false, and with no siblings left it is true.
        return !hasDecompose || hasReport;
    }

    /**
     * 维度组合的数据是否已被锁定
     */
    public static boolean checkDataLock(Long modelId, Long bizModelId, Map<String, String> dimMembers) {
        return BgmdDataLockService.getInstance().getDataLockCache(modelId, bizModelId).isDataLock(dimMembers);
    }
}
