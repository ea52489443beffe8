/*
 * Answers query requests with cell lists; close ends use of the server.
 */
package kd.epm.eb.olap.api.dataSource;

import java.util.List;

import kd.epm.eb.olap.api.metadata.IKDCell;

/**
 * 一种多维数据服务
 */
public interface IKDOlapServer {

    List<IKDCell> query(IKDOlapRequest request);

    void close();
}
