/*
 * Report operations; SUBMIT is the only constant and carries no data.
 */
package kd.epm.eb.common.enums.task;

public enum ReportOperationEnum {
    SUBMIT();

}
