package kd.epm.eb.business.ebupgrades.interfaces;

import java.util.List;

import kd.epm.eb.business.ebupgrades.pojo.EbUpgradeCheckResultPojo;

/**
 * 费用预算体系升级前的一项检查：one result per checked model, or null when the model list is
 * rejected by {@link #beforeCheck(List)}.
 */
public interface EbUpgradeCheck {

    List<EbUpgradeCheckResultPojo> upgradeCheck(List<Long> modelList);

    /**
     * A check runs only for a non-empty model list.
     */
    default boolean beforeCheck(List<Long> modelList) {
        // A null or empty model list is rejected.
        return modelList != null && !modelList.isEmpty();
    }
}
