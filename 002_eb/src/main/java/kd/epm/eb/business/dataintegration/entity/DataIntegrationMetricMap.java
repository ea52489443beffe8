/*
 * Plain serializable copy of one metric-mapping entry row. The of factory copies the id, source
 * field and target member out of the row, so the object does not keep the DynamicObject.
 */
package kd.epm.eb.business.dataintegration.entity;

import java.io.Serializable;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * Mapping row of the "metmapentity" entry: the source value field and the target metric member
 * number it is written to.
 */
public class DataIntegrationMetricMap implements Serializable {

    private static final long serialVersionUID = 1L;

    public static final String ENTITYNAME = "metmapentity";

    private Long id;
    private String metricsource;
    private String metrictarget;

    /**
     * Expects a row of the metmapentity entry; a null row throws NullPointerException, and the
     * result does not follow later changes to the row.
     */
    public static DataIntegrationMetricMap of(DynamicObject dy) {
        DataIntegrationMetricMap map = new DataIntegrationMetricMap();
        map.setId(dy.getLong("id"));
        map.setMetricsource(dy.getString("metricsource"));
        map.setMetrictarget(dy.getString("metrictarget"));
        return map;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getMetricsource() {
        return metricsource;
    }

    public void setMetricsource(String metricsource) {
        this.metricsource = metricsource;
    }

    public String getMetrictarget() {
        return metrictarget;
    }

    public void setMetrictarget(String metrictarget) {
        this.metrictarget = metrictarget;
    }
}
