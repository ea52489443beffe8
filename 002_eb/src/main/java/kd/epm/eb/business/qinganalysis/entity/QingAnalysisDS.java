/*
 * Holds one eb_qinganalysisds data source as a plain bean: identity, status, the model, business
 * model and dataset it reads, its field settings, audit stamps, and the data model both as stored
 * JSON text (data) and as a parsed DsDataModel. No method here links the two forms of the data
 * model.
 */
package kd.epm.eb.business.qinganalysis.entity;

import java.io.Serializable;
import java.util.Date;

import kd.bos.dataentity.entity.ILocaleString;
import kd.epm.eb.business.qinganalysis.model.DsDataModel;

/**
 * ClassName: QingAnalysisDS 实体类
 * @Description （轻分析数据源 eb_qinganalysisds）
 */
public class QingAnalysisDS implements Serializable {
    private static final long serialVersionUID = 1L;

    private Long id;
    /**
     * 编码
     */
    private String number;
    /**
     * 名称
     */
    private ILocaleString name;
    /**
     * 状态，取值见 QingAnalysisDSConstants.Status
     */
    private String status;
    /**
     * 体系
     */
    private Long modelId;
    /**
     * 业务模型
     */
    private Long bizModelId;
    /**
     * 数据集
     */
    private Long dataset;
    /**
     * 文本字段
     */
    private String textField;
    /**
     * 数值字段
     */
    private String valueField;
    /**
     * 数据模型json
     */
    private String data;
    /**
     * 自动过滤空值
     */
    private Boolean filterEmpty;
    /**
     * 静态数据类型
     */
    private String bpFieldType;
    /**
     * Creator, creation time, last modifier and modification time; nothing in this class sets them
     * on its own.
     */
    private Long creatorId;
    private Date createTime;
    private Long modifierId;
    private Date modifyTime;
    /**
     * 由 data 解析的数据模型
     */
    private DsDataModel dataModel;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    /**
     * ILocaleString holds the name per language.
     */
    public ILocaleString getName() {
        return name;
    }

    public void setName(ILocaleString name) {
        this.name = name;
    }

    /**
     * Returns the stored code, such as QingAnalysisDSConstants.Status.PUBLISH.getValue(), not the
     * enum name, so compare with getValue().
     */
    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public Long getModelId() {
        return modelId;
    }

    public void setModelId(Long modelId) {
        this.modelId = modelId;
    }

    public Long getBizModelId() {
        return bizModelId;
    }

    public void setBizModelId(Long bizModelId) {
        this.bizModelId = bizModelId;
    }

    /**
     * The dataset id; unlike modelId and bizModelId its name has no Id suffix.
     */
    public Long getDataset() {
        return dataset;
    }

    public void setDataset(Long dataset) {
        this.dataset = dataset;
    }

    public String getTextField() {
        return textField;
    }

    public void setTextField(String textField) {
        this.textField = textField;
    }

    public String getValueField() {
        return valueField;
    }

    public void setValueField(String valueField) {
        this.valueField = valueField;
    }

    public String getData() {
        return data;
    }

    /**
     * Only the JSON text; dataModel is not reparsed, so call setDataModel too when the content
     * changes.
     */
    public void setData(String data) {
        this.data = data;
    }

    /**
     * A Boolean that is null until set, so unboxing it directly can throw NullPointerException.
     */
    public Boolean getFilterEmpty() {
        return filterEmpty;
    }

    public void setFilterEmpty(Boolean filterEmpty) {
        this.filterEmpty = filterEmpty;
    }

    public String getBpFieldType() {
        return bpFieldType;
    }

    public void setBpFieldType(String bpFieldType) {
        this.bpFieldType = bpFieldType;
    }

    public Long getCreatorId() {
        return creatorId;
    }

    public void setCreatorId(Long creatorId) {
        this.creatorId = creatorId;
    }

    public Date getCreateTime() {
        return createTime;
    }

    public void setCreateTime(Date createTime) {
        this.createTime = createTime;
    }

    public Long getModifierId() {
        return modifierId;
    }

    public void setModifierId(Long modifierId) {
        this.modifierId = modifierId;
    }

    public Date getModifyTime() {
        return modifyTime;
    }

    public void setModifyTime(Date modifyTime) {
        this.modifyTime = modifyTime;
    }

    /**
     * The parsed form of data; null until set.
     */
    public DsDataModel getDataModel() {
        return dataModel;
    }

    public void setDataModel(DsDataModel dataModel) {
        this.dataModel = dataModel;
    }
}
