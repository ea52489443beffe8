/*
 * Describes a read from the multidimensional store: the model and dataset, the members for each
 * dimension, the views, the dimensions to return, the options, and optional row and column member
 * combinations. The three-argument constructor is the base the others chain to. The setters for
 * memberInfo and selectDims turn null into empty collections, so those two are never null.
 * viewMap, options and the combination fields keep whatever is set, including null.
 */
package kd.epm.eb.olap.service.request;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 多维数据查询请求：体系、数据集、各维度成员、维度视图、返回的维度，以及按行（列）成员组合的查询
 */
public class QueryRequest {

    private Long modelId;

    private Long datasetId;

    /** 维度编码 -> 成员编码 */
    private Map<String, Set<String>> memberInfo = new HashMap<>(16);

    /** 维度编码 -> 视图id；为 null 时运算取规则的视图 */
    private Map<String, Long> viewMap;

    /** 返回的维度，空时返回数据集的全部维度 */
    private List<String> selectDims = new ArrayList<>(16);

    private Options options = new Options();

    /**
     * Dimensions of the row member combinations held in rowMemberRelList; both fields stay null
     * unless set.
     */
    private List<String> rowMemberRelDims;

    private List<String[]> rowMemberRelList;

    /**
     * Column counterparts of the row combination fields; they are also null unless set.
     */
    private List<String> colMemberRelDims;

    private List<String[]> colMemberRelList;

    public QueryRequest() {
    }

    public QueryRequest(Long modelId, Long datasetId, Map<String, Set<String>> memberInfo) {
        this.modelId = modelId;
        this.datasetId = datasetId;
        // Uses the setter so that a null member map becomes an empty map.
        setMemberInfo(memberInfo);
    }

    public QueryRequest(Long modelId, Long datasetId, Map<String, Long> viewMap, Map<String, Set<String>> memberInfo, List<String> selectDims) {
        this(modelId, datasetId, memberInfo);
        setViewMap(viewMap);
        // A null selectDims becomes an empty list, which, per the field comment, means all
        // dimensions of the dataset are returned.
        setSelectDims(selectDims);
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

    public Map<String, Set<String>> getMemberInfo() {
        return memberInfo;
    }

    public void setMemberInfo(Map<String, Set<String>> memberInfo) {
        this.memberInfo = memberInfo == null ? new HashMap<>(16) : memberInfo;
    }

    public Map<String, Long> getViewMap() {
        return viewMap;
    }

    public void setViewMap(Map<String, Long> viewMap) {
        this.viewMap = viewMap;
    }

    public List<String> getSelectDims() {
        return selectDims;
    }

    public void setSelectDims(List<String> selectDims) {
        this.selectDims = selectDims == null ? new ArrayList<>(16) : selectDims;
    }

    public Options getOptions() {
        return options;
    }

    public void setOptions(Options options) {
        // No null guard here, unlike setMemberInfo; code reading getOptions must allow for null
        // after this call.
        this.options = options;
    }

    public List<String> getRowMemberRelDims() {
        return rowMemberRelDims;
    }

    public void setRowMemberRelDims(List<String> rowMemberRelDims) {
        this.rowMemberRelDims = rowMemberRelDims;
    }

    public List<String[]> getRowMemberRelList() {
        return rowMemberRelList;
    }

    public void setRowMemberRelList(List<String[]> rowMemberRelList) {
        this.rowMemberRelList = rowMemberRelList;
    }

    public List<String> getColMemberRelDims() {
        return colMemberRelDims;
    }

    public void setColMemberRelDims(List<String> colMemberRelDims) {
        this.colMemberRelDims = colMemberRelDims;
    }

    public List<String[]> getColMemberRelList() {
        return colMemberRelList;
    }

    public void setColMemberRelList(List<String[]> colMemberRelList) {
        this.colMemberRelList = colMemberRelList;
    }
}
