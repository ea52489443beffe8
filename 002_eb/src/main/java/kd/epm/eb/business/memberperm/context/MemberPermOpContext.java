/*
 * Holds the member-specific choices for one member permission import or export: the business
 * model, the permission group, the selected dimensions, and two flags that the handlers derive
 * from the model type. The handlers fill it in and then pass it to the table header builder.
 */
package kd.epm.eb.business.memberperm.context;

import java.util.List;

import kd.epm.eb.business.bailorg.entity.SimpleObject;
import kd.epm.eb.common.permission.enums.PermGroupEnum;

/**
 * description: 成员权限操作（导入/导出）上下文
 *
 */
public class MemberPermOpContext {

    /**
     * 业务模型ID
     */
    private Long bizModelId;

    /**
     * 权限分类
     */
    private PermGroupEnum permGroup;

    /**
     * 数据权限导入，需要业务模型模型
     */
    private boolean needBizModel;

    /**
     * 是否需要视图(默认不需要)
     */
    private boolean needViewCol = false;

    /**
     * 选择的维度
     */
    private List<SimpleObject> dimObjs;

    /**
     * Never returns null, because an unset business model id reads as 0. For example, the handlers
     * store null when the model is an EB model or the operation is a manage one, and this getter
     * then yields 0L.
     */
    public Long getBizModelId() {
        return (bizModelId == null) ? 0L : bizModelId;
    }

    public void setBizModelId(Long bizModelId) {
        this.bizModelId = bizModelId;
    }

    public PermGroupEnum getPermGroup() {
        return permGroup;
    }

    public void setPermGroup(PermGroupEnum permGroup) {
        this.permGroup = permGroup;
    }

    public boolean isNeedBizModel() {
        return needBizModel;
    }

    public void setNeedBizModel(boolean needBizModel) {
        this.needBizModel = needBizModel;
    }

    public List<SimpleObject> getDimObjs() {
        return dimObjs;
    }

    public void setDimObjs(List<SimpleObject> dimObjs) {
        this.dimObjs = dimObjs;
    }

    public boolean isNeedViewCol() {
        return needViewCol;
    }

    public void setNeedViewCol(boolean needViewCol) {
        this.needViewCol = needViewCol;
    }
}
