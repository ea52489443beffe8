/*
 * Holds one entry of a rule-variable snapshot as a plain serializable value object. Each setter
 * returns the same instance, so an entry can be built in one chained expression. Entries of this
 * type are gathered into the list held by RuleVariableSnapshotDto.
 */
package kd.epm.eb.business.erp.dto;

import java.io.Serializable;

public class RuleVariableEntrySnapshotDto implements Serializable {

    /**
     * Fixed version id for Java serialization; changing it makes entries serialized under the old
     * value fail to deserialize.
     */
    private static final long serialVersionUID = 860699841415976693L;

    private Integer seqInteger;

    private Long dimensionIdLong;

    private Long variableNumberLong;

    private String variableString;

    private String variablejsonString;

    public Integer getSeqInteger() {
        return seqInteger;
    }

    /**
     * Returns this so that calls can be chained; every other setter in this class follows the same
     * pattern.
     */
    public RuleVariableEntrySnapshotDto setSeqInteger(Integer seqInteger) {
        this.seqInteger = seqInteger;
        return this;
    }

    public Long getDimensionIdLong() {
        return dimensionIdLong;
    }

    public RuleVariableEntrySnapshotDto setDimensionIdLong(Long dimensionIdLong) {
        this.dimensionIdLong = dimensionIdLong;
        return this;
    }

    public Long getVariableNumberLong() {
        return variableNumberLong;
    }

    public RuleVariableEntrySnapshotDto setVariableNumberLong(Long variableNumberLong) {
        this.variableNumberLong = variableNumberLong;
        return this;
    }

    public String getVariableString() {
        return variableString;
    }

    public RuleVariableEntrySnapshotDto setVariableString(String variableString) {
        this.variableString = variableString;
        return this;
    }

    public String getVariablejsonString() {
        return variablejsonString;
    }

    public RuleVariableEntrySnapshotDto setVariablejsonString(String variablejsonString) {
        this.variablejsonString = variablejsonString;
        return this;
    }
}
