/*
 * Keeps the analysis context and the save-data context per thread in ThreadLocals. Each set should
 * be paired with the matching clear, for example in a finally block. A pooled thread otherwise
 * keeps the value, and a later task on that thread would see it. The getters return null when
 * nothing is set.
 */
package kd.epm.eb.common.olapdao;

/**
 * 线程内的 OLAP 上下文：分析画布上下文与写数上下文
 */
public class OlapContext {

    private static final ThreadLocal<AnalysisContext> ANALYSIS_CONTEXT = new ThreadLocal<>();
    private static final ThreadLocal<SaveDataContext> SAVE_DATA_CONTEXT = new ThreadLocal<>();

    public static AnalysisContext getAnalysisContext() {
        return ANALYSIS_CONTEXT.get();
    }

    public static void setAnalysisContext(AnalysisContext context) {
        ANALYSIS_CONTEXT.set(context);
    }

    public static void clearAnalysisContext() {
        ANALYSIS_CONTEXT.remove();
    }

    public static SaveDataContext getSaveDataContext() {
        return SAVE_DATA_CONTEXT.get();
    }

    public static void setSaveDataContext(SaveDataContext context) {
        SAVE_DATA_CONTEXT.set(context);
    }

    public static void clearSaveDataContext() {
        SAVE_DATA_CONTEXT.remove();
    }
}
