/*
 * Serializable collection scheme holding an id, which has no setter here, and one general-ledger
 * settings object created together with the scheme.
 */
package kd.epm.eb.business.dataGather.entity;

import java.io.Serializable;

/**
 * 数据采集方案
 */
public class DataGatherCollectScheme implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long id;

    private final DataGatherGLGather glGather = new DataGatherGLGather();

    public Long getId() {
        return id;
    }

    public DataGatherGLGather getGlGather() {
        return glGather;
    }
}
