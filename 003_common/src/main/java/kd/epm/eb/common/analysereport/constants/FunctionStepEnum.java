/*
 * Lists the kinds of analysis report function step; SHOWSETTING is the only one.
 */
package kd.epm.eb.common.analysereport.constants;

public enum FunctionStepEnum {
    SHOWSETTING();

}
