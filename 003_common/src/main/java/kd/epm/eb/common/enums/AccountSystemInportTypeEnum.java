package kd.epm.eb.common.enums;

/**
 * How an account system is brought in by a system import.
 */
public enum AccountSystemInportTypeEnum {
    /**
     * No code is attached, so the constant names are the only identity of the two modes.
     */
    ADD,
    COVER
}
