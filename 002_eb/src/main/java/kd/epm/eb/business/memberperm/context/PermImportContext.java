/*
 * Base class for permission import contexts; it adds the list of uploaded files to the shared
 * operation state.
 */
package kd.epm.eb.business.memberperm.context;

import java.util.List;

import kd.epm.eb.business.bailorg.entity.SimpleObject;

public class PermImportContext extends PermOpContext {
    /**
     * 上传的文件地址
     */
    private List<SimpleObject> fileUrls;

    public List<SimpleObject> getFileUrls() {
        return fileUrls;
    }

    public void setFileUrls(List<SimpleObject> fileUrls) {
        this.fileUrls = fileUrls;
    }
}
