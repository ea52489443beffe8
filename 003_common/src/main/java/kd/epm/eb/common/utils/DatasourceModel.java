/*
 * Immutable, serializable holder for one OLAP service address; DataConnectCacheUtil builds and
 * caches one per cube number.
 */
package kd.epm.eb.common.utils;

import java.io.Serializable;

/**
 * OLAP 数据源地址
 */
public class DatasourceModel implements Serializable {
    private static final long serialVersionUID = 1L;

    private final String address;

    public DatasourceModel(String address) {
        this.address = address;
    }

    /** http://ip:port/bos-olap-webserver/services/httpolap */
    public String getAddress() {
        return address;
    }
}
