/*
 * Groups three enums, each mapping a constant to the string code stored in a form field. getValue
 * returns that code. FileType also carries the suffix that CellMappingService matches extensions
 * against.
 */
package kd.epm.eb.business.rpa;

/**
 * RPA集成常量
 */
public class RpaConstants {

    /**
     * 导出文件类型（方案 filetype 字段的取值），后缀为附件扩展名
     */
    public enum FileType {
        /**
         * Suffixes must be lowercase and carry no dot, because getWorkbookType compares them
         * against input normalised that way.
         */
        XLS("1", "xls"),
        XLSX("2", "xlsx");

        private final String value;
        private final String suffix;

        FileType(String value, String suffix) {
            this.value = value;
            this.suffix = suffix;
        }

        public String getValue() {
            return value;
        }

        public String getSuffix() {
            return suffix;
        }
    }

    /**
     * 集成导出类型（rpa集成 type 字段的取值）：excel包或csv压缩包
     */
    public enum ExportType {
        EXCEL("1"),
        ZIP("2");

        private final String value;

        ExportType(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }

    /**
     * 简群校验公式编写类型（公式 jqexaminetype 字段的取值）：行、列、普通
     */
    public enum JQExamineType {
        ROW("1"),
        COL("2"),
        NORMAL("3");

        private final String value;

        JQExamineType(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }
}
