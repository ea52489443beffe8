package kd.epm.eb.common.enums;

public enum RangeMappingEnum {
    ALL_EXCLUDE("0");

    private final String index;

    RangeMappingEnum(String index) {
        this.index = index;
    }

    public String getIndex() {
        return index;
    }
}
