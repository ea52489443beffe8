/*
 * Serializable mutable holder of four strings (a dimension number, a format, a prefix and a
 * suffix), each stored and returned unchanged with no checks; all are null until set.
 */
package kd.epm.eb.common.reportprocess.entity.dto;

public class FixReportTotalTitleFormatDto implements java.io.Serializable {

    /**
     * The fixed version id keeps serialized instances readable across builds while the fields stay
     * compatible.
     */
    private static final long serialVersionUID = 1L;

    private String dimNumber;
    private String format;
    private String prefix;
    private String suffix;

    public FixReportTotalTitleFormatDto() {
    }

    public String getDimNumber() {
        return dimNumber;
    }

    public String getFormat() {
        return format;
    }

    public String getPrefix() {
        return prefix;
    }

    public String getSuffix() {
        return suffix;
    }

    public void setDimNumber(String dimNumber) {
        this.dimNumber = dimNumber;
    }

    public void setFormat(String format) {
        this.format = format;
    }

    public void setPrefix(String prefix) {
        this.prefix = prefix;
    }

    public void setSuffix(String suffix) {
        this.suffix = suffix;
    }
}
