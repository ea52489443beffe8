package kd.epm.eb.common.ebcommon.common.enums;

/**
 * Application a user choice belongs to, saved by its index in the "application" field of
 * epm_userselect. The indexes are those of kd.epm.eb.common.enums.ApplicationTypeEnum.
 */
public enum ApplicationTypeEnum {
    EB("4", "eb"),
    /**
     * EB and BG share appnum eb, so only the index tells them apart.
     */
    BG("6", "eb"),
    BGBD("9", "bgbd"),
    BGMD("7", "bgmd"),
    BGM("10", "bgm"),
    BGC("11", "bgc"),
    BGRP("12", "bgrp"),
    WF("13", "wftask"),
    WF2("14", "wf");

    public final String index;
    public final String appnum;

    ApplicationTypeEnum(String index, String appnum) {
        this.index = index;
        this.appnum = appnum;
    }

    /**
     * The application with the index; null when none has it.
     */
    public static ApplicationTypeEnum getApplication(String index) {
        for (ApplicationTypeEnum app : values()) {
            // An exact string match. A null index matches none and gives null.
            if (app.index.equals(index)) {
                return app;
            }
        }
        return null;
    }
}
