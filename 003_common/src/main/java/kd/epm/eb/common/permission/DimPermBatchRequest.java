/*
 * Serializable request that carries a model number, a business model number, a permission group
 * string and a three-level nested map of DimPermPojo arrays. It is filled through setters or
 * through the nested Builder. The Builder sets only the numbers, the group and the map, so modelId
 * and bizModelId keep their 0L default until their setters are called.
 */
package kd.epm.eb.common.permission;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * @Description Batch grant permission request.
 */
public class DimPermBatchRequest implements Serializable {
    /**
     * Serial version uid.
     */
    private static final long serialVersionUID = -1130719135070211687L;

    /**
     * Model ID.
     */
    private Long modelId = 0L;

    /**
     * Business model ID.
     */
    private Long bizModelId = 0L;

    /**
     * Defaults to "" only on the no-argument path. The four-argument constructor assigns whatever
     * is passed, including null.
     */
    private String modelNumber = "";

    private String bizModelNumber = "";

    /**
     * Permission type.
     */
    private String permGroupEnum;

    /**
     * Granting permissions data.
     */
    private Map<String, Map<String, Map<String, List<DimPermPojo[]>>>> permMap = new HashMap(16);

    /**
     * Leaves permGroupEnum null and permMap as an empty map.
     */
    public DimPermBatchRequest() {

    }

    /**
     * Stores permMap by reference, so later changes to the caller's map show up in the request.
     */
    public DimPermBatchRequest(final String modelNumber, final String bizModelNumber, final String permGroupEnum, final Map<String, Map<String, Map<String, List<DimPermPojo[]>>>> permMap) {
        this.modelNumber = modelNumber;
        this.bizModelNumber = bizModelNumber;
        this.permGroupEnum = permGroupEnum;
        this.permMap = permMap;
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

    public String getModelNumber() {
        return modelNumber;
    }

    public void setModelNumber(String modelNumber) {
        this.modelNumber = modelNumber;
    }

    public String getBizModelNumber() {
        return bizModelNumber;
    }

    public void setBizModelNumber(String bizModelNumber) {
        this.bizModelNumber = bizModelNumber;
    }

    public String getPermGroupEnum() {
        return permGroupEnum;
    }

    public void setPermGroupEnum(String permGroupEnum) {
        this.permGroupEnum = permGroupEnum;
    }

    /**
     * Returns the stored map itself, not a copy.
     */
    public Map<String, Map<String, Map<String, List<DimPermPojo[]>>>> getPermMap() {
        return permMap;
    }

    public void setPermMap(Map<String, Map<String, Map<String, List<DimPermPojo[]>>>> permMap) {
        this.permMap = permMap;
    }

    /**
     * Builder object.
     */
    public static final class Builder {
        private String permGroupEnum;

        private Map<String, Map<String, Map<String, List<DimPermPojo[]>>>> permMap;

        private String modelNumber;

        private String bizModelNumber;


        /**
         * Private, so builders come only from newBuilder.
         */
        private Builder() {
        }

        /**
         * Builder creator.
         *
         * @return DimPermBatchRequest.Builder
         */
        public static Builder newBuilder() {
            return new Builder();
        }

        /**
         * Set permission group enumeration.
         *
         * @param permGroupEnum String
         * @return DimPermBatchRequest.Builder
         */
        public Builder setPermGroupEnum(final String permGroupEnum) {
            this.permGroupEnum = permGroupEnum;
            return this;
        }

        /**
         * Set permission data.
         *
         * @param permMap Map<String, Map < String, Map < String, List < DimPermPojo [ ]>>>>
         * @return DimPermBatchRequest.Builder
         */
        public Builder setPermMap(final Map<String, Map<String, Map<String, List<DimPermPojo[]>>>> permMap) {
            this.permMap = permMap;
            return this;
        }

        /**
         * Build the request object.
         *
         * @return DimPermBatchRequest
         */
        public DimPermBatchRequest build() {
            // Any field never set on the builder reaches the request as null, replacing the "" and
            // empty-map defaults. For example, newBuilder().setPermMap(m).build() yields null
            // model numbers and a null group, with modelId still 0L.
            return new DimPermBatchRequest(this.modelNumber, this.bizModelNumber, this.permGroupEnum, this.permMap);
        }

        public Builder setModelNumber(final String modelNumber) {
            this.modelNumber = modelNumber;
            return this;
        }

        public Builder setBizModelNumber(final String bizModelNumber) {
            this.bizModelNumber = bizModelNumber;
            return this;
        }
    }
}
