/*
 * Base for integration schemes. The constructor reads a scheme's DynamicObject once into typed
 * fields and entry lists, and the getters only expose them afterwards. Subclasses hand their bill
 * object to the protected constructor and then read their own extra fields from it. The dimension
 * mapping entry is wrapped as the single mapping group, which getFirstDimMap reads back.
 */
package kd.epm.eb.business.dataintegration.entity;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.epm.eb.common.dataintegration.DataIntegrationType;
import kd.epm.eb.common.dataintegration.IntegrationSchemeType;

/**
 * 数据集成方案：方案单据数据及其公共字段（编码、模型、数据集、维度映射）
 */
public abstract class AbstractDataIntegration implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * The source object is kept and returned as given, so fields not copied here can still be read
     * from it.
     */
    private final DynamicObject object;
    private Long id;
    private String number;
    private Long modelId;
    private Long datasetid;
    private Long bizModelId;
    private boolean status;
    private DataIntegrationType integrationType;
    private IntegrationSchemeType scheme;
    private List<DataIntegrationDimMap> dimMap;
    private List<IntegrationRange> integrationRanges;
    private List<IntegrationDimMapGroup> dimMapGroups;

    protected AbstractDataIntegration(DynamicObject object) {
        this.object = object;
        // Scalar fields are copied at construction, so later edits to the object don't show in
        // them; a null object makes the constructor throw NullPointerException.
        this.id = object.getLong("id");
        this.number = object.getString("number");
        this.modelId = object.getLong("model.id");
        this.datasetid = object.getLong("dataset.id");
        this.dimMap = DataIntegrationDimMap.of(object.getDynamicObjectCollection(DataIntegrationDimMap.ENTITYNAME));
        this.bizModelId = object.getLong("bizmodel.id");
        // The scheme counts as enabled only when status is exactly "1"; any other value, null
        // included, means disabled.
        this.status = "1".equals(object.getString("status"));
        this.integrationType = DataIntegrationType.getTypeByVal(object.getString("integrationtype"));
        this.scheme = IntegrationSchemeType.getTypeByVal(object.getString("schemetype"));
        this.integrationRanges = IntegrationRange.of(object.getDynamicObjectCollection(IntegrationRange.ENTITYNAME));
        // The dimension mapping entry forms one group of mappings.
        this.dimMapGroups = new ArrayList<>(1);
        // The constructor adds exactly one group, so get(0) in getFirstDimMap always finds an
        // element.
        this.dimMapGroups.add(new IntegrationDimMapGroup(this.dimMap));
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

    public Long getBizModelId() {
        return bizModelId;
    }

    /**
     * 方案是否启用
     */
    public boolean getStatus() {
        return status;
    }

    /**
     * 集成方向：输入或输出
     */
    public DataIntegrationType getIntegrationType() {
        return integrationType;
    }

    /**
     * 方案类型：总账、合并、预算或自定义
     */
    public IntegrationSchemeType getScheme() {
        return scheme;
    }

    /**
     * 各维度的执行范围
     */
    public List<IntegrationRange> getIntegrationRanges() {
        return integrationRanges;
    }

    /**
     * 维度映射分录
     */
    public List<DataIntegrationDimMap> getDimMap() {
        return dimMap;
    }

    /**
     * 维度映射分组
     */
    public List<IntegrationDimMapGroup> getDimMapGroups() {
        return dimMapGroups;
    }

    /**
     * 第一组维度映射
     */
    public List<DataIntegrationDimMap> getFirstDimMap() {
        // Returns the member maps of the one group the constructor built from dimMap.
        return dimMapGroups.get(0).getMemberMaps();
    }
}
