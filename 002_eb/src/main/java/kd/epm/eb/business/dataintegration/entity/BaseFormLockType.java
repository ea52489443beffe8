package kd.epm.eb.business.dataintegration.entity;

/**
 * 成员映射基础资料界面的锁定方式
 */
public enum BaseFormLockType {
    UNLOCK("0"),
    LOCK("1");

    /**
     * val is the string code stored for each option.
     */
    private final String val;

    BaseFormLockType(String val) {
        this.val = val;
    }

    public String getVal() {
        return val;
    }
}
