/*
 * Four central bill kinds, each with a number equal to its constant's name; getNumber returns it.
 */
package kd.epm.eb.common.approveBill.Entity;

public enum CentralBillType {
    Child("Child"),
    Normal("Normal"),
    Reject("Reject"),
    Main("Main");

    private final String number;

    CentralBillType(String number) {
        this.number = number;
    }

    public String getNumber() {
        return number;
    }
}
