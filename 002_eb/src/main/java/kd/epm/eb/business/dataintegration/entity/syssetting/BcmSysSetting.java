/*
 * Settings for a consolidation-report source: model, dimension and view, each held as a Long.
 */
package kd.epm.eb.business.dataintegration.entity.syssetting;

/**
 * 合并报表来源的设置：模型、维度及视图
 */
public class BcmSysSetting extends SysSettingInfo {

    private static final long serialVersionUID = 1L;

    /**
     * Like the other two fields, this is null until set.
     */
    private Long model;
    private Long dim;
    private Long view;

    public Long getModel() {
        return model;
    }

    public void setModel(Long model) {
        this.model = model;
    }

    public Long getDim() {
        return dim;
    }

    public void setDim(Long dim) {
        this.dim = dim;
    }

    public Long getView() {
        return view;
    }

    public void setView(Long view) {
        this.view = view;
    }

}
