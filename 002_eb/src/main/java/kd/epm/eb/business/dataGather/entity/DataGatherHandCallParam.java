/*
 * Serializable parameter object for a manual gather call; it declares no fields other than
 * serialVersionUID.
 */
package kd.epm.eb.business.dataGather.entity;

import java.io.Serializable;

/**
 * 手工调用数据采集的参数
 */
public class DataGatherHandCallParam implements Serializable {

    private static final long serialVersionUID = 1L;
}
