/*
 * Describes a write of cells into one model's dataset, together with the view map, the fixed
 * members, the write-permission flag and the options. Unlike QueryRequest, its setters apply no
 * null guards, so the cell list and the fixed member list become null if null is set.
 */
package kd.epm.eb.olap.service.request;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.epm.eb.common.olapdao.BGCell;
import kd.epm.eb.common.olapdao.FixMember;

/**
 * 多维数据保存请求
 */
public class SaveRequest {

    private Long modelId;

    private Long datasetId;

    /**
     * Starts as an empty list; the three-argument constructor replaces it with the list passed in,
     * including null.
     */
    private List<BGCell> datas = new ArrayList<>(16);

    /**
     * Null until set, unlike the view map inside Options, which starts empty.
     */
    private Map<String, Long> viewMap;

    /** 写入时固定的维度成员，空时按单元格自身的成员写入 */
    private List<FixMember> fixMemberList = new ArrayList<>(4);

    /** 是否校验写权限 */
    private boolean validPerm = true;

    /**
     * Each request gets its own Options, so changes do not leak to other requests unless an
     * instance is shared through setOptions.
     */
    private Options options = new Options();

    public SaveRequest() {
    }

    public SaveRequest(Long modelId, Long datasetId, List<BGCell> datas) {
        this.modelId = modelId;
        this.datasetId = datasetId;
        setDatas(datas);
    }

    public Long getModelId() {
        return modelId;
    }

    public void setModelId(Long modelId) {
        this.modelId = modelId;
    }

    public Long getDatasetId() {
        return datasetId;
    }

    public void setDatasetId(Long datasetId) {
        this.datasetId = datasetId;
    }

    public List<BGCell> getDatas() {
        return datas;
    }

    public void setDatas(List<BGCell> datas) {
        this.datas = datas;
    }

    public Map<String, Long> getViewMap() {
        return viewMap;
    }

    public void setViewMap(Map<String, Long> viewMap) {
        this.viewMap = viewMap;
    }

    public List<FixMember> getFixMemberList() {
        return fixMemberList;
    }

    public void setFixMemberList(List<FixMember> fixMemberList) {
        this.fixMemberList = fixMemberList;
    }

    public boolean isValidPerm() {
        return validPerm;
    }

    public void setValidPerm(boolean validPerm) {
        this.validPerm = validPerm;
    }

    public Options getOptions() {
        return options;
    }

    public void setOptions(Options options) {
        this.options = options;
    }
}
