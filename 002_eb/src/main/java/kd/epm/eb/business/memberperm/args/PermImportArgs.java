/*
 * Carries the data for one member-permission import: the sheet being read, the uploaded file
 * reference, a total row count, and the rows collected for saving.
 */
package kd.epm.eb.business.memberperm.args;

import java.util.ArrayList;
import java.util.List;

import kd.epm.eb.business.bailorg.entity.SimpleObject;
import kd.epm.eb.business.billimpexp.XSBGSheet;

/**
 * <p>
 * 成员权限 - 导入参数封装
 * </p>
 * 
 */
public class PermImportArgs {

    // 待保存的数据
    private List saveList = new ArrayList<>(16);

    /**
     * Total rows in the import, as set by the caller.
     */
    private int allRowCount;

    private XSBGSheet sheet;

    private SimpleObject fileUrl;

    public SimpleObject getFileUrl() {
        return fileUrl;
    }

    public void setFileUrl(SimpleObject fileUrl) {
        this.fileUrl = fileUrl;
    }

    public List getSaveList() {
        return saveList;
    }

    /**
     * Replaces the list that was made up front; passing null leaves getSaveList returning null.
     */
    public void setSaveList(List saveList) {
        this.saveList = saveList;
    }

    public XSBGSheet getSheet() {
        return sheet;
    }

    public void setSheet(XSBGSheet sheet) {
        this.sheet = sheet;
    }

    public int getAllRowCount() {
        return allRowCount;
    }

    public void setAllRowCount(int allRowCount) {
        this.allRowCount = allRowCount;
    }
}
