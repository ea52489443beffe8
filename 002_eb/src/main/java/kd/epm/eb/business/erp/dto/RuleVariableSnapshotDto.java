/*
 * Groups a type string with the list of rule-variable entries that go with it, as a serializable
 * value object whose setters return the instance for chaining.
 */
package kd.epm.eb.business.erp.dto;

import java.io.Serializable;
import java.util.List;

public class RuleVariableSnapshotDto implements Serializable {

    private static final long serialVersionUID = 8599780306719462889L;

    private String typeString;

    private List<RuleVariableEntrySnapshotDto> ruleVariableEntrySnapshotDtoList;

    public String getTypeString() {
        return typeString;
    }

    public RuleVariableSnapshotDto setTypeString(String typeString) {
        this.typeString = typeString;
        return this;
    }

    public List<RuleVariableEntrySnapshotDto> getRuleVariableEntrySnapshotDtoList() {
        return ruleVariableEntrySnapshotDtoList;
    }

    /**
     * Stores the caller's list reference as given, so later changes to that list show through this
     * object.
     */
    public RuleVariableSnapshotDto setRuleVariableEntrySnapshotDtoList(List<RuleVariableEntrySnapshotDto> ruleVariableEntrySnapshotDtoList) {
        this.ruleVariableEntrySnapshotDtoList = ruleVariableEntrySnapshotDtoList;
        return this;
    }
}
