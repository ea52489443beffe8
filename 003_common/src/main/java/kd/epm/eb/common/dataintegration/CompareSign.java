package kd.epm.eb.common.dataintegration;

public enum CompareSign {
    not_in(),
    not_equals(),
    is_notnull();

}
