package kd.epm.eb.common.enums.dimensionEnums;

/**
 * Source system of a user-defined member import.
 */
public enum DefinedImpSourceEnum {
    /**
     * There is no code field; the constant name alone identifies the source.
     */
    EAS,
    COSMIC
}
