/*
 * Serializable general-ledger mapping condition exposing a field key, its type, a comparison sign
 * and member values. It declares no setters and no constructor, so a new instance has all four
 * fields null.
 */
package kd.epm.eb.business.dataintegration.entity;

import java.io.Serializable;
import java.util.List;

import kd.epm.eb.business.bailorg.entity.SimpleObject;
import kd.epm.eb.common.dataintegration.CompareSign;

/**
 * 总账取数的成员映射条件：字段、字段类型、比较符与成员
 */
public class GLMapCondition implements Serializable {

    private static final long serialVersionUID = 1L;

    private String field;

    private GlBizFieldType fieldType;

    private CompareSign compareSign;

    private List<SimpleObject> memValues;

    public String getField() {
        return field;
    }

    public GlBizFieldType getFieldType() {
        return fieldType;
    }

    public CompareSign getCompareSign() {
        return compareSign;
    }

    public List<SimpleObject> getMemValues() {
        return memValues;
    }
}
