package kd.epm.eb.common.enums;

public enum ViewUsageEnum {
    EDIT("0");

    private final String index;

    ViewUsageEnum(String index) {
        this.index = index;
    }

    public String getIndex() {
        return index;
    }
}
