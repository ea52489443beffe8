package kd.epm.eb.common.dimension.dimensionrelation.pojo;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.epm.eb.common.dimension.dimensionrelation.DimRelation;

/**
 * Input of a member relation write: the model, the relation scheme, the column heads, the data rows
 * (one value per head) and the map from a head to the relation property it fills. With
 * checkHeadOnDataList the first data row repeats the heads and is checked against them.
 */
public class RelationWriteParam implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long modelId;
    private DimRelation dimRelation;
    /**
     * The heads and each data row line up by index: value i of a row is for head i.
     */
    private List<String> head = new ArrayList<>(16);
    private List<String[]> dataList = new ArrayList<>(16);
    /**
     * Keyed by head; the value is the relation property that the column fills.
     */
    private Map<String, String> propertyMap = new HashMap<>(16);
    /**
     * When true, the first entry of dataList repeats the heads rather than holding data.
     */
    private boolean checkHeadOnDataList;

    public Long getModelId() {
        return modelId;
    }

    public void setModelId(Long modelId) {
        this.modelId = modelId;
    }

    public DimRelation getDimRelation() {
        return dimRelation;
    }

    public void setDimRelation(DimRelation dimRelation) {
        this.dimRelation = dimRelation;
    }

    public List<String> getHead() {
        return head;
    }

    public void setHead(List<String> head) {
        this.head = head;
    }

    public List<String[]> getDataList() {
        return dataList;
    }

    public void setDataList(List<String[]> dataList) {
        this.dataList = dataList;
    }

    public Map<String, String> getPropertyMap() {
        return propertyMap;
    }

    public void setPropertyMap(Map<String, String> propertyMap) {
        this.propertyMap = propertyMap;
    }

    public boolean isCheckHeadOnDataList() {
        return checkHeadOnDataList;
    }

    public void setCheckHeadOnDataList(boolean checkHeadOnDataList) {
        this.checkHeadOnDataList = checkHeadOnDataList;
    }
}
