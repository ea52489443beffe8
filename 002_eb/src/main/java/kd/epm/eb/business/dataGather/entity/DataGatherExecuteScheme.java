/*
 * Serializable execution scheme holding only an id, which has no setter here and is null on a new
 * instance.
 */
package kd.epm.eb.business.dataGather.entity;

import java.io.Serializable;

/**
 * 数据采集执行方案
 */
public class DataGatherExecuteScheme implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long id;

    public Long getId() {
        return id;
    }
}
