/*
 * Serializable bean holding the parsed data JSON of a light-analysis data source. Each list starts
 * empty with capacity 8, and dimensionViews starts as an empty JSONObject. Each setter replaces
 * its field outright, so a setter given null makes the matching getter return null. The getters
 * hand back the live collections, so a caller that adds to a returned list changes this model.
 */
package kd.epm.eb.business.qinganalysis.model;

import com.alibaba.fastjson.JSONObject;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * 轻分析数据源的数据模型（eb_qinganalysisds.data 的 json）：文本字段、隐藏字段（固定成员）、
 * 组成数值字段的维度、数值字段配置及各维度使用的视图（维度编码 -> 视图id）
 */
public class DsDataModel implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * Initialised here so that a model built by the no-arg constructor returns empty lists rather
     * than null. A model deserialised from JSON that lacks the key also keeps these defaults.
     */
    private List<DimensionDto> textFields = new ArrayList<>(8);
    private List<DimensionDto> hideFields = new ArrayList<>(8);
    /**
     * These are plain field names, while valueFieldConf carries each field's name together with
     * its dimensions.
     */
    private List<String> valueFields = new ArrayList<>(8);
    private List<ValueFieldConfigDto> valueFieldConf = new ArrayList<>(8);
    private JSONObject dimensionViews = new JSONObject();

    public List<DimensionDto> getTextFields() {
        return textFields;
    }

    public void setTextFields(List<DimensionDto> textFields) {
        this.textFields = textFields;
    }

    public List<DimensionDto> getHideFields() {
        return hideFields;
    }

    public void setHideFields(List<DimensionDto> hideFields) {
        this.hideFields = hideFields;
    }

    public List<String> getValueFields() {
        return valueFields;
    }

    public void setValueFields(List<String> valueFields) {
        this.valueFields = valueFields;
    }

    public List<ValueFieldConfigDto> getValueFieldConf() {
        return valueFieldConf;
    }

    public void setValueFieldConf(List<ValueFieldConfigDto> valueFieldConf) {
        this.valueFieldConf = valueFieldConf;
    }

    public JSONObject getDimensionViews() {
        return dimensionViews;
    }

    public void setDimensionViews(JSONObject dimensionViews) {
        this.dimensionViews = dimensionViews;
    }
}
