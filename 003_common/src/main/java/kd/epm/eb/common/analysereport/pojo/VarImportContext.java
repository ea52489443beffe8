package kd.epm.eb.common.analysereport.pojo;

/**
 * Context of an import of analysis report variables, kept for the current thread.
 */
public class VarImportContext {
}
