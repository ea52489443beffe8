/*
 * Two bare constants, APPROVE and REJECT, with no fields or methods.
 */
package kd.epm.eb.common.enums;

public enum LocalRecordTypeEnum {
    APPROVE(),
    REJECT();

}
