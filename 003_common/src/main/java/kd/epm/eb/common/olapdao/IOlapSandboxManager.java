/*
 * Tells whether reading and writing go through a sandbox, and supplies the OLAP connection for a
 * given model and dataset.
 */
package kd.epm.eb.common.olapdao;

import kd.bos.olap.dataSources.OlapConnection;
import kd.epm.eb.common.cache.impl.Dataset;
import kd.epm.eb.common.cache.impl.Model;

/**
 * 沙盒管理：编制时在沙盒中读写，不改动正式数据
 */
public interface IOlapSandboxManager {

    boolean isUseSandbox();

    OlapConnection getOlapConnection(Model model, Dataset dataset);
}
