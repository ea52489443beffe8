package kd.epm.eb.ebSpread.common.util;

public class StringUtil {
}
