package kd.epm.eb.business.dataGather.service;

/**
 * 总账数据查询服务；总账取数（SyncLoadDataForGlService）的日志也记在它名下。
 */
public class DataGatherGLDATAQueryService {
}
