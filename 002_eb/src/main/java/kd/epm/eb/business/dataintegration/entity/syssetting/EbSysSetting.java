/*
 * Settings for a budget-system source: dataset, dimension, view and filter fields.
 */
package kd.epm.eb.business.dataintegration.entity.syssetting;

/**
 * 预算体系来源的设置：数据集、维度、视图及过滤字段
 */
public class EbSysSetting extends SysSettingInfo {

    private static final long serialVersionUID = 1L;

    private Long dataset;
    private Long dim;
    private Long view;
    /**
     * The array is handed out as stored, and a clone from the parent's clone shares it with the
     * original.
     */
    private String[] filterFields;

    public Long getDataset() {
        return dataset;
    }

    public void setDataset(Long dataset) {
        this.dataset = dataset;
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

    public String[] getFilterFields() {
        return filterFields;
    }

    public void setFilterFields(String[] filterFields) {
        this.filterFields = filterFields;
    }

}
