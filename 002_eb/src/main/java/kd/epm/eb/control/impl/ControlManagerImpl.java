/*
 * Serializable set of flags that steer a budget control run: whether the standard interface is
 * used, and whether budget is returned, balance is queried or calculated, occupation or execution
 * is done, and more. All flags default to false except standard and calcBalance, which default to
 * true. Two flags depend on standard. setOccAgain decides its value when it is called, so
 * setStandard must come first; getDeductByEntry checks standard each time it is read.
 */
package kd.epm.eb.control.impl;

import java.io.Serializable;

import kd.epm.eb.control.face.IControlManager;

public class ControlManagerImpl implements IControlManager, Serializable {

    /**
     * Keep this value fixed so that instances serialized before a change still deserialize.
     */
    private static final long serialVersionUID = 6652639400529280053L;

    // 是否是标准接口
    private boolean standard = true;

    @Override
    public boolean isStandard() {
        return standard;
    }

    @Override
    public void setStandard(boolean standard) {
        this.standard = standard;
    }

    // 是否反占用（默认不反占用）
    private boolean returnBudget = false;

    @Override
    public boolean isReturnBudget() {
        return returnBudget;
    }

    @Override
    public void setReturnBudget(boolean returnBudget) {
        this.returnBudget = returnBudget;
    }

    // 是否查询余额
    private boolean isQueryBalance = false;

    @Override
    public boolean isQueryBalance() {
        return isQueryBalance;
    }

    @Override
    public void setQueryBalance(boolean isQueryBalance) {
        this.isQueryBalance = isQueryBalance;
    }

    // 是否计算余额
    private boolean calcBalance = true;

    @Override
    public boolean isCalcBalance() {
        return calcBalance;
    }

    @Override
    public void setCalcBalance(boolean calcBalance) {
        this.calcBalance = calcBalance;
    }

    private boolean occupation = false;

    @Override
    public boolean isOccupation() {
        return occupation;
    }

    @Override
    public void setOccupation(boolean occupation) {
        this.occupation = occupation;
    }

    private boolean execute = false;

    @Override
    public boolean isExecute() {
        return execute;
    }

    @Override
    public void setExecute(boolean execute) {
        this.execute = execute;
    }

    /**
     * Boxed, so it can be set to and returned as null.
     */
    private Boolean validBalance = false;

    @Override
    public Boolean isValidBalance() {
        return validBalance;
    }

    @Override
    public void setValidBalance(Boolean validBalance) {
        this.validBalance = validBalance;
    }

    // 是否是请求接口
    private boolean isUserRequest = false;

    @Override
    public boolean isUserRequest() {
        return isUserRequest;
    }

    @Override
    public void setUserRequest(boolean isUserRequest) {
        this.isUserRequest = isUserRequest;
    }

    // 提交时是否需要先执行删除分录
    private Boolean isDelEntry = false;

    @Override
    public Boolean isDelentry() {
        return isDelEntry;
    }

    @Override
    public void setDelEntry(Boolean isDelEntry) {
        this.isDelEntry = isDelEntry;
    }

    // if can occ*n
    private Boolean canOccAgain = false;

    private Boolean deductByEntry = false;

    /**
     * Decided when the setter is called: a non-standard manager always stores TRUE. Calling
     * setStandard later does not change the stored value.
     */
    @Override
    public void setOccAgain(Boolean canOccAgain) {
        if (!standard) {
            // 可重复占用
            this.canOccAgain = Boolean.TRUE;
        } else {
            // 标准产品，取配置项参数
            this.canOccAgain = canOccAgain;
        }
    }

    @Override
    public Boolean canOccAgain() {
        return canOccAgain;
    }

    @Override
    public void setDeductByEntry(Boolean deductByEntry) {
        this.deductByEntry = deductByEntry;
    }

    @Override
    public Boolean getDeductByEntry() {
        // Checked when read: a standard manager reports FALSE whatever was set.
        return this.standard ? Boolean.FALSE : deductByEntry;
    }

    // 是否负占用
    private boolean isNegativeOcc = false;

    @Override
    public boolean isNegativeOcc() {
        return isNegativeOcc;
    }

    @Override
    public void setNegativeOcc(boolean isNegativeOcc) {
        this.isNegativeOcc = isNegativeOcc;
    }

    // 是否由插件调用本服务
    private boolean isForPlugin = false;

    @Override
    public boolean isForPlugin() {
        return isForPlugin;
    }

    /**
     * The Boolean is unboxed into a primitive field, so passing null throws NullPointerException.
     */
    @Override
    public void setForPlugin(Boolean isForPlugin) {
        this.isForPlugin = isForPlugin;
    }
}
