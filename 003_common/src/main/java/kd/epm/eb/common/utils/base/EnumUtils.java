package kd.epm.eb.common.utils.base;

/**
 * Enum lookups by name (getEnum(Class, String) gives null for an unknown or null name), as the
 * commons-lang3 EnumUtils does.
 */
public class EnumUtils extends org.apache.commons.lang3.EnumUtils {
}
