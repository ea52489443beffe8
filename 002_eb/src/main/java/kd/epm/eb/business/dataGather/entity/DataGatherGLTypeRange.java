/*
 * Serializable bean for one general-ledger accounting dimension used in a gather. It holds the
 * flex field key, the code, the dimension type's id, number, name and form, how values are
 * supplied, and the members picked for it. Every field is set through its own setter, and nothing
 * here checks that the fields agree with each other.
 */
package kd.epm.eb.business.dataGather.entity;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;

/**
 * 总账核算维度及其取值范围：核算维度标识（flexfield）、维度类型信息、取值类型（3 为录入）、
 * 取值的业务实体编码及核算项目
 */
public class DataGatherGLTypeRange implements Serializable {
    private static final long serialVersionUID = 1L;

    private int dataIndex;
    private String flexField;
    /**
     * 核算维度编码
     */
    private String number;
    /**
     * This is a primitive, so an unset type id reads 0 rather than null.
     */
    private long typeId;
    private String typeNumber;
    private String typeName;
    private String typeFormId;
    /**
     * The value is a plain int code; the code shown here does not limit it to known values.
     */
    private int valueType;
    /**
     * Starts as an empty list, so callers can add members straight away. setSubMembers stores the
     * caller's collection reference as given, null included, and getSubMembers then returns that
     * same object.
     */
    private Collection<DataGatherGLMember> subMembers = new ArrayList<>(4);

    public int getDataIndex() {
        return dataIndex;
    }

    public void setDataIndex(int dataIndex) {
        this.dataIndex = dataIndex;
    }

    public String getFlexField() {
        return flexField;
    }

    public void setFlexField(String flexField) {
        this.flexField = flexField;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public long getTypeId() {
        return typeId;
    }

    public void setTypeId(long typeId) {
        this.typeId = typeId;
    }

    public String getTypeNumber() {
        return typeNumber;
    }

    public void setTypeNumber(String typeNumber) {
        this.typeNumber = typeNumber;
    }

    public String getTypeName() {
        return typeName;
    }

    public void setTypeName(String typeName) {
        this.typeName = typeName;
    }

    public String getTypeFormId() {
        return typeFormId;
    }

    public void setTypeFormId(String typeFormId) {
        this.typeFormId = typeFormId;
    }

    public int getValueType() {
        return valueType;
    }

    public void setValueType(int valueType) {
        this.valueType = valueType;
    }

    public Collection<DataGatherGLMember> getSubMembers() {
        return subMembers;
    }

    public void setSubMembers(Collection<DataGatherGLMember> subMembers) {
        this.subMembers = subMembers;
    }
}
