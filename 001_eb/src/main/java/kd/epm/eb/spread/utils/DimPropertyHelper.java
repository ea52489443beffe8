package kd.epm.eb.spread.utils;

public class DimPropertyHelper {
}
