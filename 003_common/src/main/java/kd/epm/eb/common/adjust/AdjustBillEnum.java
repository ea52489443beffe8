/*
 * Names the two kinds of adjustment bill, expense and overall; the constants carry no values.
 */
package kd.epm.eb.common.adjust;

public enum AdjustBillEnum {
    EXPENSE(),
    OVERALL();

}
