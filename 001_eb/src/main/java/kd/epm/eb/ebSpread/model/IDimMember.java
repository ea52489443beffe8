package kd.epm.eb.ebSpread.model;

public interface IDimMember {
}
