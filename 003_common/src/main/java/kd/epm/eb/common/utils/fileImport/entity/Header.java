/*
 * Serializable column heading of an import template. The heading text and tips are fixed at
 * construction, while the member field is optional and stays null with the two-argument
 * constructor.
 */
package kd.epm.eb.common.utils.fileImport.entity;

import java.io.Serializable;

/**
 * 导入模板的列头：列名与提示
 */
public class Header implements Serializable {
    private static final long serialVersionUID = 1L;

    private final String header;
    private final String tips;
    /** The member field this column holds (such as "isleaf" or "disable"); empty when none. */
    private String columnNum;

    public Header(String header, String tips) {
        this.header = header;
        this.tips = tips;
    }

    public Header(String header, String tips, String columnNum) {
        this(header, tips);
        this.columnNum = columnNum;
    }

    public String getHeader() {
        return header;
    }

    public String getTips() {
        return tips;
    }

    public String getColumnNum() {
        return columnNum;
    }
}
