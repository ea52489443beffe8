package kd.epm.eb.common.permission.pojo;

/**
 * A member (or property value) of a user's data permission, with the read, write, extend (to
 * children) and give rights.
 */
public class MemberDataPermDetailRecord extends MemberPermDetailRecord {

    private static final long serialVersionUID = 1L;

    private boolean read;
    private boolean write;
    private boolean extendsPerm;
    private boolean give;

    public MemberDataPermDetailRecord(String memberNumber, boolean isMember, String viewNumber, boolean read,
                                      boolean write, boolean extendsPerm, boolean give) {
        // The extend flag goes to the parent as well and is kept here; isExtendsPerm reads this
        // copy.
        super(memberNumber, isMember, viewNumber, extendsPerm);
        this.read = read;
        this.write = write;
        this.extendsPerm = extendsPerm;
        this.give = give;
    }

    public boolean isRead() {
        return read;
    }

    public boolean isWrite() {
        return write;
    }

    public boolean isExtendsPerm() {
        return extendsPerm;
    }

    public boolean isGive() {
        return give;
    }
}
