package kd.epm.eb.business.ebupgrades.pojo;

import kd.epm.eb.business.ebupgrades.constants.EbUpgradeCheckItem;

/**
 * One result of an upgrade check for one model.
 * ignore: FALSE passes; TRUE may be ignored by the user; null blocks the upgrade; a result made
 * without it is only informational.
 */
public class EbUpgradeCheckResultPojo {

    /**
     * Text of the check outcome; the suggestion that goes with it is kept separately in
     * upgradeSuggest.
     */
    private final String checkResult;

    private final Long modelId;

    private final String upgradeSuggest;

    private final EbUpgradeCheckItem checkItem;

    private final Boolean ignore;

    public EbUpgradeCheckResultPojo(String checkResult, Long modelId, String upgradeSuggest, EbUpgradeCheckItem checkItem) {
        this.checkResult = checkResult;
        this.modelId = modelId;
        this.upgradeSuggest = upgradeSuggest;
        this.checkItem = checkItem;
        // A result built without an ignore flag gets FALSE, so it reads the same as a passing
        // result.
        this.ignore = Boolean.FALSE;
    }

    public EbUpgradeCheckResultPojo(String checkResult, Long modelId, String upgradeSuggest, EbUpgradeCheckItem checkItem,
                                    Boolean ignore) {
        this.checkResult = checkResult;
        this.modelId = modelId;
        this.upgradeSuggest = upgradeSuggest;
        this.checkItem = checkItem;
        // Stored as given, null included, so a null passed here blocks the upgrade.
        this.ignore = ignore;
    }

    public String getCheckResult() {
        return checkResult;
    }

    public Long getModelId() {
        return modelId;
    }

    public String getUpgradeSuggest() {
        return upgradeSuggest;
    }

    public EbUpgradeCheckItem getCheckItem() {
        return checkItem;
    }

    /**
     * Boxed, because null must stay distinct from FALSE; unboxing a null result throws a
     * NullPointerException.
     */
    public Boolean getIgnore() {
        return ignore;
    }
}
