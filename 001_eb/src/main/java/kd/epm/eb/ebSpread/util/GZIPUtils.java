package kd.epm.eb.ebSpread.util;

public class GZIPUtils {
}
