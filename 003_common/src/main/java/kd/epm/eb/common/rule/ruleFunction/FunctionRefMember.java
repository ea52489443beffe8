package kd.epm.eb.common.rule.ruleFunction;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Set;

/**
 * Members a rule function refers to: the dimension, its member numbers, and how the rule engine
 * treats them (skipped as a fixed member, looped over, all members of the dimension).
 */
public class FunctionRefMember implements Serializable {

    /**
     * Fixed version, so serialized instances still read back after compatible field changes.
     */
    private static final long serialVersionUID = 1L;

    private String dimNumber;

    private Set<String> members;

    /** Members the reference is narrowed to; null when not narrowed. */
    private Set<String> filterMembers;

    /** Properties the function reads. */
    private Set<String> refPropSet = new HashSet<>(4);

    /**
     * The flags default to false and are set independently. Nothing here keeps them consistent
     * with each other.
     */
    private boolean skip;

    private boolean loop;

    private boolean allMember;

    private boolean hasRefMember;

    /** Reference of a nested function. */
    private FunctionRefMember otherFuncRefMem;

    public String getDimNumber() {
        return dimNumber;
    }

    public void setDimNumber(String dimNumber) {
        this.dimNumber = dimNumber;
    }

    public Set<String> getMembers() {
        return members;
    }

    /**
     * Stored as given, and null until set.
     */
    public void setMembers(Set<String> members) {
        this.members = members;
    }

    public Set<String> getFilterMembers() {
        return filterMembers;
    }

    public void setFilterMembers(Set<String> filterMembers) {
        this.filterMembers = filterMembers;
    }

    /**
     * Returns the set itself, never null. With no setter, callers add properties to it directly.
     */
    public Set<String> getRefPropSet() {
        return refPropSet;
    }

    public boolean isSkip() {
        return skip;
    }

    public void setSkip(boolean skip) {
        this.skip = skip;
    }

    public boolean isLoop() {
        return loop;
    }

    public void setLoop(boolean loop) {
        this.loop = loop;
    }

    public boolean isAllMember() {
        return allMember;
    }

    public void setAllMember(boolean allMember) {
        this.allMember = allMember;
    }

    public boolean isHasRefMember() {
        return hasRefMember;
    }

    public void setHasRefMember(boolean hasRefMember) {
        this.hasRefMember = hasRefMember;
    }

    public FunctionRefMember getOtherFuncRefMem() {
        return otherFuncRefMem;
    }

    /**
     * Nested references may chain to any depth. Nothing here stops a reference from nesting
     * itself.
     */
    public void setOtherFuncRefMem(FunctionRefMember otherFuncRefMem) {
        this.otherFuncRefMem = otherFuncRefMem;
    }
}
