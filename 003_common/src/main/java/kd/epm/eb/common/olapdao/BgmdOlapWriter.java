/*
 * Wraps an OLAP data writer and its connection. addValue turns a cell's member map into a row
 * ordered like writeDims, with the value in the last column, after checking each member against
 * the model cache. close shuts the writer first and then the connection. writeDims must match the
 * writer's column order, and close must be called once writing ends, for example through
 * try-with-resources.
 */
package kd.epm.eb.common.olapdao;

import java.util.List;
import java.util.Map;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.olap.dataSources.OlapConnection;
import kd.bos.olap.dataSources.OlapDataWriter;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.shrek.util.ShrekOlapUtils;

/**
 * 写入器：把单元格按写入维度的顺序（成员编码…，值）写到 OLAP，关闭时提交并关闭连接
 */
public class BgmdOlapWriter implements AutoCloseable {
    private static final Log log = LogFactory.getLog(BgmdOlapWriter.class);

    private final OlapConnection conn;
    private final OlapDataWriter writer;
    private final List<String> writeDims;
    private final IModelCacheHelper modelCache;

    public BgmdOlapWriter(OlapConnection conn, OlapDataWriter writer, List<String> writeDims, IModelCacheHelper modelCache) {
        this.conn = conn;
        this.writer = writer;
        this.writeDims = writeDims;
        this.modelCache = modelCache;
    }

    /**
     * Writes the cell when it names a member for every write dimension and each member exists in
     * the model (in the business model's views, else in any view); otherwise the cell is skipped
     * and false is returned.
     */
    public boolean addValue(BGCell cell, Long busModelId) {
        Map<String, String> memberMap = cell.getMemberMap();
        if (memberMap == null) {
            return false;
        }
        // The row has one slot per write dimension plus one for the value. Example: dims [Account,
        // Period] give [accountNo, periodNo, value].
        Object[] row = new Object[writeDims.size() + 1];
        for (int i = 0; i < writeDims.size(); i++) {
            String dimNumber = writeDims.get(i);
            String memberNumber = memberMap.get(dimNumber);
            // The first missing or unknown member ends the cell. Since write is called only after
            // the loop, a skipped cell writes nothing at all.
            if (memberNumber == null || !existMember(dimNumber, memberNumber, busModelId)) {
                log.info("skip-cell:" + dimNumber + "=" + memberNumber);
                return false;
            }
            row[i] = memberNumber;
        }
        row[writeDims.size()] = cell.getValue();
        writer.write(row);
        return true;
    }

    private boolean existMember(String dimNumber, String memberNumber, Long busModelId) {
        // Without a model cache, every member number is accepted as it is.
        if (modelCache == null) {
            return true;
        }
        Dimension dimension = modelCache.getDimension(dimNumber);
        if (dimension == null) {
            return false;
        }
        if (dimension.getMember(memberNumber) != null) {
            return true;
        }
        // A business model id of null or 0 counts as absent, and then the lookup searches any view
        // of the model.
        if (busModelId != null && busModelId != 0L) {
            return modelCache.getMemberByAnyView(busModelId, dimNumber, memberNumber) != null;
        }
        return modelCache.getMemberByAnyView(dimNumber, memberNumber) != null;
    }

    @Override
    public void close() {
        // The finally block closes the connection even when closing the writer throws.
        try {
            writer.close();
        } finally {
            ShrekOlapUtils.close(conn);
        }
    }
}
