package kd.epm.eb.common.ebcommon.common.log;

/**
 * 排错辅助（同 kd.epm.eb.common.log.DebugHelper）
 */
public class DebugHelper extends kd.epm.eb.common.log.DebugHelper {
}
