package kd.epm.eb.spread.utils;

public class SpreadDisposeUtils {
}
