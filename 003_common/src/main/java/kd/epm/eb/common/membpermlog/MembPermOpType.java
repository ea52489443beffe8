/*
 * Kinds of member permission change, stored as their lowercase value in the log's foptype column.
 */
package kd.epm.eb.common.membpermlog;

/**
 * How a member permission was changed.
 */
public enum MembPermOpType {
    SET("set"),
    IMPORT("import"),
    DELETE("delete");

    private final String value;

    MembPermOpType(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
