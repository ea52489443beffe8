package kd.epm.eb.common.ebcommon.common.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * 成员显示方式
 */
public enum MemberDisplayTypeEnum {
    NUMBER(0, "编码"),
    NAME(1, "名称"),
    NUMBERANDNAME(2, "编码+名称"),
    NAMEANDNUMBER(3, "名称+编码"),
    LONGNUMBER(4, "长编码"),
    LONGNAME(5, "长名称"),
    LONGNUMBERNAME(6, "长编码+名称"),
    LONGNAMENUMBER(7, "长名称+编码"),
    SIMPLENAME(8, "简称"),
    SIMNAMENUMBER(9, "简称+编码"),
    NUMBERSIMNAME(10, "编码+简称");

    public final int index;
    private final String name;

    MemberDisplayTypeEnum(int index, String name) {
        this.index = index;
        this.name = name;
    }

    public int getIndex() {
        return index;
    }

    /** Key of the report toolbar button that switches to this display type: "btn_" and the lower-case constant name. */
    public String getBtnKey() {
        return "btn_" + name().toLowerCase(java.util.Locale.ROOT);
    }

    public String getName() {
        // The resource key is the prefix plus the index, e.g. MemberDisplayTypeEnum_8 for
        // SIMPLENAME.
        return ResManager.loadKDString(name, "MemberDisplayTypeEnum_" + index, "epm-eb-common");
    }

    /**
     * The display type with the index; NAME when none has it.
     */
    public static MemberDisplayTypeEnum getMemberDisplayTypeByIndex(int index) {
        for (MemberDisplayTypeEnum e : values()) {
            if (e.index == index) {
                return e;
            }
        }
        // An unknown index gives NAME rather than null.
        return NAME;
    }
}
