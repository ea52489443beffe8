/*
 * Looks up the OLAP service address of a model's data source by cube number, and caches it per
 * cube number as a DatasourceModel.
 */
package kd.epm.eb.common.utils;

import java.text.MessageFormat;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 立方体（体系的立方体编码）所在 OLAP 服务的地址，按立方体缓存
 */
public class DataConnectCacheUtil {

    private static final Map<String, DatasourceModel> CACHE = new ConcurrentHashMap<>();

    public static DatasourceModel getCacheConnectAddress(String catalog) {
        // computeIfAbsent queries only on a miss; when no model matches, the thrown exception
        // leaves nothing cached, so the next call queries again.
        return CACHE.computeIfAbsent(catalog, c -> {
            DynamicObject row = QueryServiceHelper.queryOne("epm_model", "datasource.serveraddress,datasource.port",
                    new QFilter[]{new QFilter("number", "=", c)});
            if (row == null) {
                throw new KDBizException("no data source for cube " + c);
            }
            // Host and port are read as strings, so MessageFormat inserts them as they are, with
            // no number formatting of the port.
            return new DatasourceModel(MessageFormat.format("http://{0}:{1}/bos-olap-webserver/services/httpolap",
                    row.getString("datasource.serveraddress"), row.getString("datasource.port")));
        });
    }
}
