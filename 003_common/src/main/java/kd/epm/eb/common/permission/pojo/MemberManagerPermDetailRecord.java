/*
 * Holds one member or property value that a user manages, with a manager flag fixed at
 * construction.
 */
package kd.epm.eb.common.permission.pojo;

/**
 * A member (or property value) a user manages.
 */
public class MemberManagerPermDetailRecord extends MemberPermDetailRecord {

    private static final long serialVersionUID = 1L;

    private boolean manager;

    public MemberManagerPermDetailRecord(String memberNumber, boolean isMember, String viewNumber, boolean manager) {
        // Manager records never extend to children, so the parent's extend flag is passed as
        // false.
        super(memberNumber, isMember, viewNumber, false);
        this.manager = manager;
    }

    public boolean isManager() {
        return manager;
    }
}
