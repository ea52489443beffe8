package kd.epm.eb.common.enums.dimensionEnums;

public enum ChangeTypeFormulaEnum {
;

}
