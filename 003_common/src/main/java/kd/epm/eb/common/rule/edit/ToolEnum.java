package kd.epm.eb.common.rule.edit;

public enum ToolEnum {
    IRR("0"),
    NPV("1"),
    PeriodShift("2"),
    GetName("3"),
    GetNumber("4"),
    YearValueFun("5");

    private final String code;

    ToolEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }

    public static ToolEnum getNumberAndGetNameFunctionBoolean(ToolEnum arg) {
        for (ToolEnum e : values()) {
            if (e.code.equals(String.valueOf(arg))) {
                return e;
            }
        }
        return null;
    }

    public static ToolEnum rangeFunctionBoolean(ToolEnum arg) {
        for (ToolEnum e : values()) {
            if (e.code.equals(String.valueOf(arg))) {
                return e;
            }
        }
        return null;
    }
}
