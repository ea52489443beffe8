/*
 * Serializable state of a canvas table component: its model and dataset ids, the cells edited on
 * the page, and the changed member combinations that wait to be published. Only changeMembers can
 * be replaced after the object is built; the other fields are only read here.
 */
package kd.epm.eb.business.analysiscanvas.model;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONArray;

/**
 * 画布表格组件：体系、数据集、页面上改过的单元格（data 为单元格、view 为视图）与待发布的变更成员组合
 * （各维度成员，另有 _v 值、_t 变更时间、_vw 视图）
 */
public class ReportModel implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long model;

    private Long dataset;

    private List<Map<String, JSONArray>> changeCells;

    private List<Map<String, Object>> changeMembers;

    public Long getModel() {
        return model;
    }

    public Long getDataset() {
        return dataset;
    }

    public List<Map<String, JSONArray>> getChangeCells() {
        return changeCells;
    }

    public List<Map<String, Object>> getChangeMembers() {
        return changeMembers;
    }

    public void setChangeMembers(List<Map<String, Object>> changeMembers) {
        this.changeMembers = changeMembers;
    }
}
