/*
 * Immutable pair of model id and cube number that names one OLAP cube. Both are fixed at
 * construction, and nothing checks them for null.
 */
package kd.epm.eb.common.shrek.domain;

import java.io.Serializable;

/**
 * 一个 OLAP 立方体：所属体系与立方体编码
 */
public class ShrekCube implements Serializable {
    private static final long serialVersionUID = 1L;

    private final Long modelId;
    private final String cubeNumber;

    public ShrekCube(Long modelId, String cubeNumber) {
        this.modelId = modelId;
        this.cubeNumber = cubeNumber;
    }

    public Long getModelId() {
        return modelId;
    }

    public String getCubeNumber() {
        return cubeNumber;
    }
}
