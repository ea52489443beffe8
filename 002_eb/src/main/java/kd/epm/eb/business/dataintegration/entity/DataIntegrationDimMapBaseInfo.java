/*
 * Serializable carrier for a mapping category's direction, scheme type, localized name, number and
 * model id, passed to the member mapping base info form. Each field has its own setter and none is
 * checked, so any field may be left null.
 */
package kd.epm.eb.business.dataintegration.entity;

import java.io.Serializable;

import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.epm.eb.common.dataintegration.DataIntegrationType;
import kd.epm.eb.common.dataintegration.IntegrationSchemeType;

/**
 * 打开成员映射基础信息界面时带过去的映射分类信息：集成方向、方案类型、名称、编码及体系
 */
public class DataIntegrationDimMapBaseInfo implements Serializable {
    private static final long serialVersionUID = 1L;

    private DataIntegrationType integrationType;
    private IntegrationSchemeType schemeType;
    /**
     * The name is kept as the whole localized value object rather than flattened to one string.
     */
    private OrmLocaleValue name;
    private String number;
    private Long modelId;

    public DataIntegrationType getIntegrationType() {
        return integrationType;
    }

    public void setIntegrationType(DataIntegrationType integrationType) {
        this.integrationType = integrationType;
    }

    public IntegrationSchemeType getSchemeType() {
        return schemeType;
    }

    public void setSchemeType(IntegrationSchemeType schemeType) {
        this.schemeType = schemeType;
    }

    public OrmLocaleValue getName() {
        return name;
    }

    public void setName(OrmLocaleValue name) {
        this.name = name;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public Long getModelId() {
        return modelId;
    }

    public void setModelId(Long modelId) {
        this.modelId = modelId;
    }
}
