package kd.epm.eb.business.dataintegration.entity;

import java.io.Serializable;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 数据集成方案：方案单据数据及其公共字段（编码、模型、数据集、维度映射）
 */
public abstract class AbstractDataIntegration implements Serializable {

    private static final long serialVersionUID = 1L;

    private final DynamicObject object;
    private Long id;
    private String number;
    private Long modelId;
    private Long datasetid;
    private List<DataIntegrationDimMap> dimMap;

    protected AbstractDataIntegration(DynamicObject object) {
        this.object = object;
        this.id = object.getLong("id");
        this.number = object.getString("number");
        this.modelId = object.getLong("model.id");
        this.datasetid = object.getLong("dataset.id");
        this.dimMap = DataIntegrationDimMap.of(object.getDynamicObjectCollection(DataIntegrationDimMap.ENTITYNAME));
    }

    /**
     * 方案单据数据
     */
    public DynamicObject getObject() {
        return object;
    }

    public Long getId() {
        return id;
    }

    public String getNumber() {
        return number;
    }

    public Long getModelId() {
        return modelId;
    }

    public Long getDatasetid() {
        return datasetid;
    }

    /**
     * 维度映射分录
     */
    public List<DataIntegrationDimMap> getDimMap() {
        return dimMap;
    }
}
