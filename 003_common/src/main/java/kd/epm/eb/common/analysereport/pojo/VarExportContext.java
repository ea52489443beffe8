package kd.epm.eb.common.analysereport.pojo;

/**
 * Context of an export of analysis report variables, kept for the current thread.
 */
public class VarExportContext {
}
