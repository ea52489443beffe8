/*
 * Flags for one OLAP write. By default a write overwrites values, respects data locks, skips
 * locked cells without an error and checks member permissions. The flags are only stored here. How
 * combinations are handled, such as dataLockThrowErr together with ignoreDataLock, is up to the
 * code that reads them.
 */
package kd.epm.eb.common.olapdao;

import java.io.Serializable;

/**
 * 写入选项
 */
public class OlapWriteOption implements Serializable {
    private static final long serialVersionUID = 1L;

    /** 增量写入：值与原值相加 */
    private boolean increment = false;
    /** 忽略数据锁定 */
    private boolean ignoreDataLock = false;
    /** 写到锁定数据时报错（否则跳过） */
    private boolean dataLockThrowErr = false;
    /** 校验成员权限 */
    private boolean validPerm = true;

    public boolean isIncrement() {
        return increment;
    }
    public void setIncrement(boolean increment) {
        this.increment = increment;
    }

    public boolean isIgnoreDataLock() {
        return ignoreDataLock;
    }
    public void setIgnoreDataLock(boolean ignoreDataLock) {
        this.ignoreDataLock = ignoreDataLock;
    }

    public boolean isDataLockThrowErr() {
        return dataLockThrowErr;
    }
    public void setDataLockThrowErr(boolean dataLockThrowErr) {
        this.dataLockThrowErr = dataLockThrowErr;
    }

    public boolean isValidPerm() {
        return validPerm;
    }
    public void setValidPerm(boolean validPerm) {
        this.validPerm = validPerm;
    }
}
