package kd.epm.eb.common.enums;

public enum BgControlPeriodTypeEnum {
    MONTH("0", new MultiLangEnumBridge("MONTH", "BgControlPeriodTypeEnum_0", "epm-eb-common")),
    QUARTER("1", new MultiLangEnumBridge("QUARTER", "BgControlPeriodTypeEnum_1", "epm-eb-common")),
    HALFYEAR("2", new MultiLangEnumBridge("HALFYEAR", "BgControlPeriodTypeEnum_2", "epm-eb-common")),
    YEAR("3", new MultiLangEnumBridge("YEAR", "BgControlPeriodTypeEnum_3", "epm-eb-common"));

    private final String index;
    private final MultiLangEnumBridge name;

    BgControlPeriodTypeEnum(String index, MultiLangEnumBridge name) {
        this.index = index;
        this.name = name;
    }

    public String getIndex() {
        return index;
    }

    public String getName() {
        return name.loadKDString();
    }

    public static String getNameByValue(Integer arg) {
        for (BgControlPeriodTypeEnum e : values()) {
            if (e.index.equals(String.valueOf(arg))) {
                return e.name.loadKDString();
            }
        }
        return null;
    }

    public static String getNameByValue(int arg) {
        for (BgControlPeriodTypeEnum e : values()) {
            if (e.index.equals(String.valueOf(arg))) {
                return e.name.loadKDString();
            }
        }
        return null;
    }
}
