/*
 * Names one custom dimension of an adjustment row by key and number, together with the member
 * chosen in it; the no-argument constructor leaves all three null.
 */
package kd.epm.eb.common.adjust;

public class CustomDim {

    private String dimKey;
    private String dimNumber;
    private String memberNumber;

    public CustomDim() {
    }

    public CustomDim(String dimKey, String dimNumber, String memberNumber) {
        this.dimKey = dimKey;
        this.dimNumber = dimNumber;
        this.memberNumber = memberNumber;
    }

    public String getDimKey() {
        return dimKey;
    }

    public String getDimNumber() {
        return dimNumber;
    }

    public String getMemberNumber() {
        return memberNumber;
    }
}
