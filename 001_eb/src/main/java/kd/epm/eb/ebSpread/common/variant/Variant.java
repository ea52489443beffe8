package kd.epm.eb.ebSpread.common.variant;

public class Variant {
}
