/*
 * Six comparison kinds: membership, equality and null checks, each with a negation.
 */
package kd.epm.eb.common.dataintegration;

public enum CompareSign {
    in(),
    not_in(),
    equals(),
    not_equals(),
    is_null(),
    is_notnull();

}
