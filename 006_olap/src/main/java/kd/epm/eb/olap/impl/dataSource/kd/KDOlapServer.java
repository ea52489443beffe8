/*
 * Runs the request's select command against the cube and turns every returned row into a cell. It
 * picks the cube number from the model or the dataset and decides which dimension codes label the
 * row members. It reads rows through BgmdShrekDao, then closes every resource collected during the
 * read. No state is kept between calls.
 */
package kd.epm.eb.olap.impl.dataSource.kd;

import java.io.Closeable;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.Dataset;
import kd.epm.eb.common.olapdao.BgmdOlapReader;
import kd.epm.eb.common.olapdao.BgmdShrekDao;
import kd.epm.eb.common.shrek.util.ShrekOlapUtils;
import kd.epm.eb.olap.api.dataSource.IKDOlapRequest;
import kd.epm.eb.olap.api.dataSource.IKDOlapServer;
import kd.epm.eb.olap.api.metadata.IKDCell;
import kd.epm.eb.olap.impl.base.KDValue;
import kd.epm.eb.olap.impl.metadata.KDCell;

/**
 * 读取多维数据库中已存的数据：执行请求中的查询命令，每行的维度成员组成单元，第一个度量为单元的值
 */
public class KDOlapServer implements IKDOlapServer {

    private static final Log log = LogFactory.getLog(KDOlapServer.class);

    @Override
    public List<IKDCell> query(IKDOlapRequest request) {
        IModelCacheHelper modelCache = request.getModelCache();
        Dataset dataset = modelCache.getDataSet(request.getBizModelId());
        // Models built by EB take their cube number from the model object; others take it from the
        // dataset of the business model.
        String cubeNumber = modelCache.getModelobj().isModelByEB() ? ShrekOlapUtils.getCubeNumber(modelCache.getModelobj())
                : ShrekOlapUtils.getCubeNumber(dataset);
        List<String> dims = request.getOlapQuery().getSelectCommandInfo().getDimensions();
        String[] dimNumbers = dims == null ? null : dims.toArray(new String[0]);
        // A non-null useDimension overrides the select's dimensions, so the member count of each
        // cell follows it.
        if (request.getOlapQuery().getUseDimension() != null) {
            dimNumbers = request.getOlapQuery().getUseDimension();
        }
        List<Closeable> closeableList = new ArrayList<>(4);
        List<IKDCell> cells = new ArrayList<>(16);
        try (BgmdOlapReader reader = BgmdShrekDao.getInstance().read(modelCache.getModelobj(), cubeNumber,
                request.getOlapQuery().getSelectCommandInfo(), dataset, new HashMap<>(0), closeableList, null, null)) {
            // With no dimension list (-1), each cell takes every column after the measure; with a
            // list of 2 and a row [12.5, A, B, C], only A and B are kept.
            int dimSize = dimNumbers == null ? -1 : dimNumbers.length;
            while (reader.hasNext()) {
                Object[] row = reader.next();
                // a reader row holds the measure first, then the members in the order of the select
                int size = dimSize < 0 ? row.length - 1 : dimSize;
                String[] members = new String[size];
                for (int i = 0; i < size; i++) {
                    // Short rows and null columns give null members instead of failing: a row [7]
                    // read with two dimensions yields members [null, null].
                    members[i] = row.length > i + 1 && row[i + 1] != null ? row[i + 1].toString() : null;
                }
                KDCell cell = KDCell.of(members, dimNumbers);
                // The first column is the value; an empty row gives a value of null.
                cell.setValue(KDValue.valueOf(row.length > 0 ? row[0] : null));
                cells.add(cell);
            }
        } finally {
            // Runs after the reader itself has been closed by try-with-resources; a failing close
            // is logged and the rest are still closed, so one error does not leave the others
            // open.
            for (Closeable closeable : closeableList) {
                try {
                    closeable.close();
                } catch (IOException e) {
                    log.error("close olap reader failed", e);
                }
            }
        }
        return cells;
    }

    @Override
    public void close() {
        // 每次查询自行打开和关闭连接，没有常驻资源
    }
}
