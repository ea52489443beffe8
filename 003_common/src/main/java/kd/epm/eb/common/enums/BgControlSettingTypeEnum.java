/*
 * Lists budget control modes. Each mode has a localized name, a string number that equals the
 * constant name, and an integer index. The indexes do not follow declaration order and skip 14;
 * for example HALFYEAR is 12, while YEAR, declared after it, is 3. valueOf(int) and getNameByValue
 * scan the constants by index. validateRelation checks a control-type index against the allowed
 * period-classification indexes in relationMap. When the pair is not allowed, it builds a
 * localized message listing the allowed period names from BgControlPeriodTypeEnum.
 */
package kd.epm.eb.common.enums;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.util.CollectionUtils;
import kd.sdk.annotation.SdkDeprecated;

public enum BgControlSettingTypeEnum {

    MONTH(getMONTH(), "MONTH", 1),
    QUARTER(getQUARTER(), "QUARTER", 2),
    /**
     * Lookups go by this index (12), not by declaration position.
     */
    HALFYEAR(getHALFYEAR(), "HALFYEAR", 12),
    YEAR(getYEAR(), "YEAR", 3),
    MONTH_ADDUP(getMONTH_ADDUP(), "MONTH_ADDUP", 4),
    QUARTER_ADDUP(getQUARTER_ADDUP(), "QUARTER_ADDUP", 5),
    HALFYEAR_ADDUP(getHALFYEAR_ADDUP(), "HALFYEAR_ADDUP", 13),
    MONTH_HALFYEAR_ADDUP(getMONTH_HALFYEAR_ADDUP(), "MONTH_HALFYEAR_ADDUP", 6),
    QUARTER_HALFYEAR_ADDUP(getQUARTER_HALFYEAR_ADDUP(), "QUARTER_HALFYEAR_ADDUP", 7),
    MONTH_QUARTER_ADDUP(getMONTH_QUARTER_ADDUP(), "MONTH_QUARTER_ADDUP", 8),
    YEAR_MODEL_ADDIP(getYEAR_MODEL_ADDIP(), "YEAR_MODEL_ADDIP", 9),
    QUARTER_MODEL_ADDUP(getQUARTER_MODEL_ADDUP(), "QUARTER_MODEL_ADDUP", 10),
    MONTH_MODEL_ADDUP(getMONTH_MODEL_ADDUP(), "MONTH_MODEL_ADDUP", 11),
    MONTH_BY_YEAR_CURR_GROSS(getMONTH_BY_YEAR_CURR_GROSS(), "MONTH_BY_YEAR_CURR_GROSS", 15),
    QUARTER_BY_YEAR_CURR_GROSS(getQUARTER_BY_YEAR_CURR_GROSS(), "QUARTER_BY_YEAR_CURR_GROSS", 16),
    HALFYEAR_BY_YEAR_CURR_GROSS(getHALFYEAR_BY_YEAR_CURR_GROSS(), "HALFYEAR_BY_YEAR_CURR_GROSS", 17),
    ;

	private MultiLangEnumBridge name = null;
	private String number = null;
    private int index = 0;
    /**
     * Maps a control-type index to its allowed period-classification indexes. getRelationMap fills
     * it on first use.
     */
    private static final Map<Integer, List<Integer>> relationMap = Maps.newHashMap();

	BgControlSettingTypeEnum(MultiLangEnumBridge name, String number, int index) {
		this.name = name;
		this.number = number;
        this.index = index;
	}

    private static MultiLangEnumBridge getMONTH(){
        return new MultiLangEnumBridge("按月控制", "BgControlSettingTypeEnum_0", "epm-eb-common");
    }

    private static MultiLangEnumBridge getQUARTER(){
        return new MultiLangEnumBridge("按季控制", "BgControlSettingTypeEnum_1", "epm-eb-common");
    }

    private static MultiLangEnumBridge getHALFYEAR(){
        return new MultiLangEnumBridge("按半年控制", "BgControlSettingTypeEnum_2", "epm-eb-common");
    }

    private static MultiLangEnumBridge getYEAR(){
        return new MultiLangEnumBridge("年度总量", "BgControlSettingTypeEnum_17", "epm-eb-common");
    }

    private static MultiLangEnumBridge getMONTH_ADDUP(){
        return new MultiLangEnumBridge("按月累计（年度）", "BgControlSettingTypeEnum_4", "epm-eb-common");
    }

    private static MultiLangEnumBridge getQUARTER_ADDUP(){
        return new MultiLangEnumBridge("按季累计","BgControlSettingTypeEnum_5", "epm-eb-common");
    }

    private static MultiLangEnumBridge getHALFYEAR_ADDUP(){
        return new MultiLangEnumBridge("按半年累计", "BgControlSettingTypeEnum_16", "epm-eb-common");
    }

    private static MultiLangEnumBridge getMONTH_HALFYEAR_ADDUP(){
        return new MultiLangEnumBridge("按月累计（半年）", "BgControlSettingTypeEnum_6", "epm-eb-common");
    }

    private static MultiLangEnumBridge getQUARTER_HALFYEAR_ADDUP(){
        return new MultiLangEnumBridge("半年内季累计","BgControlSettingTypeEnum_7", "epm-eb-common");
    }

