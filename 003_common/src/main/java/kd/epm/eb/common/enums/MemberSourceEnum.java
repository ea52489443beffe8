/*
 * Eight member sources with string indexes "0" to "7", which getEnumByIndex turns back into
 * constants; the codes differ from the dimensionEnums enum of the same name, where "2" is
 * ANALYZE_VIEW.
 */
package kd.epm.eb.common.enums;

/**
 * 成员来源（字段 membersource），与视图成员来源 ViewMemberSourceEnum 同一套编码
 */
public enum MemberSourceEnum {
    /** 预置 */
    PRESET("0"),
    /** 内部引用 */
    INNER_REF("1"),
    /** 不可见的业务成员 */
    COSMIC_INVISIBLE("2"),
    /** 新增 */
    ADD("3"),
    /** 外部引用 */
    OUTER_REF("4"),
    /** 文件导入 */
    FILE_IMPORT("5"),
    /** 系统导入 */
    SYSTEM_IMPORT("6"),
    /** 分析视图 */
    ANALYZE_VIEW("7");

    private final String index;

    MemberSourceEnum(String index) {
        this.index = index;
    }

    public String getIndex() {
        return index;
    }

    public static MemberSourceEnum getEnumByIndex(String index) {
        for (MemberSourceEnum e : values()) {
            // A null or unknown index returns null, since equals never matches it.
            if (e.index.equals(index)) {
                return e;
            }
        }
        return null;
    }
}
