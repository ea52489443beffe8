/*
 * Turns the range rows of a scheme into typed objects, one per row. Each object holds a dimension
 * number, where the range comes from, and the member conditions fixed on the scheme. The
 * single-row factory does the parsing, and the collection factory applies it to every row in
 * order.
 */
package kd.epm.eb.business.dataintegration.entity;

import com.alibaba.fastjson.JSON;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.epm.eb.common.dao.formula.MemberCondition;
import kd.epm.eb.common.dataintegration.DataIntegrationGetValType;

import org.apache.commons.lang3.StringUtils;

/**
 * Row of the scheme's "rangeentity" entry: the execution range of one dimension, taken either from
 * the execute condition (CONDITION) or from members fixed on the scheme (SCHEME, "rangemembers" as
 * a json array of member conditions).
 */
public class IntegrationRange implements Serializable {
    private static final long serialVersionUID = 1L;

    public static final String ENTITYNAME = "rangeentity";

    private String dimNumber;
    /**
     * Stays CONDITION when the row's getvaltype is empty.
     */
    private DataIntegrationGetValType getValType = DataIntegrationGetValType.CONDITION;
    /**
     * Stays an empty list when the row has no rangemembers text.
     */
    private List<MemberCondition> rangeMembers = new ArrayList<>(8);

    public static IntegrationRange of(DynamicObject row) {
        IntegrationRange range = new IntegrationRange();
        range.setDimNumber(row.getString("dimnumber"));
        String valType = row.getString("getvaltype");
        if (StringUtils.isNotEmpty(valType)) {
            // The stored text is upper-cased before lookup, so "scheme" and "SCHEME" both resolve.
            // Text that names no constant makes valueOf throw IllegalArgumentException.
            range.setGetValType(DataIntegrationGetValType.valueOf(valType.toUpperCase()));
        }
        String members = row.getString("rangemembers");
        if (StringUtils.isNotEmpty(members)) {
            // fastjson turns the json array into MemberCondition objects. This replaces the
            // default list, not adds to it.
            range.setRangeMembers(JSON.parseArray(members, MemberCondition.class));
        }
        return range;
    }

    public static List<IntegrationRange> of(DynamicObjectCollection rows) {
        if (rows == null) {
            // A null collection gives an immutable empty list, so callers must not add to the
            // result in that case.
            return Collections.emptyList();
        }
        List<IntegrationRange> ranges = new ArrayList<>(rows.size());
        for (DynamicObject row : rows) {
            ranges.add(of(row));
        }
        return ranges;
    }

    public String getDimNumber() {
        return dimNumber;
    }

    public void setDimNumber(String dimNumber) {
        this.dimNumber = dimNumber;
    }

    public DataIntegrationGetValType getGetValType() {
        return getValType;
    }

    public void setGetValType(DataIntegrationGetValType getValType) {
        this.getValType = getValType;
    }

    public List<MemberCondition> getRangeMembers() {
        return rangeMembers;
    }

    public void setRangeMembers(List<MemberCondition> rangeMembers) {
        this.rangeMembers = rangeMembers;
    }
}
