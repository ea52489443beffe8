/*
 * Takes one request and returns the list of cells it matched.
 */
package kd.epm.eb.olap;

import java.util.List;

import kd.epm.eb.olap.api.dataSource.IKDOlapRequest;
import kd.epm.eb.olap.api.metadata.IKDCell;

/**
 * 多维数据服务调用入口
 */
public interface IOlapServiceCaller {

    List<IKDCell> query(IKDOlapRequest request);
}
