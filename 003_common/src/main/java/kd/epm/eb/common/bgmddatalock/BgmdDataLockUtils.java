/*
 * Builds the localized tip for a locked cell from the lock case's name and the cell's members.
 */
package kd.epm.eb.common.bgmddatalock;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;

/**
 * Texts about data locks.
 */
public class BgmdDataLockUtils {

    /**
     * The tip shown on a locked cell: the lock case and the cell's members with their views.
     */
    public static String getTips(Long modelId, Map<String, String> memberMap, Map<String, Long> dimensionView,
                                 DynamicObject lockCase) {
        StringBuilder members = new StringBuilder();
        // Members join in memberMap's iteration order as dim:member, each followed by its view id
        // in brackets when one is set and not 0: Entity E1 in view 5 and Account A1 give
        // "Entity:E1(5), Account:A1".
        memberMap.forEach((dim, member) -> {
            if (members.length() > 0) {
                members.append(", ");
            }
            members.append(dim).append(':').append(member);
            Long viewId = dimensionView == null ? null : dimensionView.get(dim);
            if (viewId != null && viewId != 0L) {
                members.append('(').append(viewId).append(')');
            }
        });
        // With no lock case the name part of the text is left empty.
        String caseName = lockCase == null ? "" : lockCase.getString("name");
        return ResManager.loadResFormat("数据已被锁定方案“%1”锁定：%2", "BgmdDataLockUtils_0", "epm-eb-common",
                caseName, members.toString());
    }
}
