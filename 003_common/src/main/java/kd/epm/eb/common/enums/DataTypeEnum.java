package kd.epm.eb.common.enums;

public enum DataTypeEnum {
    DATETP(),
    TXT(),
    ENUMTP(),
    UNCURRENCY(),
    CURRENCY();

}
