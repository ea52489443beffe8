package kd.epm.eb.common.enums;

/**
 * Old kinds of member permission, mapped to DimMembPermType by DimMembPermHelper.
 */
public enum DataPermTypeEnum {
    READ,
    NOREAD,
    WRITE,
    NOWRITE,
    NEW,
    /**
     * Written as NoNEW, unlike the other NO constants; name() keeps this case.
     */
    NoNEW,
    EDIT,
    NOEDIT,
    DELETE,
    NODELETE,
    MANAGER,
    NOMANAGER
}
