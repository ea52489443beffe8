package kd.epm.eb.control.impl;

import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.control.face.ICalcParameter;

/**
 * A control call on a whole bill given by its entity and id. The bill number is not known here;
 * the control log then falls back to the number logged before for the bill.
 */
public class CalcBizIdParameter implements ICalcParameter {

    private final String entityNumber;

    private final String bizId;

    /**
     * Not final, unlike entity and id, so the operation can be set after construction.
     */
    private String operation;

    public CalcBizIdParameter(String entityNumber, String bizId, String operation) {
        this.entityNumber = entityNumber;
        this.bizId = bizId;
        this.operation = operation;
    }

    public String getEntityNumber() {
        return entityNumber;
    }

    @Override
    public String getBizId() {
        return bizId;
    }

    @Override
    public String getBizNumber() {
        // Always null. The caller gives only the entity and the id.
        return null;
    }

    public String getOperation() {
        return operation;
    }

    public void setOperation(String operation) {
        this.operation = operation;
    }

    @Override
    public boolean check() {
        return StringUtils.isNotEmpty(entityNumber) && StringUtils.isNotEmpty(bizId);
    }
}
