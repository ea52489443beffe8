/*
 * Holds the outcome of a member-permission operation, used as the base for the import and export
 * results: a file URL, a status, an untyped payload and a row count. Every member is a plain
 * getter and setter with no checks.
 */
package kd.epm.eb.business.memberperm.args;

import kd.epm.eb.common.permission.enums.PermOpStatus;

/**
 * <p>
 * 成员权限 - 操作返回结果
 * </p>
 * 
 */
public class PermOpResult {

    private String fileUrl;

    private PermOpStatus status;

    /**
     * Typed as Object, so readers must cast it to whatever the producer stored.
     */
    private Object returnData;

    private int rowCount;

    public String getFileUrl() {
        return fileUrl;
    }

    public void setFileUrl(String fileUrl) {
        this.fileUrl = fileUrl;
    }

    public PermOpStatus getStatus() {
        return status;
    }

    public void setStatus(PermOpStatus status) {
        this.status = status;
    }

    public Object getReturnData() {
        return returnData;
    }

    public void setReturnData(Object returnData) {
        this.returnData = returnData;
    }


    public int getRowCount() {
        return rowCount;
    }

    public void setRowCount(int rowCount) {
        this.rowCount = rowCount;
    }
}
