/*
 * Names a bill by its entity and id, together with the entries the call is limited to. All three
 * values are fixed at construction.
 */
package kd.epm.eb.control.impl;

import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.control.face.ICalcParameter;

/**
 * A control call on some entries of a bill; entryId holds the entry ids joined by commas.
 */
public class CalcEntryIdParameter implements ICalcParameter {

    private final String entityNumber;

    private final String bizId;

    private final String entryId;

    public CalcEntryIdParameter(String entityNumber, String bizId, String entryId) {
        this.entityNumber = entityNumber;
        this.bizId = bizId;
        this.entryId = entryId;
    }

    public String getEntityNumber() {
        return entityNumber;
    }

    @Override
    public String getBizId() {
        return bizId;
    }

    public String getEntryId() {
        return entryId;
    }

    @Override
    public String getBizNumber() {
        return null;
    }

    @Override
    public boolean check() {
        // All three values must be non-empty; a call without entry ids is refused instead of being
        // treated as a call on the whole bill.
        return StringUtils.isNotEmpty(entityNumber) && StringUtils.isNotEmpty(bizId) && StringUtils.isNotEmpty(entryId);
    }
}
