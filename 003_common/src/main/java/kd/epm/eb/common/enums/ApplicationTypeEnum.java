/*
 * Maps application numbers and report-type indexes to application kinds, and gives each kind a
 * localized display name. getEnumByNumber returns BGMD for an empty number. It then uses
 * NewEbAppUtil with the form view to choose between BGRP and BGMD, or between EB and BG, before it
 * scans the constants. If nothing matches, it retries with the app id that AppUtil gets from the
 * form view. getEnumByIndex looks up by index and throws for an unknown index. Index and appnum
 * can be changed through setters, and every caller shares the same constants, so a change is seen
 * by all later lookups.
 */
package kd.epm.eb.common.enums;

import java.util.ArrayList;
import java.util.List;

import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.util.StringUtils;
import kd.epm.eb.common.utils.AppUtil;
import kd.epm.eb.common.utils.NewEbAppUtil;
import kd.sdk.annotation.SdkDeprecated;

import org.jetbrains.annotations.NotNull;

public enum ApplicationTypeEnum {

    /**
     * EB and BG share appnum "eb" and the same label. The scan in getEnumByNumber meets EB first,
     * so "eb" becomes BG only through the new-app check.
     */
    EB(getEB(), "4", "eb"),
    BG(getBG(), "6", "eb"),
    BGBD(getBGBD(), "9", "bgbd"),
    BGMD(getBGMD(), "7", "bgmd"),
    BGM(getBGM(), "10", "bgm"),
    BGC(getBGC(), "11", "bgc"),

    BGRP(getBGRP(), "12", "bgrp"), // 员工服务云
    WF(getWF(), "13", "wftask"),

    /**
     * WF and WF2 share one label bridge, but their index ("13" vs "14") and appnum ("wftask" vs
     * "wf") differ.
     */
    WF2(getWF(), "14", "wf");

    private MultiLangEnumBridge name;
    private String index;
    private String appnum;

    /**
     * Taken once from values() at class initialization, so getEnumByIndex reuses one array instead
     * of cloning a new one on each call.
     */
    private final static ApplicationTypeEnum[] values = values();


    ApplicationTypeEnum(MultiLangEnumBridge name, String index, String appnum) {
        this.name = name;
        this.index = index;
        this.appnum = appnum;
    }

    /**
     * Gives each constant's appnum in declaration order, so duplicates appear: "eb" is listed
     * twice, once for EB and once for BG.
     */
    public static List<String> getAllAppnum(){
        ApplicationTypeEnum[] values = values();
        List<String> appNums = new ArrayList<>(values.length);
        for (ApplicationTypeEnum app : values) {
            appNums.add(app.getAppnum());
        }
        return appNums;
    }

    public String getName() {
        return name.loadKDString();
    }

    public String getIndex() {
        return index;
    }
    @SdkDeprecated
    public String getAppnum() {
        return appnum;
    }

    /**
     * Changes the appnum of the shared constant, which alters what getEnumByNumber and
     * getAllAppnum return for everyone afterwards.
     */
    public void setAppnum(String appnum) {
        this.appnum = appnum;
    }

    public void setIndex(String index) {
        this.index = index;
    }

    public static ApplicationTypeEnum getEnumByNumber(String appNum) {
        return getEnumByNumber(appNum, null);
    }

    /**
     * The form view is only passed on to NewEbAppUtil and AppUtil. The one-argument overload
     * passes null here.
     */
    public static ApplicationTypeEnum getEnumByNumber(String appNum, IFormView formView) {
        if (StringUtils.isEmpty(appNum)) {
            return BGMD;
        }

        // 员工服务云控制申报在不满足条件时，归类为企业绩效云预算体系申报
        if (BGRP.getAppnum().equals(appNum)) {
            // "bgrp" resolves to BGRP only when the special-app check passes; otherwise it is
            // counted as BGMD.
            return NewEbAppUtil.isSpecialBGRPApp(formView) ? BGRP : BGMD;
        }

        // EB与BG应用编码相同，新预算应用时归类为BG
        if (EB.appnum.equals(appNum) && NewEbAppUtil.isNewEbApp(formView)) {
            return BG;
        }

        for (ApplicationTypeEnum typeEnum : values()) {
            if (appNum.equals(typeEnum.appnum)) {
                return typeEnum;
            }
        }

        // Fallback for an unknown number: it recurses with the form view's app id but drops the
        // form view. An empty id ends at the first branch, which returns BGMD.
        return getEnumByNumber(AppUtil.getAppId(formView));
    }

    /**
     * Matches on the exact index string, e.g. "11" gives BGC. An index no constant has, such as
     * "5", throws KDBizException.
     */
    public static ApplicationTypeEnum getEnumByIndex(@NotNull String index) {
        for (ApplicationTypeEnum typeEnum : values) {
            if (index.equals(typeEnum.index)) {
                return typeEnum;
            }
        }
        throw new KDBizException("error ApplicationTypeEnum index : " + index);
    }


    /**
     * Both workflow kinds, WF and WF2, count as EB here, while BG does not.
     */
    public static boolean isEB(ApplicationTypeEnum app) {
        return EB == app || WF == app || WF2 == app;
    }

    public static boolean isNewBG(ApplicationTypeEnum app){
        return BG == app;
    }

    /**
     * The string form checks report-type indexes: "4", "13" and "14" give true, and BG's "6" gives
     * false.
     */
    public static boolean isEB(String reportType) {
        return EB.getIndex().equals(reportType) || WF.getIndex().equals(reportType) || WF2.getIndex().equals(reportType);
    }

    public static boolean isBGMD(String reportType) {
        return BGMD.getIndex().equals(reportType);
    }

    private static MultiLangEnumBridge getEB(){
        return new MultiLangEnumBridge("费用预算", "ApplicationTypeEnum_3", "epm-eb-common");
    }

    private static MultiLangEnumBridge getBG(){
        return new MultiLangEnumBridge("费用预算", "ApplicationTypeEnum_3", "epm-eb-common");
    }

    private static MultiLangEnumBridge getBGBD(){
        return new MultiLangEnumBridge("企业绩效云基础资料", "ApplicationTypeEnum_6", "epm-eb-common");
    }

    private static MultiLangEnumBridge getBGMD(){
        return new MultiLangEnumBridge("企业绩效云预算体系", "ApplicationTypeEnum_7", "epm-eb-common");
    }

    private static MultiLangEnumBridge getBGM(){
        return new MultiLangEnumBridge("企业绩效云全面预算", "ApplicationTypeEnum_8", "epm-eb-common");
    }

    private static MultiLangEnumBridge getBGC(){
        return new MultiLangEnumBridge("企业绩效云预算控制", "ApplicationTypeEnum_9", "epm-eb-common");
    }

    private static MultiLangEnumBridge getBGRP(){
        return new MultiLangEnumBridge("员工服务云预算申报", "ApplicationTypeEnum_11", "epm-eb-common");
    }

    private static MultiLangEnumBridge getWF(){
        return new MultiLangEnumBridge("工作流", "ApplicationTypeEnum_10", "epm-eb-common");
    }

}
