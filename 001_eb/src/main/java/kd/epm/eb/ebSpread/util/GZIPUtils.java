package kd.epm.eb.ebSpread.util;

/**
 * The spreadsheet code's name for the application's gzip helpers (compress, uncompress and their
 * Base64 forms); the work is done once, in kd.epm.eb.common.spread.util.GZIPUtils.
 */
public class GZIPUtils extends kd.epm.eb.common.spread.util.GZIPUtils {
}
