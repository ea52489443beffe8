/*
 * Describes how exported report files are named; the nested serializable FiledMember carries one
 * name part: its field code, its display name and whether it is selected, and only the code is
 * exposed through a getter.
 */
package kd.epm.eb.formplugin.report.excel;

import java.io.Serializable;

/**
 * 报表导出文件命名规则
 */
public class BgmReportExportFileRulePlugin {

    /**
     * 文件名称的组成字段：字段编码（如 entity.name、period.number、fixvalue）及其显示名称
     */
    public static class FiledMember implements Serializable {

        private static final long serialVersionUID = 1L;

        private String filedNumber;

        private String filedName;

        private boolean selected;

        public FiledMember(String filedNumber, String filedName, boolean selected) {
            this.filedNumber = filedNumber;
            this.filedName = filedName;
            this.selected = selected;
        }

        public String getFiledNumber() {
            return filedNumber;
        }
    }
}
