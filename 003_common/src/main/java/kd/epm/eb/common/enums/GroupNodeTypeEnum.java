package kd.epm.eb.common.enums;

public enum GroupNodeTypeEnum {
    EXPEND("0"),
    COLLAPSE("1"),
    NONE("2");

    private final String index;

    GroupNodeTypeEnum(String index) {
        this.index = index;
    }

    public String getIndex() {
        return index;
    }
}
