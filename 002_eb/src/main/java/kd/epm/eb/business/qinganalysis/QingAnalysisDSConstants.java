/*
 * Holds the status codes a data source stores as text.
 */
package kd.epm.eb.business.qinganalysis;

/**
 * 轻分析数据源常量
 */
public class QingAnalysisDSConstants {

    /**
     * 数据源状态（eb_qinganalysisds.status）：保存、已发布、已停用
     */
    public enum Status {
        /**
         * Persist and compare getValue(), not name() or ordinal().
         */
        SAVE("0"),
        PUBLISH("1"),
        DISABLE("2");

        private final String value;

        Status(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }
}
