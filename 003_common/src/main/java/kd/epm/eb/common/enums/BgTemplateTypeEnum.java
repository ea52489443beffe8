package kd.epm.eb.common.enums;

public enum BgTemplateTypeEnum {
    EBFIX("EBFIX"),
    DYNAMIC("DYNAMIC");

    private final String number;

    BgTemplateTypeEnum(String number) {
        this.number = number;
    }

    public String getNumber() {
        return number;
    }
}
