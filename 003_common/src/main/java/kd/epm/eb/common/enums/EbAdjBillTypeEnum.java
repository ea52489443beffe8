/*
 * Defines the two kinds of budget adjustment bill, adjustment ("1") and transfer ("2"), each with
 * a localized label. getEnum compares the given number with each constant's number through the
 * project's StringUtils.equals and returns null when none matches.
 */
package kd.epm.eb.common.enums;

import kd.epm.eb.common.utils.StringUtils;
import kd.sdk.annotation.SdkDeprecated;

/**
 * 预算调整方式
 */
public enum EbAdjBillTypeEnum {

    adjust(getAdjust(),"1"),
    adjpst(getAdjpst(),"2");

    private MultiLangEnumBridge name;

    private static MultiLangEnumBridge getAdjpst(){
        return new MultiLangEnumBridge("预算调剂单", "EbAdjBillTypeEnum_1", "epm-eb-common");
    }

    private static MultiLangEnumBridge getAdjust(){
        return new MultiLangEnumBridge("预算调整单", "EbAdjBillTypeEnum_0", "epm-eb-common");
    }
    private String number;

    EbAdjBillTypeEnum(MultiLangEnumBridge name,String number) {
        this.name = name;
        this.number = number;
    }

    public String getName() {
        return name.loadKDString();
    }

    @SdkDeprecated
    public String getNumber() {
        return number;
    }

    /**
     * Scans in declaration order, e.g. "2" gives adjpst, and an unmatched number such as "3" gives
     * null.
     */
    public static EbAdjBillTypeEnum getEnum(String number){
        for (EbAdjBillTypeEnum value : EbAdjBillTypeEnum.values()) {
            if (StringUtils.equals(value.number, number)){
                return value;
            }
        }

        return null;
    }

}
