/*
 * Pins one dimension to one member for every written row. It is immutable, and toString prints
 * "dimension=member", for example "Version=V1" for dimension Version and member V1.
 */
package kd.epm.eb.common.olapdao;

import java.io.Serializable;

/**
 * 写入时固定的维度成员：该维度在每一行上都取这个成员
 */
public class FixMember implements Serializable {
    private static final long serialVersionUID = 1L;

    private final String dimNumber;
    private final String memberNumber;

    public FixMember(String dimNumber, String memberNumber) {
        this.dimNumber = dimNumber;
        this.memberNumber = memberNumber;
    }

    public String getDimNumber() {
        return dimNumber;
    }

    public String getMemberNumber() {
        return memberNumber;
    }

    @Override
    public String toString() {
        return dimNumber + "=" + memberNumber;
    }
}
