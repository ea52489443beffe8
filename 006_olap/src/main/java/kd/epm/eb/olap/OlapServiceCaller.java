/*
 * Passes every query to the server that KDServerManager holds under KDOlapServer's class name and
 * returns its cells unchanged; the class holds no state.
 */
package kd.epm.eb.olap;

import java.util.List;

import kd.epm.eb.olap.api.dataSource.IKDOlapRequest;
import kd.epm.eb.olap.api.metadata.IKDCell;
import kd.epm.eb.olap.impl.dataSource.KDServerManager;
import kd.epm.eb.olap.impl.dataSource.kd.KDOlapServer;

/**
 * 通过服务管理器上注册的多维数据服务读取数据
 */
public class OlapServiceCaller implements IOlapServiceCaller {

    @Override
    public List<IKDCell> query(IKDOlapRequest request) {
        return KDServerManager.getInstance().getServer(KDOlapServer.class.getName()).query(request);
    }
}
