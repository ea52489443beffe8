package kd.epm.eb.control.impl;

import java.util.Set;

import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.control.face.ICalcParameter;

/**
 * A budget transaction (success or roll back) over several bills of one entity, named by the id of
 * the request that occupied their budget.
 */
public class CalcBizIdSetParameter implements ICalcParameter {

    private final String entityNumber;

    private final Set<String> bizIds;

    private final String requestId;

    public CalcBizIdSetParameter(String entityNumber, Set<String> bizIds, String requestId) {
        this.entityNumber = entityNumber;
        // The set is kept as given, not copied, so later changes by the caller show here.
        this.bizIds = bizIds;
        this.requestId = requestId;
    }

    public String getEntityNumber() {
        return entityNumber;
    }

    public Set<String> getBizIds() {
        return bizIds;
    }

    public String getRequestId() {
        return requestId;
    }

    /**
     * The first of the bills (in the set's order); null without bills.
     */
    @Override
    public String getBizId() {
        return bizIds == null || bizIds.isEmpty() ? null : bizIds.iterator().next();
    }

    @Override
    public String getBizNumber() {
        // Always null. Only ids are known.
        return null;
    }

    @Override
    public boolean check() {
        return StringUtils.isNotEmpty(entityNumber) && bizIds != null && !bizIds.isEmpty();
    }
}
