/*
 * Pairs an original string with the string meant to replace it, as a serializable holder with
 * plain getters and setters; nothing here applies the replacement.
 */
package kd.epm.eb.business.erp.dto;

import java.io.Serializable;

public class SnapshotConfigInfo implements Serializable {
    private static final long serialVersionUID = 1L;

    private String originData;
    private String replaceData;

    public String getOriginData() {
        return originData;
    }

    public void setOriginData(String originData) {
        this.originData = originData;
    }

    public String getReplaceData() {
        return replaceData;
    }

    public void setReplaceData(String replaceData) {
        this.replaceData = replaceData;
    }
}