    private static MultiLangEnumBridge getMONTH_QUARTER_ADDUP(){
        return new MultiLangEnumBridge("按月累计（季度）","BgControlSettingTypeEnum_8", "epm-eb-common");
    }

    private static MultiLangEnumBridge getYEAR_MODEL_ADDIP(){
        return new MultiLangEnumBridge("体系内年累计", "BgControlSettingTypeEnum_9", "epm-eb-common");
    }

    private static MultiLangEnumBridge getQUARTER_MODEL_ADDUP(){
        return new MultiLangEnumBridge("体系内季累计", "BgControlSettingTypeEnum_10", "epm-eb-common");
    }

    private static MultiLangEnumBridge getMONTH_MODEL_ADDUP(){
        return new MultiLangEnumBridge("体系内月累计", "BgControlSettingTypeEnum_11", "epm-eb-common");
    }

    private static MultiLangEnumBridge getMONTH_BY_YEAR_CURR_GROSS(){
        return new MultiLangEnumBridge("当前年按月总量到当前","BgControlSettingTypeEnum_12", "epm-eb-common");
    }
    private static MultiLangEnumBridge getQUARTER_BY_YEAR_CURR_GROSS(){
        return new MultiLangEnumBridge("当前年按季度总量到当前","BgControlSettingTypeEnum_15", "epm-eb-common");
    }
    private static MultiLangEnumBridge getHALFYEAR_BY_YEAR_CURR_GROSS(){
        return new MultiLangEnumBridge("当前年按半年总量到当前","BgControlSettingTypeEnum_18", "epm-eb-common");
    }



	public String getName() {
		return name.loadKDString();
	}
    @SdkDeprecated
	public String getNumber() {
		return number;
	}
    public int getIndex() {
        return index;
    }
    /**
     * Overloads the built-in valueOf(String) with an index lookup. It returns null when no
     * constant has the index, e.g. 14.
     */
    public static BgControlSettingTypeEnum valueOf(int value) {
        for (BgControlSettingTypeEnum typeEnum : BgControlSettingTypeEnum.values()) {
            if (typeEnum.getIndex() == value) {
                return typeEnum;
            }
        }
        return null;
    }

    /**
     * Unlike valueOf(int), it returns an empty string rather than null for an unknown index.
     */
    public static String getNameByValue(int value){
        for(BgControlSettingTypeEnum bgControlSettingTypeEnum : BgControlSettingTypeEnum.values()){
            if(bgControlSettingTypeEnum.getIndex() == value){
                return bgControlSettingTypeEnum.getName();
            }
        }
        return "";
    }

    private static Map<Integer, List<Integer>> getRelationMap() {
        // Filled only while empty, so later calls reuse the same entries. Only control-type
        // indexes 1 to 5 get rules.
        if (relationMap.size() < 1) {
            relationMap.put(1, Lists.newArrayList(1));
            relationMap.put(2, Lists.newArrayList(1, 2));
            relationMap.put(3, Lists.newArrayList(1, 2, 3));
            relationMap.put(4, Lists.newArrayList(1));
            relationMap.put(5, Lists.newArrayList(1, 2));
        }
        return relationMap;
    }

    public static String validateRelation(int controlTypeValue, int periodClassifyValue){
        List<Integer> periodClassifyList = getRelationMap().get(controlTypeValue);
        // A control type with no entry, such as HALFYEAR (12), is not restricted, and an allowed
        // pair also gives "". Example: control type 2 (QUARTER) with period 3 finds the list [1,
        // 2] without 3, so a message is built.
        if (CollectionUtils.isEmpty(periodClassifyList) || periodClassifyList.contains(periodClassifyValue)) {
            return "";
        }

        String controlTypeName = getNameByValue(controlTypeValue);
        StringBuilder periodClassifyName = new StringBuilder();
        // Each allowed period name is followed by a comma; for control type 2 this gives the names
        // of periods 1 and 2, then a trailing comma.
        for (Integer classifyValue : periodClassifyList) {
            periodClassifyName.append(BgControlPeriodTypeEnum.getNameByValue(classifyValue)).append(',');
        }
        // Removes the trailing comma. The list is non-empty at this point, so there is always one
        // comma to remove.
        if (periodClassifyName.length() > 0) {
            periodClassifyName.deleteCharAt(periodClassifyName.length() - 1);
        }

        // %1 takes the control-mode name and %2 the comma-joined list of allowed period names.
        return ResManager.loadResFormat("控制方式：'%1',只能选择的区间明细分类为：'%2'",
                "BgControlSettingTypeEnum_13", "epm-eb-common", controlTypeName, periodClassifyName);
    }

    /**
     * Matches on the number strings of the three monthly running-total modes (year, half-year and
     * quarter). MONTH_MODEL_ADDUP is not included, and a null argument gives false.
     */
    public static Boolean isMonthAddUp(String controlType) {
        return Lists.newArrayList(MONTH_ADDUP.getNumber(), MONTH_HALFYEAR_ADDUP.getNumber(), MONTH_QUARTER_ADDUP.getNumber()).contains(controlType);
    }

}
